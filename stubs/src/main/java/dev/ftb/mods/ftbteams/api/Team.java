// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.Team: a personal team or a party and its members.
// getId() and getTeamId() both give the team's id.
package dev.ftb.mods.ftbteams.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Team {
    private final UUID id;
    private final MinecraftServer server;
    final Set<UUID> members = ConcurrentHashMap.newKeySet();

    Team(UUID id, MinecraftServer server) {
        this.id = id;
        this.server = server;
    }

    public UUID getId() {
        return id;
    }

    public UUID getTeamId() {
        return id;
    }

    public Collection<ServerPlayer> getOnlineMembers() {
        return server.getPlayerList().getPlayers().stream().filter(p -> members.contains(p.getUUID())).toList();
    }
}
