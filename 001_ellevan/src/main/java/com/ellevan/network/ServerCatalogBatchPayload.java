/*
 * Server-to-client catalog page listing chunk tiles, each with dimension, coordinates and
 * timestamp, plus a batch id and a flag marking the final page. Encode writes a table of the
 * distinct dimensions among the sent entries and then refers to them by index. A page of 1000
 * entries in one dimension therefore names that dimension only once. Decode rebuilds the table,
 * bounds the dimension count, entry count and each index, and returns the entries in sent order.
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

public record ServerCatalogBatchPayload(int batchId, boolean last, List<Entry> entries)
        implements CustomPacketPayload {

    /**
     * Encode sends only the first 1000 entries of a longer list but writes the last flag
     * unchanged, so a page built from more entries loses the excess. Decode rejects any count
     * above this limit.
     */
    public static final int MAX_ENTRIES = 1000;

    public record Entry(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
    }

    public static final Type<ServerCatalogBatchPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ellevan", "catalog_batch"));

    public static final StreamCodec<FriendlyByteBuf, ServerCatalogBatchPayload> STREAM_CODEC = StreamCodec.of(
            ServerCatalogBatchPayload::encode,
            ServerCatalogBatchPayload::decode);

    private static void encode(FriendlyByteBuf buf, ServerCatalogBatchPayload payload) {
        buf.writeVarInt(payload.batchId);
        // last is written before the dimension table, and decode reads it at the same position.
        buf.writeBoolean(payload.last);
        List<Entry> entries = payload.entries;
        int count = Math.min(entries.size(), MAX_ENTRIES);
        List<ResourceLocation> dims = new ArrayList<>();
        Map<ResourceLocation, Integer> dimIndex = new HashMap<>();
        for (int i = 0; i < count; i++) {
            ResourceLocation dim = entries.get(i).dimension();
            // Indices follow first appearance. For entries in end, overworld, end, the table is
            // [end, overworld] and the indices written are 0, 1, 0.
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
            Entry entry = entries.get(i);
            buf.writeVarInt(dimIndex.get(entry.dimension()));
            buf.writeVarInt(entry.chunkX());
            buf.writeVarInt(entry.chunkZ());
            buf.writeLong(entry.timestamp());
        }
    }

    private static ServerCatalogBatchPayload decode(FriendlyByteBuf buf) {
        int batchId = buf.readVarInt();
        boolean last = buf.readBoolean();
        int dimCount = buf.readVarInt();
        // Up to 512 dimensions are accepted; a larger or negative count fails before any list is
        // sized from it.
        if (dimCount < 0 || dimCount > 512) {
            throw new IllegalArgumentException("Invalid catalog dim count: " + dimCount);
        }
        List<ResourceLocation> dims = new ArrayList<>(dimCount);
        for (int i = 0; i < dimCount; i++) {
            dims.add(buf.readResourceLocation());
        }
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid catalog entry count: " + count);
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int di = buf.readVarInt();
            // An index beyond the decoded table is rejected before dims.get is called.
            if (di < 0 || di >= dims.size()) {
                throw new IllegalArgumentException("Invalid catalog dim index: " + di);
            }
            // Reads run left to right as chunkX, chunkZ, then the timestamp long, matching encode.
            entries.add(new Entry(dims.get(di), buf.readVarInt(), buf.readVarInt(), buf.readLong()));
        }
        return new ServerCatalogBatchPayload(batchId, last, entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
