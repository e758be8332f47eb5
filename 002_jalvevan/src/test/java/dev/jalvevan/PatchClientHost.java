package dev.jalvevan;

import dev.jalvevan.network.WarshipMediaNetwork;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** A client host with the patch loaded behind its Compatibility check, an integrated server, and the client player joined. */
abstract class PatchClientHost {
    @TempDir
    Path dir;
    Host host;
    ServerPlayer pilot;

    @BeforeEach
    void startHost() {
        host = Host.builder(dir, Dist.CLIENT).beforeModEvents(loader -> {
            // What AircraftPatch's constructor registers after Compatibility.verify(), then the mod's subscribers.
            IEventBus bus = loader.container(AircraftPatch.ID).getEventBus();
            bus.addListener(PatchPacks::register);
            bus.addListener(WarshipMediaNetwork::register);
            loader.registerSubscribers(AircraftPatch.ID);
        }).build();
        host.startServer("world", 1L, false);
        host.joinClient();
        host.tick(1);
        pilot = host.serverPlayer();
    }

    @AfterEach
    void stopHost() {
        host.stopServer();
    }
}
