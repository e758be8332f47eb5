/*
 * Builds a host and inspects what the mod leaves in its loader errors, pack repository and network
 * registry. On a client host the listeners for the bundled pack and the media payloads are added
 * by hand in beforeModEvents. The first test expects one loader error naming a class checksum, one
 * required top pack per pack type, and seven media payloads in a fixed order and direction. On a
 * dedicated server without immersive_aircraft, only the missing-mod error appears and no payload
 * of the mod registers.
 */
package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalvevan.network.WarshipMediaNetwork;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Compatibility refuses the stand-in builds; behind it, the bundled pack and the media payloads. */
class PatchLoadTest {
    @TempDir
    Path dir;

    @Test
    void compatibilityRefusesStandInBuildsAndBehindItPackAndPayloadsRegister() {
        Host host = Host.builder(dir, Dist.CLIENT).beforeModEvents(loader -> {
            // Registered directly on the mod's event bus, so the pack and payloads are checked
            // even though the loader reports an error.
            IEventBus bus = loader.container(AircraftPatch.ID).getEventBus();
            bus.addListener(PatchPacks::register);
            bus.addListener(WarshipMediaNetwork::register);
        }).build();
        assertEquals(1, host.loader().errors().size());
        // The pattern fixes the class path and a 64-digit lowercase hex SHA-256, and allows any
        // text after it.
        assertTrue(host.loader().errors().get(0).matches("immersive_aircraft_patch: Unsupported immersive_aircraft build: "
                + "immersive_aircraft/entity/EngineVehicle\\.class SHA-256=[0-9a-f]{64}\\. .*"), host.loader().errors().get(0));
        for (PackType type : PackType.values()) {
            List<Pack> packs = host.packs(type);
            assertEquals(1, packs.size(), type.name());
            Pack pack = packs.get(0);
            assertEquals("immersive_aircraft_patch:warship_patch", pack.getId());
            assertEquals("Warship cabin patch", pack.getDescription().getString()); // read from the mod's packs/warship_patch
            // Required and fixed-position means the pack list can neither drop nor reorder it.
            assertTrue(pack.isRequired() && pack.isFixedPosition());
            assertEquals(Pack.Position.TOP, pack.getDefaultPosition());
        }

        List<Registration<?>> media = host.network().registrations().values().stream()
                .filter(r -> r.type().id().getNamespace().equals(AircraftPatch.ID)).toList();
        assertEquals(List.of("media_request", "media_edit", "media_control", "media_upstream", "media_state", "media_downstream", "media_remove"),
                media.stream().map(r -> r.type().id().getPath()).toList());
        assertTrue(media.stream().allMatch(r -> r.version().equals("1")));
        // Four client-to-server payloads come first, then three server-to-client; with the next
        // line, no payload goes both ways.
        assertEquals(List.of(true, true, true, true, false, false, false), media.stream().map(Registration::toServer).toList());
        assertTrue(media.stream().allMatch(r -> r.toServer() != r.toClient()));
    }

    @Test
    void anAbsentModIsReportedMissing() {
        Host host = Host.builder(dir, Dist.DEDICATED_SERVER).without("immersive_aircraft").build();
        assertEquals(List.of("immersive_aircraft_patch: Missing immersive_aircraft"), host.loader().errors());
        assertTrue(host.network().registrations().keySet().stream().noneMatch(id -> id.getNamespace().equals(AircraftPatch.ID)));
    }
}
