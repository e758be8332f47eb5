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
import com.ellevan.client.sync.KnownChunkStore;
import com.ellevan.client.sync.RemoteRenderState;
import com.ellevan.server.StoredTile.ChunkKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import journeymap.client.io.FileHandler;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Client rules: what full queues drop first, and store file names for any server key. */
class ClientQueueRulesTest {
    static final byte[] BLOB = {1};

    @TempDir
    Path dir;

    /** The client player stands in chunk 0,0 of the Overworld; nothing ticks, so the queues only fill. */
    @BeforeEach
    void join() {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        host.joinClient();
    }

    static Map<ChunkKey, Long> pendingApplies() {
        Map<ChunkKey, Long> pending = new HashMap<>();
        PendingApplyQueue.mergeKnownInto(pending);
        return pending;
    }

    @Test
    void fullQueuesDropOtherDimensionsFirstThenTheFarthest() {
        Config.MAX_PENDING_APPLIES.set(256);
        PendingApplyQueue.enqueue(NETHER, 1, 1, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 200, 0, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 0, 100, 1L, BLOB);
        for (int i = 0; i < 253; i++) {
            PendingApplyQueue.enqueue(OW, i % 16, i / 16, 1L, BLOB);
        }
        PendingApplyQueue.enqueue(OW, 0, 0, 5L, BLOB);
        PendingApplyQueue.enqueue(OW, 0, 0, 3L, BLOB);
        assertEquals(5L, pendingApplies().get(key(0, 0)), "per chunk the newest tile wins");
        // Each tile over 256 drops one: the other dimension first, then the farthest, never the tile just queued.
        PendingApplyQueue.enqueue(OW, 300, 300, 1L, BLOB);
        assertTrue(pendingApplies().containsKey(key(300, 300)));
        PendingApplyQueue.enqueue(OW, 15, 15, 1L, BLOB);
        PendingApplyQueue.enqueue(OW, 14, 15, 1L, BLOB);
        Map<ChunkKey, Long> pending = pendingApplies();
        assertEquals(256, pending.size());
        assertTrue(pending.containsKey(key(0, 100)) && !pending.containsKey(key(200, 0)) && !pending.containsKey(key(300, 300))
                && !pending.containsKey(new ChunkKey(NETHER, 1, 1)));

        // Remote renders: over 256 the queue drops to 231, other dimensions first, then the farthest.
        Config.RENDER_MAX_PENDING_CHUNKS.set(256);
        for (int i = 0; i < 257; i++) {
            RemoteRenderQueue.enqueue(i < 10 ? NETHER : OW, i < 30 ? 90 + i : i % 16, i < 30 ? 0 : -1 - i / 16, 1L, BLOB, true, false);
        }
        assertEquals(231, RemoteRenderQueue.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(i >= 10 && i < 14, !RemoteRenderQueue.needsSnapshot(i < 10 ? NETHER : OW, 90 + i, 0, 1L), "queued: " + i);
        }
    }

    @Test
    void storeFilesHaveSafeDistinctNamesForLongAndBracketedKeys() throws IOException {
        Path images = FileHandler.getJMWorldDir(Minecraft.getInstance()).toPath().resolve("overworld/day");
        Files.createDirectories(images);
        Files.createFile(images.resolve("0,0.png"));
        String a = "remote:[2001:db8::1]:" + "w".repeat(90) + "@1";
        String b = a.replace("@1", "@2");
        KnownChunkStore.save(a, null, Map.of(key(1, 1), 11L));
        KnownChunkStore.save(b, null, Map.of(key(2, 2), 22L));
        try (Stream<Path> files = Files.list(dir.resolve("config/ellevan/known"))) {
            assertEquals(2, files.map(p -> p.getFileName().toString()).filter(n -> n.length() <= 74 && n.matches("[\\w@.-]+")).count());
        }
        Map<ChunkKey, Long> known = new HashMap<>();
        KnownChunkStore.load(a, null, known);
        assertEquals(Map.of(key(1, 1), 11L), known);

        RemoteRenderState.load(a, null);
        RemoteRenderState.markSurfaceRendered(OW, 1, 1, 11L);
        RemoteRenderState.flushPendingSave();
        RemoteRenderState.load(b, null);
        assertNull(RemoteRenderState.surfaceAt(key(1, 1)));
        RemoteRenderState.load(a, null);
        assertEquals(11L, RemoteRenderState.surfaceAt(key(1, 1)));
    }
}
