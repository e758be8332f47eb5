// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Report: what a follower learned of its media (status,
// duration, live); the live flag is the frame's last byte.
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

import org.watermedia.api.media.players.MediaPlayer;

public record Report(long watcherId, MediaPlayer.Status status, long duration, boolean live) implements Packet {
    @Override
    public ByteBuffer toBytes() {
        return Packet.frame(4, 18).putLong(watcherId).put((byte) status.ordinal()).putLong(duration)
                .put((byte) (live ? 1 : 0)).flip();
    }
}
