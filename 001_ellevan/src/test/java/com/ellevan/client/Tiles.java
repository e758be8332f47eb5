package com.ellevan.client;

import com.ellevan.client.apply.JmSnapshotApplier;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.network.ClientTileBridge;
import com.ellevan.server.StoredTile.ChunkKey;
import com.ellevan.util.SnapshotCompression;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

import standin.Connection;

/** Inputs of the client tests: tiles another player uploads, and the tiles the client receives. */
final class Tiles {
    static final ResourceLocation OW = ResourceLocation.withDefaultNamespace("overworld");
    static final ResourceLocation NETHER = ResourceLocation.withDefaultNamespace("the_nether");

    private Tiles() {
    }

    /** The player uploads a full-height JourneyMap snapshot (sections -4..19) of each chunk given as x, z pairs. */
    static void upload(Connection player, ResourceLocation dim, long timestamp, int... xz) {
        for (int i = 0; i < xz.length; i += 2) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new JMChunkSnapshot(new ChunkPos(xz[i], xz[i + 1]), -4, 24, new byte[] {(byte) xz[i], (byte) xz[i + 1]}).encode(buf);
            byte[] raw = new byte[buf.readableBytes()];
            buf.readBytes(raw);
            player.sendToServer(new ChunkTileUpdatePayload(dim, xz[i], xz[i + 1], timestamp, SnapshotCompression.compress(raw)));
        }
    }

    /** From now on each tile reaching the client is recorded before the mod's applier gets it. */
    static List<ChunkKey> recordReceived() {
        List<ChunkKey> received = new ArrayList<>();
        ClientTileBridge.setApplier((dim, x, z, ts, blob) -> {
            received.add(new ChunkKey(dim, x, z));
            JmSnapshotApplier.apply(dim, x, z, ts, blob);
        });
        return received;
    }

    static ChunkKey key(int x, int z) {
        return new ChunkKey(OW, x, z);
    }
}
