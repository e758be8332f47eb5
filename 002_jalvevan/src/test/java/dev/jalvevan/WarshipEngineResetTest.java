/*
 * Checks what happens to a warship's engine once it has no rider. Setup spawns a warship, seats
 * the pilot, runs the engine at target 1 for ten ticks and keeps the client copy. The tests then
 * dismount and compare server and client fields, with an unmanned airship as the case that keeps
 * running.
 */
package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.EngineVehicle;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WarshipEngineResetTest extends PatchClientHost {
    /**
     * The server entity and its client copy, the copy taken after the ten ticks so it already
     * holds the running engine.
     */
    private EngineVehicle ship;
    private EngineVehicle copy;

    @BeforeEach
    void start() {
        ship = host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 0.5, 64, 4.5);
        pilot.startRiding(ship);
        ship.setEngineTarget(1f);
        host.tick(10);
        copy = (EngineVehicle) host.clientCopy(ship);
    }

    @Test
    void emptyWarshipEngineStopsOnServerAndClientOnTheNextTick() {
        // An airship with no rider, whose engine should keep running, unlike the empty warship.
        EngineVehicle plane = host.spawn(Entities.AIRSHIP.get(), Level.OVERWORLD, 8.5, 64, 4.5);
        plane.setEngineTarget(1f);
        host.tick(1);
        assertEquals(1f, copy.getEngineTarget());
        assertTrue(copy.enginePower.getSmooth() > 0.3f && ship.enginePower.getSmooth() > 0.3f);
        pilot.stopRiding();
        host.tick(1);
        for (EngineVehicle v : new EngineVehicle[] {ship, copy}) {
            assertEquals(0f, v.getEngineTarget());
            assertEquals(0f, v.enginePower.getSmooth());
        }
        EngineVehicle planeCopy = (EngineVehicle) host.clientCopy(plane);
        for (EngineVehicle v : new EngineVehicle[] {plane, planeCopy}) {
            assertEquals(1f, v.getEngineTarget());
            assertTrue(v.enginePower.getSmooth() > 0.05f);
        }
    }

    @Test
    void emptyWarshipHoldsItsPropellerAndResetsAStaleClientTarget() {
        float angle = copy.engineRotation.getSmooth();
        float serverAngle = ship.engineRotation.getSmooth();
        assertTrue(angle > 0.1f && copy.engineSound > 0f && ship.engineSpinUpStrength > 0f);
        pilot.stopRiding();
        host.tick(5);
        assertEquals(serverAngle, ship.engineRotation.getSmooth());
        // Both propeller angles freeze rather than winding down.
        assertEquals(angle, copy.engineRotation.getSmooth());
        assertEquals(0f, ship.engineSpinUpStrength);
        assertEquals(0f, copy.engineSound);
        copy.setEngineTarget(0.7f); // a client-side target the server never sent
        host.tickClient();
        assertEquals(0f, copy.getEngineTarget());
        assertEquals(0f, copy.enginePower.getSmooth());
        assertEquals(angle, copy.engineRotation.getSmooth());
        pilot.startRiding(ship);
        ship.setEngineTarget(1f);
        host.tickServer();
        // One server tick advances the rotation by power/5; with power 0.5, for example, that is
        // 0.1 past serverAngle.
        assertEquals(serverAngle + ship.enginePower.getSmooth() / 5f, ship.engineRotation.getSmooth(), 1e-6f); // 5-step smoothing again
    }
}
