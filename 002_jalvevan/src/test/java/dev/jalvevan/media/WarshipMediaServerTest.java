/*
 * Runs a dedicated server with the patch's subscribers and network registration and spawns a
 * warship. Player connections send messages and record what comes back. The tests cover the media
 * protocol end to end: seated Edit messages that replace the state and change the generation,
 * Control and Upstream frames that drive a shared clock which other players see as Snapshot
 * frames, NBT persistence, whitelist refusal, seat and revision checks, watcher id binding and
 * per-player rate limits. The AfterEach resets the static whitelist and stops the server so no
 * test inherits another's setup.
 */
package dev.jalvevan.media;

import static dev.jalvevan.MediaFixtures.clock;
import static dev.jalvevan.MediaFixtures.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.jalvevan.AircraftPatch;
import dev.jalvevan.MediaFixtures;
import dev.jalvevan.network.WarshipMediaNetwork;
import dev.jalvevan.network.WarshipMediaNetwork.Address;
import dev.jalvevan.network.WarshipMediaNetwork.Control;
import dev.jalvevan.network.WarshipMediaNetwork.Downstream;
import dev.jalvevan.network.WarshipMediaNetwork.Edit;
import dev.jalvevan.network.WarshipMediaNetwork.Remove;
import dev.jalvevan.network.WarshipMediaNetwork.Request;
import dev.jalvevan.network.WarshipMediaNetwork.State;
import dev.jalvevan.network.WarshipMediaNetwork.Upstream;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.WarshipEntity;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;

import me.srrapero720.waterframes.DisplaysConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.watermedia.api.media.MediaAPI;
import org.watermedia.api.media.players.MediaPlayer;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Snapshot;
import org.watermedia.api.media.players.sync.Watch;

import standin.Connection;
import standin.Host;

class WarshipMediaServerTest {
    @TempDir Path dir;
    Host host;

    @AfterEach
    void stop() {
        DisplaysConfig.setWhitelist(List.of());
        if (host != null) host.stopServer();
    }

    /** A dedicated server with the patch loaded behind its Compatibility check: what the constructor registers after it. */
    private WarshipEntity start() {
        // Registers the patch's event subscribers and adds WarshipMediaNetwork::register to the
        // mod's event bus before mod events run, so the media payloads are known when the server
        // starts.
        host = Host.builder(dir, Dist.DEDICATED_SERVER).beforeModEvents(loader -> {
            loader.registerSubscribers(AircraftPatch.ID);
            loader.container(AircraftPatch.ID).getEventBus().addListener(WarshipMediaNetwork::register);
        }).build();
        host.startServer("world", 7L, true);
        return host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 0.5, 64, 0.5);
    }

    /**
     * Builds a state with an empty top-level URL, so the current media comes from the playlist.
     * Entries have source index 0 and no owner; index 0, volume 80 and distances 4 and 16 are also
     * set.
     */
    private static WarshipMediaState playlist(String... urls) {
        return new WarshipMediaState("", java.util.Arrays.stream(urls).map(u -> new WarshipMediaState.Entry(u, 0, null)).toList(),
                0, null, 80, 4, 16, false, false, true, false, 0);
    }

    @Test
    void seatedEditPlaysAPlaylistSharedWithViewersThatSurvivesSaveAndLoad() throws Exception {
        // The number in each served path matches the length the clock later reports, for example
        // 1000 ms for "1000".
        HttpServer http = MediaFixtures.serve();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            DisplaysConfig.setWhitelist(List.of("127.0.0.1"));
            WarshipEntity ship = start();
            ServerPlayer ann = host.addPlayer("Ann"), bob = host.addPlayer("Bob");
            Connection a = host.connection(ann), b = host.connection(bob);
            ann.startRiding(ship);
            host.tick(1);
            State first = last(a, State.class);
            assertEquals("", first.state().currentUrl());

            // The Edit echoes the address and revision of the last State. The server stamps the
            // sender as owner of every entry and starts a new generation, as checked below.
            a.sendToServer(new Edit(first.address(), first.revision(), playlist(base + "1000", base + "900")));
            host.tick(1);
            State shared = last(b, State.class);
            Address media = shared.address();
            assertEquals(base + "1000", shared.state().currentUrl());
            assertEquals(List.of(ann.getUUID(), ann.getUUID()), shared.state().playlist().stream().map(WarshipMediaState.Entry::owner).toList());
            assertNotEquals(first.address().generation(), media.generation());
            // Viewers also receive a Downstream message whose bytes decode to a Snapshot of the
            // new media's clock.
            assertEquals(Snapshot.class, Packet.of(ByteBuffer.wrap(last(b, Downstream.class).bytes())).getClass());

            // Ann pauses; her display player learns the length from the served bytes and reports it to the clock.
            a.sendToServer(new Control(media, WarshipMediaState.Control.PAUSE, 1));
            // Every frame the player emits is wrapped in an Upstream from Ann. This lets the media
            // length it learns from the served bytes reach the server's clock.
            MediaPlayer display = MediaAPI.createPlayer(MediaAPI.mrl(base + "1000"), 0, () -> 1F, () -> false, frame -> {
                byte[] bytes = new byte[frame.remaining()];
                frame.get(bytes);
                a.sendToServer(new Upstream(media, bytes));
            });
            host.tick(1);
            // Feeding the player the server's latest downstream frame binds it to the clock, which
            // starts its reports.
            display.sync(ByteBuffer.wrap(last(a, Downstream.class).bytes()));
            a.sendToServer(new Control(media, WarshipMediaState.Control.SEEK, 800));
            host.tick(1);
            // The Snapshot shows the clock paused at 800 of 1000 ms with speed 1F and volume 80,
            // taken from the edited state.
            assertEquals(new Snapshot(MediaPlayer.Status.PAUSED, 800, 1000, 1F, false, false, false, 80), clock(b));
            assertTrue(last(b, State.class).state().paused());
            assertEquals(800, last(b, State.class).state().positionMillis());

            // Saved and loaded again: media, position and the reported length come back.
            CompoundTag saved = ship.saveWithoutId(new CompoundTag());
            // Discarding the ship sends Bob a Remove for the media's old address before the saved
            // copy is loaded.
            ship.discard();
            assertEquals(media, last(b, Remove.class).address());
            WarshipEntity loaded = Entities.WARSHIP.get().create(host.server().overworld());
            loaded.load(saved);
            host.server().overworld().addFreshEntity(loaded);
            ann.startRiding(loaded);
            host.tick(1);
            State restored = last(b, State.class);
            assertEquals(shared.state().playlist(), restored.state().playlist());
            assertEquals(800, restored.state().positionMillis());
            assertEquals(new Snapshot(MediaPlayer.Status.PAUSED, 800, 1000, 1F, false, false, false, 80), clock(b));

            // Played on, the first entry ends after 200 ms and the next one starts.
            a.sendToServer(new Control(restored.address(), WarshipMediaState.Control.PAUSE, 0));
            // 1000 − 800 = 200 ms of the first entry remain. The loop sleeps 5 ms per tick, for at
            // most 200 rounds, until the entry index moves.
            for (int i = 0; i < 200 && last(b, State.class).state().entryIndex() == 0; i++) {
                Thread.sleep(5);
                host.tick(1);
            }
            host.tick(1);
            State next = last(b, State.class);
            assertEquals(base + "900", next.state().currentUrl());
            // Moving to the next entry starts another generation, and the Downstream frames follow
            // the new address.
            assertNotEquals(restored.address().generation(), next.address().generation());
            assertEquals(next.address(), last(b, Downstream.class).address());
            assertEquals(MediaPlayer.Status.PLAYING, clock(b).status());

            // A URL outside the whitelist is refused with the message, and the state stays.
            a.sendToServer(new Edit(next.address(), next.revision(), new WarshipMediaState("http://localhost:1/x", List.of(), 0, null,
                    80, 4, 16, false, false, true, false, 0)));
            host.tick(1);
            assertEquals("immersive_aircraft_patch.media.rejected", ann.messages().get(ann.messages().size() - 1).getString());
            // The refused Edit leaves the revision and playlist unchanged for both players; only
            // Ann gets the rejection message.
            assertEquals(next.revision(), last(a, State.class).revision());
            assertEquals(next.state().playlist(), last(b, State.class).state().playlist());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void unseatedOrStaleEditsChangeNothingAndUntrackingSendsRemove() {
        WarshipEntity ship = start();
        ServerPlayer ann = host.addPlayer("Ann");
        Connection a = host.connection(ann);
        host.tick(1);
        State s = last(a, State.class);
        // Ann is not seated yet, so this Edit is ignored. The next one comes after she sits but
        // carries a revision one past the current one.
        a.sendToServer(new Edit(s.address(), s.revision(), playlist("http://h/1")));
        host.tick(1);
        ann.startRiding(ship);
        a.sendToServer(new Edit(s.address(), s.revision() + 1, playlist("http://h/1")));
        host.tick(1);
        // Only two States equal to s arrive, so neither Edit changed the revision or the state.
        assertEquals(List.of(s, s), a.received(State.class));
        ann.stopRiding();
        // Moving 400 blocks away ends tracking, which sends a Remove with the same address.
        host.move(ann, 400, 64, 0);
        host.tick(1);
        assertEquals(s.address(), last(a, Remove.class).address());
    }

    /** The player's Watch for the media: how many clock snapshots it brought the player (an accepted Watch brings one). */
    private int watch(Connection c, Address media, long id) {
        ByteBuffer frame = new Watch(id).toBytes();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        c.clear();
        c.sendToServer(new Upstream(media, bytes));
        host.tick(1);
        return c.received(Downstream.class).size();
    }

    @Test
    void eachPlayerHoldsOneWatcherIdUntilItRebindsOrLogsOut() {
        WarshipEntity ship = start();
        ServerPlayer ann = host.addPlayer("Ann");
        Connection a = host.connection(ann), b = host.connection(host.addPlayer("Bob"));
        ann.startRiding(ship);
        host.tick(1);
        a.sendToServer(new Edit(last(a, State.class).address(), last(a, State.class).revision(), playlist("http://h/1")));
        host.tick(1);
        Address media = last(b, State.class).address();
        assertEquals(1, watch(a, media, 1));
        // Bob is refused while Ann holds watcher id 1 for this media.
        assertEquals(0, watch(b, media, 1)); // Ann's id
        // Binding Ann to id 2 frees id 1, which Bob can then take.
        assertEquals(1, watch(a, media, 2)); // Ann rebinds: 1 is free again
        assertEquals(1, watch(b, media, 1));
        host.removePlayer(ann);
        assertEquals(1, watch(b, media, 2)); // logout released Ann's id
    }

    @Test
    void eachPlayerGetsEightEditsAndEightyMessagesPerTwentyTicks() {
        WarshipEntity ship = start();
        ServerPlayer ann = host.addPlayer("Ann");
        Connection a = host.connection(ann);
        ann.startRiding(ship);
        host.tick(1);
        // The Request and the Control share the address of the seated State. The Control's PAUSE
        // operand 2 is invalid.
        Request request = new Request(last(a, State.class).address(), false);
        Control invalid = new Control(last(a, State.class).address(), WarshipMediaState.Control.PAUSE, 2);
        a.clear();
        // Requests count as edits: the ninth in a window is dropped.
        for (int i = 0; i < 9; i++) a.sendToServer(request);
        host.tick(1);
        assertEquals(8, a.received(State.class).size());
        host.tick(20);
        a.clear();
        // Dropped messages count too: after 80 invalid controls the request is over budget.
        for (int i = 0; i < 80; i++) a.sendToServer(invalid);
        a.sendToServer(request);
        host.tick(1);
        assertEquals(0, a.received(State.class).size());
        // 1 + 19 ticks complete the 20-tick window, so the budget is renewed and the next Request
        // is answered.
        host.tick(19);
        a.sendToServer(request);
        host.tick(1);
        assertEquals(1, a.received(State.class).size());
    }
}
