/*
 * Runs server-side media playback for warship entities: each warship gets a lazily built Session
 * holding its WarshipMediaState and a WaterMedia ServerMediaPlayer used as the playback clock,
 * loaded from the entity's stored tag and written back to it when the entity leaves the level.
 * Player packets (Request, Edit, Control, Upstream) first pass a per-player rate budget, then
 * resolve checks dimension, entity, viewer membership, generation and seat before any session
 * changes. Accepted changes bump the session revision and are broadcast as State packets to its
 * viewers, while clock sync output goes out as Downstream packets. The generation number is
 * replaced whenever the current media changes, so stale addresses and queued clock output are
 * ignored.
 */
package dev.jalvevan.media;

import com.mojang.logging.LogUtils;

import dev.jalvevan.network.WarshipMediaNetwork;

import immersive_aircraft.Entities;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.srrapero720.waterframes.DisplaysConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.watermedia.api.media.MediaAPI;
import org.watermedia.api.media.players.MediaPlayer;
import org.watermedia.api.media.players.ServerMediaPlayer;
import org.watermedia.api.media.players.sync.Config;
import org.watermedia.api.media.players.sync.Control;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Report;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

@EventBusSubscriber(modid = "immersive_aircraft_patch")
public final class WarshipMedia {
    /**
     * One week in milliseconds (7 * 24 * 60 * 60 * 1000 = 604,800,000); caps saved positions,
     * durations, seek values and reported durations.
     */
    public static final long MAX_TIME = 7L * 24L * 60L * 60L * 1000L;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by entity identity rather than equals; filled by session() and emptied by left() and
     * stopped(); the clock callback reaches it only after hopping to the server thread via
     * execute.
     */
    private static final Map<Entity, Session> SESSIONS = new IdentityHashMap<>();
    /**
     * Rate-limit windows per player UUID, dropped on logout and server stop.
     */
    private static final Map<UUID, Budget> BUDGETS = new HashMap<>();

    private WarshipMedia() {}

    /**
     * Every entity handled here is cast to Holder; the tag is the persisted media data read when a
     * session is built and replaced by left().
     */
    public interface Holder {
        CompoundTag aircraftPatch$mediaTag();
        void aircraftPatch$mediaTag(CompoundTag tag);
    }

    public static boolean isWarship(Entity e) { return e != null && e.getType() == Entities.WARSHIP.get(); }

    /**
     * Returns null on the client, for non-warships and for removed entities; otherwise builds the
     * session on first use. Any RuntimeException while loading, validating or clamping the stored
     * state falls back to defaults, but the clock metadata below is still read from the same tag.
     * The session is registered before openClock so sync output produced while the clock starts
     * already passes the SESSIONS.get(entity) == this check in the callback.
     */
    private static Session session(Entity e) {
        if (!isWarship(e) || e.level().isClientSide || e.isRemoved()) return null;
        Session s = SESSIONS.get(e);
        if (s == null) {
            WarshipMediaState state = WarshipMediaState.defaults();
            try {
                CompoundTag tag = ((Holder) e).aircraftPatch$mediaTag();
                if (!tag.isEmpty()) state = WarshipMediaState.load(tag);
                validateLocations(state);
                state = clamp(state).withPosition(Math.min(MAX_TIME, state.positionMillis()));
            } catch (RuntimeException ex) {
                LOGGER.warn("Discarding invalid saved warship media for {}", e.getUUID());
                state = WarshipMediaState.defaults();
            }
            s = new Session(e, state);
            CompoundTag stored = ((Holder) e).aircraftPatch$mediaTag();
            if (stored.hasUUID("MetadataReporter")) s.metadataReporter = stored.getUUID("MetadataReporter");
            // Saved duration is trusted only inside 0..MAX_TIME; otherwise metadata stays unknown
            // and is learned again from a client report.
            if (stored.getBoolean("MetadataKnown")
                    && stored.getLong("Duration") >= 0 && stored.getLong("Duration") <= MAX_TIME) {
                s.metadataKnown = true;
                s.savedDuration = stored.getLong("Duration");
                s.savedLive = stored.getBoolean("Live");
            }
            float speed = stored.getFloat("Speed");
            // A missing Speed reads as 0 and becomes 1; NaN, infinity or, for example, 5.0 also
            // become 1, while 2.5 is kept.
            s.savedSpeed = Float.isFinite(speed) && speed > 0F && speed <= 4F ? speed : 1F;
            s.savedStopped = stored.getBoolean("Stopped");
            SESSIONS.put(e, s);
            s.openClock();
        }
        return s;
    }

    /**
     * A live session serializes with the clock's current time and metadata; otherwise a copy of
     * the stored tag is returned so the caller cannot alter it.
     */
    public static CompoundTag save(Entity entity) {
        Session s = SESSIONS.get(entity);
        if (s != null) return s.saved();
        return ((Holder) entity).aircraftPatch$mediaTag().copy();
    }

    /**
     * Returns null on the first failed check. The viewer check compares by identity, so a
     * different ServerPlayer object with the same UUID is refused; requireGeneration drops packets
     * addressed before the media last changed, and seated requires the sender to ride this
     * warship.
     */
    private static Session resolve(ServerPlayer sender, WarshipMediaNetwork.Address address, boolean requireGeneration, boolean seated) {
        if (!sender.level().dimension().location().equals(address.dimension())) return null;
        Entity e = sender.serverLevel().getEntity(address.entityId());
        if (!isWarship(e) || e.isRemoved() || !e.getUUID().equals(address.entityUuid())) return null;
        Session s = session(e);
        if (s == null || s.viewers.get(sender.getUUID()) != sender) return null;
        if (requireGeneration && s.generation != address.generation()) return null;
        if (seated && sender.getVehicle() != e) return null;
        return s;
    }

    /**
     * Windows last 20 game ticks and reset early if the game time goes backwards. Each call counts
     * as a message, up to 80 per window; edits also count toward a limit of 8. Example: a window
     * starting at tick 100 refuses a ninth edit at tick 110 and accepts again from tick 120.
     */
    private static boolean budget(ServerPlayer p, boolean edit) {
        long tick = p.serverLevel().getGameTime();
        Budget b = BUDGETS.computeIfAbsent(p.getUUID(), ignored -> new Budget());
        if (tick < b.tick || tick - b.tick >= 20) { b.tick = tick; b.messages = 0; b.edits = 0; }
        if (++b.messages > 80) return false;
        return !edit || ++b.edits <= 8;
    }

    /**
     * Uses the edit budget; an editor request also requires the sender to be seated, and the clock
     * snapshot follows the state so the client clock starts in step.
     */
    public static void request(ServerPlayer player, WarshipMediaNetwork.Request packet) {
        if (!budget(player, true)) return;
        Session s = resolve(player, packet.address(), false, packet.editor());
        if (s != null) { s.sendState(player, packet.editor()); s.sendSnapshot(player); }
    }

    /**
     * A revision that no longer matches gets the current state back instead of being applied.
     * Permission and URL checks throw IllegalArgumentException, which ends in a rejection message
     * plus a state resend, so the client returns to the server's view.
     */
    public static void edit(ServerPlayer player, WarshipMediaNetwork.Edit packet) {
        if (!budget(player, true)) return;
        Session s = resolve(player, packet.address(), true, true);
        if (s == null) return;
        if (packet.revision() != s.revision) { s.sendState(player, false); return; }
        try {
            WarshipMediaState requested = packet.state();
            validateLocations(requested);
            // The single URL is checked when it is set or when there is no playlist; each playlist
            // entry is checked below.
            if ((!requested.url().isEmpty() || requested.playlist().isEmpty()) && !DisplaysConfig.canSave(player, requested.url()))
                throw new IllegalArgumentException("URL permission denied");
            List<WarshipMediaState.Entry> entries = new ArrayList<>();
            for (WarshipMediaState.Entry entry : requested.playlist()) {
                if (!DisplaysConfig.canSave(player, entry.url())) throw new IllegalArgumentException("Playlist permission denied");
                // Entry owners are replaced with the editor's UUID, so owners sent by the client
                // are never stored.
                entries.add(new WarshipMediaState.Entry(entry.url(), entry.source(), player.getUUID()));
            }
            // Position comes from the server snapshot, not the client, so an edit cannot move
            // playback time.
            WarshipMediaState next = new WarshipMediaState(requested.url(), entries, requested.entryIndex(), player.getUUID(),
                    requested.volume(), requested.minVolumeDistance(), requested.maxVolumeDistance(), requested.paused(),
                    requested.loop(), requested.active(), requested.muted(), s.snapshot().positionMillis());
            next = clamp(next);
            // The editor may report the new media's metadata even when not the owner.
            s.metadataReporter = player.getUUID();
            s.apply(next);
        } catch (IllegalArgumentException ex) {
            player.displayClientMessage(Component.translatable("immersive_aircraft_patch.media.rejected"), true);
            s.sendState(player, false);
        }
    }

    /**
     * The first switch drops out-of-range values silently: toggles take only 0 or 1, SEEK
     * 0..MAX_TIME, VOLUME up to MAX_VOLUME, all other operations exactly 0. The second switch
     * builds the new fields, apply runs without broadcasting, the clock is adjusted, and one State
     * broadcast follows. Example: NEXT on three entries at index 2 gives 0; PREVIOUS at index 0
     * gives floorMod(-1, 3) = 2.
     */
    public static void control(ServerPlayer player, WarshipMediaNetwork.Control packet) {
        if (!budget(player, false)) return;
        Session s = resolve(player, packet.address(), true, true);
        if (s == null) return;
        WarshipMediaState current = s.snapshot();
        boolean active = current.active(), paused = current.paused(), muted = current.muted(), loop = current.loop();
        int volume = current.volume(), index = current.entryIndex();
        long position = current.positionMillis(), value = packet.value();
        switch (packet.operation()) {
            case ACTIVE, PAUSE, MUTE, LOOP -> { if (value != 0 && value != 1) return; }
            case SEEK -> { if (value < 0 || value > MAX_TIME) return; }
            case VOLUME -> { if (value < 0 || value > WarshipMediaState.MAX_VOLUME) return; }
            default -> { if (value != 0) return; }
        }
        switch (packet.operation()) {
            case ACTIVE -> active = value == 1;
            case PAUSE -> paused = value == 1;
            case MUTE -> muted = value == 1;
            case LOOP -> loop = value == 1;
            case SEEK -> position = value;
            case VOLUME -> volume = (int) value;
            case STOP -> { paused = true; position = 0; }
            case NEXT -> { if (!current.playlist().isEmpty()) index = (index + 1) % current.playlist().size(); position = 0; }
            case PREVIOUS -> { if (!current.playlist().isEmpty()) index = Math.floorMod(index - 1, current.playlist().size()); position = 0; }
            default -> { }
        }
        // Whoever switches entries may report metadata for the new entry.
        if (!current.playlist().isEmpty() && (packet.operation() == WarshipMediaState.Control.NEXT || packet.operation() == WarshipMediaState.Control.PREVIOUS))
            s.metadataReporter = player.getUUID();
        s.apply(clamp(new WarshipMediaState(current.url(), current.playlist(), index, current.owner(), volume, current.minVolumeDistance(),
                current.maxVolumeDistance(), paused, loop, active, muted, position)), false);
        // If NEXT or PREVIOUS lands on the same URL, for example in a one-entry or empty playlist,
        // apply keeps the clock, so it is restarted here.
        if (s.clock != null) {
            // STOP needs an explicit clock stop because apply only pauses; SEEK needs an explicit
            // seek because apply never changes clock time.
            if (packet.operation() == WarshipMediaState.Control.STOP) s.clock.stop();
            else if (packet.operation() == WarshipMediaState.Control.SEEK) s.clock.seek(position);
            else if (packet.operation() == WarshipMediaState.Control.NEXT
                    || packet.operation() == WarshipMediaState.Control.PREVIOUS) {
                if (!paused && active) s.clock.start(); else s.clock.startPaused();
            }
        }
        s.broadcastState();
    }

    /**
     * Handles sync bytes from a client's media player. Only exact lengths 10, 19 or 20 are parsed,
     * and leftover bytes after parsing drop the packet; parse or validation errors
     * (IllegalArgumentException) are swallowed. A player must bind a watcher id with Watch before
     * Report, Unwatch or Control is accepted.
     */
    public static void upstream(ServerPlayer player, WarshipMediaNetwork.Upstream payload) {
        if (!budget(player, false)) return;
        Session s = resolve(player, payload.address(), true, false);
        if (s == null || s.clock == null) return;
        byte[] bytes = payload.bytes();
        try {
            if (bytes.length != 10 && bytes.length != 19 && bytes.length != 20) return;
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            Packet packet = Packet.of(buffer);
            if (buffer.hasRemaining()) return;
            Long bound = s.watchers.get(player.getUUID());
            if (packet instanceof Watch watch) {
                // A watcher id already bound to another player is refused; rebinding first
                // unwatches the player's old id on the clock.
                if (bound == null || bound != watch.watcherId()) {
                    if (s.watchers.containsValue(watch.watcherId())) return;
                    if (bound != null) s.clock.sync(new Unwatch(bound));
                    s.watchers.put(player.getUUID(), watch.watcherId());
                }
                s.clock.sync(watch);
            } else {
                if (bound == null) return;
                if (packet instanceof Report report) {
                    // Reports count only for the player's own watcher id with a duration within
                    // MAX_TIME, and the byte at index 19 may hold only 0 or 1.
                    if (report.watcherId() == bound && report.duration() <= MAX_TIME && (bytes[19] & ~1) == 0) {
                        // Metadata is accepted once per media, from a seated player or the
                        // designated reporter, and only for a playing, paused or ended status with
                        // a positive duration or a live source.
                        boolean mayReportMetadata = player.getVehicle() == s.entity || player.getUUID().equals(s.metadataReporter);
                        if (mayReportMetadata && !s.metadataKnown && (report.status() == MediaPlayer.Status.PLAYING
                                || report.status() == MediaPlayer.Status.PAUSED || report.status() == MediaPlayer.Status.ENDED)
                                && (report.duration() > 0 || report.live())) {
                            s.clock.syncDuration(report.duration());
                            s.clock.syncLive(report.live());
                            s.metadataKnown = true;
                        }
                        // The report is forwarded with the server clock's duration and live flag,
                        // so client values never replace accepted metadata.
                        s.clock.sync(new Report(bound, report.status(), s.clock.duration(), s.clock.liveSource()));
                    }
                } else if (packet instanceof Unwatch unwatch) {
                    if (unwatch.watcherId() == bound) { s.clock.sync(unwatch); s.watchers.remove(player.getUUID()); }
                } else if (packet instanceof Control) {
                    // The generation is packed into the low bits of a UUID so the validator's
                    // session key changes whenever the media changes.
                    MediaSyncValidator.Session key = new MediaSyncValidator.Session(payload.address().dimension().toString(),
                            s.entity.getUUID(), new UUID(0L, s.generation));
                    MediaSyncValidator.Access access = new MediaSyncValidator.Access(player.getUUID(), key, bound,
                            true, player.getVehicle() == s.entity, MAX_TIME);
                    Packet safe = MediaSyncValidator.upstream(ByteBuffer.wrap(bytes), player.getUUID(), key, access);
                    s.clock.sync(safe);
                    WarshipMediaState current = s.state;
                    // While the session is active, the stored pause flag mirrors the clock after
                    // sync; while inactive, it follows the requested operation, and the clock is
                    // held paused below.
                    boolean requestedPause = s.clock.paused() || s.clock.stopped();
                    if (!current.active()) requestedPause = switch (((Control) safe).op()) {
                        case START -> false;
                        case START_PAUSED, STOP -> true;
                        case PAUSE -> ((Control) safe).value() != 0;
                        case TOGGLE -> !current.paused();
                        default -> current.paused();
                    };
                    s.state = new WarshipMediaState(current.url(), current.playlist(), current.entryIndex(), current.owner(), current.volume(),
                            current.minVolumeDistance(), current.maxVolumeDistance(), requestedPause, s.clock.repeat(), current.active(),
                            current.muted(), s.clock.time());
                    if (!current.active() && s.clock.playing()) s.clock.pause(true);
                    // Client controls change the stored state, so the revision moves and pending
                    // edits based on the old revision are refused.
                    s.revision++;
                    s.broadcastState();
                }
            }
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Volume and maximum distance pass through DisplaysConfig limits, the maximum is floored at 0,
     * and the minimum is capped at the maximum: if maxVolDis returned 40 and the minimum was 60,
     * both become 40. Position is capped at MAX_TIME.
     */
    private static WarshipMediaState clamp(WarshipMediaState s) {
        int max = Math.max(0, DisplaysConfig.maxVolDis(s.maxVolumeDistance()));
        return new WarshipMediaState(s.url(), s.playlist(), s.entryIndex(), s.owner(), DisplaysConfig.maxVol(s.volume()),
                Math.min(max, s.minVolumeDistance()), max, s.paused(), s.loop(), s.active(), s.muted(),
                Math.min(MAX_TIME, s.positionMillis()));
    }

    /**
     * Throws on the first invalid URL, whether single or in the playlist.
     */
    private static void validateLocations(WarshipMediaState state) {
        validateLocation(state.url());
        for (WarshipMediaState.Entry entry : state.playlist()) validateLocation(entry.url());
    }

    public static void validateLocation(String value) {
        if (value.isEmpty()) return;
        URI uri;
        try { uri = URI.create(value); } catch (RuntimeException ex) { throw new IllegalArgumentException("Invalid media URL"); }
        String scheme = uri.getScheme(), host = uri.getHost();
        if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) || host == null || host.isBlank()
                || uri.getUserInfo() != null || uri.getPort() > 65535 || uri.getPort() == 0)
            throw new IllegalArgumentException("Unsupported media URL");
    }

    /**
     * Builds the session when the entity loads so its clock runs before anyone tracks it.
     */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && isWarship(event.getEntity())) session(event.getEntity());
    }

    /**
     * Writes the current state back to the entity before closing, so a later save() or reload sees
     * the latest position and metadata; viewers get a Remove for the session's address.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Session s = SESSIONS.remove(event.getEntity());
        if (s != null) {
            ((Holder) s.entity).aircraftPatch$mediaTag(s.saved());
            s.viewers.values().forEach(p -> WarshipMediaNetwork.send(p, new WarshipMediaNetwork.Remove(s.address())));
            s.close();
        }
    }

    /**
     * May create the session; the player becomes a viewer before receiving state and snapshot, so
     * later broadcasts reach them too.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = session(event.getTarget());
        if (s != null) { s.viewers.put(p.getUUID(), p); s.sendState(p, false); s.sendSnapshot(p); }
    }

    /**
     * Uses SESSIONS.get rather than session() so untracking never creates a session.
     */
    @SubscribeEvent
    public static void untracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Session s = SESSIONS.get(event.getTarget());
        if (s != null) { s.removeViewer(p); WarshipMediaNetwork.send(p, new WarshipMediaNetwork.Remove(s.address())); }
    }

    /**
     * Clears the player from every session, unwatching their watcher id, and forgets their budget.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        SESSIONS.values().forEach(s -> s.removeViewer(p));
        BUDGETS.remove(p.getUUID());
    }

    /**
     * When a non-looping playlist's clock ends, moves to the next entry with wrap-around (index 1
     * of 2 goes to 0) and resets the position.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (!isWarship(e) || e.level().isClientSide()) return;
        Session s = session(e);
        if (s == null || s.clock == null || !s.clock.ended() || s.state.loop() || s.state.playlist().isEmpty()) return;
        WarshipMediaState current = s.state;
        int index = (current.entryIndex() + 1) % current.playlist().size();
        s.apply(new WarshipMediaState(current.url(), current.playlist(), index, current.owner(), current.volume(), current.minVolumeDistance(),
                current.maxVolumeDistance(), false, current.loop(), current.active(), current.muted(), 0L), false);
        // If the next entry has the same URL, apply keeps the ended clock, so it is restarted
        // here, paused when the session is inactive.
        if (s.clock != null && s.clock.ended()) {
            if (s.state.active()) s.clock.start(); else s.clock.startPaused();
        }
        s.broadcastState();
    }

    /**
     * The maps are static, so they are emptied here to keep sessions and budgets from outliving
     * the server.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.values().forEach(Session::close);
        SESSIONS.clear();
        BUDGETS.clear();
    }

    /**
     * Start tick of the current window plus message and edit counts within it.
     */
    private static final class Budget { long tick; int messages; int edits; }

    /**
     * viewers maps UUID to the tracking player object, and watchers maps UUID to that player's
     * bound watcher id. revision counts applied changes for the stale-edit check, and the saved*
     * fields carry clock data while no clock exists so saved() can still write it.
     */
    private static final class Session {
        final Entity entity;
        final Map<UUID, ServerPlayer> viewers = new HashMap<>();
        final Map<UUID, Long> watchers = new HashMap<>();
        WarshipMediaState state;
        long generation = generation(), revision;
        ServerMediaPlayer clock;
        boolean metadataKnown;
        UUID metadataReporter;
        long savedDuration;
        boolean savedLive;
        boolean savedStopped;
        float savedSpeed = 1F;
        boolean closed;

        Session(Entity entity, WarshipMediaState state) {
            this.entity = entity; this.state = state; this.metadataReporter = state.owner();
        }

        /**
         * Loops until the random value is non-zero, so a generation is never 0.
         */
        static long generation() { long n; do { n = ThreadLocalRandom.current().nextLong(); } while (n == 0L); return n; }
        WarshipMediaNetwork.Address address() { return WarshipMediaNetwork.Address.of(entity, generation); }

        /**
         * With a clock, the position is the clock time capped at MAX_TIME; without one, the stored
         * position.
         */
        WarshipMediaState snapshot() {
            return state.withPosition(clock == null ? state.positionMillis() : Math.min(MAX_TIME, clock.time()));
        }

        CompoundTag saved() {
            CompoundTag tag = snapshot().save();
            tag.putBoolean("MetadataKnown", metadataKnown);
            if (metadataReporter != null) tag.putUUID("MetadataReporter", metadataReporter);
            tag.putLong("Duration", clock == null ? savedDuration : clock.duration());
            tag.putBoolean("Live", clock == null ? savedLive : clock.liveSource());
            tag.putBoolean("Stopped", clock == null ? savedStopped : clock.stopped());
            tag.putFloat("Speed", clock == null ? savedSpeed : clock.speed());
            return tag;
        }

        /**
         * Does nothing without a current URL or a server, leaving clock null. Settings are pushed
         * in order: repeat, volume, mute, start or startPaused, known metadata, speed, then stop
         * or restoring the saved time. Any failure releases the partial clock and logs; the
         * session keeps working without a clock, and handlers that need one return early.
         */
        void openClock() {
            if (state.currentUrl().isEmpty()) return;
            long openedGeneration = generation;
            MinecraftServer server = entity.getServer();
            if (server == null) return;
            // Outgoing sync bytes are copied and forwarded on the server thread,
            // dropped if the session was closed or regenerated meanwhile.
            try {
                clock = MediaAPI.createPlayer(bytes -> {
                    // Output larger than MAX_SYNC_BYTES is dropped rather than sent.
                    if (bytes.remaining() > WarshipMediaNetwork.MAX_SYNC_BYTES) return;
                    byte[] owned = new byte[bytes.remaining()];
                    bytes.duplicate().get(owned);
                    server.execute(() -> {
                        if (closed || entity.isRemoved() || SESSIONS.get(entity) != this
                                || generation != openedGeneration) return;
                        WarshipMediaNetwork.Downstream packet = new WarshipMediaNetwork.Downstream(address(), owned);
                        viewers.values().forEach(p -> WarshipMediaNetwork.send(p, packet));
                    });
                }, new Config.Capability[]{Config.Capability.CONTROLS});
                clock.repeat(state.loop());
                clock.volume(state.volume());
                clock.mute(state.muted());
                if (!state.paused() && state.active()) clock.start();
                else clock.startPaused();
                if (metadataKnown) {
                    clock.syncDuration(savedDuration);
                    clock.syncLive(savedLive);
                }
                clock.speed(savedSpeed);
                if (savedStopped) clock.stop();
                else clock.syncTime(state.positionMillis());
            } catch (RuntimeException | LinkageError ex) {
                releaseClock();
                LOGGER.error("Cannot create media clock for warship {}", entity.getUUID(), ex);
            }
        }

        /**
         * The field is cleared before release, so a failing release still leaves the session
         * without a clock.
         */
        void releaseClock() {
            ServerMediaPlayer released = clock;
            clock = null;
            if (released == null) return;
            try {
                released.release();
            } catch (RuntimeException | LinkageError ex) {
                LOGGER.warn("Cannot release media clock for warship {}", entity.getUUID(), ex);
            }
        }

        void apply(WarshipMediaState next) { apply(next, true); }

        /**
         * Media counts as changed when the current URL or source differs. A change releases the
         * clock, clears watcher bindings and metadata, draws a new generation, resets the position
         * to 0 and opens a new clock. Otherwise the clock's repeat, volume and mute follow the
         * state, and it is paused while paused or inactive; a stopped clock resumes with start, a
         * paused one with pause(false). The revision moves on every call.
         */
        void apply(WarshipMediaState next, boolean broadcast) {
            boolean mediaChanged = !state.currentUrl().equals(next.currentUrl()) || state.currentSource() != next.currentSource();
            state = next;
            if (mediaChanged) {
                releaseClock();
                watchers.clear();
                metadataKnown = false;
                savedDuration = 0L;
                savedLive = false;
                savedStopped = false;
                savedSpeed = 1F;
                generation = generation();
                state = next.withPosition(0);
                openClock();
            } else if (clock != null) {
                clock.repeat(state.loop());
                clock.volume(state.volume());
                clock.mute(state.muted());
                boolean hold = state.paused() || !state.active();
                if (hold && clock.playing()) clock.pause(true); else if (!hold && (clock.paused() || clock.stopped())) { if (clock.stopped()) clock.start(); else clock.pause(false); }
            }
            revision++;
            if (broadcast) broadcastState();
        }

        /**
         * Carries the current revision so the client can send an edit based on it.
         */
        void sendState(ServerPlayer p, boolean editor) { WarshipMediaNetwork.send(p, new WarshipMediaNetwork.State(address(), revision, snapshot(), editor)); }

        /**
         * Sends the clock's full snapshot as a Downstream packet so a new or re-requesting viewer
         * catches up with playback.
         */
        void sendSnapshot(ServerPlayer p) {
            if (clock == null) return;
            ByteBuffer b = clock.snapshot().toBytes();
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            WarshipMediaNetwork.send(p, new WarshipMediaNetwork.Downstream(address(), bytes));
        }

        void broadcastState() { viewers.values().forEach(p -> sendState(p, false)); }

        /**
         * Also unwatches the player's watcher id so the clock stops counting them.
         */
        void removeViewer(ServerPlayer p) {
            viewers.remove(p.getUUID());
            Long id = watchers.remove(p.getUUID());
            if (id != null && clock != null) clock.sync(new Unwatch(id));
        }

        /**
         * The closed flag makes clock output still queued on the server thread drop instead of
         * being sent.
         */
        void close() { closed = true; releaseClock(); viewers.clear(); watchers.clear(); }
    }
}
