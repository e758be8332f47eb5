// Stand-in for WaterMedia's org.watermedia.api.media.players.ServerMediaPlayer: the authoritative clock of a shared
// media. It keeps wall-clock time (start, pause, stop, seek, speed, repeat, duration, live, end), takes its followers'
// frames through sync (Watch/Unwatch; Control only with the CONTROLS capability and from a watcher; Report) and sends a
// Snapshot of itself through the Bridge it was created with after every change and for every new watcher.
package org.watermedia.api.media.players;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.watermedia.api.media.players.sync.Bridge;
import org.watermedia.api.media.players.sync.Config;
import org.watermedia.api.media.players.sync.Control;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Report;
import org.watermedia.api.media.players.sync.Snapshot;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

public final class ServerMediaPlayer extends MediaPlayer {
    private final boolean controls;
    private final Set<Long> watchers = new HashSet<>();

    public ServerMediaPlayer(Bridge bridge, Config.Capability... capabilities) {
        super(bridge);
        this.controls = Arrays.asList(capabilities).contains(Config.Capability.CONTROLS);
    }

    public void start() { move(Status.PLAYING, 0L); }
    public void startPaused() { move(Status.PAUSED, 0L); }
    public void stop() { move(Status.STOPPED, 0L); }

    public void pause(boolean pause) {
        settle();
        if (pause && status == Status.PLAYING) move(Status.PAUSED, time());
        else if (!pause && status == Status.PAUSED) move(Status.PLAYING, base);
    }

    /** A playing or ended clock plays on from the new time; a paused or stopped one is paused there. */
    @Override
    public void seek(long time) {
        settle();
        move(status == Status.PLAYING || status == Status.ENDED ? Status.PLAYING : Status.PAUSED, time);
    }

    /** Moves the time without changing the status. */
    public void syncTime(long time) {
        settle();
        move(status, time);
    }

    public void speed(float speed) {
        if (!(speed > 0F) || !Float.isFinite(speed)) throw new IllegalArgumentException("Invalid speed " + speed);
        long time = time();
        this.speed = speed;
        move(status, time);
    }

    public void repeat(boolean repeat) {
        if (this.repeat == repeat) return;
        long time = time();
        this.repeat = repeat;
        move(status, time);
    }

    public void mute(boolean muted) {
        if (this.muted == muted) return;
        this.muted = muted;
        changed();
    }

    public void volume(int volume) {
        volume = Math.clamp(volume, 0, 120);
        if (this.volume == volume) return;
        this.volume = volume;
        changed();
    }

    public void syncDuration(long duration) {
        duration = Math.max(0L, duration);
        if (this.duration == duration) return;
        long time = time();
        this.duration = duration;
        move(status, time);
    }

    public void syncLive(boolean live) {
        if (this.live == live) return;
        long time = time();
        this.live = live;
        move(status, time);
    }

    public Packet snapshot() {
        settle();
        return new Snapshot(status, time(), duration, speed, repeat, live, muted, volume);
    }

    /** A frame from a follower; frames it may not send throw IllegalArgumentException. */
    public void sync(Packet packet) {
        if (released) return;
        switch (packet) {
            case Watch watch -> { watchers.add(watch.watcherId()); changed(); }
            case Unwatch unwatch -> watchers.remove(unwatch.watcherId());
            case Control control -> control(control);
            // What a follower reports is for the clock's owner to accept (syncDuration, syncLive); the clock keeps its own.
            case Report report -> { if (!watchers.contains(report.watcherId())) throw new IllegalArgumentException("Unknown watcher"); }
            case Snapshot snapshot -> throw new IllegalArgumentException("A server clock follows no snapshot");
        }
    }

    private void control(Control control) {
        if (!controls) throw new IllegalArgumentException("This clock takes no controls");
        if (!watchers.contains(control.watcherId())) throw new IllegalArgumentException("Unknown watcher");
        switch (control.op()) {
            case START -> start();
            case START_PAUSED -> startPaused();
            case STOP -> stop();
            case TOGGLE -> { if (playing() || paused()) pause(playing()); else start(); }
            case PAUSE -> pause(control.value() != 0L);
            case REPEAT -> repeat(control.value() != 0L);
            case SEEK, SEEK_QUICK -> seek(control.value());
            case SPEED -> speed(control.floatValue());
        }
    }

    @Override
    public void release() {
        released = true;
        watchers.clear();
    }

    private void move(Status status, long time) {
        this.status = status;
        this.base = Math.max(0L, time);
        this.anchor = now();
        changed();
    }

    @Override
    void changed() {
        if (!released) send(snapshot());
    }
}
