package com.ellevan.server.team;

import com.ellevan.ElleVan;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

/**
 * Optional FTB Teams integration seam for map-share buckets.
 *
 * <p>The FTB-touching code lives in {@link FtbTeamsBridge}, which is loaded
 * reflectively only after a {@link ModList} check confirms the mod
 * ({@code ftbteams}) is present. If it is absent, or the bridge fails to load,
 * this falls back to global sharing.
 *
 * <p>Which bucket a player belongs to ({@link #bucketFor}):
 * <ul>
 *   <li>a player with an FTB Teams team → {@code teams/<teamId>}.</li>
 *   <li>no team found → {@code teams/<playerUuid>}.</li>
 * </ul>
 */
public final class FtbTeamsAccess {
    /**
     * Resolved once during class initialization. Any failure leaves UNAVAILABLE for the rest of
     * the run, so BRIDGE is never null.
     */
    private static final Bridge BRIDGE = loadBridge();

    private FtbTeamsAccess() {
    }

    /** Forces the bridge to load (registering its join listener) and logs when it is active. */
    public static void warmUp() {
        if (isPresent()) {
            ElleVan.LOGGER.info("FTB Teams map-share bridge active");
        }
    }

    public static boolean isPresent() {
        return BRIDGE != Bridge.UNAVAILABLE;
    }

    public static boolean isAvailable() {
        return isPresent() && BRIDGE.isAvailable();
    }

    public static String bucketFor(ServerPlayer player) {
        return BRIDGE.bucketFor(player);
    }

    public static boolean sameTeam(ServerPlayer first, ServerPlayer second) {
        return BRIDGE.sameTeam(first, second);
    }

    private static Bridge loadBridge() {
        // The bridge is named only as a string, so FTB Teams types are resolved only after the mod
        // list confirms the mod is loaded.
        if (!ModList.get().isLoaded("ftbteams")) {
            return Bridge.UNAVAILABLE;
        }
        try {
            Class<?> clazz = Class.forName("com.ellevan.server.team.FtbTeamsBridge");
            return (Bridge) clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            ElleVan.LOGGER.warn("FTB Teams is installed but the share bridge failed to load; using global sharing", e);
            return Bridge.UNAVAILABLE;
        }
    }

    interface Bridge {
        Bridge UNAVAILABLE = new Bridge() {
            @Override public boolean isAvailable() { return false; }
            @Override public String bucketFor(ServerPlayer player) { return TeamShare.GLOBAL_BUCKET; }
            // With no bridge, every pair counts as teammates, which matches everyone sharing the
            // single global bucket.
            @Override public boolean sameTeam(ServerPlayer first, ServerPlayer second) { return true; }
        };

        boolean isAvailable();
        String bucketFor(ServerPlayer player);
        boolean sameTeam(ServerPlayer first, ServerPlayer second);
    }
}
