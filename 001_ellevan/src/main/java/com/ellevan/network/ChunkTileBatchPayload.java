/*
 * Wire format for a batch of chunk tiles sent from the server to a client: a count, then each
 * tile's dimension, chunk X/Z, timestamp and compressed bytes, in list order. Tiles reuse the
 * TileEntry record from the single-tile payload, and decoding applies that payload's per-snapshot
 * size cap.
 */
package com.ellevan.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Coalesced chunk-tile sends from the server to one client. Order is preserved.
 */
public record ChunkTileBatchPayload(List<ChunkTileUpdatePayload.TileEntry> tiles) implements CustomPacketPayload {

    public static final Type<ChunkTileBatchPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ellevan", "chunk_tile_batch"));

    public static final StreamCodec<FriendlyByteBuf, ChunkTileBatchPayload> STREAM_CODEC = StreamCodec.of(
            ChunkTileBatchPayload::encode,
            ChunkTileBatchPayload::decode);

    private static void encode(FriendlyByteBuf buf, ChunkTileBatchPayload payload) {
        // The count is written as a VarInt with no upper cap here; decode bounds it against the
        // bytes left in the buffer.
        buf.writeVarInt(payload.tiles.size());
        for (ChunkTileUpdatePayload.TileEntry tile : payload.tiles) {
            buf.writeResourceLocation(tile.dimension());
            buf.writeVarInt(tile.chunkX());
            buf.writeVarInt(tile.chunkZ());
            buf.writeLong(tile.timestamp());
            buf.writeByteArray(tile.compressedSnapshot());
        }
    }

    private static ChunkTileBatchPayload decode(FriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Every tile takes at least one byte, so a count larger than the readable bytes cannot be
        // real. Rejecting it before new ArrayList(n) stops a bogus count from reserving a huge
        // backing array. For example, n = 5000 with 300 bytes left is refused.
        if (n < 0 || n > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid tile batch count: " + n);
        }
        List<ChunkTileUpdatePayload.TileEntry> tiles = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow exactly
            // the field order encode wrote. Reordering either side would misread this tile and
            // every tile after it.
            tiles.add(new ChunkTileUpdatePayload.TileEntry(
                    buf.readResourceLocation(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readLong(),
                    buf.readByteArray(ChunkTileUpdatePayload.MAX_SNAPSHOT_BYTES)));
        }
        return new ChunkTileBatchPayload(tiles);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
