/*
 * Drives the client queues directly while the player stands at chunk 0,0. It covers the apply
 * queue's cap and eviction order, the remote render queue's trim, and the upload queue's cap,
 * ordering and skipping of changes that were undone. It also covers how many times a tile is
 * tried, and the file names of the known-chunk and render stores for long and bracketed server
 * keys.
 */
package com.ellevan.client;

import static com.ellevan.client.Tiles.NETHER;
import static com.ellevan.client.Tiles.OW;
import static com.ellevan.client.Tiles.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Config;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.apply.RemoteRenderQueue;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.KnownChunkStore;
import com.ellevan.client.sync.RemoteRenderState;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.server.StoredTile.ChunkKey;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import journeymap.client.io.FileHandler;
import journeymap.common.chunk.JMChunkCache;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** Client rules: what full queues drop first, how often a tile is tried, and store file names for any server key. */
class ClientQueueRulesTest {
    /**
     * A one-byte body: enough for queue entries, and not a decodable snapshot when sent as a tile,
     * which the retry test relies on.
     */
    static final byte[] BLOB = {1};

    @TempDir
    Path dir;
    Host host;

    /** The client player stands in chunk 0,0 of the Overworld; until a test ticks, the queues only fill. */
    @BeforeEach
    void join() {
        host = Host.client(dir);
        host.startServer("world", 7L, true);
        host.joinClient();
    }

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /**
     * Reads the apply queue as chunk to timestamp through mergeKnownInto; the map starts empty, so
     * only queued entries appear.
     */
    static Map<ChunkKey, Long> pendingApplies() {
        Map<ChunkKey, Long> pending = new HashMap<>();
        PendingApplyQueue.mergeKnownInto(pending);
        return pending;
    }

    @Test
    void fullQueuesDropOtherDimensionsFirstThenTheFarthestOrTheOldestUpload() {
        Config.MAX_PENDING_APPLIES.set(256);
        PendingApplyQueue.enqueue(NETHER, 1, 1, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 200, 0, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 0, 100, 1L, BLOB);
        // 253 chunks in a 16-wide grid from 0,0 bring the queue to exactly 256; 0,0 is among them,
        // so the two enqueues below replace it rather than add.
        for (int i = 0; i < 253; i++) {
            PendingApplyQueue.enqueue(OW, i % 16, i / 16, 1L, BLOB);
        }
        PendingApplyQueue.enqueue(OW, 0, 0, 5L, BLOB);
        PendingApplyQueue.enqueue(OW, 0, 0, 3L, BLOB);
        assertEquals(5L, pendingApplies().get(key(0, 0)), "per chunk the newest tile wins");
        // Each tile over 256 drops one: the other dimension first, then the farthest, never the tile just queued.
        PendingApplyQueue.enqueue(OW, 300, 300, 1L, BLOB);
        assertTrue(pendingApplies().containsKey(key(300, 300)));
        // Neither chunk is in the grid, which stops at 12,15, so each adds one. The first evicts
        // 300,300 and the second evicts 200,0, the farthest left; 0,100 stays at distance 100.
        PendingApplyQueue.enqueue(OW, 15, 15, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 14, 15, 1L, BLOB);
        Map<ChunkKey, Long> pending = pendingApplies();
        assertEquals(256, pending.size());
        assertTrue(pending.containsKey(key(0, 100)) && !pending.containsKey(key(200, 0)) && !pending.containsKey(key(300, 300))
                && !pending.containsKey(new ChunkKey(NETHER, 1, 1)));

        // Remote renders: over 256 the queue drops to 231, other dimensions first, then the farthest.
        Config.RENDER_MAX_PENDING_CHUNKS.set(256);
        for (int i = 0; i < 257; i++) {
            // The first 10 entries are Nether at x 90 to 99 on z 0, the next 20 are Overworld at x
            // 100 to 119 on z 0, and the rest form a near grid at z -2 to -17.
            RemoteRenderQueue.enqueue(i < 10 ? NETHER : OW, i < 30 ? 90 + i : i % 16, i < 30 ? 0 : -1 - i / 16, 1L, BLOB, true, false);
        }
        // Trimming 257 to 231 removes 26 entries: all 10 Nether ones, then the 16 farthest
        // Overworld ones, x 104 to 119.
        assertEquals(231, RemoteRenderQueue.size());
        for (int i = 0; i < 30; i++) {
            // The check reads a false needsSnapshot as still queued; only i 10 to 13, x 100 to 103
            // on z 0, should remain.
            assertEquals(i >= 10 && i < 14, !RemoteRenderQueue.needsSnapshot(i < 10 ? NETHER : OW, 90 + i, 0, 1L), "queued: " + i);
        }

        // Uploads: a 513th chunk drops the oldest; a changed snapshot of a queued chunk keeps its place and drops nothing.
        List<Integer> sent = new ArrayList<>();
        // A connection that records the chunk X of each outgoing tile payload instead of sending
        // it.
        Minecraft.getInstance().setConnection(new ClientPacketListener(p -> {
            if (p instanceof ChunkTileUpdatePayload u) sent.add(u.chunkX());
        }));
        // Writes 513 cache entries at z 50, x 0 to 512, one more than the upload queue keeps, so
        // chunk 0 is dropped as the oldest.
        for (int x = 0; x <= 512; x++) JMChunkCache.INSTANCE.put(new JMChunkSnapshot(new ChunkPos(x, 50), 0, 1, BLOB), null);
        // Chunk 5 changes while still queued: it keeps its place and nothing more is dropped.
        JMChunkCache.INSTANCE.put(new JMChunkSnapshot(new ChunkPos(5, 50), 0, 1, new byte[] {2}), null);
        // Leaving flushes the upload queue, which is why the sent list is checked only after this
        // call.
        host.leaveClient();
        assertEquals(IntStream.rangeClosed(1, 512).boxed().toList(), sent, "flushed on logout in queue order");
    }

    @Test
    void aChunkChangedAndChangedBackBeforeItsChangeGoesUpIsNotSentAgain() {
        List<ChunkTileUpdatePayload> sent = new ArrayList<>();
        Minecraft.getInstance().setConnection(new ClientPacketListener(p -> {
            // Only row z 50 is counted, so uploads from the player's own mapping around 0,0 stay
            // out.
            if (p instanceof ChunkTileUpdatePayload u && u.chunkZ() == 50) sent.add(u);
        }));
        JMChunkSnapshot mapped = new JMChunkSnapshot(new ChunkPos(5, 50), 0, 1, BLOB);
        JMChunkCache.INSTANCE.put(mapped, null);
        // This tick uploads the first version, so the server holds BLOB for 5,50.
        host.tick(1);
        JMChunkCache.INSTANCE.put(new JMChunkSnapshot(new ChunkPos(5, 50), 0, 1, new byte[] {2}), null);
        // Back to the uploaded content before any tick, so the pending change equals what the
        // server already has.
        JMChunkCache.INSTANCE.put(mapped, null);
        host.leaveClient();
        assertEquals(1, sent.size(), "the server already holds what the chunk shows again");
    }

    @Test
    void aTileIsTried30TimesButBadDataOnlyOnce() {
        Connection alex = host.connection(host.addPlayer("Alex"));
        host.tick(5);
        // 3,3 carries a snapshot of chunk 40,0, which JourneyMap fails to draw in 3,3's region; 4,4 is no snapshot at all.
        ByteBuf raw = Unpooled.buffer();
        // Encodes a decodable snapshot whose chunk, 40,0, differs from the tile 3,3 it is sent as.
        new JMChunkSnapshot(new ChunkPos(40, 0), -4, 24, BLOB).encode(new FriendlyByteBuf(raw));
        alex.sendToServer(new ChunkTileUpdatePayload(OW, 3, 3, 1000L, SnapshotCompression.compress(ByteBufUtil.getBytes(raw))));
        alex.sendToServer(new ChunkTileUpdatePayload(OW, 4, 4, 1000L, BLOB));
        host.tick(1);
        // After the first try, 4,4 is gone while 3,3 stays queued for another try.
        assertEquals(Set.of(key(3, 3)), pendingApplies().keySet(), "bad data is dropped at its first try");
        host.tick(28);
        // One tick plus 28 makes 29 tries, so 3,3 is still waiting; the next tick is the 30th.
        assertEquals(1, PendingApplyQueue.size());
        host.tick(1);
        assertEquals(0, PendingApplyQueue.size(), "given up after 30 tries");
        assertTrue(ClientSync.isNewer(OW, 3, 3, 1000L) && ClientSync.isNewer(OW, 4, 4, 1000L), "neither is known");
    }

    @Test
    void storeFilesHaveSafeDistinctNamesForLongAndBracketedKeys() throws IOException {
        // A day image in JourneyMap's world folder, as in the other memory tests, so the stores
        // below see existing images.
        Path images = FileHandler.getJMWorldDir(Minecraft.getInstance()).toPath().resolve("overworld/day");
        Files.createDirectories(images);
        Files.createFile(images.resolve("0,0.png"));
        // An IPv6 literal in brackets plus a 90-character world name; the two keys differ only in
        // their last character.
        String a = "remote:[2001:db8::1]:" + "w".repeat(90) + "@1";
        String b = a.replace("@1", "@2");
        KnownChunkStore.save(a, null, Map.of(key(1, 1), 11L));
        KnownChunkStore.save(b, null, Map.of(key(2, 2), 22L));
        try (Stream<Path> files = Files.list(dir.resolve("config/ellevan/known"))) {
            // Two files exist, so the names differ; each fits in 74 characters and uses only word
            // characters, @, dot and dash.
            assertEquals(2, files.map(p -> p.getFileName().toString()).filter(n -> n.length() <= 74 && n.matches("[\\w@.-]+")).count());
        }
        Map<ChunkKey, Long> known = new HashMap<>();
        // Loading key a returns only its own entry, so shortening the names did not merge the two
        // keys.
        KnownChunkStore.load(a, null, known);
        assertEquals(Map.of(key(1, 1), 11L), known);

        // Render state saved under a is absent after loading b and returns when a is loaded again.
        RemoteRenderState.load(a, null);
        RemoteRenderState.markSurfaceRendered(OW, 1, 1, 11L);
        RemoteRenderState.flushPendingSave();
        RemoteRenderState.load(b, null);
        assertNull(RemoteRenderState.surfaceAt(key(1, 1)));
        RemoteRenderState.load(a, null);
        assertEquals(11L, RemoteRenderState.surfaceAt(key(1, 1)));
    }
}
