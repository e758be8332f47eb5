/*
 * Client-to-server request naming chunk tiles the client lacks, tagged with a batch id. To shrink
 * the packet, encode collects the distinct dimensions of the sent keys into a table written once.
 * It then writes each key as an index into that table plus its chunk coordinates. Decode rebuilds
 * the table, checks the dimension count, key count and each index, and returns the keys in their
 * original order.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server missing request. Up to 1000 keys per packet.
 */
public record ClientMissingBatchPayload(int batchId, List<Key> keys) implements CustomPacketPayload {

    /**
     * Both encode and decode cap a batch at this many keys. Encode quietly drops any keys past the
     * cap, so a longer list reaches the server only in part.
     */
    public static final int MAX_KEYS = 1000;

    public static final CustomPacketPayload.Type<ClientMissingBatchPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("ellevan", "missing_batch"));

    public static final StreamCodec<FriendlyByteBuf, ClientMissingBatchPayload> STREAM_CODEC = StreamCodec.of(
            ClientMissingBatchPayload::encode,
            ClientMissingBatchPayload::decode);

    private static void encode(FriendlyByteBuf buf, ClientMissingBatchPayload payload) {
        buf.writeVarInt(payload.batchId);
        List<Key> keys = payload.keys;
        // Only the first count keys feed the dimension table, so it never names a dimension that
        // appears only in dropped keys.
        int count = Math.min(keys.size(), MAX_KEYS);
        List<ResourceLocation> dims = new ArrayList<>();
        Map<ResourceLocation, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation dim = keys.get(i).dimension();
            // computeIfAbsent assigns indices in first-seen order. For keys in overworld, nether,
            // overworld, the table is [overworld, nether] and the indices written are 0, 1, 0.
            dimIndex.computeIfAbsent(dim, d -> {
                dims.add(d);
                return dims.size() - 1;
            });
        }
        buf.writeVarInt(dims.size());
        for (ResourceLocation dim : dims) {
            buf.writeResourceLocation(dim);
        }
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            Key key = keys.get(i);
            // dimIndex.get cannot return null here, because the first loop walked the same count
            // keys.
            buf.writeVarInt(dimIndex.get(key.dimension()));
            buf.writeVarInt(key.chunkX());
            buf.writeVarInt(key.chunkZ());
        }
    }

    private static ClientMissingBatchPayload decode(FriendlyByteBuf buf) {
        int batchId = buf.readVarInt();
        int dimCount = buf.readVarInt();
        // The dimension table is capped at 512 before it is allocated, so a corrupt count cannot
        // size a huge list.
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid missing dim count: " + dimCount);
        }
        List<ResourceLocation> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.readResourceLocation());
        }
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_KEYS) {
            throw new IllegalArgumentException("Invalid missing key count: " + count);
        }
        List<Key> keys = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.readVarInt();
            // An index outside the table just read is rejected with a clear message rather than an
            // IndexOutOfBoundsException from dims.get.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid missing dim index: " + di);
            }
            // The two readVarInt calls run left to right, giving chunkX then chunkZ as encode
            // wrote them.
            keys.add(new Key(dims.get(di), buf.readVarInt(), buf.readVarInt()));
        }
        return new ClientMissingBatchPayload(batchId, keys);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Key(ResourceLocation dimension, int chunkX, int chunkZ) {}
}
