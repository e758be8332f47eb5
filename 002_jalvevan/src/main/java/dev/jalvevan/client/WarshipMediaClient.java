/*
 * Client-side manager for the media displays carried by warship entities. Server messages arrive
 * through the receiver installed in Setup.setup and create, update or remove one Session per
 * entity UUID, ordered by generation and revision; each Session owns a WarshipDisplayTile and
 * carries the tile's edits, sync frames and controls back to the network. DisplayScreen editors
 * are tied to a session through Leases kept in a WeakHashMap, and editor actions run only while
 * that lease stays valid. Each client tick revokes leases the current screen does not hold, closes
 * invalid editors, sends queued edits, ticks tiles and, every 100 ticks, asks for state for
 * warships that have no session. Pressing the edit key asks the server for the editor, which opens
 * once the matching state reply arrives.
 */
package dev.jalvevan.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;

import dev.jalvevan.media.WarshipDisplayTile;
import dev.jalvevan.media.WarshipMediaState;
import dev.jalvevan.network.WarshipMediaNetwork;

import immersive_aircraft.Entities;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import me.srrapero720.waterframes.WaterFrames;
import me.srrapero720.waterframes.client.ui.screen.DisplayScreen;
import me.srrapero720.waterui.format.UIEvents;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.watermedia.api.media.players.sync.Bridge;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

@EventBusSubscriber(modid = "immersive_aircraft_patch", value = Dist.CLIENT)
public final class WarshipMediaClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Registered in Setup.keys; tick drains every click of this mapping, so presses never pile up
     * while a request is pending.
     */
    private static final KeyMapping EDIT = new KeyMapping("key.immersive_aircraft_patch.media", InputConstants.Type.KEYSYM, 74, "key.categories.immersive_aircraft_patch");
    /**
     * At most one session per UUID; it is replaced whenever the entity instance or the generation
     * changes.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Weak keys let discarded screens drop their lease without explicit removal; several screens
     * can share one Lease, because opening copies a valid lease onto a screen opened from a leased
     * one.
     */
    private static final Map<Screen, Lease> LEASES = new WeakHashMap<>();
    /**
     * Warship whose editor request is still waiting for a reply; cleared on reply, dismount or
     * after requestTicks runs out.
     */
    private static Entity requestedEditor;
    private static int requestTicks;
    private static int recoveryTicks;

    private WarshipMediaClient() {}

    /**
     * Generation 0 is treated as no usable state and ignored, as is any id/UUID pair that does not
     * resolve to a live warship.
     */
    public static void receiveState(int entityId, UUID entityUuid, long generation, long revision, WarshipMediaState state, boolean openEditor) {
        var mc = Minecraft.getInstance();
        var aircraft = resolve(entityId, entityUuid);
        if (aircraft == null || generation == 0L) {
            return;
        }
        Session session = SESSIONS.get(entityUuid);
        // Ignore an echo of our own revision while a local edit is still waiting to be sent
        if (session != null && session.aircraft == aircraft && session.generation == generation && revision == session.revision && session.pendingState != null && !session.editInFlight && !openEditor) {
            return;
        }
        boolean renewEditor = false;
        // Since && binds tighter than ||, leases are revoked either on a new generation or on a
        // same-or-newer revision whose editor-visible fields differ; renewEditor records whether
        // the player was using a valid editor, so a fresh one is reopened below.
        if (session != null && session.aircraft == aircraft && (session.generation != generation || revision >= session.revision && editorChanged(session.tile.state(), state))) {
            var current = LEASES.get(mc.screen);
            renewEditor = mc.screen instanceof DisplayScreen && current != null && current.session == session && valid(current);
            var previous = session;
            LEASES.values().forEach(candidate -> {
                if (candidate.session == previous) candidate.revoked = true;
            });
        }
        // A different entity instance or generation discards the old session entirely, retiring
        // its bridge and closing its tile, before the new one is stored.
        if (session == null || session.aircraft != aircraft || session.generation != generation) {
            if (session != null) {
                dispose(session);
            }
            session = new Session(aircraft, generation, revision, state);
            SESSIONS.put(entityUuid, session);
        } else {
            // Older revisions are dropped, but an equal revision is accepted, so the server's echo
            // of a submitted edit clears pendingState and editInFlight.
            if (revision < session.revision) {
                return;
            }
            session.revision = revision;
            session.pendingState = null;
            session.editInFlight = false;
            session.authoritativeState = state;
            session.tile.applyState(state);
        }
        // Opens an editor either to replace one just revoked, or to answer this client's own
        // request while no screen is open; both require the player still sitting directly in the
        // warship.
        if (directlySeated(aircraft) && (renewEditor || (openEditor && requestedEditor == aircraft && mc.screen == null))) {
            requestedEditor = null;
            var screen = new DisplayScreen(session.tile);
            LEASES.put(screen, new Lease(session));
            guardEvents(screen);
            mc.setScreen(screen);
        }
    }

    /**
     * Only these six fields count as an editor change; a state differing in nothing else keeps
     * existing leases alive.
     */
    private static boolean editorChanged(WarshipMediaState previous, WarshipMediaState next) {
        return !previous.playlist().equals(next.playlist())
            || previous.entryIndex() != next.entryIndex()
            || !previous.currentUrl().equals(next.currentUrl())
            || previous.volume() != next.volume()
            || previous.minVolumeDistance() != next.minVolumeDistance()
            || previous.maxVolumeDistance() != next.maxVolumeDistance();
    }

    /**
     * Failed sessions ignore sync data; bytes the tile rejects with IllegalArgumentException are
     * logged and dropped instead of reaching the network handler.
     */
    public static void receiveSync(int entityId, UUID entityUuid, long generation, byte[] bytes) {
        Session session = matching(entityId, entityUuid, generation);
        if (session == null || session.failed) return;
        try {
            session.tile.receiveSync(bytes);
        } catch (IllegalArgumentException error) {
            LOGGER.warn("Rejected malformed warship media sync for {}", entityUuid, error);
        }
    }

    /**
     * Removes the session only when id, UUID and generation all still match a live session, so a
     * late remove for an older generation leaves a newer session untouched.
     */
    public static void clear(int entityId, UUID entityUuid, long generation) {
        var session = matching(entityId, entityUuid, generation);
        if (session != null) {
            SESSIONS.remove(entityUuid);
            dispose(session);
        }
    }

    /**
     * Used on client level unload: disposes every session, revokes every lease, and closes the
     * current editor if it holds one.
     */
    public static void clear() {
        requestedEditor = null;
        SESSIONS.values().forEach(WarshipMediaClient::dispose);
        SESSIONS.clear();
        LEASES.values().forEach(lease -> lease.revoked = true);
        closeInvalidScreen();
    }

    /**
     * The current screen must hold the same Lease as the given screen; a child screen opened from
     * the editor inherits it, so the editor's actions stay allowed while that child is shown.
     */
    public static boolean canEdit(DisplayScreen screen) {
        Lease lease = LEASES.get(screen);
        return lease != null && LEASES.get(Minecraft.getInstance().screen) == lease && valid(lease);
    }

    /**
     * Revocation is sticky: once the session dies or the player is no longer seated directly, the
     * lease stays revoked even if the player remounts.
     */
    private static boolean valid(Lease lease) {
        if (lease.revoked) return false;
        if (!live(lease.session) || !directlySeated(lease.session.aircraft)) lease.revoked = true;
        return !lease.revoked;
    }

    // Wrap each editor action so it only runs while the screen still holds a valid lease
    private static void guardEvents(DisplayScreen screen) {
        // Every listed event is wrapped; if the screen lacks any of them the constructor path in
        // receiveState throws instead of leaving an unguarded action.
        for (var key : new String[] {
            "toggleLoop", "togglePlayback", "stop", "reload", "openWatervision", "mute", "shaderMode",
            "submit", "upload", "deleteSource", "select", "remove", "moveEntry", "seek", "skip"
        }) {
            UIEvents.Handler original = screen.uiStore().event(key);
            if (original == null) throw new IllegalStateException("Incompatible WaterFrames DisplayScreen: missing event " + key);
            screen.uiStore().event(key, args -> {
                if (canEdit(screen)) original.invoke(args);
            });
        }
    }

    /**
     * A screen that already has a lease is blocked when the lease is invalid; otherwise a screen
     * opened from a leased screen inherits its lease, or is blocked when that lease has gone bad.
     */
    @SubscribeEvent public static void opening(ScreenEvent.Opening event) {
        var next = event.getNewScreen();
        var existing = LEASES.get(next);
        if (existing != null) {
            if (!valid(existing)) event.setNewScreen(null);
            return;
        }
        var previous = LEASES.get(event.getCurrentScreen());
        if (previous == null) return;
        // Closing to no screen queues the revocation with tell rather than setting it during the
        // event.
        if (next == null) Minecraft.getInstance().tell(() -> previous.revoked = true);
        else if (valid(previous)) LEASES.put(next, previous);
        else event.setNewScreen(null);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // requestTicks starts at 100 and is decremented only while a request is pending, so a
        // silent server frees the key after about 100 ticks.
        if (requestedEditor != null && (!directlySeated(requestedEditor) || --requestTicks <= 0)) {
            requestedEditor = null;
        }
        closeInvalidScreen();
        var currentLease = LEASES.get(mc.screen);
        // Any lease not held by the current screen is revoked each tick, so leaving the editor
        // ends its lease permanently.
        LEASES.values().forEach(lease -> { if (lease != currentLease) lease.revoked = true; });
        while (EDIT.consumeClick()) {
            // continue still consumes the click, so presses made while a screen is open or a
            // request is pending are discarded.
            if (mc.player == null || mc.screen != null || requestedEditor != null) continue;
            var aircraft = mc.player.getVehicle();
            if (aircraft == null || aircraft.getType() != Entities.WARSHIP.get()) continue;
            requestedEditor = aircraft;
            requestTicks = 100;
            WarshipMediaNetwork.requestEditor(aircraft);
        }
        // Sessions whose entity no longer resolves are disposed and removed here; live ones stay
        // in the map.
        SESSIONS.values().removeIf(session -> {
            if (!live(session)) {
                dispose(session);
                return true;
            }
            // Only the latest submitted state is sent, at most once per tick, since submitState
            // overwrites pendingState; a player who dismounted before sending gets the
            // authoritative state back on the tile.
            if (session.pendingState != null) {
                var state = session.pendingState;
                session.pendingState = null;
                if (directlySeated(session.aircraft)) {
                    session.editInFlight = true;
                    WarshipMediaNetwork.submitState(session.aircraft, session.generation, session.revision, state);
                } else {
                    session.tile.applyState(session.authoritativeState);
                }
            }
            // A tile failure marks the session failed and clears its display; failed stays set
            // until the resource reload listener resets it, and movement of the aircraft is not
            // touched.
            if (!session.failed) {
                try {
                    session.tile.tick();
                } catch (RuntimeException | LinkageError error) {
                    session.failed = true;
                    session.tile.cleanDisplay();
                    LOGGER.error("Warship media failed for {}. Aircraft movement is unaffected.", session.aircraft.getUUID(), error);
                    if (directlySeated(session.aircraft)) {
                        mc.player.displayClientMessage(Component.literal("Warship media failed. Check the client log and media dependencies."), false);
                    }
                }
            }
            return false;
        });
        // Every 100 ticks, warships in rendering range without a session request state again,
        // recovering from missed or rejected state messages.
        if (mc.level != null && ++recoveryTicks >= 100) {
            recoveryTicks = 0;
            for (var aircraft : mc.level.entitiesForRendering()) {
                if (aircraft.getType() == Entities.WARSHIP.get() && !SESSIONS.containsKey(aircraft.getUUID())) {
                    WarshipMediaNetwork.requestState(aircraft);
                }
            }
        }
    }

    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity().getType() == Entities.WARSHIP.get()) {
            var aircraft = event.getEntity();
            // Deferred with execute, then checked with resolve, so only a warship that is still
            // the entity at that id and UUID asks for state.
            Minecraft.getInstance().execute(() -> {
                if (resolve(aircraft.getId(), aircraft.getUUID()) == aircraft) {
                    WarshipMediaNetwork.requestState(aircraft);
                }
            });
        }
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear();
    }

    public static Vec3 position(WarshipDisplayTile tile) {
        // Uses WaterFrames' frame delta so the sound/display position is interpolated between
        // ticks.
        return tile.aircraft().getPosition(WaterFrames.deltaFrames());
    }

    /**
     * The path holds the UUID and the unsigned generation, so each generation gets its own texture
     * id; tiles not owned by the current session are refused.
     */
    public static ResourceLocation textureIdentity(WarshipDisplayTile tile) {
        Session session = SESSIONS.get(tile.aircraft().getUUID());
        if (session == null || session.tile != tile) throw new IllegalStateException("Unowned warship Display texture");
        return ResourceLocation.fromNamespaceAndPath("immersive_aircraft_patch", "media/" + tile.aircraft().getUUID() + "/" + Long.toUnsignedString(session.generation));
    }

    /**
     * One bridge per session: creating a new one retires the previous, which sends an Unwatch for
     * any watcher it had registered.
     */
    public static Bridge bridge(WarshipDisplayTile tile) {
        Session session = SESSIONS.get(tile.aircraft().getUUID());
        if (session == null || session.tile != tile) throw new IllegalStateException("Unowned warship follower");
        if (session.bridge != null) session.bridge.retire();
        return session.bridge = new FollowerBridge(session);
    }

    /**
     * Acts as the tile's transport; local edits and controls go out only while the session is live
     * and the player sits directly in the warship, while sync frames need only a live session.
     */
    private static final class Session implements WarshipDisplayTile.Transport {
        final Entity aircraft;
        final long generation;
        final WarshipDisplayTile tile;
        long revision;
        /**
         * Local edit queued for the next tick; editInFlight then marks it sent and awaiting the
         * server's echo.
         */
        WarshipMediaState pendingState;
        WarshipMediaState authoritativeState;
        boolean editInFlight;
        FollowerBridge bridge;
        boolean closed;
        boolean failed;

        Session(Entity aircraft, long generation, long revision, WarshipMediaState state) {
            this.aircraft = aircraft;
            this.generation = generation;
            this.revision = revision;
            authoritativeState = state;
            tile = new WarshipDisplayTile(aircraft, state, this);
        }

        @Override
        public void submitState(WarshipMediaState state) {
            // The edit is applied to the tile at once, before the server confirms it; a later
            // authoritative state overwrites it.
            if (live(this) && directlySeated(aircraft)) {
                pendingState = state;
                tile.applyState(state);
            }
        }

        @Override
        public void sendSync(byte[] payload) {
            if (live(this)) WarshipMediaNetwork.sendSync(aircraft, generation, payload);
        }

        @Override
        public void control(WarshipMediaState.Control control, long value) {
            if (live(this) && directlySeated(aircraft)) WarshipMediaNetwork.control(aircraft, generation, control, value);
        }
    }

    private static final class FollowerBridge implements Bridge {
        final Session session;
        Long watcher;
        boolean retired;

        FollowerBridge(Session session) {
            this.session = session;
        }

        @Override
        public void send(ByteBuffer payload) {
            // Frames over 4,096 bytes are refused; the duplicate copies the remaining bytes
            // without moving the caller's buffer position, then sending moves to the main thread.
            if (payload.remaining() > 4_096) throw new IllegalArgumentException("Oversized WaterMedia sync frame");
            var bytes = new byte[payload.remaining()];
            payload.duplicate().get(bytes);
            Minecraft.getInstance().execute(() -> {
                // Drops frames from a bridge that was retired or replaced, or whose session died,
                // while the task was queued.
                if (retired || !live(session) || session.bridge != this) return;
                var packet = Packet.of(ByteBuffer.wrap(bytes));
                // The watcher id is kept so retire can send the matching Unwatch; an Unwatch frame
                // retires the bridge itself.
                if (packet instanceof Watch watch) watcher = watch.watcherId();
                else if (packet instanceof Unwatch) {
                    watcher = null;
                    retired = true;
                }
                session.tile.sendSync(bytes);
            });
        }

        /**
         * Idempotent; the goodbye is sent only if a watcher was registered and the session is
         * still live.
         */
        void retire() {
            if (retired) return;
            retired = true;
            if (watcher != null && live(session)) {
                var goodbye = new Unwatch(watcher).toBytes();
                var bytes = new byte[goodbye.remaining()];
                goodbye.get(bytes);
                session.tile.sendSync(bytes);
            }
            watcher = null;
        }
    }

    private static Entity resolve(int entityId, UUID uuid) {
        var mc = Minecraft.getInstance();
        // Returns null unless the id maps to a non-removed warship with exactly this UUID, so a
        // reused entity id cannot match.
        var entity = mc.level == null ? null : mc.level.getEntity(entityId);
        return entity == null || entity.isRemoved() || entity.getType() != Entities.WARSHIP.get() || !entity.getUUID().equals(uuid) ? null : entity;
    }

    private static Session matching(int entityId, UUID uuid, long generation) {
        Session session = SESSIONS.get(uuid);
        // Requires the same generation and entity id as well as a live session before any message
        // is applied.
        return session == null || session.generation != generation || session.aircraft.getId() != entityId || !live(session) ? null : session;
    }

    private static boolean live(Session session) {
        // A session is live while not closed and its entity object is still what the id and UUID
        // resolve to.
        return !session.closed && resolve(session.aircraft.getId(), session.aircraft.getUUID()) == session.aircraft;
    }

    private static boolean directlySeated(Entity aircraft) {
        var mc = Minecraft.getInstance();
        // getVehicle is the immediate vehicle, so riding something that is itself on the warship
        // does not count as seated.
        return mc.player != null && mc.player.isAlive() && mc.player.getVehicle() == aircraft && aircraft.level() == mc.level && !aircraft.isRemoved();
    }

    /**
     * The bridge is retired before closed is set because retire checks live, which fails once
     * closed is true.
     */
    private static void dispose(Session session) {
        if (session.bridge != null) session.bridge.retire();
        session.closed = true;
        LEASES.values().forEach(lease -> { if (lease.session == session) lease.revoked = true; });
        session.tile.close();
    }

    private static void closeInvalidScreen() {
        var mc = Minecraft.getInstance();
        var lease = LEASES.get(mc.screen);
        // Closing the screen here triggers opening with no next screen, which also revokes the
        // lease.
        if (lease != null && !valid(lease)) mc.setScreen(null);
    }

    private static final class Lease {
        final Session session;
        boolean revoked;
        Lease(Session session) { this.session = session; }
    }

    /**
     * Mod-bus listeners for key registration, startup checks and the resource reload hook.
     */
    @EventBusSubscriber(modid = "immersive_aircraft_patch", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) {
            event.register(EDIT);
        }

        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            // Loads these WaterFrames classes without initialising them and stops client setup
            // with an error if any is absent.
            for (var target : new String[] {
                "me.srrapero720.waterframes.client.ui.screen.DisplayScreen",
                "me.srrapero720.waterframes.client.display.Display",
                "me.srrapero720.waterframes.client.sound.DisplaySound"
            }) {
                try {
                    Class.forName(target, false, WarshipMediaClient.class.getClassLoader());
                } catch (ClassNotFoundException error) {
                    throw new IllegalStateException("Incompatible WaterFrames client ABI: " + target, error);
                }
            }
            // The receiver is installed inside enqueueWork, so it is set up on the main thread
            // after the class checks pass.
            event.enqueueWork(() -> WarshipMediaNetwork.installClient(new WarshipMediaNetwork.Receiver() {
                @Override public void state(int entityId, UUID entityUuid, long generation, long revision, WarshipMediaState state, boolean editor) {
                    WarshipMediaClient.receiveState(entityId, entityUuid, generation, revision, state, editor);
                }
                @Override public void sync(int entityId, UUID entityUuid, long generation, byte[] bytes) {
                    WarshipMediaClient.receiveSync(entityId, entityUuid, generation, bytes);
                }
                @Override public void remove(int entityId, UUID entityUuid, long generation) {
                    WarshipMediaClient.clear(entityId, entityUuid, generation);
                }
            }));
        }

        @SubscribeEvent public static void reload(RegisterClientReloadListenersEvent event) {
            // After a resource reload every display is cleared and failed sessions are allowed to
            // tick again.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> Minecraft.getInstance().execute(() -> {
                for (var session : SESSIONS.values()) {
                    session.tile.cleanDisplay();
                    session.failed = false;
                }
            }));
        }
    }
}
