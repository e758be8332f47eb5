/*
 * Holds the sharing settings that apply on the server side: team restriction, per-player catch-up
 * send rate, catch-up radius and per-player queue bound. Each accessor uses the same load guard as
 * the common config. Before the spec loads, team-only sharing reads as false and the ints return
 * their define defaults.
 */
package com.ellevan;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server-side settings. */
public final class ServerConfig {
    /**
     * Registered as a SERVER config in ElleVan, separate from the common Config.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Defaults to false. isFtbTeamsOnly also reads false until the spec has loaded.
     */
    public static final ModConfigSpec.BooleanValue FTB_TEAMS_ONLY = BUILDER
        .translation("ellevan.configuration.ftbTeamsOnly")
        .comment("When true and FTB Teams is installed, share map data only within the same FTB team",
            "(party if the player is in one, otherwise their personal team).",
            "When FTB Teams is missing or unreadable, sharing stays global regardless of this value.")
        .define("ftbTeamsOnly", false);

    /**
     * The rate is counted per player per server tick. At the standard 20 ticks per second, the
     * default of 8 sends up to 160 chunks a second to each player.
     */
    public static final ModConfigSpec.IntValue JOIN_SYNC_TILES_PER_TICK = BUILDER
        .translation("ellevan.configuration.joinSyncTilesPerTick")
        .comment("Max map chunks sent to each player per server tick during join catch-up and bulk transfers.",
            "Lower values reduce join hitching and packet spikes; map fill takes longer.")
        .defineInRange("joinSyncTilesPerTick", 8, 1, 64);

    /**
     * Accepted range is 8 to 256 chunks, with a default of 32.
     */
    public static final ModConfigSpec.IntValue CATCHUP_RADIUS_CHUNKS = BUILDER
        .translation("ellevan.configuration.catchupRadiusChunks")
        .comment("Only exchange full-height chunk snapshots in this radius around each player.",
            "The broad surface map is distributed separately as a prebuilt seed.")
        .defineInRange("catchupRadiusChunks", 32, 8, 256);

    public static final ModConfigSpec.IntValue MAX_CATCHUP_QUEUE_TILES = BUILDER
        .translation("ellevan.configuration.maxCatchupQueueTiles")
        .comment("Maximum full-height chunks buffered for one player during catch-up.")
        .defineInRange("maxCatchupQueueTiles", 8192, 256, 32768);

    /**
     * Must stay below every define, since the build only includes values already added to the
     * builder.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    private ServerConfig() {}

    /**
     * Reads false until the spec has loaded.
     */
    public static boolean isFtbTeamsOnly() {
        return SPEC.isLoaded() && FTB_TEAMS_ONLY.getAsBoolean();
    }

    /**
     * Falls back to 8 before loading, the same as the define default.
     */
    public static int joinSyncTilesPerTick() {
        return SPEC.isLoaded() ? JOIN_SYNC_TILES_PER_TICK.get() : 8;
    }

    public static int catchupRadiusChunks() {
        return SPEC.isLoaded() ? CATCHUP_RADIUS_CHUNKS.get() : 32;
    }

    public static int maxCatchupQueueTiles() {
        return SPEC.isLoaded() ? MAX_CATCHUP_QUEUE_TILES.get() : 8192;
    }
}
