// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Control: a follower asks the server clock to move.
package org.watermedia.api.media.players.sync;

import java.nio.ByteBuffer;

public record Control(long watcherId, Op op, long value) implements Packet {
    /** PAUSE and REPEAT take 0/1, SEEK and SEEK_QUICK milliseconds, SPEED the float's bits in the low 32 bits. */
    public enum Op { START, START_PAUSED, STOP, TOGGLE, PAUSE, REPEAT, SEEK, SEEK_QUICK, SPEED }

    public float floatValue() {
        return Float.intBitsToFloat((int) value);
    }

    @Override
    public ByteBuffer toBytes() {
        return Packet.frame(3, 17).putLong(watcherId).put((byte) op.ordinal()).putLong(value).flip();
    }
}
