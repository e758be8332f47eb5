/*
 * Registers the mod's six payload types on a versioned registrar and routes each one to its
 * handler. Single-tile updates travel both ways: serverbound ones go to the server handler,
 * clientbound ones are applied through ClientTileBridge. Clientbound tile batches, the world
 * session and catalog batches go to client code. All client work is wrapped in enqueueWork so it
 * runs on the main thread rather than the network thread.
 */
package com.ellevan.network;

import com.ellevan.client.sync.CatalogSync;
import com.ellevan.client.sync.ClientSync;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {

    // Both endpoints must use the same version.
    private static final String PROTOCOL_VERSION = "2";

    private ModNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // versioned attaches PROTOCOL_VERSION to every payload registered below; NeoForge compares
        // it with the version the peer registered.
        PayloadRegistrar registrar = event.registrar("ellevan").versioned(PROTOCOL_VERSION);

        // playBidirectional uses one handler for both directions, so handleTileUpdate has to
        // branch on the packet's flow.
        registrar.playBidirectional(
                ChunkTileUpdatePayload.TYPE,
                ChunkTileUpdatePayload.STREAM_CODEC,
                ModNetworking::handleTileUpdate);

        // Client → server sync control
        registrar.playToServer(ClientSyncHelloPayload.TYPE, ClientSyncHelloPayload.STREAM_CODEC, ServerPayloadHandler::handleSyncHello);
        registrar.playToServer(ClientMissingBatchPayload.TYPE, ClientMissingBatchPayload.STREAM_CODEC, ServerPayloadHandler::handleMissingBatch);

        // Server → client batches and catalogs
        registrar.playToClient(ChunkTileBatchPayload.TYPE, ChunkTileBatchPayload.STREAM_CODEC, ModNetworking::handleClientTileBatch);
        registrar.playToClient(ServerWorldSessionPayload.TYPE, ServerWorldSessionPayload.STREAM_CODEC, ModNetworking::handleWorldSession);
        registrar.playToClient(ServerCatalogBatchPayload.TYPE, ServerCatalogBatchPayload.STREAM_CODEC, ModNetworking::handleCatalogBatch);
    }

    private static void handleTileUpdate(ChunkTileUpdatePayload payload, IPayloadContext context) {
        // Serverbound updates are not wrapped here, because ServerPayloadHandler.handleTileUpdate
        // queues its own main-thread work.
        if (context.flow().isServerbound()) {
            ServerPayloadHandler.handleTileUpdate(payload, context);
        } else {
            context.enqueueWork(() -> ClientTileBridge.apply(
                    payload.dimension(),
                    payload.chunkX(),
                    payload.chunkZ(),
                    payload.timestamp(),
                    payload.compressedSnapshot()));
        }
    }

    private static void handleClientTileBatch(ChunkTileBatchPayload payload, IPayloadContext context) {
        // The whole batch is applied as one queued task, looping in list order, so tiles reach the
        // applier in the order the server sent them.
        context.enqueueWork(() -> {
            for (ChunkTileUpdatePayload.TileEntry tile : payload.tiles()) {
                ClientTileBridge.apply(
                        tile.dimension(),
                        tile.chunkX(),
                        tile.chunkZ(),
                        tile.timestamp(),
                        tile.compressedSnapshot());
            }
        });
    }

    private static void handleWorldSession(ServerWorldSessionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientSync.onWorldSession(
                payload.levelName(), payload.seed()));
    }

    private static void handleCatalogBatch(ServerCatalogBatchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> CatalogSync.onCatalogBatch(payload));
    }
}
