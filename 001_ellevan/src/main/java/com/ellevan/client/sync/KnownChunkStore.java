/*
 * Stores the client's known chunk timestamps as one JSON file per server key, under
 * config/ellevan/known in the game directory. load merges a file into the given map only when its
 * world session tag and JourneyMap world directory match the current ones and JourneyMap still
 * holds terrain images. Writes are debounced: scheduleSave records the key and restarts a 200-tick
 * countdown, onClientTick counts it down and saves, and flushPendingSave writes at once. Keys that
 * are null or start with unknown are never read or written.
 */
package com.ellevan.client.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellevan.ElleVan;
import com.ellevan.server.StoredTile;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import journeymap.client.io.FileHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Persists which region chunks this client already has, per server key.
 */
public final class KnownChunkStore {
    private static final Gson GSON = new GsonBuilder().create();
    private static final int FORMAT_VERSION = 2;
    /**
     * Ten seconds at 20 ticks per second after the last scheduleSave call.
     */
    private static final int SAVE_DEBOUNCE_TICKS = 20 * 10;
    /**
     * Key of the save waiting on the countdown; null means nothing is pending.
     */
    private static String pendingSaveKey;
    private static int ticksUntilSave;

    private KnownChunkStore() {
    }

    public static void load(String serverKey, String worldSession, Map<StoredTile.ChunkKey, Long> into) {
        if (serverKey == null || serverKey.startsWith("unknown")) {
            return;
        }
        Path file = fileForKey(serverKey);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            PersistedKnown data = GSON.fromJson(reader, PersistedKnown.class);
            if (data == null || data.chunks == null) {
                return;
            }
            // The session check applies only when the caller has a session; the legacy path passes
            // null and accepts any tag.
            if (worldSession != null) {
                if (data.worldSession == null) {
                    ElleVan.LOGGER.info("Ignoring legacy persisted known map chunks for {} (missing world session tag)", serverKey);
                    return;
                }
                if (!worldSession.equals(data.worldSession)) {
                    ElleVan.LOGGER.info("Ignoring persisted known map chunks for {} (world session changed)", serverKey);
                    return;
                }
            }
            String jmWorldId = currentJmWorldId();
            // Skipped when either directory id is unknown, so a missing id never rejects a file.
            if (jmWorldId != null && data.jmWorldId != null && !jmWorldId.equals(data.jmWorldId)) {
                ElleVan.LOGGER.info("Ignoring persisted known map chunks for {} (JourneyMap world dir changed)", serverKey);
                return;
            }
            // Prevents chunks from being marked known when JourneyMap holds no terrain images for
            // the world.
            if (!data.chunks.isEmpty() && journeyMapTerrainLooksEmpty()) {
                ElleVan.LOGGER.info("Ignoring {} persisted known map chunks for {} (JourneyMap terrain is empty)",
                        data.chunks.size(), serverKey);
                return;
            }
            int loaded = 0;
            for (ChunkEntry entry : data.chunks) {
                if (entry == null || entry.d == null) {
                    continue;
                }
                ResourceLocation dimension = ResourceLocation.parse(entry.d);
                // Merging with max keeps any newer timestamp already in the map.
                into.merge(new StoredTile.ChunkKey(dimension, entry.x, entry.z), entry.t, Math::max);
                loaded++;
            }
            ElleVan.LOGGER.info("Loaded {} persisted known map chunks for {}", loaded, serverKey);
        } catch (Exception e) {
            ElleVan.LOGGER.warn("Failed to load known map chunks from {}", file, e);
        }
    }

    public static void discardIfJourneyMapEmpty(Map<StoredTile.ChunkKey, Long> known) {
        if (known == null || known.isEmpty()) {
            return;
        }
        if (journeyMapTerrainLooksEmpty()) {
            ElleVan.LOGGER.info("Clearing {} in-memory known map chunks because JourneyMap terrain is empty", known.size());
            known.clear();
        }
    }

    public static void save(String serverKey, String worldSession, Map<StoredTile.ChunkKey, Long> known) {
        // An empty map writes nothing, so any existing file is left as it is.
        if (serverKey == null || serverKey.startsWith("unknown") || known.isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(storeDir());
            Path file = fileForKey(serverKey);
            // Written to a .tmp sibling first and then moved over the target, so the target is
            // replaced in one step.
            Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");

            PersistedKnown data = new PersistedKnown();
            data.version = FORMAT_VERSION;
            data.worldSession = worldSession;
            data.jmWorldId = currentJmWorldId();
            data.chunks = new ArrayList<>(known.size());
            for (Map.Entry<StoredTile.ChunkKey, Long> entry : known.entrySet()) {
                StoredTile.ChunkKey key = entry.getKey();
                data.chunks.add(new ChunkEntry(
                        key.dimension().toString(),
                        key.chunkX(),
                        key.chunkZ(),
                        entry.getValue()));
            }

            try (Writer writer = Files.newBufferedWriter(temp)) {
                GSON.toJson(data, writer);
            }
            try {
                // Falls back to a plain replace when the file system rejects an atomic move.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            ElleVan.LOGGER.warn("Failed to save known map chunks for {}", serverKey, e);
        }
    }

    public static void scheduleSave(String serverKey) {
        if (serverKey == null || serverKey.startsWith("unknown")) {
            return;
        }
        pendingSaveKey = serverKey;
        // Each call restarts the countdown, so a burst of marks leads to a single save 200 ticks
        // after the last one.
        ticksUntilSave = SAVE_DEBOUNCE_TICKS;
    }

    public static void flushPendingSave(String worldSession, Map<StoredTile.ChunkKey, Long> known) {
        if (pendingSaveKey != null) {
            save(pendingSaveKey, worldSession, known);
            pendingSaveKey = null;
            ticksUntilSave = 0;
        }
    }

    public static void onClientTick(String worldSession, Map<StoredTile.ChunkKey, Long> known) {
        if (pendingSaveKey == null) {
            return;
        }
        ticksUntilSave--;
        // pendingSaveKey is cleared after saving, so later ticks return at the first check until
        // another scheduleSave.
        if (ticksUntilSave <= 0) {
            save(pendingSaveKey, worldSession, known);
            pendingSaveKey = null;
        }
    }

    public static String currentJmWorldId() {
        try {
            File worldDir = FileHandler.getJMWorldDir(Minecraft.getInstance());
            // The canonical path makes the same directory compare equal however it is written; any
            // failure yields null, which disables the directory check in load.
            return worldDir == null ? null : worldDir.getCanonicalPath();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean journeyMapTerrainLooksEmpty() {
        try {
            File worldDir = FileHandler.getJMWorldDir(Minecraft.getInstance());
            if (worldDir == null || !worldDir.isDirectory()) {
                // A missing JourneyMap directory counts as empty terrain.
                return true;
            }
            // Searches up to six levels deep for any image file; an error returns false, so a
            // failed scan never clears data.
            try (Stream<Path> walk = Files.walk(worldDir.toPath(), 6)) {
                return walk.filter(Files::isRegularFile)
                        .noneMatch(KnownChunkStore::isTerrainFile);
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isTerrainFile(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".webp");
    }

    private static Path storeDir() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve("ellevan")
                .resolve("known");
    }

    private static Path fileForKey(String serverKey) {
        // The characters ':', '/', '\', '[' and ']' become '_', so key a:b/c maps to a_b_c.json; a
        // name over 100 characters keeps its first 60 plus '_' and the hex hash of the whole key.
        String safe = serverKey.replace(':', '_').replace('/', '_').replace('\\', '_').replace('[', '_').replace(']', '_');
        if (safe.length() > 100) {
            safe = safe.substring(0, 60) + "_" + Integer.toHexString(serverKey.hashCode());
        }
        return storeDir().resolve(safe + ".json");
    }

    /**
     * Gson reads and writes these fields by name, so renaming one changes the JSON format.
     */
    private static final class PersistedKnown {
        int version;
        String worldSession;
        String jmWorldId;
        List<ChunkEntry> chunks;
    }

    /**
     * Holds the dimension string, chunk X, chunk Z and timestamp that save passes in; the field
     * names are the JSON keys.
     */
    private static final class ChunkEntry {
        final String d;
        final int x;
        final int z;
        final long t;

        ChunkEntry(String d, int x, int z, long t) {
            this.d = d;
            this.x = x;
            this.z = z;
            this.t = t;
        }
    }
}
