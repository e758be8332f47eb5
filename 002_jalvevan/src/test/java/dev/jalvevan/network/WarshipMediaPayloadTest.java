/*
 * Round-trips each WarshipMediaNetwork payload through its StreamCodec on a fresh buffer. Each
 * check confirms that decoding gives back an equal value and reads every byte that was written.
 * The sync byte arrays are tried at their size limit and one byte past it.
 */
package dev.jalvevan.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jalvevan.media.WarshipMediaState;
import dev.jalvevan.network.WarshipMediaNetwork.Address;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class WarshipMediaPayloadTest {
    private static final Address AT = new Address(ResourceLocation.parse("minecraft:the_nether"), 300, UUID.randomUUID(), -7L);
    /**
     * The URL holds a non-ASCII character, so string encoding is tested beyond single-byte text,
     * and the empty first string checks that an empty value survives the trip.
     */
    private static final WarshipMediaState MEDIA = new WarshipMediaState("", List.of(new WarshipMediaState.Entry("https://a/\u20ac", 2,
            UUID.randomUUID())), 0, UUID.randomUUID(), 90, 2, 30, true, false, true, false, 65_000L);

    private static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        codec.encode(buf, value);
        T read = codec.decode(buf);
        // Leftover bytes would mean decode read less than encode wrote, which comparing the values
        // alone would not catch.
        assertEquals(0, buf.readableBytes());
        return read;
    }

    @Test
    void everyPayloadReadsBackWhatWasWritten() {
        var request = new WarshipMediaNetwork.Request(AT, true);
        assertEquals(request, trip(WarshipMediaNetwork.Request.CODEC, request));
        var state = new WarshipMediaNetwork.State(AT, Long.MAX_VALUE, MEDIA, true);
        assertEquals(state, trip(WarshipMediaNetwork.State.CODEC, state));
        var edit = new WarshipMediaNetwork.Edit(AT, 12L, MEDIA);
        assertEquals(edit, trip(WarshipMediaNetwork.Edit.CODEC, edit));
        var control = new WarshipMediaNetwork.Control(AT, WarshipMediaState.Control.SEEK, -1L);
        assertEquals(control, trip(WarshipMediaNetwork.Control.CODEC, control));
        assertEquals(new WarshipMediaNetwork.Remove(AT), trip(WarshipMediaNetwork.Remove.CODEC, new WarshipMediaNetwork.Remove(AT)));
        byte[] max = new byte[WarshipMediaNetwork.MAX_SYNC_BYTES];
        // One nonzero byte keeps the array from being all zeros; with the sixty-four byte limit
        // the test name gives, it is the last byte.
        max[63] = 9;
        // A record's equals compares array components by reference, so these payloads are checked
        // by address and bytes separately.
        var up = trip(WarshipMediaNetwork.Upstream.CODEC, new WarshipMediaNetwork.Upstream(AT, max));
        var down = trip(WarshipMediaNetwork.Downstream.CODEC, new WarshipMediaNetwork.Downstream(AT, max));
        assertEquals(List.of(AT, AT), List.of(up.address(), down.address()));
        assertArrayEquals(max, up.bytes());
        assertArrayEquals(max, down.bytes());
    }

    @Test
    void syncArraysOverSixtyFourBytesAreRefused() {
        byte[] over = new byte[WarshipMediaNetwork.MAX_SYNC_BYTES + 1];
        // trip covers both encode and decode, so the refusal may come from either side.
        assertThrows(IllegalArgumentException.class, () -> trip(WarshipMediaNetwork.Upstream.CODEC, new WarshipMediaNetwork.Upstream(AT, over)));
        assertThrows(IllegalArgumentException.class, () -> trip(WarshipMediaNetwork.Downstream.CODEC, new WarshipMediaNetwork.Downstream(AT, over)));
    }
}
