/*
 * Boots the mod twice, first in a dedicated host and then in a client host. On the dedicated side
 * it checks for load errors, which configs register, how the ellevan payloads register, and that
 * the SERVER config loads only while a world runs. On the client side it checks the startup log
 * line and the config screen. It also checks that a tile payload sent to the client reaches the
 * tile applier only on the client's next tick.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ClientTileBridge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The ellevan mod loads on a dedicated server and on a client, through the stand-in host. */
class ModLoadTest {
    @TempDir
    Path dir;

    @Test
    void loadsOnDedicatedServerAndOnClient() {
        Host dedicated = Host.dedicated(dir.resolve("server"));
        assertEquals(List.of(), dedicated.loader().errors());
        // COMMON and SERVER register, in that order, and no other config type is expected.
        assertEquals(List.of(ModConfig.Type.COMMON, ModConfig.Type.SERVER),
                ModConfigs.getModConfigs("ellevan").stream().map(ModConfig::getType).toList());
        assertTrue(Config.SPEC.isLoaded());
        assertFalse(ServerConfig.SPEC.isLoaded(), "SERVER configs load with the server");
        List<Registration<?>> payloads = dedicated.network().registrations().values().stream()
                .filter(r -> r.type().id().getNamespace().equals("ellevan")).toList();
        assertEquals(6, payloads.size());
        // Each to-server flag and each to-client flag counts as one direction, so six types must
        // add up to seven directions.
        assertEquals(7, payloads.stream().mapToInt(r -> (r.toServer() ? 1 : 0) + (r.toClient() ? 1 : 0)).sum());
        // Every ellevan payload registers with version "2".
        assertTrue(payloads.stream().allMatch(r -> r.version().equals("2")));
        // The SERVER config follows the server's lifetime, so it is loaded between start and stop
        // and unloaded after.
        dedicated.startServer("world", 42L, true);
        assertTrue(ServerConfig.SPEC.isLoaded());
        dedicated.stopServer();
        assertFalse(ServerConfig.SPEC.isLoaded());

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Copies System.err both into a buffer and to the real stream, so the client's ready line
        // can be matched while still printed; autoflush pushes each write through.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                err.write(b);
            }
        }, true));
        try {
            Host host = Host.client(dir.resolve("client"));
            assertEquals(List.of(), host.loader().errors());
            assertTrue(log.toString().contains("ellevan client ready (Dev)"));
            Screen parent = new Screen(Component.literal("Mods")) {};
            // The mod's config screen is the section screen built over the COMMON spec, keeping
            // the given parent as its last screen.
            var screen = assertInstanceOf(ConfigurationScreen.ConfigurationSectionScreen.class, host.configScreen("ellevan", parent));
            assertSame(Config.SPEC, screen.modConfig.getSpec());
            assertEquals(ModConfig.Type.COMMON, screen.type);
            assertSame(parent, screen.lastScreen);
            assertEquals("ellevan.configuration.title", screen.getTitle().getString());

            // The other six directions reach their handlers in JoinCatchupTest and MappedChunkSharingTest; a lone tile sent to the client only here.
            host.startServer("world", 7L, true);
            host.joinClient();
            host.tick(3);
            List<Integer> applied = new ArrayList<>();
            // Swaps in an applier that only records the chunk X of each applied tile, so no
            // JourneyMap drawing happens here.
            ClientTileBridge.setApplier((dim, x, z, ts, blob) -> applied.add(x));
            // The payload carries Overworld chunk 3,4 with timestamp 5 and a one-byte blob, so 3
            // is the X the applier must record.
            host.serverPlayer().connection.send(new ChunkTileUpdatePayload(ResourceLocation.withDefaultNamespace("overworld"), 3, 4, 5L, new byte[] {9}));
            assertEquals(List.of(), applied, "client handlers defer the work to the client's next tick");
            host.tick(1);
            assertEquals(List.of(3), applied);
            host.stopServer();

            // With every config cleared, asking for the config screen returns the parent itself.
            ModConfigs.clear();
            assertSame(parent, host.configScreen("ellevan", parent));
        } finally {
            // Restored in finally, so a failed assertion does not leave System.err copying into
            // this test's buffer.
            System.setErr(err);
        }
    }
}
