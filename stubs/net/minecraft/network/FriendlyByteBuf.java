// Stand-in for Minecraft 1.21.1 (net.minecraft), not part of the mod: only what Colony Horizons calls.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;

/** Game data types over a netty buffer. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }
    public boolean release() { return source.release(); }
    public int readableBytes() { return source.readableBytes(); }
    public int writerIndex() { return source.writerIndex(); }
    public int readerIndex() { return source.readerIndex(); }

    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { source.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        source.writeByte(v);
        return this;
    }
    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((shift += 7) > 35) throw new IllegalArgumentException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public FriendlyByteBuf writeVarIntArray(int[] values) { writeVarInt(values.length); for (int v : values) writeVarInt(v); return this; }
    public int[] readVarIntArray(int max) {
        int n = readVarInt();
        // Checks here throw IllegalArgumentException, where Minecraft throws netty's
        // DecoderException or EncoderException.
        if (n > max) throw new IllegalArgumentException("VarIntArray with size " + n + " is bigger than allowed " + max);
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Only the char count is checked here; Minecraft also rejects text whose UTF-8 bytes
        // exceed three per allowed char.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }
    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, 32767); }
    public String readUtf(int maxLength) {
        int n = readVarInt();
        // There is no check that n bytes are readable, unlike Minecraft; a short buffer fails in
        // netty's readCharSequence with IndexOutOfBoundsException instead.
        if (n > maxLength * 3 || n < 0) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        String text = source.readCharSequence(n, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
    public String readUtf() { return readUtf(32767); }

    public FriendlyByteBuf writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

    /** Writes the tag with its type id and no name (TAG_END for null). */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            if (tag == null) { out.writeByte(Tag.TAG_END); return this; }
            out.writeByte(tag.getId());
            tag.write(out);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag readNbt() {
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            byte id = in.readByte();
            if (id == Tag.TAG_END) return null;
            // A non-compound root is rejected by its id before its payload is read, where
            // Minecraft reads the whole tag first and then rejects it.
            if (id != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Root tag must be a compound tag, was " + id);
            return (CompoundTag) Tag.read(id, in, NbtAccounter.create(2097152L));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
