/*
 * Holds at most one compressed snapshot per chunk in an insertion-ordered pending map, filled by
 * enqueueSnapshot and drained by onClientTick at no more than MAX_UPLOADS_PER_TICK sends per tick,
 * with each chunk sent no sooner than UPLOAD_DEBOUNCE_MS after its last upload. A fingerprint of
 * the last uploaded bytes per chunk lets repeated content be dropped before it is queued. flushAll
 * empties the whole queue in one pass. The three maps are only touched under the class lock, while
 * sends happen outside it.
 */
package com.ellevan.client.upload;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.server.StoredTile;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Uploads JourneyMap snapshots with compression, fingerprint dedup, and throttling.
 */
public final class SnapshotUploadQueue {
    /**
     * Insertion order makes the first key the oldest entry, which both eviction and pollEligible
     * rely on.
     */
    private static final Map<StoredTile.ChunkKey, PendingSnapshot> pending = new LinkedHashMap<>();
    private static final Map<StoredTile.ChunkKey, Long> lastUploadMs = new HashMap<>();
    private static final Map<StoredTile.ChunkKey, Integer> lastUploadedFingerprint = new HashMap<>();

    private SnapshotUploadQueue() {
    }

    /**
     * Forgetting the fingerprints as well means identical content is uploaded again after a clear.
     */
    public static synchronized void clear() {
        pending.clear();
        lastUploadMs.clear();
        lastUploadedFingerprint.clear();
    }

    /**
     * Push all pending snapshots to the server immediately (e.g. before disconnect).
     * Always marks the chunks as known locally; they are only sent when a connection exists.
     */
    public static void flushAll() {
        // When sharing is off, pending snapshots are discarded without being marked locally.
        if (!Config.isEnabled() || !ClientShareMode.isActive()) {
            clear();
            return;
        }

        List<PendingSnapshot> toSend;
        synchronized (SnapshotUploadQueue.class) {
            // Copying and clearing under the lock lets enqueueSnapshot keep running; snapshots
            // added afterwards wait for a later tick.
            toSend = new ArrayList<>(pending.values());
            pending.clear();
        }
        if (toSend.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        boolean canUpload = mc.getConnection() != null;
        // Every uploaded chunk is recorded with this one flush time, while each payload gets its
        // own serverTimestamp.
        long flushedAt = System.currentTimeMillis();

        for (PendingSnapshot snapshot : toSend) {
            long serverTimestamp = System.currentTimeMillis();
            // Marking happens before the send attempt, so a chunk is marked even when there is no
            // connection or the send fails.
            ClientSync.markLocal(snapshot.dimension(), snapshot.chunkX(), snapshot.chunkZ(), serverTimestamp);
            if (canUpload) {
                try {
                    PacketDistributor.sendToServer(new ChunkTileUpdatePayload(
                            snapshot.dimension(),
                            snapshot.chunkX(),
                            snapshot.chunkZ(),
                            serverTimestamp,
                            snapshot.compressedSnapshot()
                    ));
                } catch (Exception e) {
                    ElleVan.LOGGER.debug("Failed to flush upload {},{}", snapshot.chunkX(), snapshot.chunkZ(), e);
                    // Skipping the bookkeeping means the same content is not treated as uploaded
                    // and can be queued again.
                    continue;
                }
                StoredTile.ChunkKey key = new StoredTile.ChunkKey(snapshot.dimension(), snapshot.chunkX(), snapshot.chunkZ());
                synchronized (SnapshotUploadQueue.class) {
                    lastUploadMs.put(key, flushedAt);
                    lastUploadedFingerprint.put(key, snapshot.fingerprint());
                }
            }
        }

        ElleVan.LOGGER.info("Flushed {} pending map uploads before disconnect{}",
                toSend.size(),
                canUpload ? "" : " (known-only, no connection)");
    }

    public static void enqueueSnapshot(JMChunkSnapshot snapshot) {
        if (!Config.isEnabled() || !ClientShareMode.isActive()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Unlike flushAll, queuing needs a loaded level and a live connection.
        if (mc.level == null || mc.getConnection() == null) {
            return;
        }

        ResourceLocation dimension = mc.level.dimension().location();
        var chunkPos = snapshot.getChunkPos();
        byte[] compressed = encodeCompressed(snapshot, chunkPos);
        if (compressed == null) {
            return;
        }
        int fingerprint = SnapshotCompression.fingerprint(compressed);
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkPos.x, chunkPos.z);

        synchronized (SnapshotUploadQueue.class) {
            Integer last = lastUploadedFingerprint.get(key);
            // Skip content identical to what was last uploaded for this chunk, and drop a change
            // still pending, since the chunk is back to what the server holds.
            if (last != null && last == fingerprint) {
                pending.remove(key);
                return;
            }
            PendingSnapshot existing = pending.get(key);
            // When identical content is already pending, the existing entry and its queue position
            // are kept.
            if (existing != null && existing.fingerprint() == fingerprint) {
                return;
            }
            // Only a new key can trigger eviction: with a limit of 3 and A, B, C pending, a new D
            // evicts A, while a new version of B replaces B in its existing slot.
            if (pending.size() >= Config.MAX_QUEUE_SIZE && !pending.containsKey(key)) {
                Iterator<StoredTile.ChunkKey> oldest = pending.keySet().iterator();
                if (oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            pending.put(key, new PendingSnapshot(dimension, chunkPos.x, chunkPos.z, compressed, fingerprint));
        }
    }

    private static byte[] encodeCompressed(JMChunkSnapshot snapshot, ChunkPos chunkPos) {
        // The buffer starts at 4096 bytes and grows as encode writes more.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(4096));
        try {
            snapshot.encode(buf);
            byte[] raw = new byte[buf.readableBytes()];
            buf.readBytes(raw);
            byte[] compressed = SnapshotCompression.compress(raw);
            // Returning null makes enqueueSnapshot drop this snapshot entirely.
            if (compressed.length > SnapshotCompression.MAX_COMPRESSED_BYTES) {
                ElleVan.LOGGER.warn("Skipping oversized snapshot {} bytes at {},{}", compressed.length, chunkPos.x, chunkPos.z);
                return null;
            }
            return compressed;
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to encode JMChunkSnapshot at {},{}", chunkPos.x, chunkPos.z, e);
            return null;
        } finally {
            // Released in finally so the buffer is freed on success, oversize and failure alike.
            buf.release();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!Config.isEnabled() || !ClientShareMode.isActive()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.getConnection() == null || mc.player == null) {
            return;
        }

        int budget = Config.MAX_UPLOADS_PER_TICK;
        long now = System.currentTimeMillis();

        while (budget > 0) {
            PendingSnapshot entry;
            synchronized (SnapshotUploadQueue.class) {
                if (pending.isEmpty()) {
                    return;
                }
                // pollEligible must run under the lock because it removes and reinserts pending
                // entries.
                entry = pollEligible(now, Config.UPLOAD_DEBOUNCE_MS);
                if (entry == null) {
                    return;
                }
            }

            long serverTimestamp = System.currentTimeMillis();
            // The send happens outside the lock, so enqueueSnapshot is not blocked by network
            // work.
            ClientSync.markLocal(entry.dimension(), entry.chunkX(), entry.chunkZ(), serverTimestamp);
            PacketDistributor.sendToServer(new ChunkTileUpdatePayload(
                    entry.dimension(),
                    entry.chunkX(),
                    entry.chunkZ(),
                    serverTimestamp,
                    entry.compressedSnapshot()
            ));

            StoredTile.ChunkKey key = new StoredTile.ChunkKey(entry.dimension(), entry.chunkX(), entry.chunkZ());
            synchronized (SnapshotUploadQueue.class) {
                // The debounce uses this tick's now, the same value pollEligible compared against.
                lastUploadMs.put(key, now);
                lastUploadedFingerprint.put(key, entry.fingerprint());
            }
            budget--;
        }
    }

    private static PendingSnapshot pollEligible(long now, int debounceMs) {
        // At most the entries present at the start are examined, so each one is looked at once per
        // call; for example, A uploaded 100 ms ago with a 500 ms debounce moves behind a
        // never-uploaded B, and B is returned.
        int scanned = pending.size();
        for (int i = 0; i < scanned; i++) {
            var it = pending.entrySet().iterator();
            if (!it.hasNext()) {
                return null;
            }
            Map.Entry<StoredTile.ChunkKey, PendingSnapshot> first = it.next();
            Long last = lastUploadMs.get(first.getKey());
            if (last == null || (now - last) >= debounceMs) {
                it.remove();
                return first.getValue();
            }
            // Rotate to next even when debounced so busy chunks do not starve others.
            it.remove();
            // Putting the entry back after removing it places it at the tail of the insertion
            // order.
            pending.put(first.getKey(), first.getValue());
        }
        return null;
    }

    private record PendingSnapshot(ResourceLocation dimension, int chunkX, int chunkZ, byte[] compressedSnapshot, int fingerprint) {
    }
}
