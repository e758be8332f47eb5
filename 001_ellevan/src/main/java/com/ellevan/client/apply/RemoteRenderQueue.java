/*
 * Collects chunk snapshots, either pushed in as compressed bytes or reused from JourneyMap's
 * in-memory chunk cache, and renders them into JourneyMap's day surface map and underground slice
 * maps on the client tick. Both enqueue paths go through put, which merges work for the same chunk
 * by timestamp and trims the queue to a configured cap. needsSnapshot and markSnapshotRequested
 * use REQUESTED to stop duplicate snapshot requests until a timeout passes. Each tick,
 * onClientTick first releases a stale in-flight cave job, then draws surfaces nearest to the
 * player first, then renders slices of a single in-flight chunk within a budget. Finished layers
 * are recorded in RemoteRenderState, which the needs checks read back to skip work that is already
 * done.
 */
package com.ellevan.client.apply;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.sync.JourneyMapReady;
import com.ellevan.client.sync.RemoteRenderState;
import com.ellevan.server.StoredTile;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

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
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side queue of remote chunk snapshots waiting to be rendered into JourneyMap's
 * surface and underground map layers.
 *
 * <p>Work is drained in {@link #onClientTick}: a batch of surfaces per tick, nearest to the
 * player first, and a budget of underground slices of one in-flight chunk at a time, all
 * through JourneyMap's {@link ChunkRenderController}.
 */
public final class RemoteRenderQueue {
    /**
     * Failed tries allowed per chunk before its entry is dropped. Surface and cave failures are
     * counted separately.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Ticks between summary log lines. The log text calls this interval the last minute, which
     * matches Minecraft's 20 ticks per second.
     */
    private static final int SUMMARY_INTERVAL_TICKS = 1200;
    /**
     * While caves are off or not permitted, cave work is stripped from the queue once per this
     * many ticks rather than on every tick.
     */
    private static final int CAVE_SWEEP_INTERVAL_TICKS = 20;
    /**
     * A snapshot request younger than this stops needsSnapshot from asking again. An older one is
     * treated as lost.
     */
    private static final long REQUEST_TIMEOUT_MS = 30_000L;

    /**
     * Holds at most one entry per chunk key. put keeps the newest timestamp.
     */
    private static final Map<StoredTile.ChunkKey, PendingChunk> QUEUE = new ConcurrentHashMap<>();
    /**
     * Request time in epoch millis for each chunk. put removes the entry when that chunk's
     * snapshot is queued.
     */
    private static final Map<StoredTile.ChunkKey, Long> REQUESTED = new ConcurrentHashMap<>();
    /**
     * The single chunk whose underground slices are being rendered across ticks, or null when none
     * is.
     */
    private static InFlight inFlight;
    /**
     * Cave setting seen on the previous tick, used to catch the off-to-on edge. Because it starts
     * true, a session that begins with caves on raises no recovery request.
     */
    private static boolean cavesEnabledLastTick = true;
    /**
     * Set on that edge and cleared by consumeRecoveryRequest or clear.
     */
    private static boolean recoveryNeeded;
    private static int ticksSinceSummary;
    /**
     * The interval counters are reset after each full summary report and by clear.
     */
    private static int renderedSurfacesThisInterval;
    private static int renderedSlicesThisInterval;
    private static int renderedChunksThisInterval;
    private static int droppedChunksThisInterval;
    /**
     * Counts only ticks where caves are blocked. It is zeroed on every tick where caves run.
     */
    private static int ticksSinceCaveSweep;

    private RemoteRenderQueue() {
    }

    /**
     * Ignored when the mod is off, when neither layer needs work, or when the bytes are null or
     * empty. Decompression waits until the chunk is drawn.
     */
    public static void enqueue(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot,
                               boolean surfacePending, boolean cavesPending) {
        if (!Config.isEnabled() || (!surfacePending && !cavesPending) || compressedSnapshot == null || compressedSnapshot.length == 0)
            return;
        put(new PendingChunk(dimension, chunkX, chunkZ, timestamp, compressedSnapshot, null, surfacePending, cavesPending));
    }

    /**
     * Same as enqueue, but takes an already decoded snapshot, as bootstrapFromLocalCache does.
     */
    public static void enqueueDecoded(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp,
                                      JMChunkSnapshot snapshot, boolean surfacePending, boolean cavesPending) {
        if (!Config.isEnabled() || (!surfacePending && !cavesPending) || snapshot == null)
            return;
        put(new PendingChunk(dimension, chunkX, chunkZ, timestamp, null, snapshot, surfacePending, cavesPending));
    }

    /**
     * True when the surface was never drawn or was drawn from an older snapshot. An equal
     * timestamp counts as done: stored 100 with incoming 100 gives false, and incoming 101 gives
     * true.
     */
    public static boolean needsSurface(StoredTile.ChunkKey key, long timestamp) {
        Long doneAt = RemoteRenderState.surfaceAt(key);
        return doneAt == null || doneAt < timestamp;
    }

    public static boolean needsCaves(StoredTile.ChunkKey key, long timestamp) {
        // With caves disabled, cave work is never reported as needed, so chunks are queued for
        // their surface only.
        if (!Config.cavesEnabled())
            return false;
        Long doneAt = RemoteRenderState.cavesAt(key);
        return doneAt == null || doneAt < timestamp;
    }

    public static boolean needsRender(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
        if (!Config.isEnabled())
            return false;
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        return needsSurface(key, timestamp) || needsCaves(key, timestamp);
    }

    /**
     * A snapshot is worth asking for only when some layer is stale and the chunk is not queued,
     * not requested within the timeout, and not the in-flight cave job.
     */
    public static boolean needsSnapshot(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
        if (!needsRender(dimension, chunkX, chunkZ, timestamp))
            return false;
        StoredTile.ChunkKey key = new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        if (QUEUE.containsKey(key))
            return false;
        Long requestedAt = REQUESTED.get(key);
        if (requestedAt != null) {
            // For example, a request at 1_000 ms checked at 20_000 ms is 19 s old and blocks
            // another request. At 31_001 ms the mark is removed and a new request is allowed.
            if (System.currentTimeMillis() - requestedAt < REQUEST_TIMEOUT_MS)
                return false;
            // The two-argument remove deletes only if the value is still the one read, so a newer
            // mark written in the meantime survives.
            REQUESTED.remove(key, requestedAt);
        }
        return inFlight == null || !inFlight.key().equals(key);
    }

    /**
     * Call after sending a request so needsSnapshot suppresses duplicates until the snapshot
     * arrives or the timeout passes.
     */
    public static void markSnapshotRequested(ResourceLocation dimension, int chunkX, int chunkZ) {
        REQUESTED.put(new StoredTile.ChunkKey(dimension, chunkX, chunkZ), System.currentTimeMillis());
    }

    /**
     * Reuses snapshots already held by JourneyMap for chunks of the level's dimension whose known
     * timestamp is newer than what was drawn, so those chunks need no request.
     */
    public static void bootstrapFromLocalCache(Map<StoredTile.ChunkKey, Long> known, ClientLevel level) {
        if (!Config.isEnabled() || level == null)
            return;
        ResourceLocation dimension = level.dimension().location();
        int reused = 0;
        for (Map.Entry<StoredTile.ChunkKey, Long> entry : known.entrySet()) {
            StoredTile.ChunkKey key = entry.getKey();
            if (!key.dimension().equals(dimension)
                    || (!needsSurface(key, entry.getValue()) && !needsCaves(key, entry.getValue())))
                continue;
            // Chunks for which the cache returns null are skipped and left to the normal request
            // path.
            JMChunkSnapshot snapshot = JMChunkCache.INSTANCE.getMemOnly(new ChunkPos(key.chunkX(), key.chunkZ()));
            if (snapshot == null)
                continue;
            // The needs flags are computed again here, so each layer is queued only if it is still
            // stale.
            enqueueDecoded(key.dimension(), key.chunkX(), key.chunkZ(), entry.getValue(), snapshot,
                    needsSurface(key, entry.getValue()), needsCaves(key, entry.getValue()));
            // The mark is set after enqueueDecoded, whose put clears it. needsSnapshot therefore
            // stays false for this chunk for the whole timeout, even once its queue entry is gone.
            markSnapshotRequested(key.dimension(), key.chunkX(), key.chunkZ());
            reused++;
        }
        if (reused > 0)
            ElleVan.LOGGER.info("Render bootstrap: rebuilding {} {} chunks from the local snapshot cache", reused, dimension);
    }

    /**
     * The arriving snapshot answers any outstanding request, so its request mark is cleared first.
     */
    private static void put(PendingChunk job) {
        StoredTile.ChunkKey key = job.key();
        REQUESTED.remove(key);
        // A strictly newer job replaces the entry outright, snapshot and attempt counts included.
        // An equal or older job only ORs its pending flags into the existing entry and keeps the
        // existing snapshot. For example, an entry at ts 5 with surface only, merged with an
        // incoming ts 5 carrying caves only, becomes ts 5 with both.
        QUEUE.compute(key, (ignored, existing) -> {
            if (existing == null || existing.timestamp() < job.timestamp())
                return job;
            existing.surfacePending |= job.surfacePending;
            existing.cavesPending |= job.cavesPending;
            return existing;
        });
        // The chunk just stored is passed as the key to keep, so this cap check never evicts it.
        evictIfOverCap(key);
    }

    /**
     * Drops the queue down to ~90% of the configured cap when it overflows. Prefers dropping
     * out-of-dimension work first, then anything far from the player; the just-queued chunk
     * and the in-flight job are never dropped.
     */
    private static void evictIfOverCap(StoredTile.ChunkKey keep) {
        // Worked case: max 1000 gives lowWater 1000 - 100 = 900. With 1001 queued, excess is 101.
        // max / 10 is integer division.
        int max = Config.maxPendingChunks();
        if (QUEUE.size() <= max)
            return;
        int lowWater = max - max / 10;
        int excess = QUEUE.size() - lowWater;
        Minecraft mc = Minecraft.getInstance();
        // Without a player, dimension is null and the position is 0,0. No chunk then gets the
        // dimension penalty, and distance is measured from chunk 0,0.
        ResourceLocation dimension = mc.player != null ? mc.player.level().dimension().location() : null;
        int playerX = mc.player != null ? mc.player.chunkPosition().x : 0;
        int playerZ = mc.player != null ? mc.player.chunkPosition().z : 0;
        List<StoredTile.ChunkKey> candidates = new ArrayList<>(QUEUE.size());
        for (StoredTile.ChunkKey key : QUEUE.keySet()) {
            if (key.equals(keep) || (inFlight != null && key.equals(inFlight.key())))
                continue;
            candidates.add(key);
        }
        // When only the kept and in-flight chunks remain, nothing can be dropped and the queue
        // stays over cap.
        if (candidates.isEmpty())
            return;
        // Comparing b against a sorts by descending score, so the entries most worth dropping come
        // first.
        candidates.sort((a, b) -> Integer.compare(score(b, dimension, playerX, playerZ), score(a, dimension, playerX, playerZ)));
        // When there are fewer candidates than excess, all candidates are dropped and the queue
        // may still sit above lowWater.
        int toDrop = Math.min(excess, candidates.size());
        for (int i = 0; i < toDrop; i++) {
            QUEUE.remove(candidates.get(i));
            droppedChunksThisInterval++;
        }
    }

    /** Higher = more worth dropping: out-of-dimension plus Chebyshev distance from the player. */
    private static int score(StoredTile.ChunkKey key, ResourceLocation dimension, int playerX, int playerZ) {
        int score = 0;
        if (dimension != null && !key.dimension().equals(dimension))
            score += 1_000_000;
        return score + Math.max(Math.abs(key.chunkX() - playerX), Math.abs(key.chunkZ() - playerZ));
    }

    public static int size() {
        return QUEUE.size();
    }

    /**
     * Resets queue, requests, in-flight job, recovery flag and counters. cavesEnabledLastTick and
     * ticksSinceCaveSweep are not touched.
     */
    public static void clear() {
        QUEUE.clear();
        REQUESTED.clear();
        inFlight = null;
        recoveryNeeded = false;
        ticksSinceSummary = 0;
        renderedSurfacesThisInterval = 0;
        renderedSlicesThisInterval = 0;
        renderedChunksThisInterval = 0;
        droppedChunksThisInterval = 0;
    }

    /** True once after cave rendering is toggled back on; consuming it clears the request. */
    public static boolean consumeRecoveryRequest() {
        if (!recoveryNeeded)
            return false;
        recoveryNeeded = false;
        return true;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The cave toggle is tracked before the enabled check, so the off-to-on edge is caught
        // even while the mod is disabled.
        boolean cavesEnabled = Config.cavesEnabled();
        if (cavesEnabled && !cavesEnabledLastTick)
            recoveryNeeded = true;
        cavesEnabledLastTick = cavesEnabled;
        if (!Config.isEnabled()) {
            // Turning the mod off discards all queued work on the next tick.
            if (!QUEUE.isEmpty())
                clear();
            return;
        }
        // Until JourneyMap is ready and mapping, nothing drains and queued work waits.
        if (!JourneyMapReady.isReady() || !isJourneyMapMapping())
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null)
            return;
        ResourceLocation dimension = level.dimension().location();
        // Release runs before drawing so that a stale job can be replaced by selectNext on this
        // same tick.
        maybeReleaseInFlight(level);
        boolean drew = drainSurfaces(mc, level, dimension);
        if (cavesEnabled && cavesPermitted(level)) {
            ticksSinceCaveSweep = 0;
            // Only one chunk is sliced at a time. A new one is chosen only when none is in flight.
            if (inFlight == null)
                selectNext(level, dimension);
            int budget = Config.maxCaveRendersPerTick();
            // Keeps going while slices succeed. A failure, or finishing the job, ends slicing for
            // this tick, and no next job is chosen until the following tick. A budget of 0 or less
            // draws no slices.
            while (inFlight != null && budget > 0 && renderNextSlice(mc, level, inFlight)) {
                budget--;
                drew = true;
            }
        } else if (++ticksSinceCaveSweep >= CAVE_SWEEP_INTERVAL_TICKS) {
            ticksSinceCaveSweep = 0;
            discardCaveWork();
        }
        // Textures are flagged dirty at most once per tick, and only if a surface or slice was
        // drawn.
        if (drew)
            PendingApplyQueue.markTextureDirty();
        logSummary(dimension);
    }

    /**
     * Clears cave work while cave rendering is off or not permitted, so it does not pile up
     * in the queue. Surface work survives; entries left with no work are dropped.
     */
    private static void discardCaveWork() {
        // Removing entries while iterating is allowed by ConcurrentHashMap's weakly consistent
        // iterators.
        for (Map.Entry<StoredTile.ChunkKey, PendingChunk> entry : QUEUE.entrySet()) {
            PendingChunk chunk = entry.getValue();
            if (!chunk.cavesPending)
                continue;
            chunk.cavesPending = false;
            if (!chunk.surfacePending) {
                QUEUE.remove(entry.getKey());
                droppedChunksThisInterval++;
            }
        }
    }

    /** Renders pending surface work nearest-to-player first, up to the per-tick limit. */
    private static boolean drainSurfaces(Minecraft mc, ClientLevel level, ResourceLocation dimension) {
        // Without JourneyMap's world directory nothing can be drawn. Work stays queued and no
        // attempt is counted.
        File worldDir = FileHandler.getJMWorldDir(mc);
        if (worldDir == null)
            return false;
        List<StoredTile.ChunkKey> ready = nearest(mc, dimension, Config.maxSurfacesPerTick(), chunk -> chunk.surfacePending);
        if (ready.isEmpty())
            return false;
        ChunkRenderController controller = controller();
        boolean drew = false;
        for (StoredTile.ChunkKey key : ready) {
            // Each entry is looked up again and its surface flag checked once more before use.
            PendingChunk chunk = QUEUE.get(key);
            if (chunk == null || !chunk.surfacePending)
                continue;
            JMChunkSnapshot snapshot = chunk.snapshot(level);
            // A snapshot that cannot be decoded is dropped at once, with no retries.
            if (snapshot == null) {
                QUEUE.remove(key);
                droppedChunksThisInterval++;
                continue;
            }
            SnapshotChunkMD chunkMD = new SnapshotChunkMD(level, snapshot, true);
            boolean drawn;
            try {
                drawn = renderSurface(worldDir, level, controller, chunkMD, key.chunkX(), key.chunkZ());
            } catch (Throwable throwable) {
                ElleVan.LOGGER.warn("Surface render failed for {} ({})", key.chunkX() + "," + key.chunkZ(), key.dimension(), throwable);
                drawn = false;
            }
            if (drawn) {
                chunk.surfacePending = false;
                RemoteRenderState.markSurfaceRendered(key.dimension(), key.chunkX(), key.chunkZ(), chunk.timestamp);
                renderedSurfacesThisInterval++;
                drew = true;
                // Entries that still have cave work stay queued for slicing.
                if (!chunk.cavesPending) {
                    QUEUE.remove(key);
                    renderedChunksThisInterval++;
                }
                continue;
            }
            // With MAX_ATTEMPTS at 3, the third tick that fails for this chunk removes it.
            chunk.surfaceAttempts++;
            if (chunk.surfaceAttempts >= MAX_ATTEMPTS) {
                ElleVan.LOGGER.debug("Giving up surface render for {},{} ({})", key.chunkX(), key.chunkZ(), key.dimension());
                QUEUE.remove(key);
                droppedChunksThisInterval++;
            }
        }
        return drew;
    }

    /**
     * Drops the in-flight slice job if the chunk was superseded by a newer push, its cave
     * work was finished or dropped, or the client switched worlds mid-job — in each case
     * the queue's current job (if any) should take its place.
     */
    private static void maybeReleaseInFlight(ClientLevel level) {
        if (inFlight == null)
            return;
        // Identity comparison: a different ClientLevel instance means the client changed world, so
        // the job's chunkMD no longer applies.
        if (inFlight.level() != level) {
            inFlight = null;
            return;
        }
        PendingChunk queued = QUEUE.get(inFlight.key());
        // A newer queued timestamp means the job was built from an older snapshot. Slices already
        // drawn from it are abandoned without marking caves rendered.
        if (queued == null || queued.timestamp() > inFlight.timestamp() || !queued.cavesPending)
            inFlight = null;
    }

    private static void selectNext(ClientLevel level, ResourceLocation dimension) {
        // Only the single nearest chunk in the current dimension that still has cave work is
        // chosen.
        List<StoredTile.ChunkKey> nearestJob = nearest(Minecraft.getInstance(), dimension, 1, chunk -> chunk.cavesPending);
        if (!nearestJob.isEmpty()) {
            StoredTile.ChunkKey key = nearestJob.get(0);
            // open may return null when there is nothing to slice, which leaves no job in flight
            // until the next tick.
            inFlight = InFlight.open(key, QUEUE.get(key), level);
        }
    }

    /**
     * The (up to) {@code limit} pending entries closest to the player in {@code dimension}
     * matching {@code filter}, nearest first: one pass keeping the best few sorted in a
     * small insertion buffer instead of sorting the whole queue.
     */
    private static List<StoredTile.ChunkKey> nearest(Minecraft mc, ResourceLocation dimension, int limit,
                                                     Predicate<PendingChunk> filter) {
        List<StoredTile.ChunkKey> found = new ArrayList<>(limit);
        if (limit <= 0 || QUEUE.isEmpty())
            return found;
        int playerX = mc.player != null ? mc.player.chunkPosition().x : 0;
        int playerZ = mc.player != null ? mc.player.chunkPosition().z : 0;
        StoredTile.ChunkKey[] bestKeys = new StoredTile.ChunkKey[limit];
        int[] bestDistance = new int[limit];
        int count = 0;
        for (Map.Entry<StoredTile.ChunkKey, PendingChunk> entry : QUEUE.entrySet()) {
            StoredTile.ChunkKey key = entry.getKey();
            if (!key.dimension().equals(dimension) || !filter.test(entry.getValue()))
                continue;
            // Chebyshev distance in chunks: 3 east and 7 south counts as 7.
            int distance = Math.max(Math.abs(key.chunkX() - playerX), Math.abs(key.chunkZ() - playerZ));
            // When the buffer is full, a candidate no closer than the current worst is skipped, so
            // ties keep the earlier-seen key.
            if (count == limit && distance >= bestDistance[count - 1])
                continue;
            // When full, the last slot is reused and shifted into place. Example with limit 3 and
            // distances [2,5,9]: a new 4 moves 5 into slot 2 and lands in slot 1, giving [2,4,5],
            // and 9 is dropped.
            int i = count < limit ? count++ : limit - 1;
            while (i > 0 && bestDistance[i - 1] > distance) {
                bestDistance[i] = bestDistance[i - 1];
                bestKeys[i] = bestKeys[i - 1];
                i--;
            }
            bestDistance[i] = distance;
            bestKeys[i] = key;
        }
        for (int i = 0; i < count; i++)
            found.add(bestKeys[i]);
        return found;
    }

    /**
     * Renders the next underground slice of the in-flight job; the render call itself runs
     * under {@link RemoteApplyGate#runApplyingRemote}. Gives up on the chunk after
     * {@link #MAX_ATTEMPTS} failed slices.
     *
     * @return true if a slice was rendered; false when the job is finished or the render failed.
     */
    private static boolean renderNextSlice(Minecraft mc, ClientLevel level, InFlight job) {
        // A job with no slices left is finished here, which records caves as rendered, and false
        // stops the caller's loop.
        if (job.nextSlice() >= job.sectionCount()) {
            finish(job);
            return false;
        }
        File worldDir = FileHandler.getJMWorldDir(mc);
        if (worldDir == null)
            return false;
        // Slices are absolute section indices. With minSlice -4 and 24 sections, rendering runs
        // from -4 through 19.
        int vSlice = job.minSlice() + job.nextSlice();
        // A one-element array lets the lambda hand its result back.
        boolean[] rendered = {false};
        try {
            RemoteApplyGate.runApplyingRemote(() -> rendered[0] = renderSlice(worldDir, level, job, vSlice));
        } catch (Throwable throwable) {
            ElleVan.LOGGER.warn("Cave render failed for {} at slice {}", describe(job), vSlice, throwable);
            rendered[0] = false;
        }
        if (rendered[0]) {
            job.advanceSlice();
            renderedSlicesThisInterval++;
            if (job.nextSlice() >= job.sectionCount())
                finish(job);
            return true;
        }
        // A failure is charged only while the queue entry still holds this job's snapshot.
        // caveAttempts counts failed slices of the chunk across ticks, and a success does not
        // reset it.
        PendingChunk chunk = QUEUE.get(job.key());
        if (chunk != null && chunk.timestamp() == job.timestamp() && ++chunk.caveAttempts >= MAX_ATTEMPTS) {
            ElleVan.LOGGER.debug("Giving up cave render for {} after {} attempts", describe(job), chunk.caveAttempts);
            QUEUE.remove(job.key());
            droppedChunksThisInterval++;
            inFlight = null;
        }
        return false;
    }

    private static boolean renderSurface(File worldDir, ClientLevel level, ChunkRenderController controller,
                                         SnapshotChunkMD chunkMD, int chunkX, int chunkZ) {
        // Surfaces are drawn only into the day map type of the level's dimension.
        MapType mapType = MapType.day(level.dimension());
        RegionCoord regionCoord = RegionCoord.fromChunkPos(worldDir, mapType, chunkX, chunkZ);
        return controller.renderChunk(regionCoord, mapType, chunkMD);
    }

    private static boolean renderSlice(File worldDir, ClientLevel level, InFlight job, int vSlice) {
        MapType mapType = MapType.underground(vSlice, level.dimension());
        RegionCoord regionCoord = RegionCoord.fromChunkPos(worldDir, mapType, job.chunkX(), job.chunkZ());
        return controller().renderChunk(regionCoord, mapType, job.chunkMD());
    }

    /**
     * When JourneyMap has no controller, a new one is created for this call.
     */
    private static ChunkRenderController controller() {
        ChunkRenderController controller = JourneymapClient.getInstance().getChunkRenderController();
        return controller != null ? controller : new ChunkRenderController();
    }

    private static boolean isJourneyMapMapping() {
        try {
            return JourneymapClient.getInstance().isMapping();
        } catch (Throwable throwable) {
            // JourneyMap not available yet: treat as not mapping.
            return false;
        }
    }

    /**
     * Whether JourneyMap allows underground maps in this dimension. If the check itself
     * throws, caves are treated as permitted.
     */
    private static boolean cavesPermitted(ClientLevel level) {
        try {
            // Slice 0 serves only as a probe of whether the dimension allows underground maps.
            return MapType.underground(0, level.dimension()).isAllowed();
        } catch (Throwable throwable) {
            return true;
        }
    }

    /**
     * Caves are recorded as rendered at the job's timestamp even when the queue entry was replaced
     * or removed in the meantime.
     */
    private static void finish(InFlight job) {
        RemoteRenderState.markCavesRendered(job.dimension(), job.chunkX(), job.chunkZ(), job.timestamp());
        renderedChunksThisInterval++;
        inFlight = null;
        PendingChunk chunk = QUEUE.get(job.key());
        // If a newer snapshot replaced the entry, its cave work stays pending so it is drawn
        // again.
        if (chunk == null || chunk.timestamp() != job.timestamp())
            return;
        chunk.cavesPending = false;
        if (!chunk.surfacePending)
            QUEUE.remove(job.key());
    }

    private static String describe(InFlight job) {
        return job.chunkX() + "," + job.chunkZ() + " (" + job.dimension() + ")";
    }

    /**
     * Called every tick, but it reports at most once per SUMMARY_INTERVAL_TICKS.
     */
    private static void logSummary(ResourceLocation dimension) {
        if (++ticksSinceSummary < SUMMARY_INTERVAL_TICKS)
            return;
        ticksSinceSummary = 0;
        // Idle means an empty queue and no surfaces, slices or drops since the last report. That
        // case is logged at debug level only.
        boolean idle = QUEUE.isEmpty() && renderedSurfacesThisInterval == 0 && renderedSlicesThisInterval == 0
                && droppedChunksThisInterval == 0;
        if (idle) {
            ElleVan.LOGGER.debug("Shared render: idle ({} surfaces, {} underground layers drawn in total for this world)",
                    RemoteRenderState.surfaceCount(), RemoteRenderState.cavesCount());
            return;
        }
        // Counts only entries in the player's current dimension, alongside the overall queue size.
        int pendingHere = 0;
        for (StoredTile.ChunkKey key : QUEUE.keySet())
            if (key.dimension().equals(dimension))
                pendingHere++;
        ElleVan.LOGGER.info("Shared render: {} surfaces and {} underground layers drawn in total, {} queued for {} of {} queued overall, "
                        + "{} dropped (last minute: {} surfaces, {} slices, {} chunks, {} dropped)",
                RemoteRenderState.surfaceCount(), RemoteRenderState.cavesCount(), pendingHere, dimension, QUEUE.size(),
                droppedChunksThisInterval, renderedSurfacesThisInterval, renderedSlicesThisInterval, renderedChunksThisInterval,
                droppedChunksThisInterval);
        renderedSurfacesThisInterval = 0;
        renderedSlicesThisInterval = 0;
        renderedChunksThisInterval = 0;
        droppedChunksThisInterval = 0;
    }

    /**
     * One chunk's outstanding work. The two enqueue paths set exactly one of compressedSnapshot
     * and decodedSnapshot. Pending flags and attempt counts change in place while the entry sits
     * in the queue.
     */
    private static final class PendingChunk {
        private final ResourceLocation dimension;
        private final int chunkX;
        private final int chunkZ;
        private final long timestamp;
        private final byte[] compressedSnapshot;
        private final JMChunkSnapshot decodedSnapshot;
        private boolean surfacePending;
        private boolean cavesPending;
        private int surfaceAttempts;
        private int caveAttempts;

        PendingChunk(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp, byte[] compressedSnapshot,
                     JMChunkSnapshot decodedSnapshot, boolean surfacePending, boolean cavesPending) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.timestamp = timestamp;
            this.compressedSnapshot = compressedSnapshot;
            this.decodedSnapshot = decodedSnapshot;
            this.surfacePending = surfacePending;
            this.cavesPending = cavesPending;
        }

        /**
         * A new key object is built on each call.
         */
        StoredTile.ChunkKey key() {
            return new StoredTile.ChunkKey(dimension, chunkX, chunkZ);
        }

        long timestamp() {
            return timestamp;
        }

        /** Decompresses and decodes the wire snapshot; null when empty or undecodable. */
        JMChunkSnapshot snapshot(ClientLevel level) {
            if (decodedSnapshot != null)
                return decodedSnapshot;
            // Compressed snapshots are not cached after decoding. Each call, such as from
            // drainSurfaces and then InFlight.open, decompresses and decodes again.
            byte[] raw = SnapshotCompression.decompress(compressedSnapshot);
            if (raw == null || raw.length == 0)
                return null;
            try {
                // Unpooled.wrappedBuffer wraps the array without copying it.
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
                return JMChunkSnapshot.decode(buf, level);
            } catch (Exception exception) {
                ElleVan.LOGGER.warn("Failed to decode shared render snapshot for {} at {},{}", dimension, chunkX, chunkZ, exception);
                return null;
            }
        }
    }

    /**
     * A cave job pinned to one level and one snapshot timestamp. nextSlice counts rendered slices
     * from 0 up to sectionCount.
     */
    private static final class InFlight {
        private final StoredTile.ChunkKey key;
        private final ResourceLocation dimension;
        private final int chunkX;
        private final int chunkZ;
        private final long timestamp;
        private final ClientLevel level;
        private final SnapshotChunkMD chunkMD;
        private final int minSlice;
        private final int sectionCount;
        private int nextSlice;

        private InFlight(StoredTile.ChunkKey key, ResourceLocation dimension, int chunkX, int chunkZ, long timestamp,
                         ClientLevel level, SnapshotChunkMD chunkMD, int minSlice, int sectionCount) {
            this.key = key;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.timestamp = timestamp;
            this.level = level;
            this.chunkMD = chunkMD;
            this.minSlice = minSlice;
            this.sectionCount = sectionCount;
        }

        /**
         * Decodes a job's snapshot into a slice-rendering job; null if there is no job, the
         * snapshot cannot be decoded, or it has no sections.
         */
        static InFlight open(StoredTile.ChunkKey key, PendingChunk job, ClientLevel level) {
            if (job == null)
                return null;
            JMChunkSnapshot snapshot = job.snapshot(level);
            if (snapshot == null) {
                // An undecodable snapshot removes the whole entry, including any pending surface
                // work.
                QUEUE.remove(key);
                return null;
            }
            // A negative section count is clamped to zero and handled as empty.
            int sectionCount = Math.max(0, snapshot.getSectionCount());
            if (sectionCount == 0) {
                job.cavesPending = false;
                if (!job.surfacePending)
                    QUEUE.remove(key);
                return null;
            }
            int minSlice = snapshot.getMinSectionY();
            // The chunk metadata is built once and reused for every slice of the job.
            SnapshotChunkMD chunkMD = new SnapshotChunkMD(level, snapshot, true);
            return new InFlight(key, job.dimension, job.chunkX, job.chunkZ, job.timestamp, level, chunkMD, minSlice, sectionCount);
        }

        StoredTile.ChunkKey key() {
            return key;
        }

        ResourceLocation dimension() {
            return dimension;
        }

        int chunkX() {
            return chunkX;
        }

        int chunkZ() {
            return chunkZ;
        }

        long timestamp() {
            return timestamp;
        }

        ClientLevel level() {
            return level;
        }

        SnapshotChunkMD chunkMD() {
            return chunkMD;
        }

        int minSlice() {
            return minSlice;
        }

        int sectionCount() {
            return sectionCount;
        }

        int nextSlice() {
            return nextSlice;
        }

        /**
         * Called only after a slice has rendered successfully.
         */
        void advanceSlice() {
            nextSlice++;
        }
    }
}
