/*
 * Serves as the mod entry point: it wires payload registration onto the mod bus, adds server
 * lifecycle, tick and player listeners to the game bus, and registers the common and server
 * configs. Sharing starts lazily through ensureSharing, which runs at server start, after every
 * server tick and on each login until ShareMode reports the server as active. Bootstrapping starts
 * the persist queue, warms team access and loads the tile cache. If the load fails, sharing is
 * latched off until the next server start. Once sharing is up, each tick drives the relay outbox
 * and the catch-up queue, and players get a world-session payload. Stopping tears this down in a
 * fixed order.
 */
package com.ellevan;

import com.ellevan.network.ModNetworking;
import com.ellevan.network.ServerWorldSessionPayload;
import com.ellevan.server.CatchupSendQueue;
import com.ellevan.server.RelayOutbox;
import com.ellevan.server.ServerTileCache;
import com.ellevan.server.TilePersistQueue;
import com.ellevan.server.team.FtbTeamsAccess;
import com.ellevan.util.ShareMode;
import com.ellevan.util.WorldSessionKey;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod(ElleVan.MODID)
public class ElleVan {

    public static final String MODID = "ellevan";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * True from a successful cache load until the server stops; every per-tick and login path
     * checks it before touching the sharing subsystems.
     */
    private boolean sharingBootstrapped;
    /**
     * Latched after a failed cache load so ensureSharing does not retry the load every tick; only
     * onServerStarting clears it.
     */
    private boolean sharingUnavailable;

    public ElleVan(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(ModNetworking::register);

        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);

        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
    }

    /**
     * Resetting both flags lets a new server start in the same game process try the bootstrap
     * again, even after an earlier failure.
     */
    private void onServerStarting(ServerStartingEvent event) {
        sharingBootstrapped = false;
        sharingUnavailable = false;
        ensureSharing(event.getServer());
    }

    /**
     * Outbound queues are cleared before the persist queue is stopped, and the cache is saved only
     * after that, then emptied from memory.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        if (sharingBootstrapped) {
            RelayOutbox.clear();
            CatchupSendQueue.clear();
            TilePersistQueue.drainAndStop();
            ServerTileCache.get().save(event.getServer());
            ServerTileCache.get().clear();
            sharingBootstrapped = false;
        }
    }

    /**
     * Calling ensureSharing on every tick picks up a server that becomes share-active after start;
     * once either flag is set the call returns immediately.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ensureSharing(server);
        if (sharingBootstrapped) {
            RelayOutbox.tick(server);
            CatchupSendQueue.tick(server);
        }
    }

    /**
     * Discards any catch-up work still queued under the departing player's UUID.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            CatchupSendQueue.drop(sp.getUUID());
        }
    }

    /**
     * Bootstraps here too, so a player who joins before the next tick can still receive the
     * session at once.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            MinecraftServer server = sp.getServer();
            if (ShareMode.isServerActive(server)) {
                ensureSharing(server);
                if (sharingBootstrapped) {
                    sendWorldSession(sp);
                }
            }
        }
    }

    /**
     * Idempotent: both flags short-circuit, so repeated calls from ticks and logins do the work at
     * most once per server start. On a failed load the persist queue that was just started is
     * stopped again before the failure is latched.
     */
    private void ensureSharing(MinecraftServer server) {
        if (sharingBootstrapped || sharingUnavailable) return;
        if (!ShareMode.isServerActive(server)) return;

        TilePersistQueue.start();
        FtbTeamsAccess.warmUp();
        ServerTileCache.get().load(server);
        if (!ServerTileCache.get().isLoaded()) {
            TilePersistQueue.drainAndStop();
            sharingUnavailable = true;
            LOGGER.error("JourneyMap Shared Maps server cache failed to load; map sharing will remain offline until the next server start");
            return;
        }

        sharingBootstrapped = true;
        LOGGER.info("JourneyMap Shared Maps server cache loaded ({} tiles)",
                ServerTileCache.get().size());

        // Players who logged in before sharing came up missed the login-time send, so they receive
        // the session here.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            sendWorldSession(sp);
        }
    }

    /**
     * The session is identified by the level name plus the overworld seed. The log line shows the
     * tag that WorldSessionKey derives from those two values. A player with no server attached
     * gets nothing.
     */
    private static void sendWorldSession(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server != null) {
            String levelName = server.getWorldData().getLevelName();
            long seed = server.overworld().getSeed();
            PacketDistributor.sendToPlayer(player,
                    new ServerWorldSessionPayload(levelName, seed));
            LOGGER.debug("Sent world session {} to {}",
                    WorldSessionKey.sessionTag(levelName, seed),
                    player.getGameProfile().getName());
        }
    }
}
