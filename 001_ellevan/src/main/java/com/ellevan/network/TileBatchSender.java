/*
 * Groups stored tiles into entries of at most Config.BATCH_SIZE and sends each full group, plus
 * any final partial group, to one player as its own ChunkTileBatchPayload.
 */
package com.ellevan.network;

import com.ellevan.Config;
import com.ellevan.server.StoredTile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends stored tiles to a player in small batch packets. */
public final class TileBatchSender {
    private TileBatchSender() {
    }

    public static void send(ServerPlayer player, List<StoredTile> tiles) {
        if (tiles.isEmpty()) return;

        List<ChunkTileUpdatePayload.TileEntry> batch = new ArrayList<>(Config.BATCH_SIZE);
        for (StoredTile tile : tiles) {
            batch.add(new ChunkTileUpdatePayload.TileEntry(
                tile.dimension(),
                tile.chunkX(),
                tile.chunkZ(),
                tile.timestamp(),
                tile.compressedSnapshot()
            ));
            if (batch.size() >= Config.BATCH_SIZE) {
                // The entries are copied into the payload because the same list is cleared and
                // refilled for the next batch; with 25 tiles and a batch size of 10, three packets
                // carry 10, 10 and 5 entries.
                PacketDistributor.sendToPlayer(player, new ChunkTileBatchPayload(List.copyOf(batch)));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            PacketDistributor.sendToPlayer(player, new ChunkTileBatchPayload(List.copyOf(batch)));
        }
    }
}
