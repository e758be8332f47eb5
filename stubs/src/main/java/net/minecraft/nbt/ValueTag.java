// Stand-in for Minecraft's primitive NBT tags (ByteTag, IntTag, LongTag, FloatTag, DoubleTag, StringTag, arrays) in one value type.
package net.minecraft.nbt;

record ValueTag(byte id, Object value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return value instanceof int[] a ? new ValueTag(id, a.clone()) : value instanceof byte[] b ? new ValueTag(id, b.clone()) : this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && java.util.Objects.deepEquals(t.value, value);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(new Object[] {id, value});
    }

    @Override
    public String toString() {
        return value instanceof String s ? "\"" + s + "\"" : value instanceof int[] a ? java.util.Arrays.toString(a) : String.valueOf(value);
    }
}
