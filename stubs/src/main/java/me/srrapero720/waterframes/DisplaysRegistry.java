// Stand-in for WaterFrames' me.srrapero720.waterframes.DisplaysRegistry: the TV box block and its block entity type.
package me.srrapero720.waterframes;

import java.util.Set;
import java.util.function.Supplier;

import me.srrapero720.waterframes.common.block.DisplayBlock;
import me.srrapero720.waterframes.common.block.data.DisplayCaps;
import me.srrapero720.waterframes.common.block.data.DisplayData;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class DisplaysRegistry {
    private static final DisplayBlock TV_BOX_BLOCK = new DisplayBlock();
    /**
     * Unlike WaterFrames, whose suppliers resolve registered entries, this stub builds the block
     * and type directly and never registers them.
     */
    private static final BlockEntityType<DisplayTile> TV_BOX_TYPE = new BlockEntityType<>(
            (pos, state) -> new DisplayTile(new DisplayData(), DisplayCaps.TV_BOX, DisplaysRegistry.TILE_TV_BOX.get(), pos, state), Set.of(TV_BOX_BLOCK));
    public static final Supplier<DisplayBlock> TV_BOX = () -> TV_BOX_BLOCK;
    public static final Supplier<BlockEntityType<DisplayTile>> TILE_TV_BOX = () -> TV_BOX_TYPE;

    private DisplaysRegistry() {}
}
