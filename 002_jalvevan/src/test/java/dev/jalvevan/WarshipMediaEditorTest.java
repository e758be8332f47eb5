package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.jalvevan.client.WarshipMediaClient;
import dev.jalvevan.media.WarshipDisplayTile;
import dev.jalvevan.media.WarshipMediaState;
import dev.jalvevan.network.WarshipMediaNetwork.Edit;
import dev.jalvevan.network.WarshipMediaNetwork.Request;
import dev.jalvevan.network.WarshipMediaNetwork.Upstream;

import immersive_aircraft.Entities;
import immersive_aircraft.entity.WarshipEntity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import me.srrapero720.waterframes.client.ui.screen.DisplayScreen;
import me.srrapero720.waterframes.common.block.data.DisplayData;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.watermedia.api.media.players.sync.Bridge;
import org.watermedia.api.media.players.sync.Packet;
import org.watermedia.api.media.players.sync.Unwatch;
import org.watermedia.api.media.players.sync.Watch;

/**
 * Media rules on the client: the pilot sits in a warship whose client copy gets States straight from the test (generation
 * 5), and what the client sends to the server is kept in {@link #sent} instead of reaching it. States are inactive, so
 * no display opens.
 */
class WarshipMediaEditorTest extends PatchClientHost {
    private static final String A = "http://127.0.0.1:9/a", B = "http://127.0.0.1:9/b", C = "http://127.0.0.1:9/c";
    private final List<CustomPacketPayload> sent = new ArrayList<>();
    private WarshipEntity ship;
    private Entity copy;
    private Minecraft mc;

    @BeforeEach
    void seat() {
        mc = host.minecraft();
        ship = host.spawn(Entities.WARSHIP.get(), Level.OVERWORLD, 0.5, 64, 0.5);
        pilot.startRiding(ship);
        host.tick(3);
        copy = host.clientCopy(ship);
        mc.setConnection(new ClientPacketListener(sent::add));
    }

    private static WarshipMediaState media(String url, List<WarshipMediaState.Entry> playlist, int index, int volume, boolean paused, long position) {
        return new WarshipMediaState(url, playlist, index, null, volume, 5, 20, paused, true, false, false, position);
    }

    private static WarshipMediaState media(String url, int volume) {
        return media(url, List.of(), 0, volume, false, 0);
    }

    private void state(long revision, WarshipMediaState state, boolean editor) {
        WarshipMediaClient.receiveState(copy.getId(), copy.getUUID(), 5, revision, state, editor);
    }

    /** Presses J (the request goes to {@link #sent}) and answers it as the server would. */
    private DisplayScreen editor(long revision, WarshipMediaState state) {
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(74));
        host.tick(1);
        assertTrue(sent.removeIf(p -> p instanceof Request r && r.editor()));
        state(revision, state, true);
        return assertInstanceOf(DisplayScreen.class, mc.screen);
    }

    private static WarshipDisplayTile tile(DisplayScreen screen) {
        return (WarshipDisplayTile) screen.tile;
    }

    private <T> List<T> sent(Class<T> type) {
        List<T> all = sent.stream().filter(type::isInstance).map(type::cast).toList();
        sent.clear();
        return all;
    }

    private List<Packet> upstream() {
        return sent(Upstream.class).stream().map(u -> Packet.of(ByteBuffer.wrap(u.bytes()))).toList();
    }

    private static CompoundTag tag(String key, String value) {
        CompoundTag tag = new CompoundTag();
        tag.putString(key, value);
        return tag;
    }

    @Test
    void receiveStateDropsStaleRevisionsHoldsLocalEditsAndRenewsTheEditorOnEditorChanges() {
        state(1, media(A, 50), true); // an editor nobody asked for does not open
        assertNull(mc.screen);
        DisplayScreen first = editor(3, media(A, 50));
        WarshipDisplayTile tile = tile(first);
        assertTrue(WarshipMediaClient.canEdit(first));

        state(2, media(B, 50), false);
        assertEquals(A, tile.state().url());
        // Newer, but nothing the editor shows: same editor, same lease.
        state(4, media(A, List.of(), 0, 50, true, 700), false);
        assertSame(first, mc.screen);
        assertTrue(WarshipMediaClient.canEdit(first) && tile.state().paused());
        // An editor field at an equal revision: the lease is revoked and the editor reopens on the new state.
        state(4, media(A, 60), false);
        DisplayScreen second = assertInstanceOf(DisplayScreen.class, mc.screen);
        assertNotSame(first, second);
        assertSame(tile, second.tile);
        assertFalse(WarshipMediaClient.canEdit(first));
        assertTrue(WarshipMediaClient.canEdit(second));
        assertEquals(60, tile.state().volume());

        // A local edit waiting for the tick ignores an echo of its revision; once sent, the server's state wins.
        second.append("?x");
        second.flush();
        state(4, media(A, 60), false);
        assertEquals(A + "?x", tile.state().url());
        host.tick(1);
        Edit edit = sent(Edit.class).get(0);
        assertEquals(List.of(5L, 4L, A + "?x"), List.of(edit.address().generation(), edit.revision(), edit.state().url()));
        state(4, media(A, 60), false);
        assertEquals(A, tile.state().url());

        // Another generation: a new session and tile; the old one is closed.
        DisplayScreen renewed = assertInstanceOf(DisplayScreen.class, mc.screen);
        WarshipMediaClient.receiveState(copy.getId(), copy.getUUID(), 6, 0, media(B, 60), false);
        assertTrue(tile.isRemoved());
        assertNotSame(tile, tile(assertInstanceOf(DisplayScreen.class, mc.screen)));
        assertFalse(WarshipMediaClient.canEdit(renewed));
        WarshipMediaClient.receiveState(copy.getId(), copy.getUUID(), 0, 9, media(C, 60), false); // generation 0: never a session
        assertEquals(B, tile(assertInstanceOf(DisplayScreen.class, mc.screen)).state().url());
    }

    @Test
    void leaseFollowsScreensOpenedFromTheEditorAndEndsWithTheSeat() {
        DisplayScreen editor = editor(1, media(A, 50));
        editor.uiStore().event("openWatervision").invoke();
        ConfirmLinkScreen link = assertInstanceOf(ConfirmLinkScreen.class, mc.screen);
        host.tick(1); // the dialog holds the editor's lease: it survives the tick

        link.callback.accept(false);
        assertSame(editor, mc.screen);
        assertTrue(WarshipMediaClient.canEdit(editor));

        // Closed to no screen: the lease ends on the next tick; the editor cannot come back and its events do nothing.
        mc.setScreen(null);
        host.tick(1);
        mc.setScreen(editor);
        assertNull(mc.screen);
        editor.uiStore().event("togglePlayback").invoke();
        editor.append("?x");
        editor.submit();
        host.tick(1);
        assertEquals(List.of(), sent);

        // Leaving the seat closes the dialog; its late answer does not touch the next editor; revocation is sticky.
        editor = editor(2, media(A, 50));
        editor.openUri();
        link = assertInstanceOf(ConfirmLinkScreen.class, mc.screen);
        pilot.stopRiding();
        host.tick(1);
        assertNull(mc.screen);
        pilot.startRiding(ship);
        host.tick(1);
        DisplayScreen next = editor(3, media(A, 50));
        link.callback.accept(true);
        assertSame(next, mc.screen);
        mc.setScreen(editor);
        assertNull(mc.screen);
    }

    @Test
    void patchesAndPlaylistsReplaceByTheCurrentMediaAndOnlyTheLastOfATickIsSent() {
        List<WarshipMediaState.Entry> ab = List.of(new WarshipMediaState.Entry(A, 0, null), new WarshipMediaState.Entry(B, 0, null));
        WarshipDisplayTile tile = tile(editor(1, media("", ab, 1, 50, false, 9_000)));
        // The current entry's URL again keeps playlist, index and position; the other keys patch.
        CompoundTag same = tag("url", B);
        same.putInt("volume", 70);
        tile.submitPatch(same);
        assertEquals(List.of(B, ab, 1, 70, 9_000L), List.of(tile.state().url(), tile.state().playlist(), tile.state().entryIndex(),
                tile.state().volume(), tile.state().positionMillis()));
        // Another URL replaces the playlist and starts from 0.
        tile.submitPatch(tag("url", C));
        assertEquals(List.of(C, List.of(), 0, 70, 0L), List.of(tile.state().url(), tile.state().playlist(), tile.state().entryIndex(),
                tile.state().volume(), tile.state().positionMillis()));
        host.tick(1);
        List<Edit> edits = sent(Edit.class);
        assertEquals(1, edits.size());
        assertEquals(tile.state(), edits.get(0).state());

        // A playlist selecting the playing media keeps the position; another selection starts from 0.
        state(2, media("", ab, 1, 50, false, 9_000), false);
        CompoundTag list = tag("uri_list", DisplayData.composePlaylist(List.of(new DisplayData.Entry(C, 0, null), new DisplayData.Entry(B, 0, null))));
        list.putInt("uri_index", 1);
        tile.submitPlaylist(list);
        assertEquals(List.of("", C, B, 9_000L), List.of(tile.state().url(), tile.state().playlist().get(0).url(), tile.state().currentUrl(), tile.state().positionMillis()));
        list.putInt("uri_index", 0);
        tile.submitPlaylist(list);
        assertEquals(List.of(C, 0L), List.of(tile.state().currentUrl(), tile.state().positionMillis()));

        // Limits, checked before the text is read: 268288 characters and 127 line breaks.
        String full = IntStream.range(0, 128).mapToObj(i -> "http://h.example/" + i + "\t0\t").reduce((x, y) -> x + "\n" + y).orElseThrow();
        tile.submitPlaylist(tag("uri_list", full));
        assertEquals(128, tile.state().playlist().size());
        assertEquals("Playlist too large", assertThrows(IllegalArgumentException.class, () -> tile.submitPlaylist(tag("uri_list", full + "\n"))).getMessage());
        assertEquals("Playlist too large", assertThrows(IllegalArgumentException.class, () -> tile.submitPlaylist(tag("uri_list", "x".repeat(268_289)))).getMessage());

        // Off the seat by the next tick: the preview rolls back to the server's state and nothing is sent; later edits are dropped.
        pilot.stopRiding();
        host.tick(1);
        assertEquals(media("", ab, 1, 50, false, 9_000), tile.state());
        tile.submitPatch(tag("url", C));
        host.tick(1);
        assertEquals(B, tile.state().currentUrl());
        assertEquals(List.of(), sent(Edit.class));
    }

    @Test
    void followerBridgeUnwatchesOnceWhenRetiredAndRefusesOversizedFrames() {
        WarshipDisplayTile tile = tile(editor(1, media(A, 50)));
        Bridge first = WarshipMediaClient.bridge(tile);
        first.send(new Watch(7).toBytes());
        assertEquals(List.of(), upstream()); // sent from the client thread's next task
        host.tick(1);
        assertEquals(List.of(new Watch(7)), upstream());
        // Replacing the follower retires the old one with an Unwatch; it sends nothing after.
        Bridge second = WarshipMediaClient.bridge(tile);
        assertEquals(List.of(new Unwatch(7)), upstream());
        first.send(new Watch(9).toBytes());
        second.send(new Watch(11).toBytes());
        second.send(new Unwatch(11).toBytes());
        second.send(new Watch(12).toBytes()); // its own Unwatch retired it
        host.tick(1);
        assertEquals(List.of(new Watch(11), new Unwatch(11)), upstream());
        Bridge third = WarshipMediaClient.bridge(tile); // no second Unwatch
        assertEquals(List.of(), upstream());

        // Over 4096 bytes throws; over the 64-byte payload limit is dropped; the caller's buffer keeps its position.
        assertThrows(IllegalArgumentException.class, () -> third.send(ByteBuffer.allocate(4_097)));
        ByteBuffer padded = ByteBuffer.allocate(65).put(new Watch(13).toBytes()).position(0);
        third.send(padded);
        assertEquals(0, padded.position());
        host.tick(1);
        assertEquals(List.of(), upstream());

        // Remove disposes the session: its follower unwatches, the tile closes, and the warship asks again within 100 ticks.
        third.send(new Watch(15).toBytes());
        host.tick(1);
        upstream();
        WarshipMediaClient.clear(copy.getId(), copy.getUUID(), 5);
        assertEquals(List.of(new Unwatch(15)), upstream());
        assertTrue(tile.isRemoved());
        assertThrows(IllegalStateException.class, () -> WarshipMediaClient.bridge(tile));
        host.tick(100);
        assertEquals(1, sent(Request.class).stream().filter(r -> !r.editor() && r.address().entityId() == copy.getId()).count());
    }
}
