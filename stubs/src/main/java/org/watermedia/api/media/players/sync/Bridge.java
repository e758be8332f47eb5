// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Bridge: where a player sends its sync frames
// (a server clock to its followers, a follower to its server clock).
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

@FunctionalInterface
public interface Bridge {
    void send(ByteBuffer frame);
}
