/*
 * Queues tiles from one player for the other online players allowed to receive them, and sends
 * each player's queue as one batch per tick. relay fills a per-player deque in PENDING and tick
 * empties it, so tiles reach other players only once tick runs.
 */
package com.ellevan.server;

import com.ellevan.ElleVan;
import com.ellevan.network.TileBatchSender;
import com.ellevan.server.team.TeamShare;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class RelayOutbox {
    /**
     * Per-player cap: once a queue holds 1024 tiles, further tiles for that player are dropped
     * until tick drains it.
     */
    private static final int MAX_PENDING_RELAY = 1024;

    private static final ConcurrentHashMap<UUID, ArrayDeque<StoredTile>> PENDING = new ConcurrentHashMap<>();

    private RelayOutbox() {
    }

    public static void relay(ServerPlayer sender, StoredTile tile) {
        for (ServerPlayer player : sender.serverLevel().getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(sender.getUUID())) {
                continue;
            }
            // A recipient must pass both the team-sharing check and the catch-up radius check for
            // this tile.
            if (!TeamShare.canRelay(sender, player)) {
                continue;
            }
            if (!CatchupSendQueue.isWithinCatchupRadius(player, tile)) {
                continue;
            }
            ArrayDeque<StoredTile> queue = PENDING.computeIfAbsent(player.getUUID(), ignored -> new ArrayDeque<>());
            if (queue.size() >= MAX_PENDING_RELAY) {
                continue;
            }
            queue.addLast(tile);
        }
    }

    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, ArrayDeque<StoredTile>>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ArrayDeque<StoredTile>> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            ArrayDeque<StoredTile> queue = entry.getValue();
            // Entries for players who went offline or have nothing queued are removed without
            // sending.
            if (player == null || queue == null || queue.isEmpty()) {
                it.remove();
                continue;
            }

            List<StoredTile> batch = new ArrayList<>(queue.size());
            StoredTile next;
            while ((next = queue.poll()) != null) {
                batch.add(next);
            }
            try {
                // The queue is emptied before sending, so a failed send drops that batch after
                // logging it.
                TileBatchSender.send(player, batch);
            } catch (Exception e) {
                ElleVan.LOGGER.warn("Failed relay map send to {}", player.getGameProfile().getName(), e);
            }
            it.remove();
        }
    }

    public static void clear() {
        PENDING.clear();
    }
}
