// Stand-in for WaterFrames' me.srrapero720.waterframes.client.sound.DisplaySound: a display's sound. Each tick refresh
// takes the player's output volume and places it at the display block; with emulated sound (system property
// waterframes.emulatedSound) WaterMedia plays the audio itself and the instance stays at the listener (0, 0, 0).
package me.srrapero720.waterframes.client.sound;

import me.srrapero720.waterframes.client.display.Display;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class DisplaySound extends AbstractTickableSoundInstance {
    private static final SoundEvent SOUND = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("waterframes", "display"));
    private final DisplayTile tile;
    private final Display display;

    public DisplaySound(DisplayTile tile, Display display) {
        super(SOUND, SoundSource.BLOCKS, RandomSource.create());
        this.tile = tile;
        this.display = display;
        refresh();
    }

    @Override
    public void tick() {
        if (!display.canTick()) stop();
        else refresh();
    }

    public void refresh() {
        volume = display.player().volume();
        if (emulated()) {
            x = y = z = 0;
            return;
        }
        x = tile.getBlockPos().getX() + 0.5;
        y = tile.getBlockPos().getY() + 0.5;
        z = tile.getBlockPos().getZ() + 0.5;
    }

    private static boolean emulated() {
        return Boolean.getBoolean("waterframes.emulatedSound");
    }
}
