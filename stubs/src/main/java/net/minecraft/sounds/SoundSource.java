// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: the sound categories.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL
}
