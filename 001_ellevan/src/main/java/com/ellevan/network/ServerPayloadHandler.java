/*
 * Server-side handlers for the three client-to-server payloads. Each runs as queued main-thread
 * work and does nothing unless the mod config is enabled and the sender is a server player. A tile
 * update is stored only when sharing is active and the tile cache is loaded, and it is handed to
 * RelayOutbox only if the cache accepts it. Hello and missing-batch requests go to
 * CatchupSendQueue, again only while sharing is active.
 */
package com.ellevan.network;

import com.ellevan.Config;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.RelayOutbox;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile;
import com.ellevan.server.team.TeamShare;
import com.ellevan.util.ShareMode;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ServerPayloadHandler {

    private ServerPayloadHandler() {}

    public static void handleTileUpdate(ChunkTileUpdatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!Config.isEnabled()) {
                return;
            }
            if (!(context.player() instanceof ServerPlayer sender)) {
                return;
            }
            // Both checks run for every packet, so uploads that arrive before the cache has loaded
            // are dropped, not held.
            if (!ShareMode.isServerActive(sender.getServer()) || !ServerTileCache.get().isLoaded()) {
                return;
            }
            StoredTile stored = new StoredTile(
                    payload.dimension(),
                    payload.chunkX(),
                    payload.chunkZ(),
                    payload.timestamp(),
                    payload.compressedSnapshot());
            String bucket = TeamShare.bucketFor(sender);
            // putIfNewer is checked within the sender's bucket, and relay happens only when it
            // returns true. An upload the cache rejects is therefore never relayed.
            if (ServerTileCache.get().putIfNewer(bucket, stored)) {
                RelayOutbox.relay(sender, stored);
            }
        });
    }

    public static void handleSyncHello(ClientSyncHelloPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!Config.isEnabled() || !(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (ShareMode.isServerActive(player.getServer())) {
                CatchupSendQueue.startCatalogSync(player);
            }
        });
    }

    public static void handleMissingBatch(ClientMissingBatchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!Config.isEnabled() || !(context.player() instanceof ServerPlayer player)) {
                return;
            }
            if (ShareMode.isServerActive(player.getServer())) {
                CatchupSendQueue.onMissingBatch(player, payload);
            }
        });
    }
}
