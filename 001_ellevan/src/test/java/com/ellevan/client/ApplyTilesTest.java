package com.ellevan.client;

import static com.ellevan.client.Tiles.NETHER;
import static com.ellevan.client.Tiles.OW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.sync.RemoteRenderState;

import java.nio.file.Path;

import journeymap.client.JourneymapClient;
import journeymap.client.io.FileHandler;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;
import journeymap.common.chunk.JMChunkCache;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** Tiles another player shares are drawn into JourneyMap, in their own dimension only. */
class ApplyTilesTest {
    @TempDir
    Path dir;
    Host host;
    Connection alex;

    /** The client player is in the Overworld; Alex, another player, shares tiles. */
    @BeforeEach
    void join() {
        host = Host.client(dir);
        host.startServer("world", 7L, true);
        host.joinClient();
        alex = host.connection(host.addPlayer("Alex"));
        host.tick(5);
    }

    @AfterEach
    void stop() {
        host.stopServer();
    }

    /** JourneyMap drew the chunk on this map and its region image is on disk. */
    static boolean drawn(MapType type, int x, int z) {
        RegionCoord region = RegionCoord.fromChunkPos(FileHandler.getJMWorldDir(Minecraft.getInstance()), type, x, z);
        return JourneymapClient.getInstance().getChunkRenderController().getRenderedChunks(region).contains(new ChunkPos(x, z))
                && region.imageFile().isFile();
    }

    @Test
    void sharedTileIsDrawnAsDayAndUndergroundAndNotUploadedBack() {
        // Region 1,0: JourneyMap's own mapping around spawn draws only regions -1 and 0.
        Tiles.upload(alex, OW, 1000L, 32, 0);
        host.tick(100);
        assertTrue(drawn(MapType.day(Level.OVERWORLD), 32, 0));
        for (int slice = -4; slice < 20; slice++) {
            assertTrue(drawn(MapType.underground(slice, Level.OVERWORLD), 32, 0), "slice " + slice);
        }
        assertEquals(1000L, RemoteRenderState.surfaceAt(Tiles.key(32, 0)));
        assertEquals(1000L, RemoteRenderState.cavesAt(Tiles.key(32, 0)));
        // Known at the shared timestamp, not at the later one an upload back to the server would have marked.
        assertFalse(ClientSync.isNewer(OW, 32, 0, 1000L));
        assertTrue(ClientSync.isNewer(OW, 32, 0, 1001L));

        // A Nether tile reaches a client only through the catch-up on entering the Nether; here the player steps
        // back out just as it arrives, so it waits in the remote render queue until the player is there again.
        Tiles.upload(alex, NETHER, 2000L, 3, 3);
        host.tick(3);
        host.changeDimension(host.serverPlayer(), Level.NETHER);
        host.tick(2);
        host.tickServer();
        host.changeDimension(host.serverPlayer(), Level.OVERWORLD);
        host.tick(20);
        assertFalse(ClientSync.isNewer(NETHER, 3, 3, 2000L), "received");
        assertFalse(drawn(MapType.day(Level.NETHER), 3, 3));
        host.changeDimension(host.serverPlayer(), Level.NETHER);
        host.tick(10);
        assertTrue(drawn(MapType.day(Level.NETHER), 3, 3));
    }

    @Test
    void aTileArrivingWithoutAJourneyMapWorldFolderIsDrawnOnceThereIsOne() {
        // JourneyMap has no world folder while the client is in no known server or world. The snapshot is taken into
        // its chunk cache and the remote render queue, which draws it once the folder is there.
        var server = Minecraft.getInstance().getCurrentServer();
        Minecraft.getInstance().setCurrentServer(null);
        Tiles.upload(alex, OW, 1000L, 32, 0);
        host.tick(3);
        assertNotNull(JMChunkCache.INSTANCE.getMemOnly(new ChunkPos(32, 0)));
        Minecraft.getInstance().setCurrentServer(server);
        host.tick(20);
        assertTrue(drawn(MapType.day(Level.OVERWORLD), 32, 0));
    }
}
