// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column of the flat world (stone up to the
// sea level) plus the blocks set in it.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos p) {
        BlockState state = placed.get(p);
        if (state != null) return state;
        return p.getY() >= level.getMinBuildHeight() && p.getY() <= level.getSeaLevel() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public void setBlockState(BlockPos p, BlockState state) {
        placed.put(p, state);
    }

    /** The blocks set on top of the flat world. */
    public Map<BlockPos, BlockState> placedBlocks() {
        return Collections.unmodifiableMap(placed);
    }
}
