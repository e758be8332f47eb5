/*
 * Checks that a client's record of known and drawn tiles is written to per-world files when it
 * leaves. On a later join, read back from disk, it stops the client from requesting anything it
 * already has. Once JourneyMap's image folder is deleted, the same memory no longer counts and
 * every tile the server holds is requested again.
 */
package com.ellevan.client;

import static com.ellevan.client.Tiles.OW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile.ChunkKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** What a client knows and has drawn outlives the session, as long as JourneyMap's images do. */
class ClientMemoryTest {
    @TempDir
    Path dir;

    @Test
    void laterJoinRequestsNothingItHasUnlessTheImagesAreGone() throws IOException {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        Connection alex = host.connection(host.addPlayer("Alex"));
        // Arguments after the timestamp are chunk X,Z pairs: 6,6, -9,3 and 12,-12, all at
        // timestamp 1000.
        Tiles.upload(alex, OW, 1000L, 6, 6, -9, 3, 12, -12);
        host.tick(1);
        List<ChunkKey> received = Tiles.recordReceived();
        host.joinClient();
        host.tick(150);
        assertTrue(received.containsAll(List.of(Tiles.key(6, 6), Tiles.key(-9, 3), Tiles.key(12, -12))));
        host.leaveClient();
        Path config = dir.resolve("config/ellevan");
        // Both store files are named from the connection kind, host, world name and seed, here
        // localhost, world and 7.
        assertTrue(Files.isRegularFile(config.resolve("known/remote_localhost_world@7.json")));
        assertTrue(Files.isRegularFile(config.resolve("render/remote_localhost_world@7.json")));

        // A session in another world first, so the next join reads its memory from disk instead of resuming it.
        host.stopServer();
        host.startServer("other", 8L, true);
        host.joinClient();
        host.tick(3);
        host.stopServer();
        host.startServer("world", 7L, true);
        received.clear();
        host.joinClient();
        host.tick(30);
        assertEquals(List.of(), received);

        host.leaveClient();
        // Reverse order visits files before the folders holding them, so each folder is already
        // empty when it is deleted.
        try (Stream<Path> images = Files.walk(dir.resolve("journeymap"))) {
            images.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        host.joinClient();
        host.tick(30);
        // With the images gone, the client requests exactly the tiles in the server's global
        // bucket.
        assertEquals(ServerTileCache.get().bucketTiles("global").keySet(), Set.copyOf(received));
        host.stopServer();
    }
}
