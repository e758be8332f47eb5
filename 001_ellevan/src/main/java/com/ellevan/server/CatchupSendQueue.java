/*
 * Paces map catch-up for each player UUID in two stages. A catalog scan collects the player's
 * bucket tiles within a square chunk radius, sorted nearest first. On each tick it offers them as
 * numbered catalog batches of chunk keys and timestamps, and keeps the tiles pending until the
 * client names the ones it is missing. Named tiles join a per-player send queue, which tick drains
 * through TileBatchSender while re-checking the radius. Unanswered batches expire.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;
import com.ellevan.ServerConfig;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ServerCatalogBatchPayload;
import com.ellevan.network.TileBatchSender;
import com.ellevan.server.team.TeamShare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CatchupSendQueue {
    // Maximum number of tiles offered from a catalog scan per tick.
    private static final int CATALOG_TILES_PER_TICK = 2_000;

    /**
     * Counted in processCatalogScans calls, one per tick call; a batch still unanswered after 400
     * of them is dropped and its tiles are counted as skipped.
     */
    private static final int PENDING_BATCH_TIMEOUT_TICKS = 400;

    /**
     * Scanning only resumes in a tick when fewer than this many batches await a reply, but one
     * tick can still add several batches, so the pending count can briefly exceed it.
     */
    private static final int MAX_PENDING_CATALOG_BATCHES = 4;
    private static final AtomicInteger NEXT_BATCH_ID = new AtomicInteger();
    /**
     * Each queue holds tiles still to be sent, sorted nearest first and capped at
     * ServerConfig.maxCatchupQueueTiles on every merge.
     */
    private static final ConcurrentHashMap<UUID, ArrayDeque<StoredTile>> QUEUES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, CatalogScanState> CATALOG_SCANS = new ConcurrentHashMap<>();

    private CatchupSendQueue() {
    }

    /**
     * Removing the old scan first discards its pending batches, so later replies to them find
     * nothing; the send queue is left as it is. With no nearby tiles the zero counters are logged
     * at once and no scan is registered.
     */
    public static void startCatalogSync(ServerPlayer player) {
        UUID id = player.getUUID();
        CATALOG_SCANS.remove(id);

        String bucket = TeamShare.bucketFor(player);
        List<StoredTile> nearby = nearbyTiles(player, ServerTileCache.get().bucketTiles(bucket));
        if (nearby.isEmpty()) {
            ElleVan.LOGGER.info("Catalog catch-up for {} from bucket {}: offered=0, requested=0, skipped=0, buffer=0", player.getGameProfile().getName(), bucket);
            return;
        }
        sortByDistance(player, nearby);
        CATALOG_SCANS.put(id, new CatalogScanState(id, bucket, nearby.iterator()));

        ElleVan.LOGGER.info("Starting radius-bounded catalog catch-up for {} from bucket {} ({} nearby tiles, radius={} chunks)",
                player.getGameProfile().getName(), bucket, nearby.size(), ServerConfig.catchupRadiusChunks());
    }

    public static void enqueue(ServerPlayer player, List<StoredTile> tiles) {
        if (player == null || tiles == null || tiles.isEmpty()) return;
        List<StoredTile> nearby = new ArrayList<>();
        for (StoredTile tile : tiles) {
            if (isWithinCatchupRadius(player, tile)) nearby.add(tile);
        }
        enqueue(player, nearby, false);
    }

    /**
     * Removing the pending batch means that a repeated reply, or one that arrives after the batch
     * timed out, is ignored. A tile is requested only if the client listed its key and it is still
     * in radius; otherwise it counts as skipped, and maybeFinish may then end the scan.
     */
    public static void onMissingBatch(ServerPlayer player, ClientMissingBatchPayload payload) {
        CatalogScanState state = CATALOG_SCANS.get(player.getUUID());
        if (state == null) return;
        PendingBatch pending = state.pending.remove(payload.batchId());
        if (pending == null) return;

        Set<StoredTile.ChunkKey> wanted = new HashSet<>(payload.keys().size() * 2);
        for (ClientMissingBatchPayload.Key key : payload.keys()) {
            wanted.add(new StoredTile.ChunkKey(key.dimension(), key.chunkX(), key.chunkZ()));
        }
        List<StoredTile> toSend = new ArrayList<>(wanted.size());
        for (StoredTile tile : pending.tiles) {
            if (wanted.contains(tile.key()) && isWithinCatchupRadius(player, tile)) toSend.add(tile);
            else state.skipped++;
        }
        state.requested += toSend.size();
        enqueue(player, toSend);
        maybeFinish(player, state);
    }

    /**
     * Without replace, tiles are merged with the existing queue by chunk key, with a new tile
     * replacing a queued one of the same key. The result is sorted by distance and trimmed from
     * the far end: with a maximum of 3, queue A at distance 1 and B at 5 plus new C at 2 and D at
     * 9 become A, C, B, and D is dropped.
     */
    private static void enqueue(ServerPlayer player, List<StoredTile> tiles, boolean replace) {
        if (player == null || tiles == null || tiles.isEmpty()) return;
        int maximum = ServerConfig.maxCatchupQueueTiles();
        if (replace) {
            List<StoredTile> ordered = new ArrayList<>(tiles);
            sortByDistance(player, ordered);
            while (ordered.size() > maximum) ordered.remove(ordered.size() - 1);
            QUEUES.put(player.getUUID(), new ArrayDeque<>(ordered));
            return;
        }
        QUEUES.compute(player.getUUID(), (id, queue) -> {
            Map<StoredTile.ChunkKey, StoredTile> merged = new LinkedHashMap<>();
            if (queue != null) queue.forEach(t -> merged.put(t.key(), t));
            tiles.forEach(t -> merged.put(t.key(), t));

            List<StoredTile> combined = new ArrayList<>(merged.values());
            sortByDistance(player, combined);
            while (combined.size() > maximum) combined.remove(combined.size() - 1);
            return new ArrayDeque<>(combined);
        });
    }

    /**
     * Catalog scans advance first. Each queued player then gets up to budget in-radius tiles; with
     * a budget of 50 and 120 tiles queued, ticks send 50, 50 and 20 before the entry is removed.
     * Offline players lose their queue, and a failed send drops the rest of it.
     */
    public static void tick(MinecraftServer server) {
        processCatalogScans(server);
        if (QUEUES.isEmpty()) return;

        int budget = Math.max(1, ServerConfig.joinSyncTilesPerTick());
        Iterator<Map.Entry<UUID, ArrayDeque<StoredTile>>> it = QUEUES.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<StoredTile>> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                it.remove();
                continue;
            }

            ArrayDeque<StoredTile> queue = entry.getValue();
            if (queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            List<StoredTile> slice = new ArrayList<>(Math.min(budget, queue.size()));
            // Tiles that left the radius since they were queued are discarded without using the
            // budget, so one tick may poll the whole queue to fill a slice.
            while (slice.size() < budget && !queue.isEmpty()) {
                StoredTile tile = queue.poll();
                if (isWithinCatchupRadius(player, tile)) slice.add(tile);
            }
            if (slice.isEmpty()) {
                if (queue.isEmpty()) it.remove();
                continue;
            }
            try {
                TileBatchSender.send(player, slice);
            } catch (Exception e) {
                ElleVan.LOGGER.warn("Failed paced map send to {}, dropping remainder",
                        player.getGameProfile().getName(), e);
                it.remove();
                continue;
            }
            if (queue.isEmpty()) it.remove();
        }
    }

    /**
     * Forgets both stages for one player; an unfinished scan ends without its summary log.
     */
    public static void drop(UUID playerId) {
        QUEUES.remove(playerId);
        CATALOG_SCANS.remove(playerId);
    }

    public static void clear() {
        QUEUES.clear();
        CATALOG_SCANS.clear();
    }

    private static int buffered(UUID playerId) {
        ArrayDeque<StoredTile> queue = QUEUES.get(playerId);
        return queue == null ? 0 : queue.size();
    }

    /**
     * For each scan: drop it if the player is offline, age its pending batches and expire old
     * ones. Then either wait for replies once scanning is complete or, below the pending cap, read
     * up to CATALOG_TILES_PER_TICK more tiles and cut them into catalog batches of
     * ServerCatalogBatchPayload.MAX_ENTRIES.
     */
    private static void processCatalogScans(MinecraftServer server) {
        if (CATALOG_SCANS.isEmpty()) return;

        Iterator<Map.Entry<UUID, CatalogScanState>> it = CATALOG_SCANS.entrySet().iterator();
        while (it.hasNext()) {
            CatalogScanState state = it.next().getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(state.playerId);
            if (player == null) {
                it.remove();
                continue;
            }

            if (!state.pending.isEmpty()) {
                List<Integer> timedOut = new ArrayList<>();
                for (Map.Entry<Integer, PendingBatch> e : state.pending.entrySet()) {
                    e.getValue().ticksAlive++;
                    if (e.getValue().ticksAlive >= PENDING_BATCH_TIMEOUT_TICKS) timedOut.add(e.getKey());
                }
                // Expired ids are collected first and removed afterwards; their tiles are added to
                // skipped and are never queued by this scan.
                for (int batchId : timedOut) {
                    PendingBatch pending = state.pending.remove(batchId);
                    if (pending != null) {
                        ElleVan.LOGGER.warn(
                                "Catalog batch {} for {} timed out; skipping {} tiles until the next nearby resync",
                                batchId, player.getGameProfile().getName(), pending.tiles.size());
                        state.skipped += pending.tiles.size();
                    }
                }
            }

            if (state.scanComplete) {
                maybeFinish(player, state);
                if (state.finishedLogged) it.remove();
                continue;
            }

            if (state.pending.size() >= MAX_PENDING_CATALOG_BATCHES) continue;

            int scanned = 0;
            List<StoredTile> batchTiles = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
            List<ServerCatalogBatchPayload.Entry> batchEntries = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
            while (scanned < CATALOG_TILES_PER_TICK && state.iterator.hasNext()) {
                StoredTile tile = state.iterator.next();
                scanned++;
                state.offered++;
                batchTiles.add(tile);
                batchEntries.add(new ServerCatalogBatchPayload.Entry(
                        tile.dimension(), tile.chunkX(), tile.chunkZ(), tile.timestamp()));
                if (batchEntries.size() >= ServerCatalogBatchPayload.MAX_ENTRIES) {
                    sendCatalogBatch(player, state, batchTiles, batchEntries, false);
                    batchTiles = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
                    batchEntries = new ArrayList<>(ServerCatalogBatchPayload.MAX_ENTRIES);
                }
            }

            // If the iterator ran out exactly at a batch boundary, an empty batch marked last is
            // still sent so the client sees the end marker. It is pending like any other, so the
            // scan finishes only once it is answered or times out.
            boolean finished = !state.iterator.hasNext();
            if (!batchEntries.isEmpty()) {
                sendCatalogBatch(player, state, batchTiles, batchEntries, finished);
            } else if (finished) {
                sendCatalogBatch(player, state, List.of(), List.of(), true);
            }

            if (finished) {
                state.scanComplete = true;
                maybeFinish(player, state);
                if (state.finishedLogged) it.remove();
            }
        }
    }

    private static void sendCatalogBatch(ServerPlayer player, CatalogScanState state, List<StoredTile> tiles,
            List<ServerCatalogBatchPayload.Entry> entries, boolean last) {
        // The batch is registered as pending before its packet goes out, so the entry exists
        // before the client can receive it.
        int batchId = NEXT_BATCH_ID.getAndIncrement();
        state.pending.put(batchId, new PendingBatch(tiles));
        PacketDistributor.sendToPlayer(player, new ServerCatalogBatchPayload(batchId, last, List.copyOf(entries)));
    }

    /**
     * Runs at most once per scan: only when scanning is complete, no batch is pending and the
     * summary has not yet been logged; the scan is then removed.
     */
    private static void maybeFinish(ServerPlayer player, CatalogScanState state) {
        if (!state.scanComplete || !state.pending.isEmpty() || state.finishedLogged) return;
        logFinished(player, state);
        state.finishedLogged = true;
        CATALOG_SCANS.remove(state.playerId);
    }

    private static void logFinished(ServerPlayer player, CatalogScanState state) {
        ElleVan.LOGGER.info("Catalog catch-up for {} from bucket {}: offered={}, requested={}, skipped={}, buffer={}",
                player.getGameProfile().getName(), state.bucket, state.offered, state.requested, state.skipped,
                buffered(player.getUUID()));
    }

    /**
     * Uses a square, not a circle: with radius 8 around chunk (0, 0), a tile at (8, -8) counts and
     * one at (9, 0) does not; the long casts keep the subtraction from overflowing int.
     */
    public static boolean isWithinCatchupRadius(ServerPlayer player, StoredTile tile) {
        if (player == null || tile == null) return false;
        if (!tile.dimension().equals(player.level().dimension().location())) return false;
        int radius = ServerConfig.catchupRadiusChunks();
        return Math.abs((long) tile.chunkX() - player.chunkPosition().x) <= radius
                && Math.abs((long) tile.chunkZ() - player.chunkPosition().z) <= radius;
    }

    /**
     * Picks the cheaper of two ways. When the bucket holds no more tiles than the square has
     * cells, it filters every tile; otherwise it looks up each cell by key. With radius 2 the
     * square has 25 cells, so 10 tiles are filtered while 1,000 tiles cost 25 lookups.
     */
    private static List<StoredTile> nearbyTiles(ServerPlayer player, Map<StoredTile.ChunkKey, StoredTile> tiles) {
        if (tiles == null || tiles.isEmpty()) return List.of();

        ResourceLocation dimension = player.level().dimension().location();
        int px = player.chunkPosition().x;
        int pz = player.chunkPosition().z;
        int radius = ServerConfig.catchupRadiusChunks();

        long gridArea = (long) (radius * 2 + 1) * (radius * 2 + 1);
        if (tiles.size() <= gridArea) {
            List<StoredTile> nearby = new ArrayList<>();
            for (StoredTile tile : tiles.values()) {
                if (isWithinCatchupRadius(player, tile)) nearby.add(tile);
            }
            return nearby;
        }

        // Clamping before subtracting or adding the radius keeps the bounds inside int range for
        // players near the coordinate limits.
        int minX = Math.max(Integer.MIN_VALUE + radius, px) - radius;
        int maxX = Math.min(Integer.MAX_VALUE - radius, px) + radius;
        int minZ = Math.max(Integer.MIN_VALUE + radius, pz) - radius;
        int maxZ = Math.min(Integer.MAX_VALUE - radius, pz) + radius;
        List<StoredTile> nearby = new ArrayList<>();

        // Long loop counters let x reach maxX without wrapping, even when maxX equals
        // Integer.MAX_VALUE.
        for (long x = minX; x <= maxX; x++) {
            for (long z = minZ; z <= maxZ; z++) {
                StoredTile tile = tiles.get(new StoredTile.ChunkKey(dimension, (int) x, (int) z));
                if (tile != null) nearby.add(tile);
            }
        }
        return nearby;
    }

    /**
     * Orders tiles by Chebyshev chunk distance from the player; tiles in another dimension get
     * 1,000,000 added, so they follow same-dimension tiles at ordinary distances.
     */
    private static void sortByDistance(ServerPlayer player, List<StoredTile> tiles) {
        ResourceLocation dim = player.level().dimension().location();
        int px = player.chunkPosition().x;
        int pz = player.chunkPosition().z;
        tiles.sort((a, b) -> Integer.compare(distanceScore(a, dim, px, pz), distanceScore(b, dim, px, pz)));
    }

    private static int distanceScore(StoredTile tile, ResourceLocation dim, int px, int pz) {
        int otherDim = tile.dimension().equals(dim) ? 0 : 1_000_000;
        return otherDim + Math.max(Math.abs(tile.chunkX() - px), Math.abs(tile.chunkZ() - pz));
    }

    /**
     * Holds one player's scan: the iterator over the sorted nearby tiles and the batches awaiting
     * a reply, keyed by id. The counters are offered (catalog entries sent), requested (tiles
     * chosen from replies) and skipped (tiles not listed, out of radius or expired).
     */
    private static final class CatalogScanState {
        private final UUID playerId;
        private final String bucket;
        private final Iterator<StoredTile> iterator;
        private final Map<Integer, PendingBatch> pending = new ConcurrentHashMap<>();
        private int offered;
        private int requested;
        private int skipped;
        private boolean scanComplete;
        private boolean finishedLogged;

        private CatalogScanState(UUID playerId, String bucket, Iterator<StoredTile> iterator) {
            this.playerId = playerId;
            this.bucket = bucket;
            this.iterator = iterator;
        }
    }

    /**
     * Snapshot of the tiles behind one catalog batch; ticksAlive counts processCatalogScans passes
     * since the batch was sent and decides when it expires.
     */
    private static final class PendingBatch {
        private final List<StoredTile> tiles;
        private int ticksAlive;

        private PendingBatch(List<StoredTile> tiles) {
            this.tiles = List.copyOf(tiles);
        }
    }
}
