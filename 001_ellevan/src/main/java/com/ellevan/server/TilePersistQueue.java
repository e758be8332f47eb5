package com.ellevan.server;

import com.ellevan.ElleVan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Off-thread persistence for accepted map tiles. */
public final class TilePersistQueue {
    /**
     * A single daemon thread writes accepted tiles to region files. Jobs offered while stopped are
     * dropped.
     */
    private static final BlockingQueue<PersistJob> QUEUE = new LinkedBlockingQueue<>();
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    private static volatile Thread worker;

    private TilePersistQueue() {
    }

    public static void start() {
        // The compare-and-set ensures only one worker is started.
        if (RUNNING.compareAndSet(false, true)) {
            worker = new Thread(TilePersistQueue::runLoop, "ellevan-persist");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public static void enqueue(String bucketId, StoredTile tile) {
        if (RUNNING.get()) {
            QUEUE.offer(new PersistJob(bucketId, tile));
        }
    }

    /**
     * RUNNING is cleared first so enqueue drops new jobs; the polling worker sees it within 50 ms.
     * The wait is capped at 60 s, then whatever is left is written on the calling thread.
     */
    public static void drainAndStop() {
        RUNNING.set(false);
        Thread current = worker;
        if (current != null) {
            try {
                current.join(TimeUnit.SECONDS.toMillis(60));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        drainRemaining();
    }

    private static void runLoop() {
        // Polls with a timeout, so no interrupt is needed to stop it (an interrupt would close the
        // region file channel mid-write). After stop it keeps going until the queue is empty.
        while (RUNNING.get() || !QUEUE.isEmpty()) {
            try {
                PersistJob job = QUEUE.poll(50, TimeUnit.MILLISECONDS);
                if (job != null) {
                    process(job);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        drainRemaining();
    }

    private static void drainRemaining() {
        PersistJob job;
        while ((job = QUEUE.poll()) != null) {
            process(job);
        }
    }

    private static void process(PersistJob job) {
        Path dimDir = ServerTileCache.get().dimDirFor(job.bucketId(), job.tile().dimension());
        // Null when the cache is cleared or unloaded; the job is dropped.
        if (dimDir == null) {
            return;
        }
        try {
            Files.createDirectories(dimDir);
            RegionTileStore.writeTile(dimDir, job.tile());
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to persist tile {} {},{}", job.tile().dimension(),
                    job.tile().chunkX(), job.tile().chunkZ(), e);
        }
    }

    private record PersistJob(String bucketId, StoredTile tile) {
    }
}
