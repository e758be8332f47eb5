// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Watch: a follower starts watching a server clock.
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

public record Watch(long watcherId) implements Packet {
    @Override
    public ByteBuffer toBytes() {
        return Packet.frame(1, 8).putLong(watcherId).flip();
    }
}
