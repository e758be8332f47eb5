/*
 * Declares the common settings as a NeoForge config spec, plus a set of fixed constants that live
 * outside it. Every accessor checks whether the spec has loaded. If it has not, int accessors
 * return a hard-coded fallback equal to that value's define default, and boolean accessors return
 * false. The value fields must be declared before SPEC, because static fields initialize top to
 * bottom and SPEC is built from whatever the shared builder holds at that point. The constants
 * after SPEC are not part of the spec, so they cannot be edited through the config file.
 */
package com.ellevan;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * One builder collects every define below, and the build at SPEC turns them into the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
        .translation("ellevan.configuration.enabled")
        .comment("Enable JourneyMap terrain sharing.")
        .define("enabled", true);

    /**
     * Accepted range is 1 to 16 with a default of 4. The accessor below falls back to the same 4
     * before loading.
     */
    public static final ModConfigSpec.IntValue MAX_APPLIES_PER_TICK = BUILDER
        .translation("ellevan.configuration.maxAppliesPerTick")
        .comment("Max shared map chunks applied to JourneyMap per client tick.",
            "Lower values reduce hitching; the rest stay buffered.")
        .defineInRange("maxAppliesPerTick", 4, 1, 16);

    /**
     * Accepted range is 256 to 65,536 entries, with a default of 16,384.
     */
    public static final ModConfigSpec.IntValue MAX_PENDING_APPLIES = BUILDER
        .translation("ellevan.configuration.maxPendingApplies")
        .comment("Max incoming map chunks buffered on the client.",
            "If exceeded, farthest chunks from the player are dropped.")
        .defineInRange("maxPendingApplies", 16_384, 256, 65_536);

    /**
     * The dotted key puts this value and the cooldown below under a "catchup" section of the file;
     * the caves and render keys form their own sections the same way.
     */
    public static final ModConfigSpec.IntValue CATCHUP_RESYNC_MOVEMENT_CHUNKS = BUILDER
        .translation("ellevan.configuration.catchupResyncMovementChunks")
        .comment("Request another radius-bounded catch-up after moving this many chunks.")
        .defineInRange("catchup.resyncMovementChunks", 16, 1, 256);

    public static final ModConfigSpec.IntValue CATCHUP_RESYNC_COOLDOWN_TICKS = BUILDER
        .translation("ellevan.configuration.catchupResyncCooldownTicks")
        .comment("Minimum ticks between movement catch-up requests; dimension changes are immediate.")
        .defineInRange("catchup.resyncCooldownTicks", 200, 20, 72_000);

    /**
     * The default is true, but cavesEnabled reports false until the spec has loaded.
     */
    public static final ModConfigSpec.BooleanValue CAVES_ENABLED = BUILDER
        .translation("ellevan.configuration.cavesEnabled")
        .comment("Render JourneyMap underground (cave) layers from shared server map data.",
            "A shared snapshot already contains the whole vertical chunk, so this needs no extra server payload.",
            "Because the whole chunk is shared, this reveals cave layers the uploading player never entered.")
        .define("caves.enabled", true);

    public static final ModConfigSpec.IntValue CAVES_MAX_RENDERS_PER_TICK = BUILDER
        .translation("ellevan.configuration.cavesMaxRendersPerTick")
        .comment("Max underground slices rendered per client tick. Lower values reduce hitching; catch-up just takes longer.",
            "A full-height chunk is about 24 slices, so the default drains roughly one chunk every 12 ticks.")
        .defineInRange("caves.maxRendersPerTick", 2, 1, 64);

    public static final ModConfigSpec.IntValue RENDER_MAX_SURFACES_PER_TICK = BUILDER
        .translation("ellevan.configuration.renderMaxSurfacesPerTick")
        .comment("Max deferred surface maps drawn per client tick when the player enters a dimension.",
            "Only chunks received while the player was in another dimension are deferred; JourneyMap cannot draw those on arrival.")
        .defineInRange("render.maxSurfacesPerTick", 4, 1, 32);

    public static final ModConfigSpec.IntValue RENDER_MAX_PENDING_CHUNKS = BUILDER
        .translation("ellevan.configuration.renderMaxPendingChunks")
        .comment("Max shared chunks buffered on the client for drawing work that could not be done on arrival.",
            "Each entry holds one compressed snapshot, so this is a memory bound.",
            "If exceeded, chunks outside the current dimension are dropped first, then the farthest ones.")
        .defineInRange("render.maxPendingChunks", 16_384, 256, 65_536);

    /**
     * Any define placed below this line would not be part of the built spec.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Fixed tuning constants from here down; changing them needs a rebuild, not a config edit.
     */
    public static final int MAX_UPLOADS_PER_TICK = 4;

    /** In milliseconds. */
    public static final int UPLOAD_DEBOUNCE_MS = 3000;
    public static final int MAX_QUEUE_SIZE = 512;

    public static final int BATCH_SIZE = 4;

    /** In ticks. */
    public static final int JOIN_SYNC_TIMEOUT_TICKS = 200;
    public static final int MAX_APPLY_ATTEMPTS = 30;
    /** In ticks. */
    public static final int TEXTURE_FLUSH_INTERVAL_TICKS = 5;

    private Config() {}

    /**
     * Returns false before loading even though the configured default is true, so sharing stays
     * off until the config is available.
     */
    public static boolean isEnabled() {
        return SPEC.isLoaded() && ENABLED.getAsBoolean();
    }

    /**
     * The fallback of 4 mirrors the define default, so behaviour before and after loading matches
     * when the file is untouched.
     */
    public static int maxAppliesPerTick() {
        return SPEC.isLoaded() ? MAX_APPLIES_PER_TICK.get() : 4;
    }

    public static int maxPendingApplies() {
        return SPEC.isLoaded() ? MAX_PENDING_APPLIES.get() : 16_384;
    }

    public static int catchupResyncMovementChunks() {
        return SPEC.isLoaded() ? CATCHUP_RESYNC_MOVEMENT_CHUNKS.get() : 16;
    }

    public static int catchupResyncCooldownTicks() {
        return SPEC.isLoaded() ? CATCHUP_RESYNC_COOLDOWN_TICKS.get() : 200;
    }

    /**
     * Uses the same load guard as isEnabled: before loading this is false, not the default true.
     */
    public static boolean cavesEnabled() {
        return SPEC.isLoaded() && CAVES_ENABLED.getAsBoolean();
    }

    public static int maxCaveRendersPerTick() {
        return SPEC.isLoaded() ? CAVES_MAX_RENDERS_PER_TICK.get() : 2;
    }

    public static int maxSurfacesPerTick() {
        return SPEC.isLoaded() ? RENDER_MAX_SURFACES_PER_TICK.get() : 4;
    }

    public static int maxPendingChunks() {
        return SPEC.isLoaded() ? RENDER_MAX_PENDING_CHUNKS.get() : 16_384;
    }
}
