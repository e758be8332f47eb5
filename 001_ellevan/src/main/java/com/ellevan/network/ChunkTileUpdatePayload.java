/*
 * Codec and payload type for one chunk's compressed snapshot, keyed by dimension, chunk X/Z and a
 * timestamp. encode and decode use the same fixed field order. Decode refuses a byte array longer
 * than MAX_SNAPSHOT_BYTES. The nested TileEntry carries the same fields inside batch payloads and
 * turns back into a single update via toUpdate.
 */
package com.ellevan.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * One compressed JMChunkSnapshot for a single chunk.
 * Registered in both directions: clients upload it and the server relays it.
 */
public record ChunkTileUpdatePayload(
        ResourceLocation dimension,
        int chunkX,
        int chunkZ,
        long timestamp,
        byte[] compressedSnapshot) implements CustomPacketPayload {

    public static final Type<ChunkTileUpdatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ellevan", "chunk_tile"));

    public static final StreamCodec<FriendlyByteBuf, ChunkTileUpdatePayload> STREAM_CODEC = StreamCodec.of(
            ChunkTileUpdatePayload::encode,
            ChunkTileUpdatePayload::decode);

    private static void encode(FriendlyByteBuf buf, ChunkTileUpdatePayload payload) {
        buf.writeResourceLocation(payload.dimension);
        buf.writeVarInt(payload.chunkX);
        buf.writeVarInt(payload.chunkZ);
        buf.writeLong(payload.timestamp);
        // writeByteArray prefixes the bytes with their length as a VarInt, which is what
        // readByteArray checks on the receiving side.
        buf.writeByteArray(payload.compressedSnapshot);
    }

    private static ChunkTileUpdatePayload decode(FriendlyByteBuf buf) {
        // readByteArray throws once the length prefix exceeds MAX_SNAPSHOT_BYTES (524,288 bytes,
        // i.e. 512 KiB), so an oversized blob fails decoding before it is allocated.
        return new ChunkTileUpdatePayload(
                buf.readResourceLocation(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong(),
                buf.readByteArray(MAX_SNAPSHOT_BYTES));
    }

    /** Upper bound on one compressed snapshot when decoding. */
    public static final int MAX_SNAPSHOT_BYTES = 524_288;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record TileEntry(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp,
            byte[] compressedSnapshot) {
        /**
         * The new record holds the same byte array reference as this entry; records do not copy
         * arrays, so changes to one are seen through the other.
         */
        public ChunkTileUpdatePayload toUpdate() {
            return new ChunkTileUpdatePayload(dimension, chunkX, chunkZ, timestamp, compressedSnapshot);
        }
    }
}
