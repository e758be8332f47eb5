package com.ellevan.client;

import static com.ellevan.client.Tiles.OW;
import static com.ellevan.client.Tiles.key;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.server.StoredTile.ChunkKey;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** A joining client catches up on the tiles near it that it lacks, and again after moving. */
class JoinCatchupTest {
    @TempDir
    Path dir;

    @Test
    void joiningClientGetsExactlyTheNearTilesItLacks() {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        Connection alex = host.connection(host.addPlayer("Alex"));
        // Catch-up radius 32 around spawn: (10,0) and (-20,31) are near, (40,0) and (0,-60) far.
        Tiles.upload(alex, OW, 1000L, 10, 0, -20, 31, 40, 0, 0, -60);
        host.tick(1);
        List<ChunkKey> received = Tiles.recordReceived();
        host.joinClient();
        host.tick(30);
        // Besides the chunks around spawn the client mapped itself (their marks fell to the empty-terrain check at hello):
        // nearest first, far ones not offered.
        assertEquals(List.of(key(10, 0), key(-20, 31)), received.stream().filter(k -> Math.abs(k.chunkX()) > 2).toList());

        // 20 chunks east: (40,0) comes near, (-20,31) goes out of range, (10,0) is known and drawn already.
        received.clear();
        ServerPlayer dev = host.serverPlayer();
        host.move(dev, 20 * 16 + 8, dev.getY(), 8);
        host.tick(100);
        assertEquals(List.of(), received, "no new catch-up before the 200-tick cooldown");
        host.tick(120);
        assertEquals(List.of(key(40, 0)), received);
        host.stopServer();
    }
}
