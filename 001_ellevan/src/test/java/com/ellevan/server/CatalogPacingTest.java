/*
 * Drives server-side catch-up on a dedicated host. 4500 tiles are cached, a player says hello, and
 * the test then checks the catalog batches and missing-chunk replies tick by tick. It covers four
 * catalog batches awaiting a reply at once, ordering nearest first, trimming a reply to the queue
 * limit, pacing of tile packets, and ignoring duplicate or late replies. reply answers under the
 * batch's own id, and sent collects the tile packets the player has received.
 */
package com.ellevan.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.ServerConfig;
import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ClientSyncHelloPayload;
import com.ellevan.network.ServerCatalogBatchPayload;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** The server side of catch-up: catalog batches, replies, pacing, trimming, timeout and finish. */
class CatalogPacingTest {
    @TempDir
    Path dir;

    /** The player answers a catalog batch asking for entries from..to of it. */
    static void reply(Connection c, ServerCatalogBatchPayload batch, int from, int to) {
        // The entries from..to are mapped back to their chunk keys; batchId lets the server match
        // the reply to its catalog batch.
        c.sendToServer(new ClientMissingBatchPayload(batch.batchId(), batch.entries().subList(from, to).stream()
                .map(e -> new ClientMissingBatchPayload.Key(e.dimension(), e.chunkX(), e.chunkZ())).toList()));
    }

    static List<ChunkTileBatchPayload> sent(Connection c) {
        return c.received(ChunkTileBatchPayload.class);
    }

    @Test
    void catalogGoesNearestFirstFourBatchesAtATimeAndRepliesCountUntilTheyTimeOut() {
        Host host = Host.dedicated(dir);
        host.startServer("world", 1L, true);
        ServerConfig.CATCHUP_RADIUS_CHUNKS.set(40);
        ServerConfig.MAX_CATCHUP_QUEUE_TILES.set(256);
        for (int i = 0; i < 4500; i++) {
            // Tiles fill an 81-wide band with z from -40 to 40. 4500 tiles reach x = 15, all
            // inside the 40-chunk radius, and 4500 = 4 × 1000 + 500 gives the batch sizes checked
            // below.
            StoredTile tile = new StoredTile(ResourceLocation.withDefaultNamespace("overworld"), i / 81 - 40, i % 81 - 40, 5L, new byte[] {1});
            ServerTileCache.get().putIfNewer("global", tile);
        }
        Connection alex = host.connection(host.addPlayer("Alex"));
        alex.sendToServer(new ClientSyncHelloPayload(List.of()));
        host.tick(5);
        List<ServerCatalogBatchPayload> catalogs = alex.received(ServerCatalogBatchPayload.class);
        assertEquals(4, catalogs.size(), "at most four batches await a reply");
        List<Integer> distances = catalogs.stream().flatMap(c -> c.entries().stream())
                .map(e -> Math.max(Math.abs(e.chunkX()), Math.abs(e.chunkZ()))).toList();
        assertEquals(distances.stream().sorted().toList(), distances);

        // 300 wanted: trimmed to the 256 nearest, sent 8 per tick in packets of 4; the reply frees room for the last batch.
        reply(alex, catalogs.get(0), 0, 300);
        host.tick(1);
        catalogs = alex.received(ServerCatalogBatchPayload.class);
        // The reply frees a slot, so the fifth and final batch of the remaining 500 entries goes
        // out, flagged last.
        assertEquals(List.of(1000, 1000, 1000, 1000, 500), catalogs.stream().map(c -> c.entries().size()).toList());
        assertTrue(catalogs.get(4).last());
        // In the first tick the 256 tiles kept from the 300 wanted come out as 8 tiles, in two
        // packets of four. 41 ticks are enough to send all 256 / 4 = 64 packets.
        assertEquals(List.of(4, 4), sent(alex).stream().map(b -> b.tiles().size()).toList());
        host.tick(40);
        assertEquals(64, sent(alex).size());
        // A 17×17 square around the origin holds 289 chunks, more than 256, so the nearest 256 all
        // lie within 8 chunks.
        assertTrue(sent(alex).stream().flatMap(b -> b.tiles().stream()).allMatch(t -> Math.abs(t.chunkX()) <= 8 && Math.abs(t.chunkZ()) <= 8));

        // A repeated reply counts once; a reply within 400 ticks is served, after that the batch counts as skipped.
        reply(alex, catalogs.get(0), 0, 1000);
        // The repeated reply to batch 0 adds nothing. The 2 tiles asked from batch 4 fit in one
        // packet, making 65.
        reply(alex, catalogs.get(4), 0, 2);
        host.tick(5);
        assertEquals(65, sent(alex).size());
        host.tick(360);
        // About 411 ticks have passed since batch 1 went out, which is over 400, so this reply is
        // treated as skipped and nothing is sent.
        reply(alex, catalogs.get(1), 0, 3);
        host.tick(5);
        assertEquals(65, sent(alex).size());
        host.stopServer();
    }
}
