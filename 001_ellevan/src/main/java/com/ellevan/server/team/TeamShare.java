package com.ellevan.server.team;

import com.ellevan.ServerConfig;

import net.minecraft.server.level.ServerPlayer;

/**
 * Buckets players into share groups. The FTB Teams lookup is consulted only when
 * {@link ServerConfig#isFtbTeamsOnly()} is on and the FTB Teams bridge is present.
 *
 * <p>Otherwise everyone shares one {@link #GLOBAL_BUCKET}.
 */
public final class TeamShare {
    /** The single shared bucket everyone uses while team-scoping is off. */
    public static final String GLOBAL_BUCKET = "global";

    private TeamShare() {
    }

    /**
     * The bucket this player relays tiles into. With teams off this is always
     * {@link #GLOBAL_BUCKET}. With teams on it is the FTB Teams bucket; while the team manager
     * is not available it is a solo bucket keyed by the player's own uuid.
     */
    public static String bucketFor(ServerPlayer player) {
        // Team scoping needs both the config flag and a loaded bridge. Missing either one means
        // global sharing.
        if (!ServerConfig.isFtbTeamsOnly() || !FtbTeamsAccess.isPresent()) {
            return GLOBAL_BUCKET;
        }
        // If the manager is not loaded yet, each player gets a solo bucket, keyed the same way as
        // a teamless player, instead of falling back to global.
        if (!FtbTeamsAccess.isAvailable()) {
            return "teams/" + player.getUUID();
        }
        return FtbTeamsAccess.bucketFor(player);
    }

    /**
     * Whether {@code sender} may relay a tile to {@code target}. With teams off this is always
     * {@code true}; with teams on it requires both players to be in the same team, and is
     * {@code false} while the team manager is not available.
     */
    public static boolean canRelay(ServerPlayer sender, ServerPlayer target) {
        if (!ServerConfig.isFtbTeamsOnly() || !FtbTeamsAccess.isPresent()) {
            return true;
        }
        if (!FtbTeamsAccess.isAvailable()) {
            // Relays are denied while the manager is unavailable, which keeps them consistent with
            // the solo buckets above.
            return false;
        }
        return FtbTeamsAccess.sameTeam(sender, target);
    }
}
