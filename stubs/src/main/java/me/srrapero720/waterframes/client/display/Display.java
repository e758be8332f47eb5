// Stand-in for WaterFrames' me.srrapero720.waterframes.client.display.Display: a display's open media: its texture
// identity (DisplayBridge.session), its WaterMedia player (MediaAPI.createPlayer with the tile's MRL and a bridge) and
// its sound, whose volume falls off with the listener's distance (WaterFrames.getDistance). Nothing is drawn.
package me.srrapero720.waterframes.client.display;

import me.srrapero720.waterframes.WaterFrames;
import me.srrapero720.waterframes.client.sound.DisplaySound;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;
import me.srrapero720.waterframes.common.media.DisplayBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.watermedia.api.media.MediaAPI;
import org.watermedia.api.media.players.MediaPlayer;

public class Display {
    private final DisplayTile tile;
    private final ResourceLocation texture;
    private final DisplaySound sound;
    private MediaPlayer player;
    private boolean released;

    public Display(DisplayTile tile) {
        this.tile = tile;
        this.texture = DisplayBridge.session(tile.getBlockPos());
        openPlayer();
        this.sound = new DisplaySound(tile, this);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private void openPlayer() {
        // A block display's clock would be WaterFrames' own server; the host has none, so its frames go nowhere.
        player = MediaAPI.createPlayer(tile.mrl, tile.data.getSource(), this::falloffVol, () -> tile.data.muted, frame -> {});
    }

    /** 1 within the min volume distance, 0 beyond the max, linear between. */
    public float falloffVol() {
        double distance = WaterFrames.getDistance(tile.getLevel(), tile.getBlockPos(), Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        int min = tile.data.minVolumeDistance, max = tile.data.maxVolumeDistance;
        if (distance <= min) return 1F;
        return distance >= max ? 0F : (float) ((max - distance) / (max - min));
    }

    public ResourceLocation texture() {
        return texture;
    }

    public MediaPlayer player() {
        return player;
    }

    public boolean canTick() {
        return !released;
    }

    /** Keeps the sound playing (a sound engine reload drops it). */
    public void tick() {
        var sounds = Minecraft.getInstance().getSoundManager();
        if (!sounds.isActive(sound)) sounds.play(sound);
    }

    public void release() {
        released = true;
        player.release();
        Minecraft.getInstance().getSoundManager().stop(sound);
    }
}
