// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity kind with its size and factory.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null, 0.6f, 1.8f);
    private final String id;
    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    public EntityType(String id, EntityFactory<T> factory, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Fire, lava and magma hurt whatever stands in or on them. */
    public boolean isBlockDangerous(BlockState state) {
        // Only these three blocks count here, for every type. The game also counts cactus, berry
        // bushes, wither roses and powder snow, and fire-immune types skip fire, lava and magma.
        return state.is(Blocks.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK);
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
