/*
 * Client-to-server list of chunk tiles the client already holds, each with dimension, chunk
 * coordinates and timestamp. Encode writes a count, then every entry's fields in full; unlike the
 * batch payloads, it uses no dimension table. Decode checks the count and reads the entries back
 * in the same order.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: the tile keys this client already has.
 */
public record ClientSyncHelloPayload(List<KnownChunk> known) implements CustomPacketPayload {

    /**
     * Limit shared by encode and decode. Encode sends only the first 16,384 entries of a longer
     * list, so the server receives a truncated but well-formed list.
     */
    public static final int MAX_KNOWN_ENTRIES = 16_384;

    public record KnownChunk(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
    }

    public static final Type<ClientSyncHelloPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ellevan", "sync_hello"));

    public static final StreamCodec<FriendlyByteBuf, ClientSyncHelloPayload> STREAM_CODEC = StreamCodec.of(
            ClientSyncHelloPayload::encode,
            ClientSyncHelloPayload::decode);

    private static void encode(FriendlyByteBuf buf, ClientSyncHelloPayload payload) {
        List<KnownChunk> known = payload.known;
        int count = Math.min(known.size(), MAX_KNOWN_ENTRIES);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            KnownChunk entry = known.get(i);
            buf.writeResourceLocation(entry.dimension());
            buf.writeVarInt(entry.chunkX());
            buf.writeVarInt(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    private static ClientSyncHelloPayload decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A negative or over-cap count fails decoding before the list is allocated. With a count
        // of 20,000, the whole packet is refused.
        if (count < 0 || count > MAX_KNOWN_ENTRIES) {
            throw new IllegalArgumentException("Invalid known entry count: " + count);
        }
        List<KnownChunk> known = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are read left to right: dimension, chunkX, chunkZ, timestamp, matching
            // encode.
            known.add(new KnownChunk(
                    buf.readResourceLocation(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong()));
        }
        return new ClientSyncHelloPayload(known);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
