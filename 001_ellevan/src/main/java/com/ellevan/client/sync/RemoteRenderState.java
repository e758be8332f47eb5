/*
 * Keeps two in-memory maps, one for surface and one for underground imagery, from chunk key to the
 * latest server timestamp at which that chunk was rendered, and persists them to one JSON file per
 * server key. load clears all state, then refills the maps from disk only if the file's schema,
 * world session and JourneyMap world id match and JourneyMap terrain is not empty. The mark
 * methods raise a timestamp and schedule a debounced save, which onClientTick counts down and
 * flushPendingSave forces at once. Saving writes a temp file and then moves it over the target.
 */
package com.ellevan.client.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellevan.ElleVan;
import com.ellevan.server.StoredTile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Persists which chunks this client has already produced JourneyMap imagery for, including the
 * server update timestamp at render time. Survives JourneyMap restarts when terrain JSON on disk
 * is still present.
 */
public final class RemoteRenderState {
    private static final Gson GSON = new GsonBuilder().create();
    private static final int FORMAT_VERSION = 1;

    /** Bump when tile rendering output format changes — forces re-render of shared maps. */
    public static final int SCHEMA = 1;
    /**
     * Number of onClientTick calls after the most recent scheduleSave before the save runs; every
     * new mark restarts this count.
     */
    private static final int SAVE_DEBOUNCE_TICKS = 200;

    /**
     * A chunk may appear in one or both maps; each value is the highest server timestamp recorded
     * for that layer.
     */
    private static final Map<StoredTile.ChunkKey, Long> surfaceRendered = new ConcurrentHashMap<>();
    private static final Map<StoredTile.ChunkKey, Long> cavesRendered = new ConcurrentHashMap<>();

    /**
     * Key and session the maps currently belong to; scheduleSave copies them into the pending
     * fields, so a save goes to the key that was active when it was scheduled.
     */
    private static String activeServerKey;
    private static String activeWorldSession;
    private static String pendingSaveKey;
    private static String pendingSaveWorldSession;
    private static int ticksUntilSave;

    private RemoteRenderState() {
    }

    public static void load(String serverKey, String worldSession) {
        // Resetting first means a rejected or failed load leaves empty maps instead of the
        // previous server's records, and also drops any save still pending for that server.
        reset();
        activeServerKey = serverKey;
        activeWorldSession = worldSession;
        // Keys that are null or start with "unknown" are never loaded, and scheduleSave and save
        // skip them the same way.
        if (serverKey == null || serverKey.startsWith("unknown")) {
            return;
        }
        Path file = fileForKey(serverKey);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedRenders data = GSON.fromJson(reader, PersistedRenders.class);
            // A file Gson reads as null, one without a chunk list, or one with another schema is
            // discarded so every chunk renders again; only the non-null case is logged.
            if (data == null || data.chunks == null || data.schema != SCHEMA) {
                if (data != null) {
                    ElleVan.LOGGER.info("Remote render schema changed ({} -> {}); rebuilding shared map images",
                            data.schema, SCHEMA);
                }
                return;
            }
            // The session check applies only when the caller passes one; then a file with no
            // session tag or a different one is ignored.
            if (worldSession != null) {
                if (data.worldSession == null) {
                    ElleVan.LOGGER.info("Ignoring legacy persisted render state for {} (missing world session tag)", serverKey);
                    return;
                }
                if (!worldSession.equals(data.worldSession)) {
                    ElleVan.LOGGER.info("Ignoring persisted render state for {} (world session changed)", serverKey);
                    return;
                }
            }
            String currentJmWorldId = KnownChunkStore.currentJmWorldId();
            // The JourneyMap world id is compared only when both the current and the stored value
            // are known.
            if (currentJmWorldId != null && data.jmWorldId != null && !currentJmWorldId.equals(data.jmWorldId)) {
                ElleVan.LOGGER.info("Ignoring persisted render state for {} (JourneyMap world dir changed)", serverKey);
                return;
            }
            // Records are dropped when terrain on disk looks empty, because they would otherwise
            // claim imagery that is no longer there.
            if (!data.chunks.isEmpty() && KnownChunkStore.journeyMapTerrainLooksEmpty()) {
                ElleVan.LOGGER.info("Ignoring {} persisted render records for {} (JourneyMap terrain is empty)", data.chunks.size(), serverKey);
                return;
            }
            int surfaceLoaded = 0;
            int cavesLoaded = 0;
            for (ChunkEntry entry : data.chunks) {
                if (entry == null || entry.d == null) {
                    continue;
                }
                StoredTile.ChunkKey key = new StoredTile.ChunkKey(ResourceLocation.parse(entry.d), entry.x, entry.z);
                // save writes 0 for a layer that was never rendered, so only positive values are
                // restored; an entry with s=5000 and c=0 lands only in surfaceRendered.
                if (entry.s > 0L) {
                    surfaceRendered.put(key, entry.s);
                    surfaceLoaded++;
                }
                if (entry.c > 0L) {
                    cavesRendered.put(key, entry.c);
                    cavesLoaded++;
                }
            }
            ElleVan.LOGGER.info("Loaded {} persisted surface and {} underground render records for {}",
                    surfaceLoaded, cavesLoaded, serverKey);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to load render state from {}", file, e);
        }
    }

    /**
     * Returns null when no surface render is recorded for the key.
     */
    public static Long surfaceAt(StoredTile.ChunkKey key) {
        return surfaceRendered.get(key);
    }

    public static Long cavesAt(StoredTile.ChunkKey key) {
        return cavesRendered.get(key);
    }

    public static void markSurfaceRendered(ResourceLocation dimension, int chunkX, int chunkZ, long serverTimestamp) {
        // Math::max keeps the later timestamp: a stored 9000 marked again with 7000 stays 9000.
        surfaceRendered.merge(new StoredTile.ChunkKey(dimension, chunkX, chunkZ), serverTimestamp, Math::max);
        scheduleSave();
    }

    public static void markCavesRendered(ResourceLocation dimension, int chunkX, int chunkZ, long serverTimestamp) {
        cavesRendered.merge(new StoredTile.ChunkKey(dimension, chunkX, chunkZ), serverTimestamp, Math::max);
        scheduleSave();
    }

    public static int surfaceCount() {
        return surfaceRendered.size();
    }

    public static int cavesCount() {
        return cavesRendered.size();
    }

    public static void reset() {
        surfaceRendered.clear();
        cavesRendered.clear();
        activeServerKey = null;
        activeWorldSession = null;
        pendingSaveKey = null;
        pendingSaveWorldSession = null;
        ticksUntilSave = 0;
    }

    /**
     * Each call resets the countdown to SAVE_DEBOUNCE_TICKS, so a steady stream of marks postpones
     * the write until marking pauses.
     */
    public static void scheduleSave() {
        if (activeServerKey == null || activeServerKey.startsWith("unknown")) {
            return;
        }
        pendingSaveKey = activeServerKey;
        pendingSaveWorldSession = activeWorldSession;
        ticksUntilSave = SAVE_DEBOUNCE_TICKS;
    }

    /**
     * Writes immediately, whatever the countdown says.
     */
    public static void flushPendingSave() {
        if (pendingSaveKey != null) {
            save(pendingSaveKey, pendingSaveWorldSession);
            pendingSaveKey = null;
            ticksUntilSave = 0;
        }
    }

    public static void onClientTick() {
        if (pendingSaveKey == null) {
            return;
        }
        // With the pre-decrement, a countdown of 200 fires on the 200th tick after scheduling.
        if (--ticksUntilSave <= 0) {
            save(pendingSaveKey, pendingSaveWorldSession);
            pendingSaveKey = null;
        }
    }

    private static void save(String serverKey, String worldSession) {
        // When both maps are empty nothing is written, so an existing file is left as it is.
        if (serverKey == null || serverKey.startsWith("unknown") || (surfaceRendered.isEmpty() && cavesRendered.isEmpty())) {
            return;
        }
        try {
            Files.createDirectories(storeDir());
            Path file = fileForKey(serverKey);
            Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
            PersistedRenders data = new PersistedRenders();
            data.version = FORMAT_VERSION;
            data.schema = SCHEMA;
            data.worldSession = worldSession;
            data.jmWorldId = KnownChunkStore.currentJmWorldId();
            // A chunk present in both maps gets a single entry, because appendEntry reads both
            // timestamps for it.
            Set<StoredTile.ChunkKey> written = new HashSet<>();
            data.chunks = new ArrayList<>(surfaceRendered.size() + cavesRendered.size());
            for (StoredTile.ChunkKey key : surfaceRendered.keySet()) {
                if (written.add(key)) {
                    appendEntry(data.chunks, key);
                }
            }
            for (StoredTile.ChunkKey key : cavesRendered.keySet()) {
                if (written.add(key)) {
                    appendEntry(data.chunks, key);
                }
            }
            // The JSON goes to a sibling .tmp file first, so a failed write never truncates the
            // existing file.
            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(data, writer);
            }
            try {
                // If the file system refuses an atomic move, the code falls back to a plain
                // replacing move.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to save render state for {}", serverKey, e);
        }
    }

    private static void appendEntry(List<ChunkEntry> into, StoredTile.ChunkKey key) {
        Long surface = surfaceRendered.get(key);
        Long caves = cavesRendered.get(key);
        // A layer with no record is written as 0, which load reads back as absent.
        into.add(new ChunkEntry(key.dimension().toString(), key.chunkX(), key.chunkZ(),
                surface == null ? 0L : surface,
                caves == null ? 0L : caves));
    }

    private static Path storeDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve("ellevan")
                .resolve("render");
    }

    private static Path fileForKey(String serverKey) {
        // Path separators, colons and brackets become underscores, so "a:b/c" maps to
        // "a_b_c.json".
        String safe = serverKey
                .replace(':', '_')
                .replace('/', '_')
                .replace('\\', '_')
                .replace('[', '_')
                .replace(']', '_');
        // Keys longer than 100 characters are cut to 60 characters plus an underscore and the hex
        // hash of the full key, so long keys that share a prefix still get distinct names.
        if (safe.length() > 100) {
            safe = safe.substring(0, 60) + "_" + Integer.toHexString(serverKey.hashCode());
        }
        return storeDir().resolve(safe + ".json");
    }

    /**
     * JSON shape written and read by Gson; the field names are the JSON keys.
     */
    private static final class PersistedRenders {
        int version;
        int schema;
        String worldSession;
        String jmWorldId;
        List<ChunkEntry> chunks;
    }

    /**
     * As written by appendEntry, d holds the dimension string, x and z the chunk coordinates, and
     * s and c the surface and underground timestamps, with 0 meaning none.
     */
    private static final class ChunkEntry {
        final String d;
        final int x;
        final int z;
        final long s;
        final long c;

        ChunkEntry(String d, int x, int z, long s, long c) {
            this.d = d;
            this.x = x;
            this.z = z;
            this.s = s;
            this.c = c;
        }
    }
}
