/*
 * Tests the server tile cache through a full start and stop of the host, and the storage rules
 * beneath it: legacy .bin tiles, append-only region files and their compaction, per-bucket
 * putIfNewer and merging, failed loads, and directory-name and region-key encoding. Each test
 * mirrors stderr into log so it can assert on messages. It then clears the cache, because
 * ServerTileCache.get() returns one instance shared by all tests. bin writes a legacy tile file
 * whose declared length may differ from its data, so bad files can be built on purpose.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ServerWorldSessionPayload;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The server map cache from start to stop, and the storage rules it rests on. */
class ServerMapCacheTest {
    /**
     * OVERWORLD is also imported statically by MappedChunkSharingTest.
     */
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    static final ResourceLocation NETHER = ResourceLocation.withDefaultNamespace("the_nether");

    @TempDir
    Path dir;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream err = System.err;

    @BeforeEach
    void teeLog() {
        // Each byte goes both to log and to the real stderr, so messages stay visible while the
        // test reads them. autoflush is on.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                err.write(b);
            }
        }, true));
    }

    @AfterEach
    void restore() {
        System.setErr(err);
        ServerTileCache.get().clear();
    }

    static StoredTile tile(ResourceLocation dim, int x, int z, long ts, String content) {
        return new StoredTile(dim, x, z, ts, content.getBytes());
    }

    /**
     * Legacy layout: version int, dimension UTF, x, z, timestamp (always 10 here), declared
     * length, then the data.
     */
    static void bin(Path file, int version, int x, int z, int length, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeInt(version);
            out.writeUTF("minecraft:overworld");
            out.writeInt(x);
            out.writeInt(z);
            out.writeLong(10L);
            out.writeInt(length);
            out.write(data);
        }
    }

    @Test
    void dedicatedServerMovesLoadsCompactsAndReloadsItsCache() throws Exception {
        Path local = dir.resolve("world/ellevan");
        bin(local.resolve("minecraft_overworld/old.bin"), 2, 1, 2, 3, "bin".getBytes());
        RegionTileStore.writeTile(local.resolve("minecraft_overworld"), tile(OVERWORLD, -1, -1, 20L, "region"));
        // A region file with text content holds no tiles, so it becomes an orphan for the stop to
        // prune.
        Files.writeString(local.resolve("minecraft_overworld/r.5.5.jmregion"), "no tiles here");
        RegionTileStore.writeTile(local.resolve("teams/crew/minecraft_the_nether"), tile(NETHER, 3, 4, 30L, "team"));

        Host host = Host.dedicated(dir);
        host.startServer("world", -1L, true);
        // Seed -1 shows as its unsigned 64-bit value, 2^64 - 1.
        Path root = dir.resolve("ellevan/world@18446744073709551615");
        Path overworld = root.resolve("global/minecraft_overworld");
        assertFalse(Files.exists(local));
        assertTrue(Files.exists(overworld.resolve("old.bin")));
        // Three tiles: the legacy bin, the region tile and the team tile, all moved out of the
        // world folder.
        assertTrue(log.toString().contains("JourneyMap Shared Maps server cache loaded (3 tiles)"));

        ServerPlayer alex = host.addPlayer("Alex");
        host.connection(alex).sendToServer(new ChunkTileUpdatePayload(OVERWORLD, -1, -1, 40L, "newer".getBytes()));
        // 300 tiles cover x 64..95 and z 64..73. The newer (-1, -1) tile replaces the old one, so
        // the total becomes 303.
        for (int i = 0; i < 300; i++) host.connection(alex).sendToServer(new ChunkTileUpdatePayload(OVERWORLD, 64 + i % 32, 64 + i / 32, 1L, new byte[] {(byte) i}));
        host.tick(1);
        host.stopServer();
        assertFalse(log.toString().contains("Failed to persist"), "the persist queue drains at stop");
        assertEquals(0, ServerTileCache.get().size());
        // The legacy bin is gone at stop, and its tile now lives in a region file.
        assertFalse(Files.exists(overworld.resolve("old.bin")));
        assertFalse(Files.exists(overworld.resolve("r.5.5.jmregion")), "orphan region pruned");
        // Region header is 8 bytes plus 1024 slots of 8 bytes, giving 8200. Each record adds 12
        // bytes to its payload, so "newer" takes 17, and the older "region" record is no longer
        // kept.
        assertEquals(8200 + 12 + 5, Files.size(overworld.resolve("r.-1.-1.jmregion")), "compacted to one record");

        // A world-local folder found again goes beside the existing storage and is not read.
        Files.createDirectories(local.resolve("minecraft_overworld"));
        log.reset();
        host.startServer("world", -1L, true);
        assertTrue(log.toString().contains("server cache loaded (303 tiles)"));
        try (var siblings = Files.list(root.getParent())) {
            assertEquals(1, siblings.filter(p -> p.getFileName().toString().startsWith(root.getFileName() + ".legacy-restored.")).count());
        }
        StoredTile reloaded = ServerTileCache.get().bucketTiles("global").get(new StoredTile.ChunkKey(OVERWORLD, -1, -1));
        assertEquals(40L, reloaded.timestamp());
        assertArrayEquals("newer".getBytes(), reloaded.compressedSnapshot());
        assertEquals(1, ServerTileCache.get().snapshot("teams/crew").size());
        host.stopServer();
    }

    @Test
    void failedLoadKeepsSharingOfflineUntilTheNextStart() throws Exception {
        Files.createDirectories(dir.resolve("world"));
        // A plain file where the folder should be makes the cache load fail.
        Files.writeString(dir.resolve("world/ellevan"), "a file, not a folder");
        Host host = Host.dedicated(dir);
        host.startServer("world", 1L, true);
        assertTrue(log.toString().contains("server cache failed to load; map sharing will remain offline"));
        // No persist thread starts while sharing is offline.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ellevan-persist")));
        ServerPlayer alex = host.addPlayer("Alex");
        ServerPlayer bob = host.addPlayer("Bob");
        // Bob gets no session payload, and the later upload is not cached.
        assertEquals(List.of(), host.connection(bob).received(ServerWorldSessionPayload.class));
        host.connection(alex).sendToServer(new ChunkTileUpdatePayload(OVERWORLD, 0, 0, 5L, "x".getBytes()));
        host.tick(2);
        assertEquals(0, ServerTileCache.get().size());
        host.stopServer();

        Files.delete(dir.resolve("world/ellevan"));
        host.startServer("world", 1L, true);
        assertTrue(ServerTileCache.get().isLoaded());
        bob = host.addPlayer("Bob");
        host.tick(2);
        // Once the obstacle is removed the next start loads, and nothing from the failed start is
        // relayed to a new player.
        assertEquals(List.of(), host.connection(bob).received(ChunkTileBatchPayload.class), "nothing left over from the failed start");
        host.stopServer();
    }

    @Test
    void aTeamBucketThatFailsToLoadIsLeftAsItIsOnDisk() throws Exception {
        Path crew = dir.resolve("ellevan/world@1/teams/crew/minecraft_overworld");
        // Chunk x steps of 32 put each of the 12 tiles into its own region file. The 4-byte
        // cut.bin then makes the bucket's load fail.
        for (int x = 0; x < 12; x++) RegionTileStore.writeTile(crew, tile(OVERWORLD, x * 32, 0, 1L, "tile " + x));
        Files.write(crew.resolve("cut.bin"), new byte[] {0, 0, 0, 2});
        Host host = Host.dedicated(dir);
        host.startServer("world", 1L, true);
        assertTrue(log.toString().contains("Failed to load team bucket teams/crew"));
        assertNull(ServerTileCache.get().bucketTiles("teams/crew"), "no part of it is held");
        ServerTileCache.get().putIfNewer("teams/crew", tile(OVERWORLD, 1, 1, 2L, "uploaded later"));
        host.stopServer();
        try (var files = Files.list(crew)) {
            // 12 region files plus cut.bin are still there after a later upload to the bucket and
            // a stop.
            assertEquals(13, files.count());
        }
    }

    @Test
    void onlyStrictlyNewerChangedTilesAreKeptPerBucket() {
        ServerTileCache cache = ServerTileCache.get();
        assertTrue(cache.putIfNewer("global", tile(OVERWORLD, 1, 1, 100L, "a")));
        assertFalse(cache.putIfNewer("global", tile(OVERWORLD, 1, 1, 100L, "b")), "equal timestamp");
        assertFalse(cache.putIfNewer("global", tile(OVERWORLD, 1, 1, 99L, "b")), "older");
        // Only a strictly newer timestamp with different content replaces a tile; a newer copy
        // with the same content is refused.
        assertFalse(cache.putIfNewer("global", tile(OVERWORLD, 1, 1, 200L, "a")), "same fingerprint");
        assertEquals(100L, cache.snapshot("global").get(0).timestamp());
        assertTrue(cache.putIfNewer("teams/x", tile(OVERWORLD, 1, 1, 50L, "old")), "buckets are independent");
        assertTrue(cache.putIfNewer("teams/x", tile(OVERWORLD, 2, 2, 50L, "only in x")));

        // Merging teams/x into global returns only tiles global takes: (2, 2). The teams/x copy of
        // (1, 1) at 50 loses to global's at 100.
        List<StoredTile> merged = cache.mergeBucket("teams/x", "global");
        assertEquals(List.of(2), merged.stream().map(StoredTile::chunkX).toList(), "the older copy of (1,1) loses");
        assertEquals(2, cache.snapshot("global").size());
        assertEquals(2, cache.snapshot("teams/x").size(), "merge copies");
        // Merging a bucket into itself yields nothing.
        assertEquals(List.of(), cache.mergeBucket("global", "global"));
    }

    @Test
    void regionFilesAppendRewrittenSlotsAndCompact() throws Exception {
        Path dim = dir.resolve("dim");
        // Chunk (-1, -33) falls in region (-1, -2) by floor division by 32, at local (31, 31),
        // which is slot 1023. Its "first" record is 12 + 5 = 17 bytes.
        RegionTileStore.writeTile(dim, tile(OVERWORLD, -1, -33, 1L, "first"));
        Path file = dim.resolve("r.-1.-2.jmregion");
        assertEquals(8200 + 17, Files.size(file));
        RegionTileStore.writeTile(dim, tile(OVERWORLD, -1, -33, 2L, "second!"));
        RegionTileStore.writeTile(dim, tile(OVERWORLD, -32, -64, 3L, "corner"));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file));
        // "second!" appends a 19-byte record. "corner" (18 bytes) is chunk (-32, -64), at local
        // (0, 0), slot 0, in the same region.
        assertEquals(8200 + 17 + 19 + 18, header.capacity(), "records are appended, the old one stays as dead space");
        // Each slot stores an offset int and then a length int.
        assertEquals(8200 + 17, header.getInt(8 + 1023 * 8), "slot 31 + 31 * 32 points at the rewritten record");
        assertEquals(19, header.getInt(8 + 1023 * 8 + 4));
        assertEquals(8200 + 17 + 19, header.getInt(8));
        assertEquals(List.of("-1,-33,2,second!", "-32,-64,3,corner"), load(file));

        RegionTileStore.writeRegionCompact(dim, -1, -2, List.of(tile(OVERWORLD, -1, -33, 2L, "second!"), tile(OVERWORLD, -32, -64, 3L, "corner")));
        // Compaction rewrites only live records, so the 17 bytes of dead space go.
        assertEquals(8200 + 19 + 18, Files.size(file));
        assertEquals(List.of("-1,-33,2,second!", "-32,-64,3,corner"), load(file));
        RegionTileStore.writeRegionCompact(dim, -1, -2, List.of());
        // Compacting with no tiles deletes the region file.
        assertFalse(Files.exists(file));
    }

    private static List<String> load(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        RegionTileStore.loadRegion(file, OVERWORLD, t -> out.add(t.chunkX() + "," + t.chunkZ() + "," + t.timestamp() + "," + new String(t.compressedSnapshot())));
        // Sorting makes the result independent of slot order.
        out.sort(null);
        return out;
    }

    @Test
    void legacyBinTilesLoadAndBadOnesAreSkipped() throws Exception {
        Path dim = dir.resolve("minecraft_overworld");
        bin(dim.resolve("good.bin"), 2, -3, 7, 2, "ok".getBytes());
        // Skipped: version 1, a declared length above 512 KiB, and a length of 10 with only 3 data
        // bytes.
        bin(dim.resolve("version1.bin"), 1, 0, 0, 2, "no".getBytes());
        bin(dim.resolve("huge.bin"), 2, 0, 1, 512 * 1024 + 1, new byte[0]);
        bin(dim.resolve("short.bin"), 2, 0, 2, 10, "abc".getBytes());
        ServerTileCache cache = ServerTileCache.get();
        cache.loadFromRoot(dir);
        // Only the good tile loads, into the global bucket, with the timestamp 10 that bin writes.
        assertEquals(List.of("-3,7,10"), cache.snapshot("global").stream().map(t -> t.chunkX() + "," + t.chunkZ() + "," + t.timestamp()).toList());
        Files.write(dir.resolve("global/minecraft_overworld/cut.bin"), new byte[] {0, 0, 0, 2});
        // The bad files above are skipped, but a file that ends right after its version throws
        // EOFException out of loadFromRoot.
        assertThrows(EOFException.class, () -> cache.loadFromRoot(dir), "a truncated header fails the load");
    }

    @Test
    void dimensionDirNamesAndRegionKeysRoundTrip() {
        // Namespaces and a path containing '/' must survive the round trip through folder names.
        for (String dim : List.of("minecraft:the_nether", "aether:the_aether", "deep_dark:caves", "sky:high/lands")) {
            ResourceLocation rl = ResourceLocation.parse(dim);
            assertEquals(rl, RegionTileStore.dimensionFromDirName(RegionTileStore.dimensionDirName(rl)));
        }
        assertEquals("minecraft_the_nether", RegionTileStore.dimensionDirName(ResourceLocation.parse("minecraft:the_nether")));
        // A folder name without a namespace parses into the minecraft namespace.
        assertEquals(OVERWORLD, RegionTileStore.dimensionFromDirName("overworld"));
        for (int[] r : new int[][] {{-1, 2}, {2, -1}, {Integer.MIN_VALUE, Integer.MAX_VALUE}}) {
            long key = RegionTileStore.regionKey(r[0], r[1]);
            assertEquals(r[0], RegionTileStore.keyRegionX(key));
            assertEquals(r[1], RegionTileStore.keyRegionZ(key));
        }
        // x fills the high 32 bits and z the low 32, so (-1, 2) gives 0xFFFFFFFF00000002. The
        // extreme values show both halves come back intact.
        assertEquals(0xFFFFFFFF00000002L, RegionTileStore.regionKey(-1, 2));
    }
}
