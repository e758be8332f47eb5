/*
 * Checks an upstream media-sync frame from a client before the server accepts it. upstream first
 * requires a tracking Access whose sender equals the authenticated sender and whose session equals
 * the claimed session. It then requires a frame of exactly 10 or 19 bytes, decodes it with
 * Packet.of on a read-only big-endian view, and rejects any bytes left over. Watch, Unwatch and
 * Control are the accepted types. A Control frame also needs a seated sender and must pass
 * validateControl, and every accepted frame's watcher id must equal the one in the binding.
 */
package dev.jalvevan.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;

import org.watermedia.api.media.players.sync.Control;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

/**
 * Server media-sync admission rules. Authentication supplies both identities;
 * a frame is rejected unless both equal the sender's bound session.
 */
public final class MediaSyncValidator {
    private MediaSyncValidator() {
    }

    /**
     * Record equality compares all three components, so a frame that claims a different dimension,
     * warship or generation fails the session check in upstream. The dimension key must be
     * non-blank and at most 256 characters.
     */
    public record Session(String dimension, UUID warship, UUID generation) {
        public Session {
            Objects.requireNonNull(dimension);
            Objects.requireNonNull(warship);
            Objects.requireNonNull(generation);
            if (dimension.isBlank() || dimension.length() > 256) {
                throw new IllegalArgumentException("Invalid dimension key");
            }
        }
    }

    /**
     * One sender's binding. maxSeekMillis is the inclusive upper bound for seek operands, so a
     * limit of zero allows only a seek to 0.
     */
    public record Access(UUID sender, Session session, long watcherId,
                         boolean tracking, boolean seated, long maxSeekMillis) {
        public Access {
            Objects.requireNonNull(sender);
            Objects.requireNonNull(session);
            if (maxSeekMillis < 0L) {
                throw new IllegalArgumentException("Negative seek limit");
            }
        }
    }

    public static Packet upstream(ByteBuffer payload, UUID authenticatedSender,
                                  Session claimedSession, Access access) {
        if (payload == null || access == null || !access.tracking()
                || !access.sender().equals(authenticatedSender)
                || !access.session().equals(claimedSession)) {
            throw new IllegalArgumentException("Unbound media session");
        }
        // remaining() counts the bytes from position to limit, so only the unread part of the
        // caller's buffer is sized and decoded.
        int size = payload.remaining();
        if (size != 10 && size != 19) {
            throw new IllegalArgumentException("Unsupported upstream frame size");
        }
        // The read-only view has its own position, so decoding advances the view and not the
        // caller's buffer. The byte order is forced to big-endian whatever order the caller set.
        ByteBuffer frame = payload.asReadOnlyBuffer().order(ByteOrder.BIG_ENDIAN);
        Packet packet = Packet.of(frame);
        // Packet.of must consume the whole frame. A 19-byte buffer that decodes as a shorter
        // packet leaves bytes behind and is rejected.
        if (frame.hasRemaining()) {
            throw new IllegalArgumentException("Trailing sync bytes");
        }

        long watcherId;
        if (packet instanceof Watch watch) {
            watcherId = watch.watcherId();
        } else if (packet instanceof Unwatch unwatch) {
            watcherId = unwatch.watcherId();
        } else if (packet instanceof Control control) {
            watcherId = control.watcherId();
            // Occupancy is checked before the operands, so an unseated sender is refused even when
            // the operand would be valid.
            if (!access.seated()) {
                throw new IllegalArgumentException("Control requires direct occupancy");
            }
            validateControl(control, access.maxSeekMillis());
        } else {
            throw new IllegalArgumentException("Unsupported upstream packet type");
        }
        if (watcherId != access.watcherId()) {
            throw new IllegalArgumentException("Watcher belongs to another binding");
        }
        return packet;
    }

    private static void validateControl(Control control, long maxSeekMillis) {
        long value = control.value();
        // Each operation has its own operand rule. For example, with maxSeekMillis of 60000, a
        // SEEK to 60000 passes, while 60001 or -1 fails.
        boolean valid = switch (control.op()) {
            case START, START_PAUSED, STOP, TOGGLE -> value == 0L;
            case PAUSE, REPEAT -> value == 0L || value == 1L;
            case SEEK, SEEK_QUICK -> value >= 0L && value <= maxSeekMillis;
            // The upper 32 bits of the operand must be zero. The float read from the control must
            // be finite, greater than 0 and at most 4.
            case SPEED -> (value & 0xFFFF_FFFF_0000_0000L) == 0
                    && Float.isFinite(control.floatValue())
                    && control.floatValue() > 0F && control.floatValue() <= 4F;
        };
        if (!valid) {
            throw new IllegalArgumentException("Invalid control operand");
        }
    }
}
