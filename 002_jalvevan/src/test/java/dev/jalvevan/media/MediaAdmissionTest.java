/*
 * Tests two server-side admission checks. WarshipMedia.validateLocation accepts the empty string
 * or an http/https URL with a host, no user info and a port in range. MediaSyncValidator.upstream
 * takes raw frame bytes, the sender's UUID, the session key and an Access record. It returns the
 * decoded packet or throws IllegalArgumentException. Each packet is encoded with toBytes and
 * passed through admit, so the real byte form is what gets checked.
 */
package dev.jalvevan.media;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jalvevan.media.MediaSyncValidator.Access;
import dev.jalvevan.media.MediaSyncValidator.Session;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.watermedia.api.media.players.MediaPlayer;
import org.watermedia.api.media.players.sync.Control;
import org.watermedia.api.media.players.sync.Control.Op;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Report;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

class MediaAdmissionTest {
    @Test
    void onlyHttpUrlsWithAHostAndNoUserInfoOrBadPort() {
        // The empty string is accepted, the scheme matches regardless of case, and 65535 is
        // accepted as the highest port.
        for (String ok : List.of("", "HTTPS://Example.com:443/a?b#c", "http://127.0.0.1:65535/x"))
            assertDoesNotThrow(() -> WarshipMedia.validateLocation(ok), ok);
        // Each of these is refused: a non-HTTP scheme, no host, user info, port 0, port 65536, a
        // space in the host, a scheme-relative URL and a port too large for an int.
        for (String bad : List.of("ftp://h/x", "http:///x", "http://user:pw@h/", "http://h:0/",
                "http://h:65536/", "http://h x/", "//h/x", "http://h:99999999999/"))
            assertThrows(IllegalArgumentException.class, () -> WarshipMedia.validateLocation(bad), bad);
    }

    private static final UUID ME = UUID.randomUUID();
    private static final Session KEY = new Session("minecraft:overworld", UUID.randomUUID(), new UUID(0L, 5L));
    /**
     * Access fields in order: the sender, the session, the bound watcher id 42, a tracking flag, a
     * seated flag, and a bound that SEEK operands must not pass (1_000 is accepted, 1_001 is
     * refused below).
     */
    private static final Access SEATED = new Access(ME, KEY, 42L, true, true, 1_000L);
    /**
     * Same as SEATED with the seated flag false: Watch and Unwatch still pass, but START is
     * refused.
     */
    private static final Access WATCHING = new Access(ME, KEY, 42L, true, false, 1_000L);

    private static Packet admit(Packet packet, Access access) {
        return MediaSyncValidator.upstream(packet.toBytes(), ME, KEY, access);
    }

    /**
     * Places the float's IEEE bits in the low 32 bits of the operand. The mask stops sign
     * extension from filling the high half. For example, 4F gives 0x4080_0000.
     */
    private static long speed(float f) {
        return Float.floatToIntBits(f) & 0xFFFF_FFFFL;
    }

    @Test
    void upstreamFramesNeedTheBoundSessionWatcherAndSeat() {
        ByteBuffer watch = new Watch(42L).toBytes();
        assertEquals(new Watch(42L), MediaSyncValidator.upstream(watch, ME, KEY, WATCHING));
        // upstream reads the frame without moving the caller's buffer position.
        assertEquals(0, watch.position());
        assertEquals(new Unwatch(42L), admit(new Unwatch(42L), WATCHING));
        for (Control ok : List.of(new Control(42L, Op.SEEK, 1_000L), new Control(42L, Op.PAUSE, 1L), new Control(42L, Op.TOGGLE, 0L),
                new Control(42L, Op.SPEED, speed(4F)), new Control(42L, Op.SEEK_QUICK, 0L)))
            assertEquals(ok, admit(ok, SEATED));
        // Unbound: not tracking, another sender, another session or generation, another watcher.
        assertThrows(IllegalArgumentException.class, () -> admit(new Watch(42L), new Access(ME, KEY, 42L, false, true, 0L)));
        assertThrows(IllegalArgumentException.class, () -> admit(new Watch(42L), new Access(UUID.randomUUID(), KEY, 42L, true, true, 0L)));
        assertThrows(IllegalArgumentException.class, () -> admit(new Watch(42L),
                new Access(ME, new Session(KEY.dimension(), KEY.warship(), new UUID(0L, 6L)), 42L, true, true, 0L)));
        assertThrows(IllegalArgumentException.class, () -> admit(new Watch(43L), SEATED));
        assertThrows(IllegalArgumentException.class, () -> admit(new Control(43L, Op.START, 0L), SEATED));
        assertThrows(IllegalArgumentException.class, () -> admit(new Control(42L, Op.START, 0L), WATCHING));
        // Only Watch, Unwatch and Control frames (a Report is 20 bytes), each exactly one frame.
        assertThrows(IllegalArgumentException.class, () -> admit(new Report(42L, MediaPlayer.Status.PLAYING, 1L, false), SEATED));
        // flip sets the limit to the end of the Watch frame, then limit(19) extends it. Zero bytes
        // therefore follow the frame, and the frame is refused because it is not exactly one
        // frame.
        ByteBuffer trailing = ByteBuffer.allocate(19).put(new Watch(42L).toBytes()).flip().limit(19);
        assertThrows(IllegalArgumentException.class, () -> MediaSyncValidator.upstream(trailing, ME, KEY, SEATED));
        // A null buffer is refused with IllegalArgumentException like any other bad frame.
        assertThrows(IllegalArgumentException.class, () -> MediaSyncValidator.upstream(null, ME, KEY, SEATED));
        // Operand rules per operation.
        for (Control bad : List.of(new Control(42L, Op.START, 1L), new Control(42L, Op.PAUSE, 2L),
                new Control(42L, Op.SEEK, 1_001L), new Control(42L, Op.SEEK_QUICK, -1L),
                new Control(42L, Op.SPEED, speed(0F)), new Control(42L, Op.SPEED, speed(4.5F)), new Control(42L, Op.SPEED, speed(Float.NaN)),
                new Control(42L, Op.SPEED, speed(1F) | 1L << 32)))
            assertThrows(IllegalArgumentException.class, () -> admit(bad, SEATED), bad.toString());
    }
}
