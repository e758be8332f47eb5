/*
 * Stores compressed per-chunk snapshots in region files that each cover 32 by 32 chunks, and reads
 * them back. Each file holds two ints, then a table of 1024 offset and length pairs, then records
 * made of an 8-byte timestamp, a 4-byte length and the payload. writeTile appends one record and
 * repoints its slot, so replaced records stay in the file until writeRegionCompact rewrites the
 * region from a tile list. loadRegion walks the table and hands each valid record to a consumer.
 * Writers of the same path share one lock object from LOCKS.
 */
package com.ellevan.server;

import com.ellevan.util.SnapshotCompression;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * Single-file 32x32 region store for world tiles.
 */
public final class RegionTileStore {
    private static final int MAGIC = 0x4A4D5352; // JMSR
    private static final int VERSION = 3;
    private static final int REGION_SIZE = 32;
    private static final int SLOT_COUNT = REGION_SIZE * REGION_SIZE;
    /**
     * Eight bytes for the two leading ints, plus one offset int and one length int per slot: 8 +
     * 1024 * 8 = 8200 bytes. Records start right after, so an offset of 0 can only mean an empty
     * slot.
     */
    private static final int HEADER_SIZE = 8 + SLOT_COUNT * 8;
    private static final int DATA_START = HEADER_SIZE;

    /**
     * One monitor object per region path string, created on first use and kept; it serializes
     * writers of the same file within this process.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private RegionTileStore() {
    }

    public static int regionX(int chunkX) {
        return Math.floorDiv(chunkX, REGION_SIZE);
    }

    public static int regionZ(int chunkZ) {
        return Math.floorDiv(chunkZ, REGION_SIZE);
    }

    /**
     * Slots run row by row within the region, and floorMod keeps negative chunks in range: chunk
     * (-1, 33) gets local (31, 1) and slot 31 + 1 * 32 = 63, in region (-1, 1).
     */
    public static int slotIndex(int chunkX, int chunkZ) {
        int lx = Math.floorMod(chunkX, REGION_SIZE);
        int lz = Math.floorMod(chunkZ, REGION_SIZE);
        return lx + lz * REGION_SIZE;
    }

    public static Path regionPath(Path dimDir, int regionX, int regionZ) {
        return dimDir.resolve("r." + regionX + "." + regionZ + ".jmregion");
    }

    /**
     * A '_' in the namespace and a '/' in the path become '+', which no dimension id holds, so
     * "my_mod:sky/high" is saved as "my+mod_sky+high" and minecraft:the_nether as
     * "minecraft_the_nether".
     */
    public static String dimensionDirName(ResourceLocation dimension) {
        return dimension.getNamespace().replace('_', '+') + "_" + dimension.getPath().replace('/', '+');
    }

    public static ResourceLocation dimensionFromDirName(String name) {
        // Splits at the first '_', which is the separator because dimensionDirName turns every '_'
        // in the namespace into '+'; a name with no '_' is parsed whole.
        int sep = name.indexOf('_');
        if (sep < 0) {
            return ResourceLocation.parse(name);
        }
        return ResourceLocation.fromNamespaceAndPath(name.substring(0, sep).replace('+', '_'), name.substring(sep + 1).replace('+', '/'));
    }

    public static void writeTile(Path dimDir, StoredTile tile) throws IOException {
        int rx = regionX(tile.chunkX());
        int rz = regionZ(tile.chunkZ());
        Path path = regionPath(dimDir, rx, rz);
        int slot = slotIndex(tile.chunkX(), tile.chunkZ());
        byte[] payload = tile.compressedSnapshot();

        Object lock = LOCKS.computeIfAbsent(path.toString(), ignored -> new Object());
        synchronized (lock) {
            Files.createDirectories(dimDir);
            // An existing file supplies its current table, and the new record goes at its end; a
            // new file starts with an empty table and its first record at DATA_START.
            int[] index = Files.isRegularFile(path) ? readIndex(path) : newIndex();
            int offset = Files.isRegularFile(path) ? (int) Files.size(path) : DATA_START;

            // A new file gets its placeholder header first, so the append below lands at
            // DATA_START, matching the offset chosen above.
            if (!Files.isRegularFile(path)) {
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path))) {
                    writeHeader(out, index);
                }
            }

            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(path, StandardOpenOption.APPEND))) {
                out.writeLong(tile.timestamp());
                out.writeInt(payload.length);
                out.write(payload);
            }
            // Each record is 12 bytes of timestamp and length plus the payload; any earlier record
            // of this slot is left in place, unreferenced.
            index[slot * 2] = offset;
            index[slot * 2 + 1] = 12 + payload.length;
            // Opened with WRITE only, so it overwrites the first 8200 bytes without truncating the
            // appended records.
            writeIndex(path, index);
        }
    }

    public static void writeRegionCompact(Path dimDir, int rx, int rz, List<StoredTile> tiles) throws IOException {
        Path path = regionPath(dimDir, rx, rz);
        Object lock = LOCKS.computeIfAbsent(path.toString(), ignored -> new Object());
        if (tiles.isEmpty()) {
            synchronized (lock) {
                Files.deleteIfExists(path);
            }
            return;
        }

        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        synchronized (lock) {
            Files.createDirectories(dimDir);
            int[] index = newIndex();
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                // Zeroed table as a placeholder, since the real offsets are known only after all
                // records are written; writeIndex puts them in below.
                for (int i = 0; i < SLOT_COUNT * 2; i++) {
                    out.writeInt(0);
                }

                int offset = DATA_START;
                // If two tiles share a slot, both records are written, but the table keeps the
                // later one.
                for (StoredTile tile : tiles) {
                    int slot = slotIndex(tile.chunkX(), tile.chunkZ());
                    byte[] payload = tile.compressedSnapshot();
                    out.writeLong(tile.timestamp());
                    out.writeInt(payload.length);
                    out.write(payload);
                    index[slot * 2] = offset;
                    index[slot * 2 + 1] = 12 + payload.length;
                    offset += 12 + payload.length;
                }
            }
            writeIndex(temp, index);
            // The temporary file replaces the region in one step where the file system supports an
            // atomic move; otherwise a plain replacing move is used.
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException ex) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void loadRegion(Path regionPath, ResourceLocation dimension, Consumer<StoredTile> sink) throws IOException {
        if (!Files.isRegularFile(regionPath)) {
            return;
        }
        String name = regionPath.getFileName().toString();
        if (!name.endsWith(".jmregion") || !name.startsWith("r.")) {
            return;
        }
        // Region coordinates come from the file name: "r.-1.2.jmregion" gives rx -1 and rz 2.
        String coords = name.substring(2, name.length() - ".jmregion".length());
        String[] parts = coords.split("\\.");
        if (parts.length != 2) {
            return;
        }
        int rx = Integer.parseInt(parts[0]);
        int rz = Integer.parseInt(parts[1]);
        byte[] fileBytes = Files.readAllBytes(regionPath);
        if (fileBytes.length < DATA_START) {
            return;
        }
        ByteBuffer header = ByteBuffer.wrap(fileBytes).order(ByteOrder.BIG_ENDIAN);
        if (header.getInt(0) != MAGIC || header.getInt(4) != VERSION) {
            return;
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            int offset = header.getInt(8 + slot * 8);
            int length = header.getInt(8 + slot * 8 + 4);
            // Slots with no entry, or whose entry reaches past the end of the file, are skipped.
            if (offset == 0 || length <= 0 || offset + length > fileBytes.length) {
                continue;
            }
            // Inverse of slotIndex: slot 63 in region (-1, 1) gives local (31, 1) and chunk (-1,
            // 33).
            int localX = slot % REGION_SIZE;
            int localZ = slot / REGION_SIZE;
            int chunkX = rx * REGION_SIZE + localX;
            int chunkZ = rz * REGION_SIZE + localZ;
            ByteBuffer record = ByteBuffer.wrap(fileBytes, offset, length).order(ByteOrder.BIG_ENDIAN);
            long timestamp = record.getLong();
            int dataLen = record.getInt();
            // The stored length must fit both the record's bounds and
            // SnapshotCompression.MAX_COMPRESSED_BYTES before a buffer of that size is allocated.
            if (dataLen < 0 || dataLen > SnapshotCompression.MAX_COMPRESSED_BYTES || record.remaining() < dataLen) {
                continue;
            }
            byte[] data = new byte[dataLen];
            record.get(data);
            sink.accept(new StoredTile(dimension, chunkX, chunkZ, timestamp, data));
        }
    }

    public static void deleteLegacyBins(Path dimDir) throws IOException {
        if (!Files.isDirectory(dimDir)) {
            return;
        }
        // Depth 1 limits the walk to the directory and its direct children; a failure to delete
        // one file is ignored, and the remaining files are still tried.
        try (var paths = Files.walk(dimDir, 1)) {
            paths.filter(p -> p.getFileName().toString().endsWith(".bin"))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                        }
                    });
        }
    }

    /**
     * Adds to the caller's map, so lists already present for a region key are extended rather than
     * replaced.
     */
    public static void groupByRegion(List<StoredTile> tiles, Map<Long, List<StoredTile>> out) {
        for (StoredTile tile : tiles) {
            long key = regionKey(regionX(tile.chunkX()), regionZ(tile.chunkZ()));
            out.computeIfAbsent(key, ignored -> new ArrayList<>()).add(tile);
        }
    }

    public static Map<Long, List<StoredTile>> groupByRegion(List<StoredTile> tiles) {
        Map<Long, List<StoredTile>> grouped = new HashMap<>();
        groupByRegion(tiles, grouped);
        return grouped;
    }

    public static long regionKey(int rx, int rz) {
        // Masking rz stops its sign extension from overwriting the rx bits: rx -1 and rz 2 pack to
        // 0xFFFFFFFF00000002, and keyRegionX and keyRegionZ recover -1 and 2.
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    public static int keyRegionX(long key) {
        return (int) (key >> 32);
    }

    public static int keyRegionZ(long key) {
        return (int) key;
    }

    private static int[] newIndex() {
        return new int[SLOT_COUNT * 2];
    }

    private static int[] readIndex(Path path) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
            int read = channel.read(ByteBuffer.wrap(header));
            // A file too short for a full header is treated as having an empty table.
            if (read < HEADER_SIZE) {
                return newIndex();
            }
        }
        int[] index = new int[SLOT_COUNT * 2];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        buf.position(8);
        for (int i = 0; i < SLOT_COUNT * 2; i++) {
            index[i] = buf.getInt();
        }
        return index;
    }

    private static void writeHeader(DataOutputStream out, int[] index) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        for (int value : index) {
            out.writeInt(value);
        }
    }

    private static void writeIndex(Path path, int[] index) throws IOException {
        byte[] header = new byte[HEADER_SIZE];
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        buf.putInt(MAGIC);
        buf.putInt(VERSION);
        for (int value : index) {
            buf.putInt(value);
        }
        try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.WRITE)) {
            channel.write(ByteBuffer.wrap(header));
        }
    }
}
