// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Snapshot: the whole clock in one 25-byte frame,
// sent to followers on every change and to new viewers.
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

import org.watermedia.api.media.players.MediaPlayer;

public record Snapshot(MediaPlayer.Status status, long time, long duration, float speed, byte flags, int volume) implements Packet {
    public Snapshot(MediaPlayer.Status status, long time, long duration, float speed, boolean repeat, boolean live, boolean muted, int volume) {
        this(status, time, duration, speed, (byte) ((repeat ? 1 : 0) | (live ? 2 : 0) | (muted ? 4 : 0)), volume);
    }

    public boolean repeat() { return (flags & 1) != 0; }
    public boolean live() { return (flags & 2) != 0; }
    public boolean muted() { return (flags & 4) != 0; }

    @Override
    public ByteBuffer toBytes() {
        return Packet.frame(5, 23).put((byte) status.ordinal()).putLong(time).putLong(duration).putFloat(speed)
                .put(flags).put((byte) volume).flip();
    }
}
