// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound to play at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    double getX();

    double getY();

    double getZ();
}
