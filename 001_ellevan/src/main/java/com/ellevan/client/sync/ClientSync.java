/*
 * Drives the client side of map sharing for one connection. On login, or when a singleplayer world
 * is opened to LAN, it waits for a world session message and resolves a server key from it. Once
 * JourneyMap is ready or a timeout passes, it sends a catch-up hello. The shared knownTimestamps
 * map holds the newest timestamp seen per chunk: CatalogSync reads it through isNewer, and mark
 * writes it and schedules a debounced save in KnownChunkStore. After the hello, each tick saves
 * pending data and may send new hellos when the player changes dimension, moves far enough, or
 * cave sync is re-enabled.
 */
package com.ellevan.client.sync;

import com.ellevan.Config;
import com.ellevan.ElleVan;
import com.ellevan.client.ClientShareMode;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.apply.RemoteRenderQueue;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ClientSyncHelloPayload;
import com.ellevan.server.StoredTile;
import com.ellevan.util.WorldSessionKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientSync {
    /**
     * 200 ticks, ten seconds at 20 ticks per second, before the legacy key is used instead of a
     * world session.
     */
    private static final int WORLD_SESSION_TIMEOUT_TICKS = 20 * 10;
    /**
     * Not cleared at logout, so a reconnect that resolves to the same key keeps these entries
     * without reloading them.
     */
    private static final Map<StoredTile.ChunkKey, Long> knownTimestamps = new ConcurrentHashMap<>();

    private static boolean awaitingJoinSync;
    private static int joinWaitTicks;
    private static boolean joinHelloSent;
    private static boolean awaitingWorldSession;
    private static boolean worldSessionResolved;
    private static int worldSessionWaitTicks;
    private static boolean knownLoadPending;
    private static String activeServerKey;
    private static String activeWorldSession;
    /**
     * Server key left by the last logout; a resolve compares the new key against it to decide
     * whether to keep knownTimestamps, then clears it.
     */
    private static String resumableServerKey;
    private static ResourceLocation lastSeenDimension;
    private static int lastSyncChunkX;
    private static int lastSyncChunkZ;
    private static boolean syncAnchorSet;
    /**
     * Cooldown in ticks between nearby catch-up requests; reset by each request and counted down
     * in maybeResyncNearPlayer.
     */
    private static int ticksUntilCatchupResync;

    private ClientSync() {
    }

    public static boolean isNewer(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
        Long current = knownTimestamps.get(new StoredTile.ChunkKey(dimension, chunkX, chunkZ));
        return current == null || timestamp > current;
    }

    public static void mark(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
        // Keeps the larger value: known 500 with incoming 300 stays 500. Each call restarts the
        // save countdown under the active key.
        knownTimestamps.merge(new StoredTile.ChunkKey(dimension, chunkX, chunkZ), timestamp, Math::max);
        KnownChunkStore.scheduleSave(activeServerKey);
    }

    public static void markLocal(ResourceLocation dimension, int chunkX, int chunkZ, long timestamp) {
        mark(dimension, chunkX, chunkZ, timestamp);
    }

    public static List<ClientSyncHelloPayload.KnownChunk> exportKnownForHello() {
        return List.of();
    }

    public static void onWorldSession(String levelName, long seed) {
        // Ignored once the session is resolved or the legacy fallback ran, so only the first
        // session message sets the key. A session that comes before the client tick noticed a LAN
        // publish starts the wait first.
        maybeStartAfterLanPublish();
        if (!ClientShareMode.isActive() || !awaitingWorldSession) {
            return;
        }
        resolveWorldSession(WorldSessionKey.sessionTag(levelName, seed));
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clears leftover flags first; an idle singleplayer world is picked up later by
        // maybeStartAfterLanPublish if it gets opened to LAN.
        resetJoinState();
        if (!ClientShareMode.isActive()) {
            ElleVan.LOGGER.info("Singleplayer: map sharing idle (enable via Open to LAN or join a server)");
            return;
        }
        beginWorldSessionWait();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SnapshotUploadQueue.flushAll();
        // Writes any debounced save first, then saves again under the active key, so the file
        // matches the map even when no save was pending.
        KnownChunkStore.flushPendingSave(activeWorldSession, knownTimestamps);
        if (activeServerKey != null) {
            KnownChunkStore.save(activeServerKey, activeWorldSession, knownTimestamps);
        }
        RemoteRenderState.flushPendingSave();
        RemoteRenderState.reset();
        RemoteRenderQueue.clear();
        SnapshotUploadQueue.clear();
        // Must run before resetJoinState, which nulls activeServerKey.
        resumableServerKey = activeServerKey;
        resetJoinState();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        maybeStartAfterLanPublish();

        // Persistence and resync work runs only after a server key has been resolved, by message
        // or by timeout.
        if (worldSessionResolved) {
            KnownChunkStore.onClientTick(activeWorldSession, knownTimestamps);
            RemoteRenderState.onClientTick();
            maybeRecoverAfterCaveToggle();
            maybeResyncNearPlayer();
        }

        if (awaitingWorldSession) {
            worldSessionWaitTicks++;
            if (worldSessionWaitTicks >= WORLD_SESSION_TIMEOUT_TICKS) {
                ElleVan.LOGGER.warn("World session not received from server; falling back to legacy server key");
                resolveLegacyWorldSession();
            }
            // The join hello cannot start while the session is still unresolved.
            return;
        }

        // Only one join hello per session; later hellos come from requestNearbyCatchup.
        if (!awaitingJoinSync || joinHelloSent) {
            return;
        }
        if (!Config.isEnabled() || !ClientShareMode.isActive() || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        joinWaitTicks++;
        // Whichever happens first: JourneyMap reports ready, or Config.JOIN_SYNC_TIMEOUT_TICKS
        // ticks pass while connected.
        if (JourneyMapReady.isReady() || joinWaitTicks >= Config.JOIN_SYNC_TIMEOUT_TICKS) {
            joinHelloSent = true;
            awaitingJoinSync = false;
            // Order matters: persisted chunks load first, the map is emptied if JourneyMap has no
            // terrain, and only then are renders bootstrapped from the map and the hello sent.
            ensureKnownLoaded();
            KnownChunkStore.discardIfJourneyMapEmpty(knownTimestamps);
            loadRemoteRenderState();
            bootstrapRendersFromLocalCache();
            PacketDistributor.sendToServer(new ClientSyncHelloPayload(exportKnownForHello()));
            recordSyncAnchor();
            ticksUntilCatchupResync = Config.catchupResyncCooldownTicks();
            ElleVan.LOGGER.info("Requested server map catch-up (ready={}, ticks={}, knownLocal={})",
                    JourneyMapReady.isReady(), joinWaitTicks, knownTimestamps.size());
        }
    }

    private static void maybeStartAfterLanPublish() {
        // Starts only when sharing is active with a connection and no session step is running or
        // done, the case of a world opened to LAN after login.
        if (!Config.isEnabled() || !ClientShareMode.isActive() || joinHelloSent || awaitingWorldSession
                || awaitingJoinSync || worldSessionResolved || Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ElleVan.LOGGER.info("LAN published: starting map sharing");
        beginWorldSessionWait();
    }

    private static void resetJoinState() {
        awaitingWorldSession = false;
        worldSessionResolved = false;
        worldSessionWaitTicks = 0;
        activeServerKey = null;
        activeWorldSession = null;
        awaitingJoinSync = false;
        joinWaitTicks = 0;
        joinHelloSent = false;
        knownLoadPending = false;
        lastSeenDimension = null;
        lastSyncChunkX = 0;
        lastSyncChunkZ = 0;
        syncAnchorSet = false;
        ticksUntilCatchupResync = 0;
    }

    private static void maybeResyncNearPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (!Config.isEnabled() || !joinHelloSent || activeServerKey == null) {
            return;
        }
        if (mc.getConnection() == null || mc.player == null) {
            return;
        }

        ResourceLocation dimension = currentDimension();
        if (dimension == null) {
            return;
        }

        // The cooldown ticks down on every call, before the anchor checks, so it keeps running
        // even on ticks that return early below.
        if (ticksUntilCatchupResync > 0) {
            ticksUntilCatchupResync--;
        }

        // The first pass after a hello or a reset only records where the player stands.
        if (!syncAnchorSet) {
            recordSyncAnchor();
            return;
        }

        // A dimension change asks at once, without waiting for the cooldown.
        boolean dimensionChanged = !dimension.equals(lastSeenDimension);
        if (dimensionChanged) {
            requestNearbyCatchup("after entering " + dimension);
            return;
        }

        int chunkX = mc.player.chunkPosition().x;
        int chunkZ = mc.player.chunkPosition().z;
        // Chebyshev distance in chunks: anchor (10, 4) and player (13, -2) give max(3, 6) = 6.
        int movement = Math.max(Math.abs(chunkX - lastSyncChunkX), Math.abs(chunkZ - lastSyncChunkZ));
        if (movement < Config.catchupResyncMovementChunks()) {
            return;
        }
        if (ticksUntilCatchupResync > 0) {
            return;
        }
        requestNearbyCatchup("after moving " + movement + " chunks");
    }

    private static void maybeRecoverAfterCaveToggle() {
        if (Minecraft.getInstance().getConnection() == null || activeServerKey == null) {
            return;
        }
        // The cooldown is checked first, so the recovery request is not consumed while a catch-up
        // could not be sent.
        if (ticksUntilCatchupResync > 0 || !RemoteRenderQueue.consumeRecoveryRequest()) {
            return;
        }
        requestNearbyCatchup("after re-enabling cave sync");
    }

    private static void requestNearbyCatchup(String reason) {
        // Resets both the cooldown and the anchor, so later movement is measured from this point.
        ticksUntilCatchupResync = Config.catchupResyncCooldownTicks();
        bootstrapRendersFromLocalCache();
        PacketDistributor.sendToServer(new ClientSyncHelloPayload(exportKnownForHello()));
        recordSyncAnchor();
        ElleVan.LOGGER.info("Requested nearby render catch-up {} (knownLocal={})", reason, knownTimestamps.size());
    }

    private static void recordSyncAnchor() {
        Minecraft mc = Minecraft.getInstance();
        // With no player or level, the old anchor is kept and syncAnchorSet is left as it was.
        if (mc.player == null || mc.level == null) {
            return;
        }
        lastSeenDimension = mc.level.dimension().location();
        lastSyncChunkX = mc.player.chunkPosition().x;
        lastSyncChunkZ = mc.player.chunkPosition().z;
        syncAnchorSet = true;
    }

    private static void bootstrapRendersFromLocalCache() {
        RemoteRenderQueue.bootstrapFromLocalCache(knownTimestamps, Minecraft.getInstance().level);
    }

    private static ResourceLocation currentDimension() {
        return Minecraft.getInstance().level == null
                ? null
                : Minecraft.getInstance().level.dimension().location();
    }

    private static void beginWorldSessionWait() {
        awaitingWorldSession = true;
        worldSessionResolved = false;
        worldSessionWaitTicks = 0;
        activeServerKey = null;
        activeWorldSession = null;
        // With the mod disabled, the join hello is never armed for this session.
        awaitingJoinSync = Config.isEnabled();
        joinWaitTicks = 0;
        joinHelloSent = false;
        knownLoadPending = false;
        ElleVan.LOGGER.info("Waiting for world session before map catch-up");
    }

    private static void resolveWorldSession(String worldSession) {
        String key = buildServerKey(worldSession);
        // Resume only when the last logout left the same key; otherwise the map and pending
        // applies are dropped and the persisted file is loaded later by ensureKnownLoaded.
        boolean resume = resumableServerKey != null && resumableServerKey.equals(key);
        if (!resume) {
            knownTimestamps.clear();
            PendingApplyQueue.clear();
            knownLoadPending = true;
        } else {
            knownLoadPending = false;
        }
        resumableServerKey = null;
        activeServerKey = key;
        activeWorldSession = worldSession;
        awaitingWorldSession = false;
        worldSessionResolved = true;
        ElleVan.LOGGER.info("World session ready for {} (resume={}, pending={}, knownLoadPending={})",
                key, resume, PendingApplyQueue.size(), knownLoadPending);
    }

    /**
     * Same steps as resolveWorldSession but keyed without a session; activeWorldSession stays
     * null, so KnownChunkStore.load skips its session-tag check.
     */
    private static void resolveLegacyWorldSession() {
        String key = legacyServerKey();
        boolean resume = resumableServerKey != null && resumableServerKey.equals(key);
        if (!resume) {
            knownTimestamps.clear();
            PendingApplyQueue.clear();
            knownLoadPending = true;
        } else {
            knownLoadPending = false;
        }
        resumableServerKey = null;
        activeServerKey = key;
        activeWorldSession = null;
        awaitingWorldSession = false;
        worldSessionResolved = true;
        ElleVan.LOGGER.info("Legacy world session for {} (resume={}, pending={}, knownLoadPending={})",
                key, resume, PendingApplyQueue.size(), knownLoadPending);
    }

    private static void ensureKnownLoaded() {
        // The flag is cleared before loading, so the file is read at most once per resolved
        // session.
        if (knownLoadPending) {
            knownLoadPending = false;
            KnownChunkStore.load(activeServerKey, activeWorldSession, knownTimestamps);
        }
    }

    private static void loadRemoteRenderState() {
        RemoteRenderState.load(activeServerKey, activeWorldSession);
    }

    private static String buildServerKey(String worldSession) {
        Minecraft mc = Minecraft.getInstance();
        ServerData data = mc.getCurrentServer();
        // Remote address first, then the integrated server; anything else gets an unknown prefix,
        // which KnownChunkStore refuses to load or save.
        if (data != null && data.ip != null && !data.ip.isEmpty()) {
            return WorldSessionKey.forRemote(data.ip, worldSession);
        }
        if (mc.hasSingleplayerServer()) {
            return WorldSessionKey.forIntegrated(worldSession);
        }
        return "unknown:" + worldSession;
    }

    private static String legacyServerKey() {
        Minecraft mc = Minecraft.getInstance();
        ServerData data = mc.getCurrentServer();
        if (data != null && data.ip != null && !data.ip.isEmpty()) {
            return WorldSessionKey.legacyRemote(data.ip);
        }
        if (mc.hasSingleplayerServer()) {
            return WorldSessionKey.legacyIntegrated();
        }
        return "unknown";
    }

}
