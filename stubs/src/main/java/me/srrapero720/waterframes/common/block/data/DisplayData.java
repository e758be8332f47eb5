// Stand-in for WaterFrames' me.srrapero720.waterframes.common.block.data.DisplayData: what a display shows and how.
// A playlist travels as text: one entry per line (joined by '\n'), each `url<TAB>source<TAB>owner-uuid-or-empty`.
package me.srrapero720.waterframes.common.block.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.Util;

public class DisplayData {
    public String url;
    public List<Entry> playlist = new ArrayList<>();
    public int entryIndex;
    public UUID uuid = Util.NIL_UUID;
    public int volume = 100;
    public int minVolumeDistance = 5;
    public int maxVolumeDistance = 20;
    public boolean paused;
    public boolean loop = true;
    public boolean active = true;
    public boolean muted;
    public boolean lit;
    public float audioOffset;

    public record Entry(String url, int source, UUID owner) {}

    /** The playing URL: the selected playlist entry's, else url (may be null). */
    public String getUrl() {
        return playlist.isEmpty() ? url : selected().url();
    }

    public int getSource() {
        return playlist.isEmpty() ? 0 : selected().source();
    }

    private Entry selected() {
        return playlist.get(Math.clamp(entryIndex, 0, playlist.size() - 1));
    }

    public static String composePlaylist(List<Entry> entries) {
        return entries.stream().map(e -> e.url() + "\t" + e.source() + "\t" + (e.owner() == null ? "" : e.owner()))
                .collect(Collectors.joining("\n"));
    }

    /** Reads composePlaylist's text; a malformed line throws IllegalArgumentException. */
    public static List<Entry> decomposePlaylist(String encoded) {
        List<Entry> entries = new ArrayList<>();
        if (encoded.isEmpty()) return entries;
        for (String line : encoded.split("\n", -1)) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 3) throw new IllegalArgumentException("Malformed playlist entry: " + line);
            entries.add(new Entry(fields[0], Integer.parseInt(fields[1]), fields[2].isEmpty() ? null : UUID.fromString(fields[2])));
        }
        return entries;
    }
}
