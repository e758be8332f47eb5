// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.entity.DisplayTile: a display's block entity. It
// holds the DisplayData; on the client it opens a Display (with the MRL of the current URL) while active with a URL.
// Its controls change the local data only: the host runs no WaterFrames server.
package me.srrapero720.waterframes.common.block.entity;

import me.srrapero720.waterframes.client.display.Display;
import me.srrapero720.waterframes.common.block.data.DisplayCaps;
import me.srrapero720.waterframes.common.block.data.DisplayData;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.watermedia.api.media.MRL;
import org.watermedia.api.media.MediaAPI;
import org.watermedia.api.media.players.MediaPlayer;

public class DisplayTile extends BlockEntity {
    public final DisplayData data;
    public MRL mrl;
    public Display display;

    public DisplayTile(DisplayData data, DisplayCaps caps, BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.data = data;
    }

    /** The open display, opened now if the data is active with a URL; otherwise none (and an open one is closed). */
    public Display requestDisplay() {
        String url = data.getUrl();
        if (!data.active || url == null || url.isEmpty()) {
            cleanDisplay();
            return null;
        }
        if (mrl == null) mrl = MediaAPI.mrl(url);
        if (display == null) display = new Display(this);
        return display;
    }

    /** The open display's player, or null. */
    public MediaPlayer follower() {
        return display == null ? null : display.player();
    }

    public void cleanDisplay() {
        if (display != null) {
            display.release();
            display = null;
        }
    }

    public void setPause(boolean send, boolean paused) {
        data.paused = paused;
    }

    public void setStop(boolean send) {
        data.paused = true;
    }

    public void setMute(boolean send, boolean muted) {
        data.muted = muted;
    }

    public void loop(boolean send, boolean loop) {
        data.loop = loop;
    }

    public void nextUrl(boolean send) {
        if (!data.playlist.isEmpty()) data.entryIndex = Math.floorMod(data.entryIndex + 1, data.playlist.size());
    }

    public void prevUrl(boolean send) {
        if (!data.playlist.isEmpty()) data.entryIndex = Math.floorMod(data.entryIndex - 1, data.playlist.size());
    }
}
