/*
 * Exercises the wire codecs of the two sync batch payloads and the snapshot compression helper.
 * roundTrip encodes a value into a fresh buffer, decodes it back and requires every written byte
 * to be consumed. raw builds batch bytes by hand, so decoders can be fed counts and indices that
 * an encoder would never write. The tests cover the 1000-entry cap, rejection of out-of-range
 * counts and dimension indices, and decompression giving null for truncated input or input that
 * needs a preset dictionary.
 */
package com.ellevan.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.zip.Deflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class SyncCodecTest {
    static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // Zero readable bytes proves the decoder read exactly what the encoder wrote, no less.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    static ResourceLocation dim(int i) {
        return ResourceLocation.withDefaultNamespace("d" + i);
    }

    @Test
    void batchesRoundTripOverADimensionTableAndKeepAtMost1000() {
        // Dimensions cycle as i % 3, so the batch carries a three-entry dimension table, and
        // Long.MAX_VALUE - i makes the timestamps use all 64 bits.
        var entries = IntStream.range(0, 1001).mapToObj(i -> new ServerCatalogBatchPayload.Entry(dim(i % 3), i - 500, -i, Long.MAX_VALUE - i)).toList();
        var catalog = roundTrip(ServerCatalogBatchPayload.STREAM_CODEC, new ServerCatalogBatchPayload(9, true, entries));
        // The 1001st entry is dropped silently on the round trip rather than failing it: only the
        // first 1000 come back.
        assertEquals(new ServerCatalogBatchPayload(9, true, entries.subList(0, 1000)), catalog);
        var keys = IntStream.range(0, 1001).mapToObj(i -> new ClientMissingBatchPayload.Key(dim(i % 2), -i, i)).toList();
        var missing = roundTrip(ClientMissingBatchPayload.STREAM_CODEC, new ClientMissingBatchPayload(9, keys));
        assertEquals(new ClientMissingBatchPayload(9, keys.subList(0, 1000)), missing);
    }

    /** Both batch layouts: id, [last flag], dimension count and ids, entry count, entries of dim index, x, z[, timestamp]. */
    static FriendlyByteBuf raw(boolean catalog, int dims, int count, int dimIndex) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // 7 is the batch id, and a catalog batch then carries its last flag, here false.
        buf.writeVarInt(7);
        if (catalog) buf.writeBoolean(false);
        buf.writeVarInt(dims);
        // The guards stop the builder from writing ids for 513 dimensions or entries for 1001, so
        // those cases can only fail on the count itself.
        for (int i = 0; i < dims && dims <= 512; i++) buf.writeResourceLocation(dim(i));
        buf.writeVarInt(count);
        for (int i = 0; i < count && count <= 1000; i++) {
            // Entry i is chunk (i, -i), and every entry uses the same dimension index.
            buf.writeVarInt(dimIndex).writeVarInt(i).writeVarInt(-i);
            if (catalog) buf.writeLong(i);
        }
        return buf;
    }

    @Test
    void decodersRefuseCountsAndIndicesOutOfBounds() {
        for (boolean catalog : new boolean[] {true, false}) {
            StreamCodec<FriendlyByteBuf, ?> codec = catalog ? ServerCatalogBatchPayload.STREAM_CODEC : ClientMissingBatchPayload.STREAM_CODEC;
            // Accepted limits: 512 dimensions with 1000 entries pointing at the last index 511,
            // and a fully empty batch.
            codec.decode(raw(catalog, 512, 1000, 511));
            codec.decode(raw(catalog, 0, 0, 0));
            // Rejected: 513 or -1 dimensions, 1001 or -1 entries, and an index of 2 or -1 when
            // only 2 dimensions are listed.
            for (FriendlyByteBuf bad : List.of(raw(catalog, 513, 0, 0), raw(catalog, -1, 0, 0), raw(catalog, 1, 1001, 0),
                    raw(catalog, 1, -1, 0), raw(catalog, 2, 1, 2), raw(catalog, 2, 1, -1))) {
                assertThrows(IllegalArgumentException.class, () -> codec.decode(bad));
            }
        }
    }

    @Test
    void snapshotsCutShortOrAskingForADictionaryDecompressToNull() {
        byte[] raw = "a mapped chunk ".repeat(40).getBytes();
        byte[] whole = SnapshotCompression.compress(raw);
        assertArrayEquals(raw, SnapshotCompression.decompress(whole));
        // Half of the compressed bytes must give null, not a partial array.
        assertNull(SnapshotCompression.decompress(Arrays.copyOf(whole, whole.length / 2)));
        Deflater deflater = new Deflater();
        // A preset dictionary makes the inflater ask for it. decompress must return null, and the
        // preemptive five-second timeout fails the test if it loops instead.
        deflater.setDictionary("a mapped chunk".getBytes());
        deflater.setInput(raw);
        deflater.finish();
        byte[] out = new byte[1024];
        byte[] withDictionary = Arrays.copyOf(out, deflater.deflate(out));
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> SnapshotCompression.decompress(withDictionary)));
    }
}
