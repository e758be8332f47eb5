// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: sound id, volume and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected float volume = 1.0f;
    protected double x;
    protected double y;
    protected double z;

    /**
     * Ignores source and random, unlike Minecraft, which keeps the source for getSource and the
     * random for sound selection.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.location = sound.getLocation();
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
