/*
 * Lets the WaterFrames TV-box display play media attached to an aircraft entity on the client
 * instead of a placed block. applyState copies a WarshipMediaState into the inherited DisplayData
 * and tears down the open display when the playing media changes. User edits are not applied
 * locally: patches, playlists, button controls and sync frames are turned into new states or
 * commands and sent through Transport. tick drives the display and closes the adapter once the
 * aircraft is removed, while requestDisplay guards opening with a source check and a failed flag.
 * Block-world hooks are stubbed because the adapter has no position, chunk or saved data.
 */
package dev.jalvevan.media;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.srrapero720.waterframes.DisplaysConfig;
import me.srrapero720.waterframes.DisplaysRegistry;
import me.srrapero720.waterframes.client.display.Display;
import me.srrapero720.waterframes.common.block.DisplayBlock;
import me.srrapero720.waterframes.common.block.data.DisplayCaps;
import me.srrapero720.waterframes.common.block.data.DisplayData;
import me.srrapero720.waterframes.common.block.data.types.PositionHorizontal;
import me.srrapero720.waterframes.common.block.data.types.PositionVertical;
import me.srrapero720.waterframes.common.block.entity.DisplayTile;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.watermedia.api.media.MediaAPI;

/**
 * Transient client-only WaterFrames adapter for an aircraft. It has no chunk
 * storage or persistence and closes itself once the aircraft is removed.
 */
public final class WarshipDisplayTile extends DisplayTile implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Forwards state changes, sync frames and controls to the server. */
    public interface Transport {
        void submitState(WarshipMediaState state);
        void sendSync(byte[] packet);
        void control(WarshipMediaState.Control control, long value);
    }

    private final Entity aircraft;
    private final Transport transport;
    /**
     * The last state passed to applyState. It is replaced only there, and it is read to build
     * patches and to step the volume.
     */
    private WarshipMediaState state;
    /**
     * Once set, every public entry point becomes a no-op. Nothing clears it again.
     */
    private boolean closed;
    /**
     * Set by requestDisplay on an error and cleared by applyState when the playing media changes.
     */
    private boolean failed;

    public WarshipDisplayTile(final Entity aircraft, final WarshipMediaState state,
                              final Transport transport) {
        // The superclass gets fresh DisplayData, TV_BOX caps and BlockPos.ZERO, because the
        // adapter follows an entity rather than a block.
        super(new DisplayData(), DisplayCaps.TV_BOX,
                (BlockEntityType) DisplaysRegistry.TILE_TV_BOX.get(), BlockPos.ZERO,
                ((DisplayBlock) DisplaysRegistry.TV_BOX.get()).defaultBlockState());
        // Server-side entities are rejected before any field is assigned.
        if (!aircraft.level().isClientSide) {
            throw new IllegalArgumentException("Client-only display adapter");
        }
        this.aircraft = aircraft;
        this.transport = Objects.requireNonNull(transport, "transport");
        this.setLevel(aircraft.level());
        applyState(state);
    }

    public Entity aircraft() { return this.aircraft; }

    public WarshipMediaState state() { return this.state; }

    public void applyState(final WarshipMediaState state) {
        Objects.requireNonNull(state, "state");
        // Teardown happens only when a previous state exists and the new one is inactive or has a
        // different current URL or source. A change to volume alone keeps the open display and the
        // failed flag.
        if (this.state != null && (!state.active()
                || !state.currentUrl().equals(this.state.currentUrl())
                || state.currentSource() != this.state.currentSource())) {
            cleanDisplay();
            // Clearing mrl makes requestDisplay look up the new URL, and resetting failed lets it
            // try to open again.
            this.mrl = null;
            this.failed = false;
        }
        this.state = state;

        // An empty URL is stored as null, and the playlist is rebuilt as a new list on every call.
        this.data.url = state.url().isEmpty() ? null : state.url();
        this.data.playlist = new ArrayList<>();
        for (final var entry : state.playlist()) {
            this.data.playlist.add(new DisplayData.Entry(entry.url(), entry.source(), entry.owner()));
        }
        this.data.entryIndex = state.entryIndex();
        // A missing owner is stored as the nil UUID.
        this.data.uuid = state.owner() == null ? Util.NIL_UUID : state.owner();
        this.data.volume = DisplaysConfig.maxVol(state.volume());
        this.data.maxVolumeDistance = DisplaysConfig.maxVolDis(state.maxVolumeDistance());
        // The minimum distance is capped at the already adjusted maximum. For example, a minimum
        // of 30 with a resulting maximum of 20 becomes 20.
        this.data.minVolumeDistance = Math.min(state.minVolumeDistance(), this.data.maxVolumeDistance);
        this.data.paused = state.paused();
        this.data.loop = state.loop();
        this.data.active = state.active();
        this.data.muted = state.muted();
        this.data.lit = false;
        this.data.audioOffset = 0F;
    }

    /**
     * Builds a complete next state from the current one and sends it without applying it. Keys
     * absent from the patch keep their current values, and paused, loop, muted and owner are
     * always carried over. A url key that differs from the current URL clears the playlist and
     * resets the index and position to 0. For example, patching url "b" while "a" plays sends "b"
     * with an empty playlist at 0 ms.
     */
    public void submitPatch(final CompoundTag patch) {
        if (this.closed) return;
        final WarshipMediaState current = this.state;
        final boolean hasUrl = patch.contains("url");
        final boolean replacement = hasUrl && !patch.getString("url").equals(current.currentUrl());
        transport.submitState(new WarshipMediaState(
                hasUrl ? patch.getString("url") : current.url(),
                replacement ? List.of() : current.playlist(),
                replacement ? 0 : current.entryIndex(), current.owner(),
                integer(patch, "volume", current.volume()),
                integer(patch, "volume_min_range", current.minVolumeDistance()),
                integer(patch, "volume_max_range", current.maxVolumeDistance()),
                current.paused(), current.loop(),
                patch.contains("active") ? patch.getBoolean("active") : current.active(),
                current.muted(), replacement ? 0L : current.positionMillis()));
    }

    public void submitPlaylist(final CompoundTag patch) {
        if (this.closed) return;
        final String encoded = patch.getString("uri_list");
        // Size limits are checked before decoding. Both the string length and the newline count
        // are capped, and a newline count equal to MAX_PLAYLIST_ENTRIES is already rejected.
        if (encoded.length() > 268288 || encoded.chars().filter(c -> c == '\n').count() >= WarshipMediaState.MAX_PLAYLIST_ENTRIES) {
            throw new IllegalArgumentException("Playlist too large");
        }
        final var entries = DisplayData.decomposePlaylist(encoded).stream()
                .map(entry -> new WarshipMediaState.Entry(entry.url(), entry.source(), entry.owner())).toList();
        final int entryIndex = patch.getInt("uri_index");
        final WarshipMediaState current = this.state;
        // The url field is left empty, the entries and index come from the patch, and every other
        // field is copied from the current state.
        WarshipMediaState next = new WarshipMediaState("", entries, entryIndex, current.owner(), current.volume(),
                current.minVolumeDistance(), current.maxVolumeDistance(), current.paused(), current.loop(),
                current.active(), current.muted(), current.positionMillis());
        // The position is reset only when the selected entry's URL or source differs. Resubmitting
        // the same selection keeps the playback position.
        if (!next.currentUrl().equals(current.currentUrl())
                || next.currentSource() != current.currentSource()) {
            next = next.withPosition(0L);
        }
        transport.submitState(next);
    }

    private static int integer(final CompoundTag tag, final String key, final int fallback) {
        return tag.contains(key) ? tag.getInt(key) : fallback;
    }

    public void sendSync(final byte[] packet) {
        // The array is cloned, so later writes to the caller's array do not change the frame
        // handed to the transport.
        if (!this.closed) this.transport.sendSync(packet.clone());
    }

    public void receiveSync(final byte[] packet) {
        // Frames are dropped while closed or while no follower exists.
        if (!this.closed && this.follower() != null) {
            this.follower().sync(ByteBuffer.wrap(packet));
        }
    }

    public void tick() {
        if (this.closed) return;
        // Removal is checked before requesting a display, so a removed aircraft's display is
        // cleaned up through close and never reopened.
        if (this.aircraft.isRemoved()) {
            close();
            return;
        }
        final Display display = requestDisplay();
        if (display != null && display.canTick()) display.tick();
    }

    public void tick(final BlockState ignored) { tick(); }

    /**
     * Validates the requested source before opening the display. Any failure
     * disables this adapter until the playing media changes.
     */
    @Override
    public Display requestDisplay() {
        // Returns null while failed, without retrying, until applyState sees new media.
        if (this.closed || this.failed) return null;
        try {
            final String url = this.data.getUrl();
            if (this.data.active && url != null && !url.isEmpty()) {
                // The MRL is created on first use and then reused. The source check waits until
                // the MRL reports loaded, so before that the superclass opens the display
                // normally.
                if (this.mrl == null) this.mrl = MediaAPI.mrl(url);
                if (this.mrl.status().loaded() && this.mrl.source(this.data.getSource()) == null) {
                    throw new IllegalArgumentException("Unavailable gallery source " + this.data.getSource());
                }
            }
            return super.requestDisplay();
        } catch (RuntimeException | LinkageError failure) {
            this.failed = true;
            try {
                cleanDisplay();
            } catch (RuntimeException | LinkageError cleaningFailure) {
                // If cleanup also throws, its error is attached to the original, and the display
                // reference is dropped directly so it is not reused.
                failure.addSuppressed(cleaningFailure);
                this.display = null;
            }
            this.mrl = null;
            LOGGER.warn("Unable to open aircraft media for {}", this.aircraft.getUUID(), failure);
            return null;
        }
    }

    /** Forwards display controls to the server instead of changing the display locally. */
    private void control(final WarshipMediaState.Control control, final long value) {
        // Every button handler below sends a command and leaves the display untouched, and
        // commands are dropped once closed.
        if (!this.closed) this.transport.control(control, value);
    }

    public void setActive(final boolean send, final boolean active) {
        control(WarshipMediaState.Control.ACTIVE, active ? 1L : 0L);
    }

    public void setMute(final boolean send, final boolean muted) {
        control(WarshipMediaState.Control.MUTE, muted ? 1L : 0L);
    }

    public void setPause(final boolean send, final boolean paused) {
        control(WarshipMediaState.Control.PAUSE, paused ? 1L : 0L);
    }

    public void setStop(final boolean send) {
        control(WarshipMediaState.Control.STOP, 0L);
    }

    public void volumeUp(final boolean send) {
        // The step is taken from the last applied volume. With volume 50, two presses before a new
        // state arrives both send 55.
        control(WarshipMediaState.Control.VOLUME, this.state.volume() + 5);
    }

    public void volumeDown(final boolean send) {
        control(WarshipMediaState.Control.VOLUME, this.state.volume() - 5);
    }

    public void nextUrl(final boolean send) {
        control(WarshipMediaState.Control.NEXT, 0L);
    }

    public void prevUrl(final boolean send) {
        control(WarshipMediaState.Control.PREVIOUS, 0L);
    }

    public void loop(final boolean send, final boolean loop) {
        control(WarshipMediaState.Control.LOOP, loop ? 1L : 0L);
    }

    public void position(final boolean send, final PositionHorizontal horizontal,
                         final PositionVertical vertical) { }

    /**
     * Block-world hooks either do nothing or return fixed values, since the adapter has no block,
     * redstone or light.
     */
    public void setDirty() { }
    public void setChanged() { }
    public void setVisibility(final boolean visible) { }
    public boolean canHideModel() { return false; }
    public boolean isVisible() { return false; }
    public boolean isPowered() { return false; }
    public int getLightLevel() { return 0; }
    public int getAnalogOutput() { return 0; }
    public Direction getDirection() { return Direction.NORTH; }
    public Direction getAttachedFace() { return Direction.DOWN; }
    /**
     * Throws because the adapter belongs to no chunk.
     */
    public LevelChunk getChunk() {
        throw new UnsupportedOperationException("Aircraft display has no chunk storage");
    }
    public void restartClock() { }
    public void cleanClock() { }
    /**
     * Persistence and update hooks store nothing: the update tag is empty and the update packet is
     * null.
     */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { }
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { }
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    /**
     * Removal and chunk unload both close the adapter.
     */
    public void setRemoved() { close(); }
    public void onChunkUnloaded() { close(); }
    /**
     * Reports removed as soon as the aircraft is removed, even before the next tick closes the
     * adapter.
     */
    public boolean isRemoved() { return this.closed || this.aircraft.isRemoved(); }

    @Override
    public void close() {
        // A repeated close returns at once. closed is set before cleanup, so an exception from
        // cleanDisplay still leaves the adapter closed.
        if (this.closed) return;
        this.closed = true;
        cleanDisplay();
        this.mrl = null;
    }
}
