// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: world folder, level name, seed, dedicated or
// LAN-published, one ServerLevel per dimension, the player list and the server's queued work. The stand-in host
// (standin.Host) ticks it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final WorldData worldData;
    private final boolean dedicated;
    private boolean published;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Path worldDir, String levelName, long seed, boolean dedicated) {
        this.worldDir = worldDir;
        this.worldData = () -> levelName;
        this.dedicated = dedicated;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, seed));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId());
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public List<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isPublished() {
        return published;
    }

    /** Opens an integrated server to LAN. */
    public boolean publishServer() {
        // No network port is opened and this always returns true, while the game's publishing can
        // fail.
        published = true;
        return true;
    }

    /** Queued for the server's next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
