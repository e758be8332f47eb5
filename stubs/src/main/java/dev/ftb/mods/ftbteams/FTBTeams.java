// Stand-in for FTB Teams' dev.ftb.mods.ftbteams.FTBTeams, the mod's lifecycle: its team manager is loaded while a server runs.
package dev.ftb.mods.ftbteams;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.TeamManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "ftbteams")
public final class FTBTeams {
    private FTBTeams() {}

    @SubscribeEvent
    static void onServerStarting(ServerStartingEvent event) {
        FTBTeamsAPI.api().setManager(new TeamManager(event.getServer()));
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        FTBTeamsAPI.api().setManager(null);
    }
}
