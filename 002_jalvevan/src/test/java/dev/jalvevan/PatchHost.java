package dev.jalvevan;

import dev.jalvevan.network.WarshipMediaNetwork;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;

import standin.Host;

/** A client host with an integrated server and the client player joined, the patch loaded behind its Compatibility check. */
final class PatchHost {
    private PatchHost() {}

    static Host start(Path dir) {
        Host host = Host.builder(dir, Dist.CLIENT).beforeModEvents(loader -> {
            // What AircraftPatch's constructor registers after Compatibility.verify(), then the mod's subscribers.
            IEventBus bus = loader.container(AircraftPatch.ID).getEventBus();
            bus.addListener(PatchPacks::register);
            bus.addListener(WarshipMediaNetwork::register);
            loader.registerSubscribers(AircraftPatch.ID);
        }).build();
        host.startServer("world", 1L, false);
        host.joinClient();
        host.tick(1);
        return host;
    }
}
