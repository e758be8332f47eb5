// Stand-in for WaterMedia's org.watermedia.api.media.players.sync.Packet: one sync frame between a server clock and
// its followers. Wire format (big-endian; every frame starts with version byte 1 and a type byte):
//   Watch    type 1: watcherId long                                                  = 10 bytes
//   Unwatch  type 2: watcherId long                                                  = 10 bytes
//   Control  type 3: watcherId long, op byte (Control.Op ordinal), value long       = 19 bytes
//   Report   type 4: watcherId long, status byte (MediaPlayer.Status ordinal), duration ms long, live byte = 20 bytes
//   Snapshot type 5: status byte, time ms long, duration ms long, speed float, flags byte (1 repeat, 2 live, 4 muted),
//                    volume byte                                                     = 25 bytes
package org.watermedia.api.media.players.sync;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.watermedia.api.media.players.MediaPlayer;

public sealed interface Packet permits Watch, Unwatch, Control, Report, Snapshot {
    /** Reads one frame from the buffer's position, leaving any following bytes unread; malformed frames throw IllegalArgumentException. */
    static Packet of(ByteBuffer in) {
        try {
            if (in.get() != 1) throw new IllegalArgumentException("Unknown WaterMedia sync version");
            return switch (in.get()) {
                case 1 -> new Watch(in.getLong());
                case 2 -> new Unwatch(in.getLong());
                case 3 -> new Control(in.getLong(), Control.Op.values()[index(in.get(), Control.Op.values().length)], in.getLong());
                case 4 -> new Report(in.getLong(), status(in.get()), in.getLong(), in.get() != 0);
                case 5 -> new Snapshot(status(in.get()), in.getLong(), in.getLong(), in.getFloat(), in.get(), in.get() & 0xFF);
                default -> throw new IllegalArgumentException("Unknown WaterMedia sync packet");
            };
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Truncated WaterMedia sync packet", e);
        }
    }

    /** A fresh buffer positioned at the frame's first byte. */
    ByteBuffer toBytes();

    static ByteBuffer frame(int type, int body) {
        return ByteBuffer.allocate(2 + body).put((byte) 1).put((byte) type);
    }

    private static MediaPlayer.Status status(byte value) {
        return MediaPlayer.Status.values()[index(value, MediaPlayer.Status.values().length)];
    }

    private static int index(byte value, int size) {
        if (value < 0 || value >= size) throw new IllegalArgumentException("Unknown WaterMedia sync constant " + value);
        return value;
    }
}
