// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with its collision and fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final boolean solid;
    private final boolean fluid;

    public BlockState(Block block, boolean solid, boolean fluid) {
        this.block = block;
        this.solid = solid;
        this.fluid = fluid;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** A full-cube collision shape. */
    public boolean isSolid() {
        return solid;
    }

    public FluidState getFluidState() {
        return fluid ? FluidState.SOURCE : FluidState.EMPTY;
    }
}
