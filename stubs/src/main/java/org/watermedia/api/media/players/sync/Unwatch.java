// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Unwatch: a follower stops watching a server clock.
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

public record Unwatch(long watcherId) implements Packet {
    @Override
    public ByteBuffer toBytes() {
        return Packet.frame(2, 8).putLong(watcherId).flip();
    }
}
