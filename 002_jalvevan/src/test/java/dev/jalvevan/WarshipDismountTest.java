package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import immersive_aircraft.Entities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WarshipDismountTest extends PatchClientHost {
    /** 5.75 plus half the player's box diagonal (width 0.6): about 6.17. */
    private static final double R = 5.75 + 0.6f * Math.sqrt(2.0) / 2.0;
    private ServerLevel level;

    @BeforeEach
    void start() {
        level = host.server().overworld();
    }

    @Test
    void warshipPassengerLeavesToTheSide() {
        fill(Blocks.WATER, -12, 60, -12, 3, 63, 12); // sea up to x=3, the stone dock from x=4 east
        Entity docked = ship(Entities.WARSHIP.get(), 0.5, 63.6, 0.5, 30f, false);
        assertSpot(docked, R, -0.2, 64);
        assertEquals(Pose.STANDING, pilot.getPose());
        // Water on both sides and under every midair spot: the plain dismount, on top of the ship.
        assertTop(ship(Entities.WARSHIP.get(), -4.5, 63.6, 0.5, 0f, false));
        assertSpot(ship(Entities.WARSHIP.get(), 0.5, 80, 0.5, 30f, false), -R, -0.2, 80);
        assertTop(ship(Entities.AIRSHIP.get(), 0.5, 63.6, 0.5, 30f, false));
    }

    @Test
    void spotsWithDangerFluidOrNoHeadroomAreSkippedBeforeLowerPoses() {
        Entity ship = ship(Entities.WARSHIP.get(), 0.5, 64, 0.5, 0f, true); // facing +z: side -1 at block x=-6, side 1 at x=6
        set(Blocks.FIRE, -6, 64, 0); // row -0.2
        set(Blocks.MAGMA_BLOCK, -6, 63, -1); // row -1.0 stands on magma
        set(Blocks.WATER, -6, 64, -2); // row -1.8
        set(Blocks.STONE, -6, 65, -3); // row -2.6: one block of headroom
        fill(Blocks.STONE, 6, 64, -3, 6, 65, 0); // a wall on side 1
        assertSpot(ship, -R, -2.6, 64);
        assertEquals(Pose.SWIMMING, pilot.getPose());
    }

    @Test
    void spotLevelsLoadedChunksAndMidairOnlyWhileAirborne() {
        Entity ship = ship(Entities.WARSHIP.get(), 0.5, 64, 0.5, 0f, true);
        assertSpot(ship, -R, -0.2, 64);
        set(Blocks.AIR, -6, 63, 0); // a hole: one below
        assertSpot(ship, -R, -0.2, 63);
        set(Blocks.STONE, -6, 63, 0);
        set(Blocks.STONE, -6, 64, 0); // a step: one above
        assertSpot(ship, -R, -0.2, 65);
        level.unloadChunk(-1, 0);
        level.unloadChunk(-1, -1);
        assertSpot(ship, R, -0.2, 64);

        Entity high = ship(Entities.WARSHIP.get(), 0.5, 90, 0.5, 0f, true);
        assertTop(high); // on the ground, open air is no spot
        high.setOnGround(false);
        fill(Blocks.STONE, 6, 88, -3, 6, 88, 0); // a ledge below side 1 beats the earlier midair spot on side -1
        assertSpot(high, R, -0.2, 89);
    }

    private <T extends Entity> T ship(EntityType<T> type, double x, double y, double z, float yaw, boolean onGround) {
        T ship = host.spawn(type, Level.OVERWORLD, x, y, z);
        ship.setYRot(yaw);
        ship.setOnGround(onGround);
        return ship;
    }

    private Vec3 dismount(Entity ship) {
        pilot.startRiding(ship);
        pilot.stopRiding();
        return pilot.position();
    }

    /** The spot as (across the ship, positive to side 1; along its facing; height). */
    private void assertSpot(Entity ship, double across, double along, double y) {
        Vec3 d = dismount(ship).subtract(ship.position());
        double yaw = Math.toRadians(ship.getYRot());
        assertArrayEquals(new double[] {across, along, y},
                new double[] {d.x * Math.cos(yaw) + d.z * Math.sin(yaw), d.z * Math.cos(yaw) - d.x * Math.sin(yaw), pilot.getY()}, 1e-9);
    }

    private void assertTop(Entity ship) {
        assertEquals(0, dismount(ship).distanceTo(ship.position().add(0, ship.getBbHeight(), 0)), 1e-9);
    }

    private void set(Block block, int x, int y, int z) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    private void fill(Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) set(block, x, y, z);
    }
}
