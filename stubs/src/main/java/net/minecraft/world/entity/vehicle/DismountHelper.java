// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper: whether a floor and a spot can take a
// dismounting passenger (no solid block inside the passenger's box for the pose).
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    public static boolean isBlockFloorValid(double height) {
        return !Double.isInfinite(height) && height < 1.0;
    }

    public static boolean canDismountTo(Level level, Vec3 pos, LivingEntity passenger, Pose pose) {
        double half = passenger.getBbWidth() / 2.0;
        double height = switch (pose) {
            case CROUCHING -> passenger.getBbHeight() * 5.0 / 6.0;
            case SWIMMING -> passenger.getBbWidth();
            default -> passenger.getBbHeight();
        };
        double e = 1.0E-7;
        for (int x = (int) Math.floor(pos.x - half + e); x <= (int) Math.floor(pos.x + half - e); x++) {
            for (int y = (int) Math.floor(pos.y + e); y <= (int) Math.floor(pos.y + height - e); y++) {
                for (int z = (int) Math.floor(pos.z - half + e); z <= (int) Math.floor(pos.z + half - e); z++) {
                    // Any solid block counts as a full cube here. The game tests the blocks' real
                    // collision shapes and also requires the box to lie inside the world border.
                    if (level.getBlockState(new BlockPos(x, y, z)).isSolid()) return false;
                }
            }
        }
        return true;
    }
}
