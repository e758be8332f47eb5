/*
 * With ftbTeamsOnly set, uploads go into a per-team bucket and are relayed only to members of that
 * team. When Bob joins Alex's party, both players' tiles merge into the party bucket and are
 * relayed both ways. The second test checks the bucket name for a player with a team, and the
 * per-player solo buckets used when no team manager is set. Every upload uses timestamp 7 and the
 * "x,z" text as content.
 */
package com.ellevan.server.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellevan.ServerConfig;
import com.ellevan.network.ChunkTileBatchPayload;
import com.ellevan.network.ChunkTileUpdatePayload;
import com.ellevan.server.ServerTileCache;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Connection;
import standin.Host;

/** With FTB Teams and ftbTeamsOnly, map chunks stay within a team; joining a party merges the buckets. */
class FtbTeamsScopingTest {
    @TempDir
    Path dir;

    @AfterEach
    void teamsOff() {
        // ServerConfig values are static, so the flag is reset after each test.
        ServerConfig.FTB_TEAMS_ONLY.set(false);
    }

    private static void upload(Connection from, int x, int z) {
        from.sendToServer(new ChunkTileUpdatePayload(ResourceLocation.withDefaultNamespace("overworld"), x, z, 7L, (x + "," + z).getBytes()));
    }

    private static List<String> tiles(Connection to) {
        return to.received(ChunkTileBatchPayload.class).stream().flatMap(b -> b.tiles().stream()).map(t -> t.chunkX() + "," + t.chunkZ()).toList();
    }

    @Test
    void teamsSeeOnlyTheirOwnChunksUntilOneJoinsTheOthersParty() {
        ServerConfig.FTB_TEAMS_ONLY.set(true);
        Host host = Host.dedicated(dir);
        host.startServer("world", 5L, true);
        ServerPlayer alexPlayer = host.addPlayer("Alex");
        ServerPlayer bobPlayer = host.addPlayer("Bob");
        Connection alex = host.connection(alexPlayer);
        Connection bob = host.connection(bobPlayer);
        upload(alex, 1, 1);
        upload(alex, 100, 100);
        upload(bob, 2, 2);
        host.tick(1);
        // Each player is in a separate team, so no upload crosses between Alex and Bob.
        assertEquals(List.of(), tiles(alex));
        assertEquals(List.of(), tiles(bob));

        TeamManager teams = FTBTeamsAPI.api().getManager();
        Team party = teams.createParty(alexPlayer);
        teams.joinParty(bobPlayer, party);
        host.tick(1);
        // (100, 100) is outside Bob's radius, so only (1, 1) reaches him.
        assertEquals(List.of("1,1"), tiles(bob), "the party's chunks within Bob's radius");
        assertEquals(List.of("2,2"), tiles(alex), "what Bob brought");
        // All three uploads, Alex's two and Bob's one, end up in the party bucket.
        assertEquals(3, ServerTileCache.get().snapshot("teams/" + party.getId()).size());

        upload(alex, 3, 3);
        host.tick(1);
        // tiles(bob) accumulates, so the new (3, 3) comes after the earlier (1, 1).
        assertEquals(List.of("1,1", "3,3"), tiles(bob));
        host.stopServer();
    }

    @Test
    void personalTeamBucketsAndSoloBucketsWhileTheManagerIsNotLoaded() {
        ServerConfig.FTB_TEAMS_ONLY.set(true);
        Host host = Host.dedicated(dir);
        host.startServer("world", 5L, true);
        ServerPlayer alex = host.addPlayer("Alex");
        ServerPlayer bob = host.addPlayer("Bob");
        // A player who has a team uses the bucket "teams/" plus the team id.
        assertEquals("teams/" + FTBTeamsAPI.api().getManager().getTeamForPlayer(alex).orElseThrow().getId(), TeamShare.bucketFor(alex));

        // The team manager is not loaded: a solo bucket per player, and nothing relays.
        FTBTeamsAPI.api().setManager(null);
        upload(host.connection(alex), 4, 4);
        host.tick(1);
        assertEquals(List.of(), tiles(host.connection(bob)));
        assertEquals(1, ServerTileCache.get().snapshot("teams/" + alex.getUUID()).size());
        host.stopServer();
    }
}
