/*
 * Holds at most one pending snapshot per chunk and drains the queue on client ticks through
 * JmSnapshotApplier.applyNow. enqueue keeps the newest timestamp per chunk. Once the configured
 * cap is exceeded, it evicts the entry farthest from the player, and chunks in other dimensions go
 * first. Each tick processes up to a configured number of entries: RETRY results are put back with
 * one more attempt until Config.MAX_APPLY_ATTEMPTS, while OK and SKIP results are dropped.
 * Successful renders call markTextureDirty, and the tick flushes JourneyMap region textures in one
 * batch no more than once per configured interval.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.server.StoredTile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import journeymap.client.model.region.RegionImageCache;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Defers JM chunk decode until the client world and JourneyMap are ready.
 * Caps work per tick and batches texture updates (mark dirty, updateTextures(true,false)).
 */
public final class PendingApplyQueue {

    /** Bounded by {@link Config#maxPendingApplies()} (one entry per chunk). */
    private static final Map<StoredTile.ChunkKey, PendingApply> QUEUE = new ConcurrentHashMap<>();

    /**
     * Set by markTextureDirty; a flush or clear resets all three together.
     */
    private static int textureDirtyChunks;
    private static boolean textureFlushNeeded;
    private static int ticksSinceTextureFlush;

    private PendingApplyQueue() {
    }

    /**
     * Drops every queued snapshot and the texture bookkeeping without flushing textures.
     */
    public static void clear() {
        QUEUE.clear();
        textureDirtyChunks = 0;
        textureFlushNeeded = false;
        ticksSinceTextureFlush = 0;
    }

    /**
     * Merges queued timestamps into the map using max. For example, known 100 and queued 150 gives
     * 150; keys missing from known are added.
     */
    public static void mergeKnownInto(Map<StoredTile.ChunkKey, Long> known) {
        for (Map.Entry<StoredTile.ChunkKey, PendingApply> e : QUEUE.entrySet()) {
            known.merge(e.getKey(), e.getValue().timestamp(), Math::max);
        }
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void enqueue(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] snapshot) {
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        QUEUE.compute(key, (k, existing) -> {
            // An incoming snapshot that is older than or equal to the queued one is ignored. For
            // example, queued 200 with incoming 150 or 200 keeps the existing entry.
            if (existing != null && existing.timestamp() >= timestamp) {
                return existing;
            }
            int attempts = existing != null && existing.timestamp() == timestamp
                    ? existing.attempts()
                    : 0;
            return new PendingApply(dimension, chunkX, chunkZ, timestamp, snapshot, attempts);
        });
        // The key just enqueued is protected, so enqueue never evicts what it just added.
        evictIfOverCap(key);
    }

    private static void evictIfOverCap(StoredTile.ChunkKey keep) {
        int max = Config.maxPendingApplies();
        // farthestKey returns null only when the protected key is the sole entry. With a cap of 0
        // or less, that one entry stays and the loop stops.
        while (QUEUE.size() > max) {
            StoredTile.ChunkKey farthest = farthestKey(keep);
            if (farthest == null) {
                break;
            }
            QUEUE.remove(farthest);
        }
    }

    private static StoredTile.ChunkKey farthestKey(StoredTile.ChunkKey keep) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player, no dimension penalty applies and distance is measured from chunk
        // (0,0).
        ResourceLocation dim = mc.player != null ? mc.player.level().dimension().location() : null;
        int px = mc.player != null ? mc.player.chunkPosition().x : 0;
        int pz = mc.player != null ? mc.player.chunkPosition().z : 0;
        StoredTile.ChunkKey best = null;
        int bestScore = -1;
        for (StoredTile.ChunkKey k : QUEUE.keySet()) {
            if (k.equals(keep)) {
                continue;
            }
            int score = 0;
            if (dim != null && !k.dimension().equals(dim)) {
                // Another dimension adds 1,000,000, so such a chunk outranks nearly any
                // same-dimension chunk. For example, with the player at (10,10), same-dimension
                // (40,-5) scores max(30,15)=30, while another dimension's (12,10) scores 1,000,002
                // and is evicted first.
                score += 1_000_000;
            }
            score += Math.max(Math.abs(k.chunkX() - px), Math.abs(k.chunkZ() - pz));
            // The strict comparison keeps the first key found on a tie, and the map's iteration
            // order decides which key that is.
            if (score > bestScore) {
                bestScore = score;
                best = k;
            }
        }
        return best;
    }

    public static void markTextureDirty() {
        textureDirtyChunks++;
        textureFlushNeeded = true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // While disabled or while JourneyMap is not ready, nothing is drained and the flush
        // interval does not advance.
        if (!Config.isEnabled() || !JourneyMapReady.isReady()) {
            return;
        }
        ticksSinceTextureFlush++;
        // Every entry taken uses one unit of budget whatever its outcome; a budget of 0 or less
        // processes nothing.
        int budget = Config.maxAppliesPerTick();
        List<PendingApply> requeue = new ArrayList<>();
        Iterator<Map.Entry<StoredTile.ChunkKey, PendingApply>> it = QUEUE.entrySet().iterator();
        while (budget > 0 && it.hasNext()) {
            Map.Entry<StoredTile.ChunkKey, PendingApply> entry = it.next();
            PendingApply pending = entry.getValue();
            // Entries leave the map before they are applied, and retries are put back only after
            // the loop, so a retried entry is not visited again in the same tick.
            it.remove();
            JmSnapshotApplier.ApplyResult result = JmSnapshotApplier.applyNow(
                    pending.dimension(), pending.chunkX(), pending.chunkZ(), pending.timestamp(), pending.compressedSnapshot());
            if (result == JmSnapshotApplier.ApplyResult.RETRY) {
                // Give up after 30 attempts.
                int nextAttempts = pending.attempts() + 1;
                // Each entry reaches applyNow at most MAX_APPLY_ATTEMPTS times: it starts at 0
                // attempts and is dropped when the incremented count reaches the limit.
                if (nextAttempts < Config.MAX_APPLY_ATTEMPTS) {
                    requeue.add(new PendingApply(pending.dimension(), pending.chunkX(), pending.chunkZ(),
                            pending.timestamp(), pending.compressedSnapshot(), nextAttempts));
                } else {
                    ElleVan.LOGGER.warn(
                            "Giving up applying shared chunk {},{}", pending.chunkX(), pending.chunkZ());
                }
            }
            budget--;
        }
        for (PendingApply pending : requeue) {
            QUEUE.put(new StoredTile.ChunkKey(pending.dimension(), pending.chunkX(), pending.chunkZ()), pending);
        }

        // The interval is counted from the last flush. For example, with an interval of 20 ticks,
        // a flush at tick 0 and a chunk marked dirty at tick 5, the next flush happens at tick 20.
        if (textureFlushNeeded && textureDirtyChunks > 0 && ticksSinceTextureFlush >= Config.TEXTURE_FLUSH_INTERVAL_TICKS) {
            try {
                RegionImageCache.INSTANCE.updateTextures(true, false);
            } catch (Exception e) {
                ElleVan.LOGGER.debug("Texture flush failed", e);
            }
            // Counters reset even when updateTextures throws, so a failed flush waits for new
            // dirty marks.
            textureDirtyChunks = 0;
            textureFlushNeeded = false;
            ticksSinceTextureFlush = 0;
        }
    }

    /**
     * The record keeps the array reference it is given, and attempts counts the RETRY results so
     * far.
     */
    private record PendingApply(
            ResourceLocation dimension,
            int chunkX,
            int chunkZ,
            long timestamp,
            byte[] compressedSnapshot,
            int attempts) {
    }
}
