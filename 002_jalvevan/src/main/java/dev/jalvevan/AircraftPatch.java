/*
 * Mod entry point: verifies the installed builds of the patched mods, then registers the bundled
 * pack finder and the warship media network on the mod bus.
 */
package dev.jalvevan;

import dev.jalvevan.network.WarshipMediaNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(AircraftPatch.ID)
public final class AircraftPatch {
    public static final String ID = "immersive_aircraft_patch";

    public AircraftPatch(IEventBus bus) {
        Compatibility.verify();
        bus.addListener(PatchPacks::register);
        bus.addListener(WarshipMediaNetwork::register);
    }
}
