// Stand-in for what NeoForge and the game do around the mods: loading (Loader), one in-process server and one client
// in this JVM, their ticks and events, and the payload network (Network, Connection). Small on purpose: no rendering,
// physics or chunk generation beyond the flat stand-in world.
//
// API for tests and the start (standin.Start):
//   Host host = Host.client(gameDir)             loads the mods on the class path for the CLIENT dist (Minecraft exists)
//   Host host = Host.dedicated(gameDir)          ... for the DEDICATED_SERVER dist (no client)
//   Host.builder(gameDir, dist).without("modid").beforeModEvents(loader -> ...).build()
//                                                leave mods out; add listeners to a mod bus before the mod-bus events
//   host.loader().errors()                       "modid: message" of each mod that failed to load
//   host.network().registrations()               payload types with codec, handler, direction, version
//   host.packs(PackType), host.configScreen(modId, parent), host.reloadResources()
//   host.startServer(levelName, seed, dedicated) world folder <gameDir>/<level> (dedicated) or <gameDir>/saves/<level>
//   host.publish()                               opens an integrated server to LAN
//   host.joinClient()                            the client player "Dev" logs in (LoggingIn, then PlayerLoggedIn)
//   host.serverPlayer()                          the client's player on the server
//   host.addPlayer(name), host.connection(p)     a server-only player; its Connection keeps the payloads sent to it
//   host.move(entity, x, y, z), host.changeDimension(player, dim), host.spawn(type, dim, x, y, z)
//   host.clientCopy(serverEntity)                the client's copy of a server entity the client player tracks
//   host.tick(n)                                 n rounds of one server tick then one client tick
//   host.removePlayer(p), host.leaveClient(), host.stopServer()
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import journeymap.client.JourneymapClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public final class Host {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Chunks kept loaded around each server player (a square of 2r+1). */
    private static final int LOAD_RADIUS = 4;
    /** Chessboard chunk distance within which a player tracks an entity. */
    private static final int TRACKING_RADIUS = 8;
    private final Path gameDir;
    private final Minecraft minecraft;
    private final Network network = new Network();
    private final Loader loader;
    private final Map<ServerPlayer, Connection> connections = new LinkedHashMap<>();
    private final Map<ServerPlayer, Set<Entity>> tracked = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer clientPlayer;

    private Host(Path gameDir, Dist dist, Set<String> without, Consumer<Loader> beforeModEvents) {
        this.gameDir = mkdirs(gameDir.toAbsolutePath());
        this.minecraft = dist.isClient() ? new Minecraft(this.gameDir.toFile(), "Dev", offlineId("Dev")) : null;
        this.loader = new Loader(dist, without);
        beforeModEvents.accept(loader);
        loader.postModEvents(network);
    }

    public static Host client(Path gameDir) {
        return builder(gameDir, Dist.CLIENT).build();
    }

    public static Host dedicated(Path gameDir) {
        return builder(gameDir, Dist.DEDICATED_SERVER).build();
    }

    public static Builder builder(Path gameDir, Dist dist) {
        return new Builder(gameDir, dist);
    }

    public static final class Builder {
        private final Path gameDir;
        private final Dist dist;
        private final Set<String> without = new HashSet<>();
        private Consumer<Loader> beforeModEvents = loader -> {};

        private Builder(Path gameDir, Dist dist) {
            this.gameDir = gameDir;
            this.dist = dist;
        }

        /** Leaves these mods out, as if their jars were absent. */
        public Builder without(String... modIds) {
            without.addAll(List.of(modIds));
            return this;
        }

        /** Runs after the mods are built and before the mod-bus events are posted. */
        public Builder beforeModEvents(Consumer<Loader> action) {
            beforeModEvents = action;
            return this;
        }

        public Host build() {
            return new Host(gameDir, dist, without, beforeModEvents);
        }
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Path mkdirs(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Loader loader() {
        return loader;
    }

    public Network network() {
        return network;
    }

    /** The client, or null on a dedicated-server host. */
    public Minecraft minecraft() {
        return minecraft;
    }

    public MinecraftServer server() {
        return server;
    }

    public List<Pack> packs(PackType type) {
        return loader.packs.getOrDefault(type, List.of());
    }

    /** What the mod list's "Config" button opens: the mod's IConfigScreenFactory, or null when it has none. */
    public Screen configScreen(String modId, Screen parent) {
        ModContainer container = loader.container(modId);
        return container.getCustomExtension(IConfigScreenFactory.class).map(f -> f.createScreen(container, parent)).orElse(null);
    }

    /** A client resource reload: the sound engine reloads (SoundEngineLoadEvent), then the reload listeners run. */
    public void reloadResources() {
        loader.postEach(new SoundEngineLoadEvent());
        loader.reloadListeners.forEach(l -> {
            if (l instanceof ResourceManagerReloadListener r) r.onResourceManagerReload(new ResourceManager() {});
        });
    }

    /** Starts the server: SERVER configs load, then ServerStartingEvent. An integrated one becomes the client's singleplayer server. */
    public MinecraftServer startServer(String levelName, long seed, boolean dedicated) {
        if (server != null) throw new IllegalStateException("A server is already running");
        Path world = mkdirs(dedicated ? gameDir.resolve(levelName) : gameDir.resolve("saves").resolve(levelName));
        server = new MinecraftServer(world, levelName, seed, dedicated);
        ModConfigs.getConfigSet(ModConfig.Type.SERVER).forEach(Loader::load);
        if (minecraft != null && !dedicated) minecraft.setSingleplayerServer(server);
        LOGGER.info("Starting {} server for level {} (seed {}) in {}", dedicated ? "dedicated" : "integrated", levelName, seed, world);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return server;
    }

    public void publish() {
        server.publishServer();
    }

    /**
     * The client player logs in: its ServerPlayer joins the overworld, the client gets its level, player and connection
     * (to a dedicated server at "localhost", or to its own integrated server), posts LoggingIn, then the server posts
     * PlayerLoggedInEvent.
     */
    public LocalPlayer joinClient() {
        if (minecraft == null) throw new IllegalStateException("No client on a dedicated-server host");
        if (clientPlayer != null) throw new IllegalStateException("The client is already connected");
        ServerPlayer sp = newPlayer(new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName()),
                s -> p -> network.deliver(p, PacketFlow.CLIENTBOUND, minecraft.player, minecraft::execute));
        clientPlayer = sp;
        minecraft.setConnection(new ClientPacketListener(p -> network.deliver(p, PacketFlow.SERVERBOUND, sp, server::execute)));
        minecraft.setCurrentServer(server.isDedicatedServer() ? new ServerData("Stand-in server", "localhost") : null);
        enterClientLevel(sp.serverLevel());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        return minecraft.player;
    }

    private void enterClientLevel(ServerLevel level) {
        minecraft.level = new ClientLevel(level.dimension(), level);
        minecraft.player = new LocalPlayer(minecraft.level, clientPlayer.getGameProfile());
        minecraft.player.setId(clientPlayer.getId());
        minecraft.player.moveTo(clientPlayer.getX(), clientPlayer.getY(), clientPlayer.getZ());
        minecraft.player.setOnGround(clientPlayer.onGround());
        minecraft.level.addFreshEntity(minecraft.player);
    }

    /** The client player's ServerPlayer, or null while the client is not connected. */
    public ServerPlayer serverPlayer() {
        return clientPlayer;
    }

    /** A server-only player (another client, not in this JVM), logged in with a stand-in Connection. */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer sp = newPlayer(new GameProfile(offlineId(name), name), s -> {
            Connection connection = new Connection(this, s);
            connections.put(s, connection);
            return connection::receive;
        });
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sp));
        return sp;
    }

    /** A player at the overworld spawn whose connection sends to what sender makes for it; on the player list and in the level. */
    private ServerPlayer newPlayer(GameProfile profile, Function<ServerPlayer, Consumer<CustomPacketPayload>> sender) {
        ServerLevel level = server.overworld();
        ServerPlayer sp = new ServerPlayer(server, level, profile);
        sp.moveTo(0.5, level.getSeaLevel() + 1, 0.5);
        sp.setOnGround(true);
        sp.connection = new ServerGamePacketListenerImpl(sender.apply(sp));
        server.getPlayerList().placeNewPlayer(sp);
        level.addFreshEntity(sp);
        return sp;
    }

    public Connection connection(ServerPlayer player) {
        return connections.get(player);
    }

    /** Logs a player out (the client player leaves as by leaveClient). */
    public void removePlayer(ServerPlayer player) {
        if (player == clientPlayer) {
            leaveClient();
            return;
        }
        connections.remove(player);
        logout(player);
    }

    /** The client disconnects: LoggingOut and the client level's unload, then the server logs its player out. */
    public void leaveClient() {
        if (clientPlayer == null) return;
        ServerPlayer sp = clientPlayer;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (minecraft.screen != null) minecraft.setScreen(null);
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        minecraft.level = null;
        minecraft.player = null;
        minecraft.setConnection(null);
        minecraft.setCurrentServer(null);
        clientPlayer = null;
        logout(sp);
    }

    private void logout(ServerPlayer sp) {
        sp.connection = new ServerGamePacketListenerImpl(p -> {});
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        server.getPlayerList().remove(sp);
        for (Entity e : tracked.getOrDefault(sp, Set.of())) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(sp, e));
        tracked.remove(sp);
        sp.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    /** Moves a server entity; the client player's own position follows at once. */
    public void move(Entity entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        if (entity == clientPlayer) minecraft.player.setPos(x, y, z);
    }

    /** Sends a player to another dimension (the client gets a new level: the old one unloads). */
    public void changeDimension(ServerPlayer player, ResourceKey<Level> dimension) {
        ServerLevel target = server.getLevel(dimension);
        player.remove(Entity.RemovalReason.CHANGED_DIMENSION);
        player.unsetRemoved();
        player.setLevel(target);
        target.addFreshEntity(player);
        if (player == clientPlayer) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
            enterClientLevel(target);
        }
    }

    /** Adds a new entity of the type to a server level (EntityJoinLevelEvent), or returns null if a listener cancelled. */
    public <T extends Entity> T spawn(EntityType<T> type, ResourceKey<Level> dimension, double x, double y, double z) {
        ServerLevel level = server.getLevel(dimension);
        T entity = type.create(level);
        entity.moveTo(x, y, z);
        return level.addFreshEntity(entity) ? entity : null;
    }

    /** The client's copy of a server entity (same id; the client player for its ServerPlayer), or null when the client does not see it. */
    public Entity clientCopy(Entity serverEntity) {
        if (serverEntity == clientPlayer && clientPlayer != null) return minecraft.player;
        return minecraft == null || minecraft.level == null ? null : minecraft.level.getEntity(serverEntity.getId());
    }

    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            tickServer();
            if (minecraft != null) tickClient();
        }
    }

    /** Queued work, level time, chunks around players, entity ticks (EntityTickEvent.Post), tracking, ServerTickEvent.Post. */
    public void tickServer() {
        server.runAllTasks();
        for (ServerLevel level : server.getAllLevels()) {
            level.tickTime();
            for (ServerPlayer p : level.players()) {
                for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
                    for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) level.getChunk(p.chunkPosition().x + dx, p.chunkPosition().z + dz);
                }
            }
            tickEntities(level);
        }
        updateTracking();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Queued work, client entity ticks, the screen, sounds, JourneyMap mapping around the player, ClientTickEvent.Post. */
    public void tickClient() {
        minecraft.runAllTasks();
        if (minecraft.level != null) {
            minecraft.level.tickTime();
            tickEntities(minecraft.level);
        }
        if (minecraft.screen != null) minecraft.screen.tick();
        minecraft.getSoundManager().tick();
        JourneymapClient.mapAroundPlayer();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private static void tickEntities(Level level) {
        for (Entity e : level.getAllEntities()) {
            if (!e.isRemoved() && !e.isPassenger()) tickEntity(e, false);
        }
    }

    private static void tickEntity(Entity e, boolean riding) {
        if (riding) e.rideTick();
        else e.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        for (Entity passenger : e.getPassengers()) {
            if (!passenger.isRemoved() && passenger.getVehicle() == e) tickEntity(passenger, true);
        }
    }

    /** StartTracking/StopTracking as entities come within TRACKING_RADIUS of players or leave it; the client mirrors what its player tracks. */
    private void updateTracking() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Set<Entity> now = new HashSet<>();
            for (Entity e : player.level().getAllEntities()) {
                if (e != player && !e.isRemoved() && e.chunkPosition().getChessboardDistance(player.chunkPosition()) <= TRACKING_RADIUS) now.add(e);
            }
            Set<Entity> before = tracked.computeIfAbsent(player, p -> new HashSet<>());
            for (Entity e : List.copyOf(before)) {
                if (now.contains(e)) continue;
                before.remove(e);
                NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, e));
                if (player == clientPlayer) minecraft.level.removeEntity(e.getId(), Entity.RemovalReason.DISCARDED);
            }
            for (Entity e : now) {
                if (!before.add(e)) continue;
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
                if (player == clientPlayer) mirror(e);
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                Map<Integer, Object> changed = e.getEntityData().packDirty();
                Entity copy = clientCopy(e);
                if (copy == null || copy.level() != minecraft.level) continue;
                copy.getEntityData().assignValues(changed);
                copy.setPos(e.getX(), e.getY(), e.getZ());
                copy.setYRot(e.getYRot());
                copy.setOnGround(e.onGround());
                Entity vehicle = e.getVehicle() == null ? null : clientCopy(e.getVehicle());
                if (copy.getVehicle() != vehicle) {
                    copy.stopRiding();
                    if (vehicle != null) copy.startRiding(vehicle);
                }
            }
        }
    }

    /** The client's copy of a newly tracked entity; another player becomes a RemotePlayer. */
    private void mirror(Entity e) {
        Entity copy = e instanceof Player p ? new RemotePlayer(minecraft.level, p.getGameProfile()) : e.getType().create(minecraft.level);
        if (copy == null) return;
        copy.setId(e.getId());
        copy.setUUID(e.getUUID());
        copy.moveTo(e.getX(), e.getY(), e.getZ());
        copy.setYRot(e.getYRot());
        copy.setOnGround(e.onGround());
        copy.getEntityData().assignValues(e.getEntityData().packAll());
        minecraft.level.addFreshEntity(copy);
    }

    /**
     * Stops the server: the client disconnects first, ServerStoppingEvent, every player logs out, each level unloads,
     * ServerStoppedEvent, SERVER configs unload.
     */
    public void stopServer() {
        if (server == null) return;
        leaveClient();
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) removePlayer(p);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ModConfigs.getConfigSet(ModConfig.Type.SERVER).forEach(c -> {
            if (c.getSpec() instanceof ModConfigSpec spec) spec.unload();
        });
        if (minecraft != null) minecraft.setSingleplayerServer(null);
        tracked.clear();
        server = null;
    }
}
