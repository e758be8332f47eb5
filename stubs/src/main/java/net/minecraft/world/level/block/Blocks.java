// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few block kinds the stand-in world uses.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block(true, false);
    public static final Block WATER = new Block(false, true);
    public static final Block LAVA = new Block(false, true);
    public static final Block FIRE = new Block();
    public static final Block MAGMA_BLOCK = new Block(true, false);

    private Blocks() {}
}
