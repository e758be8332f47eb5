// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: the game's wire format (varints, length-checked
// UTF-8 strings and byte arrays, UUIDs, enums, resource locations) over a real netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Wraps the buffer without extending ByteBuf, unlike Minecraft's FriendlyByteBuf, so only the
 * methods shown here exist.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public int readerIndex() {
        return source.readerIndex();
    }

    public FriendlyByteBuf readerIndex(int index) {
        source.readerIndex(index);
        return this;
    }

    public boolean release() {
        return source.release();
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long v) {
        source.writeLong(v);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    /** 7 bits per byte, low groups first, at most 5 bytes. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            // Throws IllegalArgumentException before a sixth byte is read; Minecraft's varint
            // reader reads that byte and then throws a plain RuntimeException.
            if (shift >= 35) throw new IllegalArgumentException("VarInt longer than 5 bytes");
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            source.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        source.writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong longer than 10 bytes");
            byte b = source.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    /** maxLength counts characters; the UTF-8 form may take at most three bytes per character. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (s.length() > maxLength || bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String of " + s.length() + " chars (" + bytes.length + " bytes) over the limit of " + maxLength + " chars");
        }
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        String s = new String(take(readVarInt(), maxLength * 3), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalArgumentException("String of " + s.length() + " chars over the limit of " + maxLength);
        return s;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray(int maxLength) {
        return take(readVarInt(), maxLength);
    }

    /** length bytes, refused when negative, over max or more than the buffer holds. */
    private byte[] take(int length, int max) {
        // Throws IllegalArgumentException where Minecraft's string and byte-array reads throw
        // netty's DecoderException, so handlers that catch DecoderException miss these.
        if (length < 0 || length > max || length > source.readableBytes()) {
            throw new IllegalArgumentException("Length " + length + " outside 0.." + Math.min(max, source.readableBytes()));
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf());
    }
}
