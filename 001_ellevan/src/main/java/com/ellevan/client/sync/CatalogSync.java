/*
 * Answers each server catalog batch by comparing its chunk timestamps with what the client already
 * knows, then replying with the chunk keys it wants sent. A chunk is wanted when the server's
 * timestamp beats the known one. In the current dimension only, it is also wanted when the known
 * data is current but the render queue still needs a snapshot. Render-only requests are marked in
 * RemoteRenderQueue, and each batch gets one reply that carries its batch id.
 */
package com.ellevan.client.sync;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.RemoteRenderQueue;
import com.ellevan.network.ClientMissingBatchPayload;
import com.ellevan.network.ServerCatalogBatchPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CatalogSync {
    private CatalogSync() {
    }

    public static void onCatalogBatch(ServerCatalogBatchPayload payload) {
        if (!ClientShareMode.isActive()) {
            return;
        }

        ResourceLocation currentDimension = currentDimension();
        List<ClientMissingBatchPayload.Key> missing = new ArrayList<>();
        int renderOnly = 0;
        for (ServerCatalogBatchPayload.Entry entry : payload.entries()) {
            // True when no timestamp is known yet or the server's is strictly higher; an equal
            // timestamp counts as already known.
            boolean timestampMissing = ClientSync.isNewer(entry.dimension(), entry.chunkX(), entry.chunkZ(), entry.timestamp());
            // Checked only when the timestamp is not already missing, so each chunk enters the
            // list at most once and renderOnly counts just the chunks wanted for rendering alone.
            boolean renderMissing = !timestampMissing
                    && Config.isEnabled()
                    && currentDimension != null
                    && currentDimension.equals(entry.dimension())
                    && RemoteRenderQueue.needsSnapshot(
                    entry.dimension(), entry.chunkX(), entry.chunkZ(), entry.timestamp());
            if (timestampMissing || renderMissing) {
                missing.add(new ClientMissingBatchPayload.Key(
                        entry.dimension(),
                        entry.chunkX(),
                        entry.chunkZ()));
                if (renderMissing) {
                    renderOnly++;
                    RemoteRenderQueue.markSnapshotRequested(
                            entry.dimension(), entry.chunkX(), entry.chunkZ());
                }
            }
        }

        // Sent even when the list is empty, so the server gets an answer for every batch id.
        PacketDistributor.sendToServer(new ClientMissingBatchPayload(payload.batchId(), missing));
        if (payload.last()) {
            ElleVan.LOGGER.info("Finished catalog catch-up compare (last batch={}, missingInBatch={}, renderOnly={})",
                    payload.batchId(), missing.size(), renderOnly);
        }
    }

    private static ResourceLocation currentDimension() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : level.dimension().location();
    }
}
