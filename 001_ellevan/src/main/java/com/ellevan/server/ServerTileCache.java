/*
 * Keeps compressed map tiles in memory per bucket ("global" or "teams/<folder>"), keyed by
 * dimension and chunk, and stores them as region files in a per-world session folder next to the
 * saves folder, outside the world. load works out that root, moves a world-local folder there,
 * moves stray top-level folders under global/, and then reads region and legacy .bin files into
 * the buckets. putIfNewer accepts only newer, changed tiles and, once storage is loaded, hands
 * each one to TilePersistQueue for an immediate write. save rewrites each bucket compactly and
 * deletes region files that no longer back any tile. A non-null storageRoot marks a successful
 * load and gates both saving and queued writes.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;
import com.ellevan.util.SnapshotCompression;
import com.ellevan.util.WorldSessionKey;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ServerTileCache {

    /**
     * The one shared instance; TilePersistQueue's worker thread reads storageRoot from it through
     * dimDirFor while server code changes the buckets.
     */
    private static final ServerTileCache INSTANCE = new ServerTileCache();
    /**
     * Only legacy .bin files whose first int equals this value are read; any other version is
     * skipped as null.
     */
    private static final int LEGACY_FILE_VERSION = 2;

    /**
     * Bucket ids double as folder paths relative to the storage root, so "teams/x" is stored under
     * root/teams/x.
     */
    private final Map<String, ConcurrentHashMap<StoredTile.ChunkKey, StoredTile>> buckets =
            new ConcurrentHashMap<>();
    /** Team buckets whose folder failed to load; their folders are not written or pruned. */
    private final Set<String> unreadBuckets = ConcurrentHashMap.newKeySet();

    /**
     * Set only by loadFromRoot; while null, save is skipped and putIfNewer keeps tiles in memory
     * without queueing disk writes.
     */
    private Path storageRoot;

    private ServerTileCache() {
    }

    public static ServerTileCache get() {
        return INSTANCE;
    }

    /**
     * Each bucket is a concurrent map, so under concurrent puts the total is only a point-in-time
     * count.
     */
    public int size() {
        int count = 0;
        for (Map<?, ?> map : buckets.values()) {
            count += map.size();
        }
        return count;
    }

    /**
     * Nulling the root also turns any still-queued persist jobs into no-ops, because dimDirFor
     * then returns null.
     */
    public void clear() {
        buckets.clear();
        this.storageRoot = null;
    }

    /**
     * Returns the live map, not a copy, or null if the bucket was never created.
     */
    public ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> bucketTiles(String bucketId) {
        return buckets.get(bucketId);
    }

    /** Region storage directory for a bucket, or {@code null} if storage is not loaded. */
    public Path dimDirFor(String bucketId, ResourceLocation dim) {
        if (storageRoot == null) {
            return null;
        }
        return bucketDir(storageRoot, bucketId).resolve(RegionTileStore.dimensionDirName(dim));
    }

    /**
     * A tile replaces an existing one only when its timestamp is strictly newer: with 100 stored,
     * an incoming 100 is rejected, and an incoming 150 with the same fingerprint is rejected too,
     * so the stored timestamp stays 100.
     */
    public boolean putIfNewer(String bucketId, StoredTile tile) {
        ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> bucket =
                buckets.computeIfAbsent(bucketId, ignored -> new ConcurrentHashMap<>());
        StoredTile.ChunkKey key = tile.key();
        StoredTile existing = bucket.get(key);
        if (existing != null && existing.timestamp() >= tile.timestamp()) {
            return false;
        }
        // Skip newer tiles whose content is unchanged.
        if (existing != null && existing.sameContentAs(tile)) {
            return false;
        }
        bucket.put(key, tile);
        // Without a loaded root the tile is held only in memory, since save also refuses to run.
        if (storageRoot != null) {
            TilePersistQueue.enqueue(bucketId, tile);
        }
        return true;
    }

    /**
     * A copy, so callers can iterate while the live map keeps changing; a missing or empty bucket
     * gives an empty list.
     */
    public List<StoredTile> snapshot(String bucketId) {
        Map<StoredTile.ChunkKey, StoredTile> bucket = buckets.get(bucketId);
        if (bucket == null || bucket.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(bucket.values());
    }

    /** Merges tiles from {@code fromBucket} into {@code toBucket}. Returns accepted updates. */
    public List<StoredTile> mergeBucket(String fromBucket, String toBucket) {
        // Merging a bucket into itself would reject every tile as not newer, so it returns early.
        if (fromBucket.equals(toBucket)) {
            return List.of();
        }

        List<StoredTile> snapshot = snapshot(fromBucket);
        if (snapshot.isEmpty()) {
            return List.of();
        }

        List<StoredTile> updates = new ArrayList<>();
        for (StoredTile tile : snapshot) {
            // Tiles pass the same newer-and-changed test as any other update, so the result holds
            // only tiles that changed the target; the source bucket is left as it was.
            if (putIfNewer(toBucket, tile)) {
                updates.add(tile);
            }
        }
        return updates;
    }

    public boolean isLoaded() {
        return storageRoot != null;
    }

    /**
     * The world-local folder is moved before loadFromRoot so its contents are read from the new
     * root; any failure resets to unloaded, so a later save cannot write or prune from partial
     * data.
     */
    public void load(MinecraftServer server) {
        try {
            Path root = storageRoot(server);
            Path legacyPath = server.getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath()
                    .normalize()
                    .resolve("ellevan");
            migrateWorldLocalStorage(legacyPath, root);
            loadFromRoot(root);
        } catch (Exception e) {
            storageRoot = null;
            buckets.clear();
            ElleVan.LOGGER.error("Failed to load shared map cache", e);
        }
    }

    public void save(MinecraftServer server) {
        // Saving without a load could prune region files that were never read into memory.
        if (storageRoot == null) {
            ElleVan.LOGGER.warn("Skipping shared map cache save because cache was not successfully loaded");
            return;
        }
        try {
            saveToRoot(storageRoot);
        } catch (Exception e) {
            ElleVan.LOGGER.error("Failed to save shared map cache", e);
        }
    }

    /**
     * Example: world at .../saves/MyWorld gives .../ellevan/<session>, with the folder above
     * "saves" as the base. A world whose parent is not named "saves" uses that parent directly.
     * The session tag from level name and overworld seed keeps worlds that share an instance
     * apart.
     */
    private static Path storageRoot(MinecraftServer server) throws IOException {
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // Store outside the world folder so world backups do not capture it.
        Path instanceDir = world.getParent();
        // The parent name is matched case-insensitively, and "saves" is only stepped over when it
        // has a parent of its own.
        if (instanceDir != null && "saves".equalsIgnoreCase(instanceDir.getFileName().toString()) &&
                instanceDir.getParent() != null) {
            instanceDir = instanceDir.getParent();
        }
        // Only a path whose parent is a filesystem root ends up here.
        if (instanceDir == null) {
            throw new IOException("World path has no instance parent: " + world);
        }
        String session = WorldSessionKey.sessionTag(
                server.getWorldData().getLevelName(),
                server.overworld().getSeed()
        );
        return instanceDir.resolve("ellevan").resolve(session);
    }

    /**
     * A folder already at the new root is never overwritten: the moved folder goes to a sibling
     * named with a millisecond suffix, which loadFromRoot does not read.
     */
    private static void migrateWorldLocalStorage(Path legacyPath, Path instanceRoot) throws IOException {
        if (!Files.exists(legacyPath)) {
            return;
        }
        if (!Files.isDirectory(legacyPath)) {
            throw new IOException("Legacy shared map path is not a directory: " + legacyPath);
        }

        // The parent must exist for the move to succeed.
        Files.createDirectories(instanceRoot.getParent());
        Path destination = instanceRoot;
        if (Files.exists(instanceRoot)) {
            destination = instanceRoot.resolveSibling(instanceRoot.getFileName() + ".legacy-restored." + System.currentTimeMillis());
            ElleVan.LOGGER.warn(
                    "Instance-level shared map storage already exists at {}; moving restored world-local storage aside to {}",
                    instanceRoot,
                    destination
            );
        }

        try {
            // Falls back to a plain move where the filesystem cannot move atomically.
            Files.move(legacyPath, destination, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(legacyPath, destination);
        }

        if (destination.equals(instanceRoot)) {
            ElleVan.LOGGER.info("Moved shared map cache out of the world backup boundary: {} -> {}", legacyPath, instanceRoot);
        }
    }

    /**
     * The root is set before anything is read; load resets it if this throws, but direct callers
     * such as migrateStorage get the exception with the root still set.
     */
    public void loadFromRoot(Path root) throws IOException {
        buckets.clear();
        unreadBuckets.clear();
        this.storageRoot = root;
        Files.createDirectories(storageRoot);
        migrateLegacyLayout(storageRoot);

        // A failure reading global propagates and fails the whole load, unlike a team folder.
        loadBucket("global", storageRoot.resolve("global"));

        Path teamsRoot = storageRoot.resolve("teams");
        if (Files.isDirectory(teamsRoot)) {
            try (Stream<Path> stream = Files.list(teamsRoot)) {
                stream.filter(Files::isDirectory)
                        .forEach(teamDir -> {
                            // Built from the folder name, so bucketDir maps the id back to this
                            // same folder on save.
                            String bucketId = "teams/" + teamDir.getFileName();
                            try {
                                loadBucket(bucketId, teamDir);
                            } catch (IOException e) {
                                // Dropped and marked, so neither what was read nor what arrives
                                // later is saved or pruned at stop.
                                buckets.remove(bucketId);
                                unreadBuckets.add(bucketId);
                                ElleVan.LOGGER.warn("Failed to load team bucket {}", bucketId, e);
                            }
                        });
            }
        }
    }

    /**
     * Only buckets present in memory are written, except team buckets that failed to load.
     * Directories of other buckets, and dimensions with no tiles in a bucket, are left untouched.
     */
    public void saveToRoot(Path root) throws IOException {
        Files.createDirectories(root);
        for (Map.Entry<String, ConcurrentHashMap<StoredTile.ChunkKey, StoredTile>> entry : buckets.entrySet()) {
            if (unreadBuckets.contains(entry.getKey())) continue;
            saveBucketCompact(bucketDir(root, entry.getKey()), entry.getValue().values());
        }
    }

    /** Loads legacy per-chunk files, writes compact region files, then deletes {@code .bin} files. */
    public int migrateStorage(Path root) throws IOException {
        // Returns the number of tiles read; clear then leaves the cache unloaded, so it has to be
        // loaded again before use.
        loadFromRoot(root);
        int tiles = size();
        saveToRoot(root);
        clear();
        return tiles;
    }

    private void loadBucket(String bucketId, Path bucketDir) throws IOException {
        // A missing folder creates no bucket, so nothing for it is written on save.
        if (!Files.isDirectory(bucketDir)) {
            return;
        }

        ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> bucket =
                buckets.computeIfAbsent(bucketId, ignored -> new ConcurrentHashMap<>());
        try (Stream<Path> dims = Files.list(bucketDir)) {
            // The listing is collected first so IOExceptions from loading propagate out of a plain
            // loop rather than a lambda.
            for (Path dimDir : dims.filter(Files::isDirectory).toList()) {
                ResourceLocation dim = RegionTileStore.dimensionFromDirName(dimDir.getFileName().toString());
                loadDimensionDir(dimDir, dim, bucket);
            }
        }
    }

    /**
     * Region and .bin tiles go into the map with plain puts, so when both hold a chunk the one
     * read later replaces the other without a timestamp check.
     */
    private static void loadDimensionDir(
            Path dimDir,
            ResourceLocation dim,
            ConcurrentHashMap<StoredTile.ChunkKey, StoredTile> bucket
    ) throws IOException {
        try (Stream<Path> files = Files.list(dimDir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".jmregion")) {
                    RegionTileStore.loadRegion(file, dim, tile -> bucket.put(tile.key(), tile));
                    continue;
                }
                if (name.endsWith(".bin")) {
                    // Null (wrong version or bad length) skips the file; a truncated header throws
                    // EOFException instead, which fails the whole bucket.
                    StoredTile tile = readLegacyTileFile(file);
                    if (tile != null) {
                        bucket.put(tile.key(), tile);
                    }
                }
            }
        }
    }

    /**
     * Groups tiles by dimension and then by region and rewrites every region file with its full
     * tile list; dimensions with no tiles in memory are not touched.
     */
    private static void saveBucketCompact(Path bucketDir, Iterable<StoredTile> tiles) throws IOException {
        Map<ResourceLocation, List<StoredTile>> byDimension = new HashMap<>();
        for (StoredTile tile : tiles) {
            byDimension.computeIfAbsent(tile.dimension(), ignored -> new ArrayList<>()).add(tile);
        }

        for (Map.Entry<ResourceLocation, List<StoredTile>> dimEntry : byDimension.entrySet()) {
            Path dimDir = bucketDir.resolve(RegionTileStore.dimensionDirName(dimEntry.getKey()));
            Files.createDirectories(dimDir);
            Map<Long, List<StoredTile>> byRegion = RegionTileStore.groupByRegion(dimEntry.getValue());
            for (Map.Entry<Long, List<StoredTile>> regionEntry : byRegion.entrySet()) {
                long key = regionEntry.getKey();
                RegionTileStore.writeRegionCompact(
                        dimDir,
                        RegionTileStore.keyRegionX(key),
                        RegionTileStore.keyRegionZ(key),
                        regionEntry.getValue()
                );
            }
            // Runs only after every region is written, so a write failure leaves the existing
            // files in place.
            pruneOrphanRegions(dimDir, byRegion.keySet());
            // The .bin tiles were read into memory and have just been written into region files.
            RegionTileStore.deleteLegacyBins(dimDir);
        }
    }

    /**
     * Names have the form "r.<x>.<z>.jmregion": "r.-1.2.jmregion" gives coords "-1.2", parts
     * ["-1","2"] and regionKey(-1, 2); a name that splits into anything other than two parts is
     * skipped.
     */
    private static void pruneOrphanRegions(Path dimDir, Set<Long> activeRegions) throws IOException {
        if (!Files.isDirectory(dimDir)) {
            return;
        }
        try (Stream<Path> files = Files.list(dimDir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (!name.endsWith(".jmregion") || !name.startsWith("r.")) {
                    continue;
                }
                String coords = name.substring(2, name.length() - ".jmregion".length());
                String[] parts = coords.split("\\.");
                if (parts.length != 2) {
                    continue;
                }
                long key = RegionTileStore.regionKey(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1])
                );
                if (!activeRegions.contains(key)) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Every directory at the root other than global and teams is treated as a global dimension
     * folder and moved under global/; if the name already exists there it stays put and is not
     * loaded.
     */
    private static void migrateLegacyLayout(Path root) throws IOException {
        Path global = root.resolve("global");
        try (Stream<Path> stream = Files.list(root)) {
            for (Path path : stream.toList()) {
                if (!Files.isDirectory(path)) {
                    continue;
                }
                String name = path.getFileName().toString();
                if ("global".equals(name) || "teams".equals(name)) {
                    continue;
                }
                Path target = global.resolve(name);
                // Created only once a folder actually needs moving.
                Files.createDirectories(global);
                if (Files.exists(target)) {
                    ElleVan.LOGGER.warn(
                            "Skipping legacy migrate for {} (already exists under global)",
                            name
                    );
                    continue;
                }
                Files.move(path, target);
                ElleVan.LOGGER.info("Migrated legacy shared-map folder {} into global/", name);
            }
        }
    }

    private static Path bucketDir(Path root, String bucketId) {
        // "global" resolves to root/global and a team id such as "teams/x" to root/teams/x.
        return "global".equals(bucketId) ? root.resolve("global") : root.resolve(bucketId);
    }

    /**
     * Expected layout: int version, UTF dimension id, int chunkX, int chunkZ, long timestamp, int
     * length, then that many compressed bytes.
     */
    private static StoredTile readLegacyTileFile(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            int version = in.readInt();
            if (version != LEGACY_FILE_VERSION) {
                return null;
            }

            ResourceLocation dimension = ResourceLocation.parse(in.readUTF());
            int chunkX = in.readInt();
            int chunkZ = in.readInt();
            long timestamp = in.readLong();
            int length = in.readInt();
            // The length is bounded before reading, so a corrupt header cannot request an
            // oversized buffer.
            if (length < 0 || length > SnapshotCompression.MAX_COMPRESSED_BYTES) {
                return null;
            }

            byte[] compressed = in.readNBytes(length);
            // A short read means the file was truncated, so the tile is dropped.
            if (compressed.length != length) {
                return null;
            }

            return new StoredTile(dimension, chunkX, chunkZ, timestamp, compressed);
        }
    }
}
