// Stand-in for WaterFrames' me.srrapero720.waterframes.WaterFrames: its distance and frame-time helpers.
package me.srrapero720.waterframes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;

public final class WaterFrames {
    private WaterFrames() {}

    /** Distance from the block's centre to the point. */
    public static double getDistance(Level level, BlockPos pos, Position point) {
        double dx = pos.getX() + 0.5 - point.x(), dy = pos.getY() + 0.5 - point.y(), dz = pos.getZ() + 0.5 - point.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Partial tick of the frame being drawn; the host draws no frames between ticks, so always the latest tick. */
    public static float deltaFrames() {
        return 1F;
    }
}
