/*
 * Checks the full path of a chunk mapped by JourneyMap on the client. It is uploaded a few per
 * client tick, stored in the server cache, persisted to a region file off the main thread, and
 * relayed only to players in the same dimension within the relay radius. Re-uploads with unchanged
 * content are neither stored nor relayed, and a changed chunk is uploaded again after a debounce.
 * A second test drives relaying with raw update payloads to check the radius edge and the
 * 1024-tile per-player cap.
 */
package com.ellevan.server;

import static com.ellevan.server.ServerMapCacheTest.OVERWORLD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ChunkTileUpdatePayload.TileEntry;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** A chunk JourneyMap maps on the client is uploaded, kept, persisted and relayed; the relay rules. */
class MappedChunkSharingTest {
    @TempDir
    Path dir;

    /** Every chunk-tile upload the client sends from now on (the client's connection, tapped). */
    private static List<ChunkTileUpdatePayload> tapUploads() {
        // The current connection is captured when this runs, so it must be called after
        // joinClient.
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener real = mc.getConnection();
        List<ChunkTileUpdatePayload> sent = new ArrayList<>();
        // Each packet is forwarded to the real connection after recording, so uploads still reach
        // the server.
        mc.setConnection(new ClientPacketListener(p -> {
            if (p instanceof ChunkTileUpdatePayload u) sent.add(u);
            real.send(p);
        }));
        return sent;
    }

    private static List<TileEntry> tiles(Connection connection) {
        return connection.received(ChunkTileBatchPayload.class).stream().flatMap(b -> b.tiles().stream()).toList();
    }

    private static List<String> keys(Connection connection) {
        return tiles(connection).stream().map(t -> t.chunkX() + "," + t.chunkZ()).toList();
    }

    @Test
    void clientMapsChunksAndNearbyPlayersOfItsDimensionReceiveThem() throws Exception {
        Host host = Host.client(dir);
        host.startServer("world", 11L, true);
        ServerLevel overworld = host.server().overworld();
        // Block (20, 64, 20) is in chunk (1, 1), the chunk whose snapshot and stored copy are
        // checked below.
        overworld.setBlockAndUpdate(new BlockPos(20, 64, 20), Blocks.STONE.defaultBlockState());
        Connection bob = host.connection(host.addPlayer("Bob"));
        ServerPlayer carol = host.addPlayer("Carol");
        ServerPlayer dave = host.addPlayer("Dave");
        // Carol stands at block x 640, which is chunk 40, beyond the 32-chunk relay radius. Dave
        // is moved into another dimension.
        host.move(carol, 40 * 16, 64, 0);
        host.changeDimension(dave, Level.NETHER);
        host.joinClient();
        List<ChunkTileUpdatePayload> uploads = tapUploads();
        host.tick(2);
        assertEquals(8, uploads.size(), "JourneyMap mapped 25 chunks; 4 go up per client tick");
        // Only four of the eight uploads have come back to Bob as relayed tiles so far.
        assertEquals(4, tiles(bob).size());
        host.leaveClient();
        host.tick(1);
        assertEquals(25, uploads.size(), "the rest is flushed on logout");
        // Bob gets each of the 25 chunks, none of them twice.
        assertEquals(25, keys(bob).stream().distinct().count());
        assertTrue(tiles(bob).stream().allMatch(t -> t.dimension().equals(OVERWORLD)));
        assertEquals(List.of(), keys(host.connection(carol)), "32 chunks is the relay radius");
        assertEquals(List.of(), keys(host.connection(dave)), "other dimension");

        TileEntry mapped = tiles(bob).get(keys(bob).indexOf("1,1"));
        byte[] raw = SnapshotCompression.decompress(mapped.compressedSnapshot());
        JMChunkSnapshot snapshot = JMChunkSnapshot.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(raw)), overworld);
        // The relayed blob, decompressed and decoded, matches JourneyMap's in-memory chunk, so the
        // server passes the content on unchanged.
        assertTrue(snapshot.sameContent(JMChunkCache.INSTANCE.getMemOnly(new ChunkPos(1, 1))));
        // Layout: world name @ seed, bucket, dimension folder, then the region file. Chunk (1, 1)
        // falls in region (0, 0).
        Path region = dir.resolve("ellevan/world@11/global/minecraft_overworld/r.0.0.jmregion");
        List<StoredTile> stored = new ArrayList<>();
        // Writes happen on another thread, so this polls up to 100 times, 50 ms apart, until the
        // record appears.
        for (int i = 0; i < 100 && stored.isEmpty(); i++, Thread.sleep(50)) {
            RegionTileStore.loadRegion(region, OVERWORLD, t -> {
                if (t.chunkX() == 1 && t.chunkZ() == 1) stored.add(t);
            });
        }
        assertArrayEquals(mapped.compressedSnapshot(), stored.get(0).compressedSnapshot(), "persisted off-thread");
        long regionSize = Files.size(region);

        // Rejoining maps the same chunks again: they go up, but the server keeps and relays nothing.
        bob.clear();
        host.joinClient();
        uploads = tapUploads();
        host.tick(8);
        assertEquals(25, uploads.size());
        assertEquals(List.of(), keys(bob));
        Thread.sleep(100);
        // An unchanged size shows no record was appended for the identical re-uploads.
        assertEquals(regionSize, Files.size(region));

        // After a trip to the Nether only the changed chunk goes up again, after 3 s.
        host.changeDimension(host.serverPlayer(), Level.NETHER);
        host.tick(8);
        // Block (21, 64, 20) is also in chunk (1, 1), so only that chunk's content differs on
        // return.
        overworld.setBlockAndUpdate(new BlockPos(21, 64, 20), Blocks.STONE.defaultBlockState());
        host.changeDimension(host.serverPlayer(), Level.OVERWORLD);
        uploads.clear();
        host.tick(5);
        assertEquals(List.of(), uploads, "unchanged chunks are not sent again, the changed one waits for its debounce");
        // Waiting 3 s lets the changed chunk's debounce expire before the next ticks.
        Thread.sleep(3000);
        host.tick(2);
        assertEquals(List.of("1,1"), uploads.stream().map(u -> u.chunkX() + "," + u.chunkZ()).toList());
        assertEquals(List.of("1,1"), keys(bob));
        host.stopServer();
    }

    /**
     * The bytes are just the "x,z" text; the key checks below show they are relayed as given.
     */
    private static ChunkTileUpdatePayload update(int x, int z) {
        return new ChunkTileUpdatePayload(OVERWORLD, x, z, 1000L, (x + "," + z).getBytes());
    }

    @Test
    void relayCoversTheRadiusEdgeAndKeepsAtMost1024PerPlayer() {
        Host host = Host.dedicated(dir);
        host.startServer("world", 1L, true);
        Connection alex = host.connection(host.addPlayer("Alex"));
        ServerPlayer bobPlayer = host.addPlayer("Bob");
        Connection bob = host.connection(bobPlayer);
        // Bob stands at block (264, -248), which is chunk (16, -16). The radius is 32 on each
        // axis: x 48 and -16 are in while 49 and -17 are out, z 16 is in and -49 is out, and
        // corner (48, -48) is in.
        host.move(bobPlayer, 16 * 16 + 8, 64, -16 * 16 + 8);
        for (int[] c : new int[][] {{48, 0}, {49, 0}, {-16, 0}, {-17, 0}, {0, 16}, {0, -49}, {48, -48}}) {
            alex.sendToServer(update(c[0], c[1]));
        }
        host.tick(1);
        assertEquals(List.of("48,0", "-16,0", "0,16", "48,-48"), keys(bob));

        bob.clear();
        // Upload i is chunk (i % 40, -i / 40). Java division truncates, so upload 1023 is chunk
        // (23, -25).
        for (int i = 0; i < 1030; i++) alex.sendToServer(update(i % 40, -i / 40));
        host.tick(1);
        List<ChunkTileBatchPayload> batches = bob.received(ChunkTileBatchPayload.class);
        // 256 batches of four make exactly 1024 tiles, and the last six uploads are cut.
        assertEquals(256, batches.size());
        assertTrue(batches.stream().allMatch(b -> b.tiles().size() == 4));
        assertEquals("23,-25", keys(bob).get(1023), "the oldest 1024 are kept");
        assertEquals(1030 + 7, ServerTileCache.get().size(), "the cap limits the relay, not the cache");
        host.tick(1);
        // Another tick sends nothing more, so the six extra tiles were dropped rather than held
        // back.
        assertEquals(256, bob.received(ChunkTileBatchPayload.class).size());
        host.stopServer();
    }
}
