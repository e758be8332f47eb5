package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ClientSyncHelloPayload;
import com.ellevan.network.ClientTileBridge;
import com.ellevan.network.ServerCatalogBatchPayload;
import com.ellevan.network.ServerWorldSessionPayload;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** Job E1: ellevan loads on a dedicated server and on a client, through the stand-in host. */
class ModLoadTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    @TempDir
    Path dir;

    @Test
    void loadsOnDedicatedServerAndItsServerBoundPayloadsReachTheirHandlers() {
        Host host = Host.dedicated(dir);
        assertEquals(List.of(), host.loader().errors());
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.SERVER),
                ModConfigs.getModConfigs("ellevan").stream().map(ModConfig::getType).toList());
        assertTrue(Config.SPEC.isLoaded());
        assertFalse(ServerConfig.SPEC.isLoaded(), "SERVER configs load with the server");
        List<Registration<?>> payloads = host.network().registrations().values().stream()
                .filter(r -> r.type().id().getNamespace().equals("ellevan")).toList();
        assertEquals(6, payloads.size());
        assertEquals(7, payloads.stream().mapToInt(r -> (r.toServer() ? 1 : 0) + (r.toClient() ? 1 : 0)).sum());
        assertTrue(payloads.stream().allMatch(r -> r.version().equals("2")));

        host.startServer("world", 42L, true);
        assertTrue(ServerConfig.SPEC.isLoaded());
        ServerPlayer alex = host.addPlayer("Alex");
        ServerPlayer steve = host.addPlayer("Steve");
        Connection toAlex = host.connection(alex);
        Connection toSteve = host.connection(steve);
        assertEquals(List.of(new ServerWorldSessionPayload("world", 42L)), toAlex.received(ServerWorldSessionPayload.class));

        // Alex uploads a tile: it is stored and relayed to Steve, who is in range.
        byte[] snapshot = {1, 2, 3};
        toAlex.sendToServer(new ChunkTileUpdatePayload(OVERWORLD, 1, 2, 1000L, snapshot));
        host.tick(1);
        assertEquals(List.of(List.of(1, 2)), tiles(toSteve.received(ChunkTileBatchPayload.class)));

        // Steve's catch-up: hello, the server's catalog, the keys he lacks, then the tiles.
        toSteve.clear();
        toSteve.sendToServer(new ClientSyncHelloPayload(List.of()));
        host.tick(2);
        ServerCatalogBatchPayload catalog = toSteve.received(ServerCatalogBatchPayload.class).get(0);
        assertEquals(List.of(new ServerCatalogBatchPayload.Entry(OVERWORLD, 1, 2, 1000L)), catalog.entries());
        toSteve.sendToServer(new ClientMissingBatchPayload(catalog.batchId(), List.of(new ClientMissingBatchPayload.Key(OVERWORLD, 1, 2))));
        host.tick(2);
        assertEquals(List.of(List.of(1, 2)), tiles(toSteve.received(ChunkTileBatchPayload.class)));
        host.stopServer();
        assertFalse(ServerConfig.SPEC.isLoaded());
    }

    @Test
    void loadsOnClientWithConfigScreenAndClientBoundPayloadsReachTheirHandlers() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                err.write(b);
            }
        }, true));
        try {
            Host host = Host.client(dir);
            assertEquals(List.of(), host.loader().errors());
            assertTrue(log.toString().contains("ellevan client ready (Dev)"));

            Screen parent = new Screen(Component.literal("Mods")) {};
            var screen = assertInstanceOf(ConfigurationScreen.ConfigurationSectionScreen.class, host.configScreen("ellevan", parent));
            assertSame(Config.SPEC, screen.modConfig.getSpec());
            assertEquals(ModConfig.Type.COMMON, screen.type);
            assertSame(parent, screen.lastScreen);
            assertEquals("ellevan.configuration.title", screen.getTitle().getString());

            // Login brings the world session; JourneyMap maps, the hello goes out and the server's catalog comes back.
            host.startServer("world", 7L, true);
            host.joinClient();
            host.tick(3);
            assertTrue(log.toString().contains("World session ready for remote:localhost:world@7 "));
            assertTrue(log.toString().contains("Finished catalog catch-up compare"));

            List<List<Integer>> applied = new ArrayList<>();
            ClientTileBridge.setApplier((dim, x, z, ts, blob) -> applied.add(List.of(x, z)));
            ServerPlayer player = host.serverPlayer();
            player.connection.send(new ChunkTileUpdatePayload(OVERWORLD, 3, 4, 5L, new byte[] {9}));
            player.connection.send(new ChunkTileBatchPayload(List.of(new ChunkTileUpdatePayload.TileEntry(OVERWORLD, 5, 6, 5L, new byte[] {9}))));
            assertEquals(List.of(), applied, "client handlers defer the work to the client's next tick");
            host.tick(1);
            assertEquals(List.of(List.of(3, 4), List.of(5, 6)), applied);
            host.stopServer();

            ModConfigs.clear();
            assertSame(parent, host.configScreen("ellevan", parent));
        } finally {
            System.setErr(err);
        }
    }

    private static List<List<Integer>> tiles(List<ChunkTileBatchPayload> batches) {
        return batches.stream().flatMap(b -> b.tiles().stream()).map(t -> List.of(t.chunkX(), t.chunkZ())).toList();
    }
}
