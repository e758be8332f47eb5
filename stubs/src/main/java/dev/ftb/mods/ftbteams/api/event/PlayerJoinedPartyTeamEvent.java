// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent: a player joined a party,
// leaving their previous team.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

public class PlayerJoinedPartyTeamEvent extends TeamEvent {
    private final Team previousTeam;
    private final ServerPlayer player;

    public PlayerJoinedPartyTeamEvent(Team party, Team previousTeam, ServerPlayer player) {
        super(party);
        this.previousTeam = previousTeam;
        this.player = player;
    }

    public Team getPreviousTeam() {
        return previousTeam;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
