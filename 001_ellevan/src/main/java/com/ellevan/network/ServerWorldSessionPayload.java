/*
 * Payload type and codec that write the level name as a UTF string followed by the seed as a long;
 * decode reads them back in that order.
 */
package com.ellevan.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: the server's level name and seed.
 */
public record ServerWorldSessionPayload(String levelName, long seed) implements CustomPacketPayload {

    public static final Type<ServerWorldSessionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "ellevan", "world_session"));

    public static final StreamCodec<FriendlyByteBuf, ServerWorldSessionPayload> STREAM_CODEC = StreamCodec.of(
            ServerWorldSessionPayload::encode,
            ServerWorldSessionPayload::decode);

    private static void encode(FriendlyByteBuf buf, ServerWorldSessionPayload payload) {
        // writeUtf with no limit uses FriendlyByteBuf's default maximum string length, and readUtf
        // checks against the same default.
        buf.writeUtf(payload.levelName);
        buf.writeLong(payload.seed);
    }

    private static ServerWorldSessionPayload decode(FriendlyByteBuf buf) {
        return new ServerWorldSessionPayload(buf.readUtf(), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
