// Stand-in for WaterFrames' me.srrapero720.waterframes.common.media.DisplayBridge: the texture identity of a block
// display's media session.
package me.srrapero720.waterframes.common.media;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class DisplayBridge {
    private DisplayBridge() {}

    public static ResourceLocation session(BlockPos pos) {
        return ResourceLocation.fromNamespaceAndPath("waterframes", "session/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ());
    }
}
