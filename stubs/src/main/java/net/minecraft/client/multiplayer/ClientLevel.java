// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension; its chunks are
// copied from the server level on load, and local sounds go to the SoundManager (delayed with distance if asked).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Level server;

    /** server: the level whose chunks this client receives, or null for the flat world alone. */
    public ClientLevel(ResourceKey<Level> dimension, Level server) {
        super(dimension, true);
        this.server = server;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.remove(reason);
    }

    @Override
    protected LevelChunk loadChunk(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(this, pos);
        if (server != null) server.getChunk(pos.x, pos.z).placedBlocks().forEach(chunk::setBlockState);
        return chunk;
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.getInstance();
        double distance = mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(x, y, z);
        var instance = new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z);
        if (distanceDelay && distance > 100.0) mc.getSoundManager().playDelayed(instance, (int) (Math.sqrt(distance) / 40.0 * 20.0));
        else mc.getSoundManager().play(instance);
    }
}
