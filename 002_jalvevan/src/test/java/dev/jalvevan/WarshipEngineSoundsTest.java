/*
 * Checks engine sounds on the client by scanning SoundManager.playing() for sounds at a vehicle's
 * x and z. A warship's propeller sound stops when its rider leaves, and a distant one starts after
 * a delay that grows with distance, while an airship's plays on. A warship's start sound needs a
 * passenger, and its sounds stop one tick after a resource reload, when their own ship is removed,
 * and when the client leaves.
 */
package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.EngineVehicle;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WarshipEngineSoundsTest extends PatchClientHost {
    private SoundManager sounds;

    @BeforeEach
    void start() {
        sounds = host.minecraft().getSoundManager();
    }

    @Test
    void warshipSoundsFollowTheirShipAndPlanesPlayThroughTheLevel() {
        EngineVehicle near = running(Entities.WARSHIP.get(), 0.5, pilot);
        SoundInstance sound = await(near);
        pilot.stopRiding();
        host.tick(1);
        assertFalse(sounds.isActive(sound));

        host.move(pilot, 0.5, 64, 8.5);
        // A second player drives a warship 30 blocks east of the pilot at x=0.5, and the test
        // follows its client copy.
        EngineVehicle far = copy(running(Entities.WARSHIP.get(), 30.5, host.addPlayer("Pilot")));
        int asked = 0;
        int tick = 0;
        while (sound(far, "propeller") == null) {
            // Fails instead of looping on if the sound never starts within 100 ticks.
            assertTrue(++tick < 100);
            float before = far.engineSound;
            host.tick(1);
            if (asked == 0 && far.engineSound < before) asked = tick; // the client tick that asked for the first sample
        }
        // 30 blocks at 40 blocks a second is 0.75 s, which at 20 ticks a second is 15 ticks.
        assertEquals(15, tick - asked + 1); // 30 blocks at 40 blocks a second: it starts in the 15th tick, the asking one counted

        EngineVehicle plane = running(Entities.AIRSHIP.get(), -8.5, pilot);
        sound = await(plane);
        pilot.stopRiding();
        host.tick(1);
        assertTrue(sounds.isActive(sound)); // not tracked: it plays out
    }

    @Test
    void soundsNeedAPassengerAndStopPerShipOnRemovalReloadAndUnload() {
        EngineVehicle a = host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 0.5, 64, 8.5);
        host.tick(1);
        // With no rider yet, the rising target plays no start sound.
        assertNull(startSound(copy(a)));
        pilot.startRiding(a);
        host.tick(1);
        SoundInstance start = startSound(copy(a));
        assertNotNull(start);
        // The reload leaves the sound playing; the following tick stops it.
        host.reloadResources();
        assertTrue(sounds.isActive(start));
        host.tick(1);
        assertFalse(sounds.isActive(start));

        EngineVehicle b = host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 8.5, 64, 8.5);
        host.addPlayer("Other").startRiding(b);
        host.tick(1);
        SoundInstance soundA = startSound(copy(a));
        SoundInstance soundB = startSound(copy(b));
        // Removing ship a stops only a's sound, while b's rider keeps b's going.
        a.discard();
        host.tick(1);
        assertFalse(sounds.isActive(soundA));
        assertTrue(sounds.isActive(soundB));
        // Leaving stops the remaining sound at once, with no tick in between.
        host.leaveClient();
        assertFalse(sounds.isActive(soundB));
    }

    /**
     * Spawns at y 64, z 8.5, seats the driver and sets full target, then ticks once so the state
     * reaches the client.
     */
    private EngineVehicle running(EntityType<? extends EngineVehicle> type, double x, ServerPlayer driver) {
        EngineVehicle vehicle = host.spawn(type, Level.OVERWORLD, x, 64, 8.5);
        driver.startRiding(vehicle);
        vehicle.setEngineTarget(1f);
        host.tick(1);
        return vehicle;
    }

    private EngineVehicle copy(Entity vehicle) {
        return (EngineVehicle) host.clientCopy(vehicle);
    }

    private SoundInstance await(EngineVehicle vehicle) {
        // Ticks once after each miss, for up to 40 ticks.
        for (int tick = 0; tick < 40; tick++, host.tick(1)) {
            SoundInstance sound = sound(vehicle, "propeller");
            if (sound != null) return sound;
        }
        throw new AssertionError("no engine sound");
    }

    /** The client's start sound: the engine target going from 0 up, as the pilot's controls set it. */
    private SoundInstance startSound(EngineVehicle copy) {
        // Setting 0 first makes the next call a rise from 0, whatever the target was before.
        copy.setEngineTarget(0f);
        copy.setEngineTarget(1f);
        return sound(copy, "engine_start");
    }

    private SoundInstance sound(Entity vehicle, String name) {
        // Matches by sound path and by the vehicle's exact x and z; reduce keeps the last match in
        // playing() order, or null if none.
        return sounds.playing().stream().filter(s -> s.getLocation().getPath().equals(name) && s.getX() == vehicle.getX() && s.getZ() == vehicle.getZ())
                .reduce((first, last) -> last).orElse(null);
    }
}
