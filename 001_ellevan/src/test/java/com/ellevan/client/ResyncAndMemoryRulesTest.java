package com.ellevan.client;

import static com.ellevan.client.Tiles.OW;
import static com.ellevan.client.Tiles.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.Config;
import com.ellevan.client.apply.RemoteRenderQueue;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.KnownChunkStore;
import com.ellevan.client.sync.RemoteRenderState;
import com.ellevan.network.ServerWorldSessionPayload;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile.ChunkKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** Client rules: the server key from a LAN world's session or without one, cave work and caves toggled, stale and saved memory. */
class ResyncAndMemoryRulesTest {
    @TempDir
    Path dir;

    boolean remembered(String file) {
        return Files.isRegularFile(dir.resolve("config/ellevan/known/" + file + ".json"));
    }

    @Test
    void serverKeyComesFromTheWorldSessionOrAfter200TicksFromTheLegacyKey() {
        Host host = Host.client(dir);
        host.startServer("lan", 7L, false);
        host.joinClient();
        host.tick(3);
        assertFalse(ServerTileCache.get().isLoaded(), "a singleplayer world shares once it is open to LAN");
        // The server sends the session on its first tick after opening to LAN, before the client's tick notices the publish.
        host.publish();
        Tiles.upload(host.connection(host.addPlayer("Alex")), OW, 1000L, 5, 5);
        host.tick(20);
        host.stopServer();
        assertTrue(remembered("integrated_lan@7"));
        assertTrue(Files.isDirectory(dir.resolve("ellevan/lan@7")), "the instance is the folder above saves");

        host.startServer("world", 7L, true);
        Connection alex = host.connection(host.addPlayer("Alex"));
        Tiles.upload(alex, OW, 1000L, 5, 5);
        host.tick(1);
        // From here on the server sends no world session, as a server without it would.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.PlayerLoggedInEvent.class, e -> {
            ServerPlayer sp = (ServerPlayer) e.getEntity();
            ServerGamePacketListenerImpl real = sp.connection;
            sp.connection = new ServerGamePacketListenerImpl(p -> {
                if (!(p instanceof ServerWorldSessionPayload)) real.send(p);
            });
        });
        List<ChunkKey> received = Tiles.recordReceived();
        host.joinClient();
        host.tick(199);
        assertEquals(List.of(), received, "no hello while waiting for the session");
        host.tick(10);
        assertTrue(received.contains(key(5, 5)));
        host.stopServer();
        assertTrue(remembered("remote_localhost"));
    }

    @Test
    void caveWorkIsDroppedAfter20TicksOffAndAskedForAgainWhenCavesAreBackOn() {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        Tiles.upload(host.connection(host.addPlayer("Alex")), OW, 1000L, 10, 0, 11, 0);
        host.tick(1);
        List<ChunkKey> received = Tiles.recordReceived();
        host.joinClient();
        host.tick(8);
        assertEquals(1000L, RemoteRenderState.surfaceAt(key(10, 0)));
        Config.CAVES_ENABLED.set(false);
        host.tick(19);
        assertTrue(RemoteRenderQueue.size() > 0, "cave work still queued");
        host.tick(1);
        assertEquals(0, RemoteRenderQueue.size());

        // A trip to the Nether empties JourneyMap's in-memory snapshots, so only the server can give the caves back.
        host.changeDimension(host.serverPlayer(), Level.NETHER);
        host.tick(3);
        host.changeDimension(host.serverPlayer(), Level.OVERWORLD);
        host.tick(3);
        received.clear();
        Config.CAVES_MAX_RENDERS_PER_TICK.set(64);
        Config.CAVES_ENABLED.set(true);
        host.tick(240);
        assertEquals(List.of(key(10, 0), key(11, 0)), received);
        assertEquals(1000L, RemoteRenderState.cavesAt(key(11, 0)));
        host.stopServer();
    }

    @Test
    void memoryIsIgnoredWhenTheWorldSessionOrTheJourneyMapFolderChanged() throws IOException {
        Host host = Host.client(dir);
        // The keys of "w[1]" and "w_1_" share one memory file name; "other" only keeps the last join from resuming.
        String[] levels = {"w[1]", "w_1_", "other", "w_1_"};
        for (int i = 0; i < levels.length; i++) {
            host.startServer(levels[i], 7L, true);
            Tiles.upload(host.connection(host.addPlayer("Alex")), OW, 1000L, 6, 6);
            host.tick(1);
            host.joinClient();
            if (i == 3) {
                // Same world through a server entry of another name: JourneyMap maps it into another folder.
                host.minecraft().setCurrentServer(new ServerData("Renamed", "localhost"));
                Path images = Files.createDirectories(dir.resolve("journeymap/data/mp/Renamed/overworld/day"));
                Files.createFile(images.resolve("0,0.png"));
            }
            host.tick(1);
            assertTrue(ClientSync.isNewer(OW, 6, 6, 1000L), "join " + i);
            assertNull(RemoteRenderState.surfaceAt(key(6, 6)), "join " + i);
            host.tick(30);
            host.stopServer();
        }
    }

    @Test
    void memoryIsSaved200TicksAfterTheLastChangeAndNeverEmpty() throws IOException {
        Host host = Host.client(dir);
        host.startServer("world", 7L, true);
        host.joinClient();
        // The session's own marks end by tick 50; each mark below restarts the countdown.
        host.tick(100);
        ClientSync.mark(OW, 50, 50, 5L);
        RemoteRenderState.markSurfaceRendered(OW, 50, 50, 5L);
        host.tick(150);
        ClientSync.mark(OW, 51, 50, 5L);
        RemoteRenderState.markCavesRendered(OW, 51, 50, 5L);
        host.tick(199);
        Path known = dir.resolve("config/ellevan/known/remote_localhost_world@7.json");
        Path render = dir.resolve("config/ellevan/render/remote_localhost_world@7.json");
        assertFalse(Files.exists(known) || Files.exists(render));
        host.tick(1);
        String saved = Files.readString(known) + Files.readString(render);
        assertTrue(saved.contains("\"x\":51"));

        // Memory ignored for another world session is empty: saving it leaves both files as they were.
        RemoteRenderState.load("remote:localhost:world@7", "other@1");
        RemoteRenderState.scheduleSave();
        RemoteRenderState.flushPendingSave();
        KnownChunkStore.save("remote:localhost:world@7", "other@1", Map.of());
        assertEquals(saved, Files.readString(known) + Files.readString(render));
        host.stopServer();
    }
}
