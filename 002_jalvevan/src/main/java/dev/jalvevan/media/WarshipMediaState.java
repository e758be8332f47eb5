/*
 * Holds one Warship audio source's settings as an immutable record. Its constructor clamps the
 * numeric fields and rejects oversized URLs or URLs with control characters, so any instance obeys
 * the same limits whichever path built it. Saved state goes through save and load as NBT, and
 * network state goes through write and read on a FriendlyByteBuf, where read must consume fields
 * in the order write emits them. Both decoders charge the top-level URL and each playlist URL
 * against one shared UTF-8 byte budget while they read, and the constructor checks that budget
 * again. currentUrl and currentSource use the playlist entry at entryIndex, or fall back to the
 * top-level url when the playlist is empty.
 */
package dev.jalvevan.media;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Complete, explicitly bounded Warship audio-source state.
 */
public record WarshipMediaState(String url, List<Entry> playlist, int entryIndex, UUID owner,
		int volume, int minVolumeDistance, int maxVolumeDistance, boolean paused, boolean loop, boolean active,
		boolean muted, long positionMillis) {
	/**
	 * Only save writes this number, and load rejects any other value; the network form carries no
	 * version.
	 */
	private static final int VERSION = 1;

	public static final int MAX_PLAYLIST_ENTRIES = 128;
	/**
	 * This limit counts UTF-16 chars through String.length, while MAX_TOTAL_URL_BYTES counts UTF-8
	 * bytes, so the two limits diverge for non-ASCII text.
	 */
	public static final int MAX_URL_LENGTH = 2_048;
	public static final int MAX_TOTAL_URL_BYTES = 16_384;
	public static final int MAX_SOURCE_INDEX = 65_535;
	public static final int MAX_VOLUME = 120;
	public static final int MAX_DISTANCE = 512;
	public enum Control { ACTIVE, MUTE, PAUSE, STOP, VOLUME, NEXT, PREVIOUS, LOOP, SEEK }

	/**
	 * The compact constructor turns a null url into "" and then rejects it, so a null url and an
	 * empty url both throw; source must lie in 0..65,535.
	 */
	public record Entry(String url, int source, UUID owner) {
		public Entry {
			url = checkedUrl(url);
			if (url.isEmpty()) {
				throw new IllegalArgumentException("Empty playlist URL");
			}

			if (source < 0 || source > MAX_SOURCE_INDEX) {
				throw new IllegalArgumentException("Invalid source index");
			}
		}
	}

	/**
	 * Clamps fields instead of rejecting them. For example, entryIndex 9 with 3 entries becomes 2,
	 * and an empty playlist forces it to 0. List.copyOf makes the playlist unmodifiable and throws
	 * on null elements.
	 */
	public WarshipMediaState {
		url = checkedUrl(url);
		Objects.requireNonNull(playlist, "playlist");
		if (playlist.size() > MAX_PLAYLIST_ENTRIES) {
			throw new IllegalArgumentException("Playlist too large");
		}

		playlist = List.copyOf(playlist);
		// The top-level url is charged first and each entry takes from what is left. For example,
		// a 1,000-byte url leaves 15,384 bytes for all playlist URLs combined, and going over
		// throws.
		int remaining = MAX_TOTAL_URL_BYTES - utf8Length(url);
		for (var entry : playlist) {
			remaining = consumeUrlBudget(entry.url(), remaining);
		}
		entryIndex = playlist.isEmpty() ? 0 : Math.clamp(entryIndex, 0, playlist.size() - 1);
		volume = Math.clamp(volume, 0, MAX_VOLUME);
		// maxVolumeDistance must be clamped first because it bounds minVolumeDistance. For
		// example, min 40 and max 20 end as 20 and 20, and max 600 becomes 512.
		maxVolumeDistance = Math.clamp(maxVolumeDistance, 0, MAX_DISTANCE);
		minVolumeDistance = Math.clamp(minVolumeDistance, 0, maxVolumeDistance);
		positionMillis = Math.max(0, positionMillis);
	}

	/**
	 * A null value becomes "". Any ISO control code point, such as a tab or newline, is rejected,
	 * and length is measured in chars.
	 */
	private static String checkedUrl(String value) {
		if (value == null) {
			return "";
		}

		if (value.length() > MAX_URL_LENGTH) {
			throw new IllegalArgumentException("URL too long");
		}

		if (value.codePoints().anyMatch(Character::isISOControl)) {
			throw new IllegalArgumentException("Control character in URL");
		}

		return value;
	}

	private static int utf8Length(String value) {
		return value.getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * Returns the budget left after this URL, or throws when the URL's UTF-8 size exceeds it.
	 */
	private static int consumeUrlBudget(String value, int remaining) {
		int length = utf8Length(value);
		if (length > remaining) {
			throw new IllegalArgumentException("Media URLs exceed byte budget");
		}

		return remaining - length;
	}

	/**
	 * Peeks at the VarInt length prefix that readUtf also consumes and rejects it against the
	 * remaining budget before any string is decoded. It then rewinds the reader index so readUtf
	 * reads the prefix itself.
	 */
	private static String readUrl(FriendlyByteBuf buffer, int remaining) {
		int start = buffer.readerIndex();
		int length = buffer.readVarInt();
		if (length < 0 || length > remaining) {
			throw new IllegalArgumentException("Media URLs exceed byte budget");
		}

		buffer.readerIndex(start);
		return checkedUrl(buffer.readUtf(MAX_URL_LENGTH));
	}

	/**
	 * The defaults have no URL, no playlist and no owner, volume 100, distances 5 to 20, and loop
	 * and active switched on.
	 */
	public static WarshipMediaState defaults() {
		return new WarshipMediaState("", List.of(), 0, null, 100, 5, 20, false, true, true, false, 0);
	}

	public String currentUrl() {
		return playlist.isEmpty() ? url : playlist.get(entryIndex).url();
	}

	public int currentSource() {
		return playlist.isEmpty() ? 0 : playlist.get(entryIndex).source();
	}

	/**
	 * Builds the copy through the constructor, so a negative position is stored as 0.
	 */
	public WarshipMediaState withPosition(long position) {
		return new WarshipMediaState(url, playlist, entryIndex, owner, volume, minVolumeDistance,
				maxVolumeDistance, paused, loop, active, muted, position);
	}

	/**
	 * Owner keys are left out when the owner is null, and uuid() turns their absence back into
	 * null on load.
	 */
	public CompoundTag save() {
		var tag = new CompoundTag();
		tag.putInt("version", VERSION);
		tag.putString("url", url);
		var entries = new ListTag();
		for (var entry : playlist) {
			var item = new CompoundTag();
			item.putString("url", entry.url());
			item.putInt("source", entry.source());
			if (entry.owner() != null) {
				item.putUUID("owner", entry.owner());
			}

			entries.add(item);
		}

		tag.put("playlist", entries);
		tag.putInt("index", entryIndex);
		if (owner != null) {
			tag.putUUID("owner", owner);
		}

		tag.putInt("volume", volume);
		tag.putInt("minDistance", minVolumeDistance);
		tag.putInt("maxDistance", maxVolumeDistance);
		tag.putBoolean("paused", paused);
		tag.putBoolean("loop", loop);
		tag.putBoolean("active", active);
		tag.putBoolean("muted", muted);
		tag.putLong("position", positionMillis);
		return tag;
	}

	public static WarshipMediaState load(CompoundTag tag) {
		// An empty tag, such as the fresh compound WarshipMediaMixin starts with, yields defaults.
		// Otherwise a missing version reads as 0 and is rejected.
		if (tag.isEmpty()) {
			return defaults();
		}

		if (tag.getInt("version") != VERSION) {
			throw new IllegalArgumentException("Unsupported media state version");
		}

		// The playlist must be a ListTag of compounds with at most 128 items; an empty list skips
		// the element-type check.
		if (!(tag.get("playlist") instanceof ListTag list) || list.size() > MAX_PLAYLIST_ENTRIES
				|| (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) {
			throw new IllegalArgumentException("Invalid playlist");
		}

		String url = checkedUrl(tag.getString("url"));
		int remaining = consumeUrlBudget(url, MAX_TOTAL_URL_BYTES);
		var playlist = new ArrayList<Entry>(list.size());
		for (int i = 0; i < list.size(); i++) {
			var item = list.getCompound(i);
			String entryUrl = checkedUrl(item.getString("url"));
			remaining = consumeUrlBudget(entryUrl, remaining);
			// Entry rejects an empty url and a source outside 0..65,535, so a bad item fails the
			// whole load.
			playlist.add(new Entry(entryUrl, item.getInt("source"), uuid(item)));
		}

		// Missing numeric or boolean keys read as 0 or false and then pass through the
		// constructor's clamps.
		return new WarshipMediaState(url, playlist, tag.getInt("index"), uuid(tag), tag.getInt("volume"),
				tag.getInt("minDistance"), tag.getInt("maxDistance"), tag.getBoolean("paused"), tag.getBoolean("loop"),
				tag.getBoolean("active"), tag.getBoolean("muted"), tag.getLong("position"));
	}

	private static UUID uuid(CompoundTag tag) {
		return tag.hasUUID("owner") ? tag.getUUID("owner") : null;
	}

	/**
	 * Read consumes fields in this order, so any change here must be mirrored in read.
	 */
	public void write(FriendlyByteBuf buffer) {
		buffer.writeUtf(url, MAX_URL_LENGTH);
		buffer.writeVarInt(playlist.size());
		for (var entry : playlist) {
			buffer.writeUtf(entry.url(), MAX_URL_LENGTH);
			buffer.writeVarInt(entry.source());
			writeOwner(buffer, entry.owner());
		}

		buffer.writeVarInt(entryIndex);
		writeOwner(buffer, owner);
		buffer.writeVarInt(volume);
		buffer.writeVarInt(minVolumeDistance);
		buffer.writeVarInt(maxVolumeDistance);
		buffer.writeBoolean(paused);
		buffer.writeBoolean(loop);
		buffer.writeBoolean(active);
		buffer.writeBoolean(muted);
		buffer.writeVarLong(positionMillis);
	}

	public static WarshipMediaState read(FriendlyByteBuf buffer) {
		String url = readUrl(buffer, MAX_TOTAL_URL_BYTES);
		int remaining = consumeUrlBudget(url, MAX_TOTAL_URL_BYTES);
		// The size is checked before the list is allocated, so a hostile count cannot force a
		// large allocation.
		int size = buffer.readVarInt();
		if (size < 0 || size > MAX_PLAYLIST_ENTRIES) {
			throw new IllegalArgumentException("Invalid playlist size");
		}

		var playlist = new ArrayList<Entry>(size);
		for (int i = 0; i < size; i++) {
			// Each URL's prefix is checked against the budget still left, so an oversized entry
			// fails before it is decoded.
			String entryUrl = readUrl(buffer, remaining);
			remaining = consumeUrlBudget(entryUrl, remaining);
			playlist.add(new Entry(entryUrl, buffer.readVarInt(), readOwner(buffer)));
		}

		// Java evaluates arguments left to right, so these reads follow write's order: index,
		// owner, volume, the two distances, then the four flags and the position.
		return new WarshipMediaState(url, playlist, buffer.readVarInt(), readOwner(buffer), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean(),
				buffer.readBoolean(), buffer.readBoolean(), buffer.readVarLong());
	}

	/**
	 * A presence boolean comes before the UUID, and readOwner expects exactly this layout.
	 */
	private static void writeOwner(FriendlyByteBuf buffer, UUID owner) {
		buffer.writeBoolean(owner != null);
		if (owner != null) {
			buffer.writeUUID(owner);
		}
	}

	private static UUID readOwner(FriendlyByteBuf buffer) {
		return buffer.readBoolean() ? buffer.readUUID() : null;
	}
}
