package dev.jalvevan.media;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jalvevan.media.WarshipMediaState.Entry;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class WarshipMediaStateTest {
    private static final UUID ANN = UUID.randomUUID();

    private static WarshipMediaState state(String url, List<Entry> playlist) {
        return new WarshipMediaState(url, playlist, 0, null, 100, 5, 20, false, true, true, false, 0);
    }

    private static List<Entry> entries(int count, String url) {
        return Collections.nCopies(count, new Entry(url, 0, null));
    }

    @Test
    void urlsAreBoundedByLengthCharactersAndOneSharedByteBudget() {
        String longest = "http://h/" + "a".repeat(WarshipMediaState.MAX_URL_LENGTH - 9);
        assertDoesNotThrow(() -> state(longest, List.of()));
        assertThrows(IllegalArgumentException.class, () -> state(longest + "a", List.of()));
        assertThrows(IllegalArgumentException.class, () -> state("http://h/\n", List.of()));
        assertThrows(IllegalArgumentException.class, () -> new Entry("", 0, null));
        assertThrows(IllegalArgumentException.class, () -> new Entry("http://h/", -1, null));
        assertThrows(IllegalArgumentException.class, () -> new Entry("http://h/", WarshipMediaState.MAX_SOURCE_INDEX + 1, null));
        // 8 x 2048 ASCII bytes fill the 16 KiB budget exactly; one more byte anywhere is over it.
        assertDoesNotThrow(() -> state("", entries(8, longest)));
        assertThrows(IllegalArgumentException.class, () -> state("x", entries(8, longest)));
        // The budget counts UTF-8 bytes: three 2048-character URLs of 3-byte characters are over it.
        String wide = "\u20ac".repeat(WarshipMediaState.MAX_URL_LENGTH);
        assertThrows(IllegalArgumentException.class, () -> state(wide, entries(2, wide)));
        assertDoesNotThrow(() -> state("", entries(WarshipMediaState.MAX_PLAYLIST_ENTRIES, "http://h/")));
        assertThrows(IllegalArgumentException.class, () -> state("", entries(WarshipMediaState.MAX_PLAYLIST_ENTRIES + 1, "http://h/")));
    }

    @Test
    void numbersAreClampedIntoRange() {
        var s = new WarshipMediaState(null, entries(2, "http://h/"), 5, null, 200, 700, 600, false, false, true, false, -3);
        assertEquals(List.of("", 1, 120, 512, 512, 0L), List.of(s.url(), s.entryIndex(), s.volume(), s.minVolumeDistance(),
                s.maxVolumeDistance(), s.positionMillis()));
        s = new WarshipMediaState("http://top/", List.of(), 7, null, -1, 30, 20, false, false, true, false, 5);
        assertEquals(List.of(0, 0, 20, 20, "http://top/"), List.of(s.entryIndex(), s.volume(), s.minVolumeDistance(),
                s.maxVolumeDistance(), s.currentUrl()));
    }

    private static WarshipMediaState full() {
        return new WarshipMediaState("http://top/", List.of(new Entry("https://a/1", 3, ANN), new Entry("https://b/\u20ac", 0, null)),
                1, ANN, 42, 3, 9, true, false, true, true, 123_456L);
    }

    @Test
    void nbtRoundTripAndRejectedTags() {
        assertEquals(full(), WarshipMediaState.load(full().save()));
        var ownerless = state("http://top/", List.of());
        assertEquals(ownerless, WarshipMediaState.load(ownerless.save()));
        assertEquals(WarshipMediaState.defaults(), WarshipMediaState.load(new CompoundTag()));
        List<Consumer<CompoundTag>> broken = List.of(t -> t.putInt("version", 2), t -> t.remove("playlist"), t -> {
            var lists = new ListTag();
            lists.add(new ListTag());
            t.put("playlist", lists);
        }, t -> {
            var list = new ListTag();
            for (int i = 0; i < 9; i++) list.add(entry());
            t.put("playlist", list);
        }, t -> t.putString("url", "http://h/\u0007"));
        for (var breaker : broken) {
            CompoundTag tag = full().save();
            breaker.accept(tag);
            assertThrows(IllegalArgumentException.class, () -> WarshipMediaState.load(tag));
        }
    }

    private static CompoundTag entry() {
        var item = new CompoundTag();
        item.putString("url", "http://h/" + "a".repeat(2039));
        return item;
    }

    @Test
    void bufferRoundTripAndReadBudget() {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        full().write(buf);
        assertEquals(full(), WarshipMediaState.read(buf));
        assertEquals(0, buf.readableBytes());
        // Each 2048-character string passes readUtf's own limit, but together they are over the byte budget.
        String wide = "\u20ac".repeat(WarshipMediaState.MAX_URL_LENGTH);
        var over = new FriendlyByteBuf(Unpooled.buffer()).writeUtf(wide, 2048).writeVarInt(2);
        for (int i = 0; i < 2; i++) over.writeUtf(wide, 2048).writeVarInt(0).writeBoolean(false);
        assertThrows(IllegalArgumentException.class, () -> WarshipMediaState.read(over));
        var tooMany = new FriendlyByteBuf(Unpooled.buffer()).writeUtf("", 2048).writeVarInt(WarshipMediaState.MAX_PLAYLIST_ENTRIES + 1);
        assertThrows(IllegalArgumentException.class, () -> WarshipMediaState.read(tooMany));
    }
}
