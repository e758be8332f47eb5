// Stand-in for WaterMedia's org.watermedia.api.media.players.MediaPlayer: a media clock. Made by
// MediaAPI.createPlayer(MRL, ...), it is a follower: it watches a server clock through its Bridge (Watch on creation,
// Unwatch on release), follows the Snapshot frames sync hands it, reports what its MRL says of the media (duration,
// live) on each status change and asks the server clock to seek. No decoder: time is wall-clock time.
package org.watermedia.api.media.players;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import org.watermedia.api.media.MRL;
import org.watermedia.api.media.players.sync.Bridge;
import org.watermedia.api.media.players.sync.Control;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Report;
import org.watermedia.api.media.players.sync.Snapshot;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

public class MediaPlayer {
    /** WAITING: a follower that has no snapshot yet; ERROR: its MRL failed or lacks the source. */
    public enum Status { WAITING, STOPPED, PLAYING, PAUSED, ENDED, ERROR }

    private final Bridge bridge;
    private final MRL mrl;
    private final Supplier<Float> falloff;
    private final Supplier<Boolean> silenced;
    private final long watcher;
    private Status reported;
    Status status;
    long base, anchor, duration;
    float speed = 1F;
    boolean repeat, live, muted, released;
    int volume = 100;

    MediaPlayer(Bridge bridge) {
        this.bridge = Objects.requireNonNull(bridge);
        this.mrl = null;
        this.falloff = null;
        this.silenced = null;
        this.watcher = 0L;
        this.status = Status.STOPPED;
    }

    /** falloff: the output volume factor (0..1) of where it plays; silenced: whether it is muted there. */
    public MediaPlayer(MRL mrl, int source, Supplier<Float> falloff, Supplier<Boolean> silenced, Bridge bridge) {
        this.bridge = Objects.requireNonNull(bridge);
        this.mrl = Objects.requireNonNull(mrl);
        this.falloff = falloff;
        this.silenced = silenced;
        this.watcher = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
        this.status = mrl.status().loaded() && mrl.source(source) != null ? Status.WAITING : Status.ERROR;
        this.duration = mrl.duration();
        this.live = mrl.live();
        if (status != Status.ERROR) send(new Watch(watcher));
    }

    /** Follows a server Snapshot; other frames are not for a follower. Malformed bytes throw IllegalArgumentException. */
    public void sync(ByteBuffer frame) {
        if (!(Packet.of(frame) instanceof Snapshot s) || released || status == Status.ERROR) return;
        status = s.status();
        base = s.time();
        anchor = now();
        speed = s.speed();
        repeat = s.repeat();
        muted = s.muted();
        volume = s.volume();
        live = s.live() || mrl.live();
        duration = s.duration() > 0 ? s.duration() : mrl.duration();
        changed();
    }

    /** A follower asks its server clock to seek; the server's next snapshot moves it. */
    public void seek(long time) {
        if (!released && status != Status.ERROR) send(new Control(watcher, Control.Op.SEEK, time));
    }

    public void release() {
        if (released) return;
        released = true;
        if (status != Status.ERROR) send(new Unwatch(watcher));
    }

    void changed() {
        if (status != reported && status != Status.WAITING && status != Status.ERROR && !released) {
            reported = status;
            send(new Report(watcher, status, mrl.duration(), mrl.live()));
        }
    }

    final void send(Packet packet) {
        bridge.send(packet.toBytes());
    }

    static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    final long elapsed() {
        return status == Status.PLAYING ? base + (long) ((now() - anchor) * (double) speed) : base;
    }

    /** A playing clock without repeat that reaches a known duration ends there. */
    final void settle() {
        if (status == Status.PLAYING && !repeat && !live && duration > 0 && elapsed() >= duration) {
            base = duration;
            status = Status.ENDED;
            changed();
        }
    }

    /** Position in milliseconds: wraps with repeat, stops at the duration, runs on for live or unknown lengths. */
    public long time() {
        settle();
        long time = elapsed();
        return live || duration <= 0 ? time : repeat ? time % duration : Math.min(time, duration);
    }

    public Status status() {
        settle();
        return status;
    }

    public boolean playing() { return status() == Status.PLAYING; }
    public boolean paused() { return status() == Status.PAUSED; }
    public boolean stopped() { return status() == Status.STOPPED; }
    public boolean ended() { return status() == Status.ENDED; }
    public long duration() { return duration; }
    public boolean liveSource() { return live; }
    public float speed() { return speed; }
    public boolean repeat() { return repeat; }

    /** Output volume 0..1.2: the clock's volume, silenced when muted (here or by the clock), times the falloff. */
    public float volume() {
        if (released || muted || silenced != null && silenced.get()) return 0F;
        return volume / 100F * (falloff == null ? 1F : falloff.get());
    }
}
