// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named NBT values; getters give 0/""/empty for absent or mistyped keys.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order, unlike Minecraft's CompoundTag, which stores its keys in a HashMap
     * with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new ValueTag(TAG_LONG, value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new ValueTag(TAG_FLOAT, value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new ValueTag(TAG_DOUBLE, value));
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(TAG_STRING, value));
    }

    /** Stored as an int array of four, as the game does. */
    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new ValueTag(TAG_INT_ARRAY, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof Number n ? n : null;
    }

    public byte getByte(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public int getInt(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String key) {
        Number n = number(key);
        return n == null ? 0 : n.longValue();
    }

    public float getFloat(String key) {
        Number n = number(key);
        return n == null ? 0 : n.floatValue();
    }

    public double getDouble(String key) {
        Number n = number(key);
        return n == null ? 0 : n.doubleValue();
    }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof String s ? s : "";
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = (int[]) ((ValueTag) tags.get(key)).value();
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** An absent or mistyped key gives a new empty compound that is not attached to this one. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map form, such as {a=1}, not the SNBT text that Minecraft's toString gives.
        return tags.toString();
    }
}
