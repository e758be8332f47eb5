/*
 * Follows a warship's media on the client in one long test. A local HTTP server answers /<n> with
 * a duration of n ms, and a second player's connection records the packets sent. The seated pilot
 * opens the display editor by key and submits a URL. The test then checks: the URL reaching the
 * second player and the save data, a renewed tile per generation playing in step with the server
 * clock, the sound following the ship, pausing, edits being ignored after dismount, volume by
 * distance, and disposal when the client level unloads.
 */
package dev.jalvevan;

import static dev.jalvevan.MediaFixtures.clock;
import static dev.jalvevan.MediaFixtures.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.sun.net.httpserver.HttpServer;

import dev.jalvevan.media.WarshipDisplayTile;
import dev.jalvevan.media.WarshipMedia;
import dev.jalvevan.network.WarshipMediaNetwork.State;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.WarshipEntity;

import java.util.List;

import me.srrapero720.waterframes.client.sound.DisplaySound;
import me.srrapero720.waterframes.client.ui.screen.DisplayScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.watermedia.api.media.players.MediaPlayer;
import org.watermedia.api.media.players.sync.Snapshot;

import standin.Connection;

/** The warship's media on the client, through the host. */
class WarshipMediaClientTest extends PatchClientHost {
    private HttpServer http;

    @BeforeEach
    void serve() throws Exception {
        // A new server per test on a free loopback port; unserve stops it with no delay.
        http = MediaFixtures.serve();
    }

    @AfterEach
    void unserve() {
        http.stop(0);
    }

    @Test
    void seatedPlayerSetsMediaThroughTheEditorAndTheDisplayFollowsTheServerClockUntilTheLevelUnloads() {
        // /600000 gives a duration of 600000 ms, which the player is later expected to report.
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/600000";
        Minecraft mc = host.minecraft();
        WarshipEntity ship = host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 0.5, 64, 0.5);
        Connection bob = host.connection(host.addPlayer("Bob"));
        pilot.startRiding(ship);
        host.tick(1);
        // Clicks the key with code 74; two ticks later the editor screen must be open.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(74));
        host.tick(2);
        DisplayScreen editor = assertInstanceOf(DisplayScreen.class, mc.screen);
        WarshipDisplayTile tile = (WarshipDisplayTile) editor.tile;
        // The editor's tile belongs to the client copy of the ship, not the server entity.
        assertEquals(host.clientCopy(ship), tile.aircraft());

        editor.append(url);
        editor.uiStore().event("submit").invoke();
        assertEquals(url, tile.state().currentUrl()); // shown at once, sent on the next tick
        // The second player has no State with the URL yet, since it only goes out on a tick.
        assertTrue(bob.received(State.class).stream().noneMatch(s -> s.state().currentUrl().equals(url)));
        host.tick(10);
        State shared = last(bob, State.class);
        assertEquals(url, shared.state().currentUrl());
        assertEquals(pilot.getUUID(), shared.state().owner());
        assertEquals(url, WarshipMedia.save(ship).getString("url"));

        // A new generation: the editor is renewed on a new tile, whose display watches the server clock.
        editor = assertInstanceOf(DisplayScreen.class, mc.screen);
        tile = (WarshipDisplayTile) editor.tile;
        // The texture id is media/<ship UUID>/<generation as unsigned decimal>, so a negative long
        // generation still gives a path of digits only.
        assertEquals("immersive_aircraft_patch:media/" + ship.getUUID() + "/" + Long.toUnsignedString(shared.address().generation()),
                tile.display.texture().toString());
        MediaPlayer player = tile.follower();
        assertEquals(MediaPlayer.Status.PLAYING, player.status());
        assertEquals(MediaPlayer.Status.PLAYING, clock(bob).status());
        assertEquals(600000, player.duration()); // learned from the served bytes
        assertEquals(600000, clock(bob).duration()); // and reported to the clock by the rider

        // The sound follows the moving ship.
        host.move(ship, 20.5, 70, 3.5);
        host.tick(1);
        DisplaySound sound = (DisplaySound) mc.getSoundManager().playing().stream().filter(DisplaySound.class::isInstance).findFirst().orElseThrow();
        assertEquals(List.of(20.5, 70.0, 3.5), List.of(sound.getX(), sound.getY(), sound.getZ()));

        editor.uiStore().event("togglePlayback").invoke();
        host.tick(4);
        Snapshot paused = clock(bob);
        assertEquals(MediaPlayer.Status.PAUSED, paused.status());
        assertTrue(WarshipMedia.save(ship).getBoolean("paused"));
        assertEquals(MediaPlayer.Status.PAUSED, player.status());
        // The client's paused time equals the server snapshot's exactly.
        assertEquals(paused.time(), player.time()); // in step with the server clock

        pilot.stopRiding();
        host.tick(1);
        assertNull(mc.screen);
        // After dismount, the editor's edits must send no further State, and the URL stays in both
        // the save data and the tile.
        int states = bob.received(State.class).size();
        editor.append("x");
        editor.flush();
        host.tick(3);
        assertEquals(states, bob.received(State.class).size());
        assertEquals(url, WarshipMedia.save(ship).getString("url"));
        assertEquals(url, tile.state().url());

        // Off the ship, the display's volume falls off with the ship's distance (min 5, max 20 blocks by default).
        host.move(ship, pilot.getX() + 12, pilot.getY(), pilot.getZ());
        host.tick(1);
        double distance = host.clientCopy(ship).position().distanceTo(mc.gameRenderer.getMainCamera().getPosition());
        // Volume falls linearly from 1 at 5 blocks to 0 at 20, as (20 - d) / 15, so d = 12 gives
        // 8/15, about 0.53; d is measured from the camera, not the pilot's feet.
        assertEquals((20 - distance) / 15, player.volume(), 1e-5);

        // The client level unloads (another dimension): its media sessions are disposed at once, before the next tick.
        host.changeDimension(pilot, Level.NETHER);
        // Checked right after changeDimension without a tick, so disposal has to happen during the
        // unload itself.
        assertTrue(tile.isRemoved());
        assertTrue(mc.getSoundManager().playing().stream().noneMatch(DisplaySound.class::isInstance));
    }
}
