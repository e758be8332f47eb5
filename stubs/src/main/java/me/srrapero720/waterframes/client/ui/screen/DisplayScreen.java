// Stand-in for WaterFrames' me.srrapero720.waterframes.client.ui.screen.DisplayScreen: a display's editor, without
// widgets. append types into the URL box; its 15 UI events (uiStore) edit the playlist and drive the tile's controls;
// flush sends the edited URL and playlist, play activates the display (DisplayNetwork.sendServer, three calls in all);
// openUri asks before opening the current URL.
package me.srrapero720.waterframes.client.ui.screen;

import java.util.ArrayList;
import java.util.List;

import me.srrapero720.waterframes.common.block.data.DisplayData;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;
import me.srrapero720.waterframes.common.network.DisplayNetwork;
import me.srrapero720.waterframes.common.network.packets.DataListSyncPacket;
import me.srrapero720.waterframes.common.network.packets.DataSyncPacket;
import me.srrapero720.waterui.format.UIEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class DisplayScreen extends Screen {
    public final DisplayTile tile;
    private final UIEvents events = new UIEvents();
    private final List<DisplayData.Entry> entries;
    private String url;
    private int index;
    private boolean urlEdited;
    private boolean listEdited;

    public DisplayScreen(DisplayTile tile) {
        super(Component.translatable("waterframes.gui.display"));
        this.tile = tile;
        this.url = tile.data.url == null ? "" : tile.data.url;
        this.entries = new ArrayList<>(tile.data.playlist);
        this.index = tile.data.entryIndex;
        events.event("toggleLoop", args -> tile.loop(true, !tile.data.loop));
        events.event("togglePlayback", args -> tile.setPause(true, !tile.data.paused));
        events.event("stop", args -> tile.setStop(true));
        events.event("reload", args -> tile.cleanDisplay());
        events.event("openWatervision", args -> openUri());
        events.event("mute", args -> tile.setMute(true, !tile.data.muted));
        events.event("shaderMode", args -> tile.data.lit = !tile.data.lit);
        events.event("submit", args -> submit());
        // Moves the URL box into the playlist as a new entry.
        events.event("upload", args -> {
            entries.add(new DisplayData.Entry(url, 0, null));
            url = "";
            urlEdited = false;
            listEdited = true;
        });
        events.event("deleteSource", args -> { url = ""; urlEdited = true; });
        events.event("select", args -> { index = arg(args, 0); listEdited = true; });
        events.event("remove", args -> {
            entries.remove(arg(args, 0));
            index = Math.min(index, Math.max(0, entries.size() - 1));
            listEdited = true;
        });
        events.event("moveEntry", args -> { entries.add(arg(args, 1), entries.remove(arg(args, 0))); listEdited = true; });
        events.event("seek", args -> {
            var player = tile.follower();
            if (player != null) player.seek(((Number) args[0]).longValue());
        });
        events.event("skip", args -> { if (arg(args, 0) < 0) tile.prevUrl(true); else tile.nextUrl(true); });
    }

    private static int arg(Object[] args, int i) {
        return ((Number) args[i]).intValue();
    }

    public UIEvents uiStore() {
        return events;
    }

    /** Types text into the URL box. */
    public void append(String text) {
        url += text;
        urlEdited = true;
    }

    public void submit() {
        flush();
    }

    /** Sends what was edited: the URL box as a data patch, the playlist as a list. */
    public void flush() {
        if (urlEdited) {
            CompoundTag patch = new CompoundTag();
            patch.putString("url", url);
            DisplayNetwork.sendServer(new DataSyncPacket(patch));
            urlEdited = false;
        }
        if (listEdited) {
            CompoundTag list = new CompoundTag();
            list.putString("uri_list", DisplayData.composePlaylist(entries));
            list.putInt("uri_index", index);
            DisplayNetwork.sendServer(new DataListSyncPacket(list));
            listEdited = false;
        }
    }

    public void play() {
        CompoundTag patch = new CompoundTag();
        patch.putBoolean("active", true);
        DisplayNetwork.sendServer(new DataSyncPacket(patch));
    }

    /** Asks before opening the current URL; either answer returns here (the host has no browser to open it in). */
    public void openUri() {
        String link = tile.data.getUrl();
        if (link == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ConfirmLinkScreen(confirmed -> minecraft.setScreen(this), link, true));
    }

    @Override
    public void tick() {
        if (tile.isRemoved()) onClose();
    }
}
