// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: a sound to play at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    double getX();

    double getZ();
}
