/*
 * Turns compressed chunk snapshots received from elsewhere into JourneyMap map tiles. apply is the
 * cheap entry point: it drops input when the mod is disabled or the snapshot is stale, and
 * otherwise queues it in PendingApplyQueue. applyNow is called later from that queue's tick
 * handler; it decompresses, decodes and renders the chunk, and returns OK, RETRY or SKIP so the
 * queue knows whether to keep the entry. Chunks from a dimension other than the loaded one, chunks
 * whose surface render fails, and cave layers still owed are handed to RemoteRenderQueue.
 * Successful surface renders are recorded in ClientSync and RemoteRenderState and flag a texture
 * flush.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.client.sync.RemoteRenderState;
import com.ellevan.server.StoredTile;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.io.File;

import journeymap.client.JourneymapClient;
import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.io.FileHandler;
import journeymap.client.model.chunk.SnapshotChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class JmSnapshotApplier {

    private JmSnapshotApplier() {
    }

    public static void apply(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        if (!Config.isEnabled()) {
            return;
        }
        // A snapshot is dropped only when both checks fail: it is not newer for ClientSync, and
        // RemoteRenderQueue does not need it rendered. Readiness of the world and JourneyMap is
        // deliberately not checked here; applyNow handles that.
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)
                && !RemoteRenderQueue.needsRender(dimension, chunkX, chunkZ, timestamp)) {
            return;
        }
        PendingApplyQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
    }

    /**
     * Outcome of {@link #applyNow}.
     */
    public enum ApplyResult {
        /** Applied (or handed over to the remote render queue). */
        OK,
        /** Not ready yet — retry later (world not loaded, JourneyMap not ready, render failed, etc.). */
        RETRY,
        /** Nothing to do or undecodable data — do not retry. */
        SKIP
    }

    public static ApplyResult applyNow(
            ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the entry is kept for a later tick rather than dropped.
        if (!(mc.level instanceof ClientLevel level)) {
            return ApplyResult.RETRY;
        }
        // The same staleness check runs again because the entry may have sat in the queue while
        // another snapshot for the chunk was applied.
        if (!ClientSync.isNewer(dimension, chunkX, chunkZ, timestamp)
                && !RemoteRenderQueue.needsRender(dimension, chunkX, chunkZ, timestamp)) {
            return ApplyResult.SKIP;
        }
        if (!JourneyMapReady.isReady()) {
            return ApplyResult.RETRY;
        }
        // Null or empty decompression output is treated as unusable and is never retried.
        byte[] snapshotBytes = SnapshotCompression.decompress(compressedSnapshot);
        if (snapshotBytes == null || snapshotBytes.length == 0) {
            return ApplyResult.SKIP;
        }
        JMChunkSnapshot decoded;
        try {
            // Unpooled.wrappedBuffer wraps the byte array without copying it.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(snapshotBytes));
            decoded = JMChunkSnapshot.decode(buffer, level);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to decode JMChunkSnapshot for {} @ {},{}",
                    dimension, chunkX, chunkZ, e);
            return ApplyResult.SKIP;
        }
        if (decoded == null) {
            return ApplyResult.SKIP;
        }
        // A one-element array lets the lambda set the outcome, since a lambda cannot assign to a
        // local variable.
        final ApplyResult[] result = {ApplyResult.OK};
        try {
            RemoteApplyGate.runApplyingRemote(() -> {
                StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
                // Read once up front and used by every enqueue path below.
                boolean needsCaves = RemoteRenderQueue.needsCaves(key, timestamp);
                // A snapshot for another dimension is not rendered against this level. It is
                // marked in ClientSync and passed on to RemoteRenderQueue, and result stays OK so
                // the pending entry is dropped.
                if (!level.dimension().location().equals(dimension)) {
                    ClientSync.mark(dimension, chunkX, chunkZ, timestamp);
                    RemoteRenderQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot,
                            RemoteRenderQueue.needsSurface(key, timestamp), needsCaves);
                    return;
                }
                JMChunkCache.INSTANCE.put(decoded, level.registryAccess());
                JourneymapClient jm = JourneymapClient.getInstance();
                SnapshotChunkMD chunkMD = new SnapshotChunkMD(level, decoded, true);
                // Only the day map type is rendered here; cave work goes through
                // RemoteRenderQueue.
                MapType mapType = MapType.day(level.dimension());
                File jmWorldDir = FileHandler.getJMWorldDir(mc);
                boolean surfaceRendered = false;
                // Without a JourneyMap world directory, the result is RETRY and the snapshot also
                // goes to RemoteRenderQueue below.
                if (jmWorldDir == null) {
                    result[0] = ApplyResult.RETRY;
                } else {
                    RegionCoord regionCoord = RegionCoord.fromChunkPos(jmWorldDir, mapType, chunkX, chunkZ);
                    ChunkRenderController renderController = jm.getChunkRenderController();
                    // When JourneyMap has no controller, a new one is created just for this
                    // render.
                    if (renderController == null) {
                        renderController = new ChunkRenderController();
                    }
                    boolean rendered = renderController.renderChunk(regionCoord, mapType, chunkMD);
                    // On a failed render, ClientSync and RemoteRenderState are left unmarked and
                    // the result is RETRY.
                    if (!rendered) {
                        result[0] = ApplyResult.RETRY;
                    } else {
                        surfaceRendered = true;
                        RemoteRenderState.markSurfaceRendered(dimension, chunkX, chunkZ, timestamp);
                        ClientSync.mark(dimension, chunkX, chunkZ, timestamp);
                        PendingApplyQueue.markTextureDirty();
                    }
                }

                // A failed surface render enqueues with both the needsSurface and needsCaves
                // flags. A successful render that still owes caves enqueues a caves-only job
                // (surface false, caves true).
                if (!surfaceRendered) {
                    RemoteRenderQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot,
                            RemoteRenderQueue.needsSurface(key, timestamp), needsCaves);
                } else if (needsCaves) {
                    RemoteRenderQueue.enqueue(dimension, chunkX, chunkZ, timestamp, compressedSnapshot, false, true);
                }
            });
            return result[0];
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to apply shared JM chunk {},{}", chunkX, chunkZ, e);
            return ApplyResult.RETRY;
        }
    }
}
