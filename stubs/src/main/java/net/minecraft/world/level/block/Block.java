// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its default state; a block is either
// a full solid cube, a fluid, or passable.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block() {
        this(false, false);
    }

    protected Block(boolean solid, boolean fluid) {
        this.defaultState = new BlockState(this, solid, fluid);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }
}
