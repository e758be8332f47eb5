// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.DisplayBlock: a display block (passable).
package me.srrapero720.waterframes.common.block;

import net.minecraft.world.level.block.Block;

public class DisplayBlock extends Block {
}
