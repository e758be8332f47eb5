// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server dimension with its seed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public List<ServerPlayer> players() {
        // Builds a fresh list from all the level's entities on each call, whereas Minecraft
        // returns the level's own player list.
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }
}
