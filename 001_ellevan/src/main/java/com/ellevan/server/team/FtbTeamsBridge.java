/*
 * Connects map-share buckets to FTB Teams. The constructor registers a party-join listener when
 * FtbTeamsAccess creates the instance reflectively. bucketFor and sameTeam answer lookups through
 * the FTB Teams manager. On a party join, onPlayerJoinedParty folds the joiner's old team bucket
 * into the party bucket and queues catch-up tile sends. Every API lookup is wrapped so that any
 * Throwable yields a fallback (solo bucket, false, not available) instead of propagating.
 */
package com.ellevan.server.team;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.ServerConfig;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.StoredTile;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The FTB-Teams-touching half of the optional integration. Loaded reflectively by
 * {@link FtbTeamsAccess} only when the {@code ftbteams} mod is present.
 */
public final class FtbTeamsBridge implements FtbTeamsAccess.Bridge {
    private void onPlayerJoinedParty(PlayerJoinedPartyTeamEvent event) {
        // Only acts when the mod is enabled and team-only sharing is on; otherwise TeamShare puts
        // everyone in the global bucket and there is nothing to merge.
        if (!Config.isEnabled() || !ServerConfig.isFtbTeamsOnly()) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        if (player == null) {
            return;
        }
        Team previous = event.getPreviousTeam();
        Team party = event.getTeam();
        String fromBucket = "teams/" + previous.getId();
        String toBucket = "teams/" + party.getId();
        // Both bucket names come from getId, so equal ids mean the tiles already share a bucket
        // and merging would be a no-op.
        if (fromBucket.equals(toBucket)) {
            return;
        }
        // Snapshot the party's existing tiles BEFORE the merge so they can be
        // handed to the joiner.
        List<StoredTile> partyTilesBefore = ServerTileCache.get().snapshot(toBucket);
        // The list mergeBucket returns is what gets forwarded to the other members and counted in
        // the log.
        List<StoredTile> contributed = ServerTileCache.get().mergeBucket(fromBucket, toBucket);
        // The joiner gets the full pre-merge party backlog.
        CatchupSendQueue.enqueue(player, partyTilesBefore);
        // Other online party members only get what the joiner brought over.
        Collection<ServerPlayer> online = party.getOnlineMembers();
        for (ServerPlayer member : online) {
            // The joiner is skipped by uuid so it is not sent back the tiles it just contributed.
            if (!member.getUUID().equals(player.getUUID())) {
                CatchupSendQueue.enqueue(member, contributed);
            }
        }
        // The member count excludes the joiner and is clamped at zero: 3 online gives 2, and an
        // empty list gives 0 rather than -1.
        ElleVan.LOGGER.info(
                "Merged {} pre-party tiles from {} into {} for {} (sent {} existing party tiles to joiner, {} to {} members)",
                contributed.size(), fromBucket, toBucket,
                player.getGameProfile().getName(), partyTilesBefore.size(),
                contributed.size(), Math.max(0, online.size() - 1));
    }

    @Override
    public boolean isAvailable() {
        try {
            // Any failure reaching the API is reported as not available, which TeamShare treats as
            // solo buckets and no relaying.
            return FTBTeamsAPI.api().isManagerLoaded();
        } catch (Throwable e) {
            return false;
        }
    }

    public FtbTeamsBridge() {
        // Runs once, when FtbTeamsAccess builds its single bridge instance.
        TeamEvent.PLAYER_JOINED_PARTY.register(this::onPlayerJoinedParty);
    }

    @Override
    public String bucketFor(ServerPlayer player) {
        // A player in team T gets "teams/T"; with no team, or when the lookup failed, the player's
        // own uuid is used, giving a solo bucket.
        return teamIdOf(player)
                .map(id -> "teams/" + id)
                .orElseGet(() -> "teams/" + player.getUUID());
    }

    @Override
    public boolean sameTeam(ServerPlayer first, ServerPlayer second) {
        try {
            return FTBTeamsAPI.api().isManagerLoaded()
                    && FTBTeamsAPI.api().getManager().arePlayersInSameTeam(first.getUUID(), second.getUUID());
        } catch (Throwable e) {
            ElleVan.LOGGER.debug("FTB Teams same-team check failed", e);
            // A failed check denies the relay rather than letting tiles cross teams.
            return false;
        }
    }

    /**
     * Returns empty when the manager is not loaded or the lookup throws, so bucketFor falls back
     * to the uuid bucket.
     */
    private static Optional<UUID> teamIdOf(ServerPlayer player) {
        try {
            if (!FTBTeamsAPI.api().isManagerLoaded()) {
                return Optional.empty();
            }
            return FTBTeamsAPI.api().getManager().getTeamForPlayer(player).map(Team::getTeamId);
        } catch (Throwable e) {
            ElleVan.LOGGER.debug("FTB Teams team lookup failed for {}", player.getUUID(), e);
            return Optional.empty();
        }
    }

}
