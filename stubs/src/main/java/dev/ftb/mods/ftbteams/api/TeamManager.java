// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.TeamManager: every player has a personal team (its id
// derived from the player's uuid) until they join a party; joining posts PlayerJoinedPartyTeamEvent.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TeamManager {
    private final MinecraftServer server;
    private final Map<UUID, Team> teamOfPlayer = new ConcurrentHashMap<>();

    public TeamManager(MinecraftServer server) {
        this.server = server;
    }

    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        return Optional.of(teamOf(player.getUUID()));
    }

    public boolean arePlayersInSameTeam(UUID first, UUID second) {
        return teamOf(first) == teamOf(second);
    }

    /** Creates a party owned by {@code owner}, who joins it as its first member. */
    public Team createParty(ServerPlayer owner) {
        Team party = new Team(UUID.randomUUID(), server);
        joinParty(owner, party);
        return party;
    }

    public void joinParty(ServerPlayer player, Team party) {
        Team previous = teamOf(player.getUUID());
        if (previous == party) {
            return;
        }
        previous.members.remove(player.getUUID());
        party.members.add(player.getUUID());
        teamOfPlayer.put(player.getUUID(), party);
        TeamEvent.PLAYER_JOINED_PARTY.post(new PlayerJoinedPartyTeamEvent(party, previous, player));
    }

    private Team teamOf(UUID player) {
        return teamOfPlayer.computeIfAbsent(player, id -> {
            Team personal = new Team(UUID.nameUUIDFromBytes(("personal:" + id).getBytes(StandardCharsets.UTF_8)), server);
            personal.members.add(id);
            return personal;
        });
    }
}
