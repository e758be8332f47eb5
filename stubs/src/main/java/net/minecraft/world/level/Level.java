// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension with its entities (join/leave events), a flat
// stone world below y=64 kept in chunks, blocks a test may set, game time and random.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tickTime() {
        gameTime++;
    }

    /**
     * Always null here, even server-side; in Minecraft a server level returns its server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    /**
     * Always empty here; a Minecraft level returns its world's registries.
     */
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** Posts EntityJoinLevelEvent; a cancelled join adds nothing. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by Entity.remove: takes the entity out and posts EntityLeaveLevelEvent. */
    public void entityRemoved(Entity entity) {
        if (entities.remove(entity.getId(), entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), this::loadChunk);
    }

    protected LevelChunk loadChunk(ChunkPos pos) {
        return new LevelChunk(this, pos);
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(new ChunkPos(x, z));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void unloadChunk(int x, int z) {
        chunks.remove(new ChunkPos(x, z));
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /**
     * Always stores and returns true here, with no neighbour updates; Minecraft returns false
     * outside the world or when nothing changed.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Top of the collision at pos: 1 on a solid block, 0 above one, negative infinity over a gap. */
    public double getBlockFloorHeight(BlockPos pos) {
        if (getBlockState(pos).isSolid()) return 1.0;
        return getBlockState(pos.below()).isSolid() ? 0.0 : Double.NEGATIVE_INFINITY;
    }

    /**
     * Fixed for all dimensions here; in Minecraft the nether and end span 0 to 256.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public int getHeight() {
        return getMaxBuildHeight() - getMinBuildHeight();
    }

    public int getSeaLevel() {
        return 63;
    }

    /**
     * Does nothing on either side here; a Minecraft client level plays the sound.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }
}
