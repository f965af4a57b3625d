// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer wrapper adding the game's var-ints, strings, UUIDs, positions and enums.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;

import java.util.UUID;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public int readVarInt() { return VarInt.read(source); }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value & 0xFFFFFFFFL);
        return this;
    }

    public long readVarLong() { return VarInt.readLong(source, 10); }

    public FriendlyByteBuf writeVarLong(long value) {
        VarInt.write(source, value);
        return this;
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) { return ByteBufCodecs.stringUtf8(maxLength).decode(source); }

    public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, 32767); }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        ByteBufCodecs.stringUtf8(maxLength).encode(source, value);
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // A bad ordinal throws DecoderException here. Minecraft's readEnum indexes the constants
        // array with no check, so it throws ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Invalid " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        // A null value throws EncoderException here. Minecraft's writeEnum calls ordinal() on it
        // directly, so it throws NullPointerException.
        if (value == null) throw new EncoderException("Null enum value");
        return writeVarInt(value.ordinal());
    }

    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int decrement) { return source.release(decrement); }

    // Every other buffer operation goes straight to the wrapped buffer.
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int newCapacity) { ByteBuf r = source.capacity(newCapacity); return r == source ? this : r; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder endianness) { ByteBuf r = source.order(endianness); return r == source ? this : r; }
    @Override public ByteBuf unwrap() { ByteBuf r = source.unwrap(); return r == source ? this : r; }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { ByteBuf r = source.asReadOnly(); return r == source ? this : r; }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int readerIndex) { ByteBuf r = source.readerIndex(readerIndex); return r == source ? this : r; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int writerIndex) { ByteBuf r = source.writerIndex(writerIndex); return r == source ? this : r; }
    @Override public ByteBuf setIndex(int readerIndex, int writerIndex) { ByteBuf r = source.setIndex(readerIndex, writerIndex); return r == source ? this : r; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int size) { return source.isReadable(size); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int size) { return source.isWritable(size); }
    @Override public ByteBuf clear() { ByteBuf r = source.clear(); return r == source ? this : r; }
    @Override public ByteBuf markReaderIndex() { ByteBuf r = source.markReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetReaderIndex() { ByteBuf r = source.resetReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf markWriterIndex() { ByteBuf r = source.markWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetWriterIndex() { ByteBuf r = source.resetWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf discardReadBytes() { ByteBuf r = source.discardReadBytes(); return r == source ? this : r; }
    @Override public ByteBuf discardSomeReadBytes() { ByteBuf r = source.discardSomeReadBytes(); return r == source ? this : r; }
    @Override public ByteBuf ensureWritable(int minWritableBytes) { ByteBuf r = source.ensureWritable(minWritableBytes); return r == source ? this : r; }
    @Override public int ensureWritable(int minWritableBytes, boolean force) { return source.ensureWritable(minWritableBytes, force); }
    @Override public boolean getBoolean(int index) { return source.getBoolean(index); }
    @Override public byte getByte(int index) { return source.getByte(index); }
    @Override public short getUnsignedByte(int index) { return source.getUnsignedByte(index); }
    @Override public short getShort(int index) { return source.getShort(index); }
    @Override public short getShortLE(int index) { return source.getShortLE(index); }
    @Override public int getUnsignedShort(int index) { return source.getUnsignedShort(index); }
    @Override public int getUnsignedShortLE(int index) { return source.getUnsignedShortLE(index); }
    @Override public int getMedium(int index) { return source.getMedium(index); }
    @Override public int getMediumLE(int index) { return source.getMediumLE(index); }
    @Override public int getUnsignedMedium(int index) { return source.getUnsignedMedium(index); }
    @Override public int getUnsignedMediumLE(int index) { return source.getUnsignedMediumLE(index); }
    @Override public int getInt(int index) { return source.getInt(index); }
    @Override public int getIntLE(int index) { return source.getIntLE(index); }
    @Override public long getUnsignedInt(int index) { return source.getUnsignedInt(index); }
    @Override public long getUnsignedIntLE(int index) { return source.getUnsignedIntLE(index); }
    @Override public long getLong(int index) { return source.getLong(index); }
    @Override public long getLongLE(int index) { return source.getLongLE(index); }
    @Override public char getChar(int index) { return source.getChar(index); }
    @Override public float getFloat(int index) { return source.getFloat(index); }
    @Override public double getDouble(int index) { return source.getDouble(index); }
    @Override public ByteBuf getBytes(int index, ByteBuf dst) { ByteBuf r = source.getBytes(index, dst); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, ByteBuf dst, int length) { ByteBuf r = source.getBytes(index, dst, length); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) { ByteBuf r = source.getBytes(index, dst, dstIndex, length); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, byte[] dst) { ByteBuf r = source.getBytes(index, dst); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) { ByteBuf r = source.getBytes(index, dst, dstIndex, length); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, java.nio.ByteBuffer dst) { ByteBuf r = source.getBytes(index, dst); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException { ByteBuf r = source.getBytes(index, out, length); return r == source ? this : r; }
    @Override public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.getBytes(index, out, length); }
    @Override public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.getBytes(index, out, position, length); }
    @Override public CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) { return source.getCharSequence(index, length, charset); }
    @Override public ByteBuf setBoolean(int index, boolean value) { ByteBuf r = source.setBoolean(index, value); return r == source ? this : r; }
    @Override public ByteBuf setByte(int index, int value) { ByteBuf r = source.setByte(index, value); return r == source ? this : r; }
    @Override public ByteBuf setShort(int index, int value) { ByteBuf r = source.setShort(index, value); return r == source ? this : r; }
    @Override public ByteBuf setShortLE(int index, int value) { ByteBuf r = source.setShortLE(index, value); return r == source ? this : r; }
    @Override public ByteBuf setMedium(int index, int value) { ByteBuf r = source.setMedium(index, value); return r == source ? this : r; }
    @Override public ByteBuf setMediumLE(int index, int value) { ByteBuf r = source.setMediumLE(index, value); return r == source ? this : r; }
    @Override public ByteBuf setInt(int index, int value) { ByteBuf r = source.setInt(index, value); return r == source ? this : r; }
    @Override public ByteBuf setIntLE(int index, int value) { ByteBuf r = source.setIntLE(index, value); return r == source ? this : r; }
    @Override public ByteBuf setLong(int index, long value) { ByteBuf r = source.setLong(index, value); return r == source ? this : r; }
    @Override public ByteBuf setLongLE(int index, long value) { ByteBuf r = source.setLongLE(index, value); return r == source ? this : r; }
    @Override public ByteBuf setChar(int index, int value) { ByteBuf r = source.setChar(index, value); return r == source ? this : r; }
    @Override public ByteBuf setFloat(int index, float value) { ByteBuf r = source.setFloat(index, value); return r == source ? this : r; }
    @Override public ByteBuf setDouble(int index, double value) { ByteBuf r = source.setDouble(index, value); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, ByteBuf src) { ByteBuf r = source.setBytes(index, src); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, ByteBuf src, int length) { ByteBuf r = source.setBytes(index, src, length); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) { ByteBuf r = source.setBytes(index, src, srcIndex, length); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, byte[] src) { ByteBuf r = source.setBytes(index, src); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) { ByteBuf r = source.setBytes(index, src, srcIndex, length); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int index, java.nio.ByteBuffer src) { ByteBuf r = source.setBytes(index, src); return r == source ? this : r; }
    @Override public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.setBytes(index, in, length); }
    @Override public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.setBytes(index, in, position, length); }
    @Override public ByteBuf setZero(int index, int length) { ByteBuf r = source.setZero(index, length); return r == source ? this : r; }
    @Override public int setCharSequence(int index, CharSequence sequence, java.nio.charset.Charset charset) { return source.setCharSequence(index, sequence, charset); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int length) { ByteBuf r = source.readBytes(length); return r == source ? this : r; }
    @Override public ByteBuf readSlice(int length) { ByteBuf r = source.readSlice(length); return r == source ? this : r; }
    @Override public ByteBuf readRetainedSlice(int length) { ByteBuf r = source.readRetainedSlice(length); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf dst) { ByteBuf r = source.readBytes(dst); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf dst, int length) { ByteBuf r = source.readBytes(dst, length); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) { ByteBuf r = source.readBytes(dst, dstIndex, length); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] dst) { ByteBuf r = source.readBytes(dst); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] dst, int dstIndex, int length) { ByteBuf r = source.readBytes(dst, dstIndex, length); return r == source ? this : r; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer dst) { ByteBuf r = source.readBytes(dst); return r == source ? this : r; }
    @Override public ByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException { ByteBuf r = source.readBytes(out, length); return r == source ? this : r; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return source.readBytes(out, length); }
    @Override public CharSequence readCharSequence(int length, java.nio.charset.Charset charset) { return source.readCharSequence(length, charset); }
    @Override public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return source.readBytes(out, position, length); }
    @Override public ByteBuf skipBytes(int length) { ByteBuf r = source.skipBytes(length); return r == source ? this : r; }
    @Override public ByteBuf writeBoolean(boolean value) { ByteBuf r = source.writeBoolean(value); return r == source ? this : r; }
    @Override public ByteBuf writeByte(int value) { ByteBuf r = source.writeByte(value); return r == source ? this : r; }
    @Override public ByteBuf writeShort(int value) { ByteBuf r = source.writeShort(value); return r == source ? this : r; }
    @Override public ByteBuf writeShortLE(int value) { ByteBuf r = source.writeShortLE(value); return r == source ? this : r; }
    @Override public ByteBuf writeMedium(int value) { ByteBuf r = source.writeMedium(value); return r == source ? this : r; }
    @Override public ByteBuf writeMediumLE(int value) { ByteBuf r = source.writeMediumLE(value); return r == source ? this : r; }
    @Override public ByteBuf writeInt(int value) { ByteBuf r = source.writeInt(value); return r == source ? this : r; }
    @Override public ByteBuf writeIntLE(int value) { ByteBuf r = source.writeIntLE(value); return r == source ? this : r; }
    @Override public ByteBuf writeLong(long value) { ByteBuf r = source.writeLong(value); return r == source ? this : r; }
    @Override public ByteBuf writeLongLE(long value) { ByteBuf r = source.writeLongLE(value); return r == source ? this : r; }
    @Override public ByteBuf writeChar(int value) { ByteBuf r = source.writeChar(value); return r == source ? this : r; }
    @Override public ByteBuf writeFloat(float value) { ByteBuf r = source.writeFloat(value); return r == source ? this : r; }
    @Override public ByteBuf writeDouble(double value) { ByteBuf r = source.writeDouble(value); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf src) { ByteBuf r = source.writeBytes(src); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf src, int length) { ByteBuf r = source.writeBytes(src, length); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) { ByteBuf r = source.writeBytes(src, srcIndex, length); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(byte[] src) { ByteBuf r = source.writeBytes(src); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(byte[] src, int srcIndex, int length) { ByteBuf r = source.writeBytes(src, srcIndex, length); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer src) { ByteBuf r = source.writeBytes(src); return r == source ? this : r; }
    @Override public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return source.writeBytes(in, length); }
    @Override public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return source.writeBytes(in, position, length); }
    @Override public ByteBuf writeZero(int length) { ByteBuf r = source.writeZero(length); return r == source ? this : r; }
    @Override public int writeCharSequence(CharSequence sequence, java.nio.charset.Charset charset) { return source.writeCharSequence(sequence, charset); }
    @Override public int indexOf(int fromIndex, int toIndex, byte value) { return source.indexOf(fromIndex, toIndex, value); }
    @Override public int bytesBefore(byte value) { return source.bytesBefore(value); }
    @Override public int bytesBefore(int length, byte value) { return source.bytesBefore(length, value); }
    @Override public int bytesBefore(int index, int length, byte value) { return source.bytesBefore(index, length, value); }
    @Override public int forEachByte(io.netty.util.ByteProcessor processor) { return source.forEachByte(processor); }
    @Override public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByte(index, length, processor); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(processor); }
    @Override public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(index, length, processor); }
    @Override public ByteBuf copy() { ByteBuf r = source.copy(); return r == source ? this : r; }
    @Override public ByteBuf copy(int index, int length) { ByteBuf r = source.copy(index, length); return r == source ? this : r; }
    @Override public ByteBuf slice() { ByteBuf r = source.slice(); return r == source ? this : r; }
    @Override public ByteBuf retainedSlice() { ByteBuf r = source.retainedSlice(); return r == source ? this : r; }
    @Override public ByteBuf slice(int index, int length) { ByteBuf r = source.slice(index, length); return r == source ? this : r; }
    @Override public ByteBuf retainedSlice(int index, int length) { ByteBuf r = source.retainedSlice(index, length); return r == source ? this : r; }
    @Override public ByteBuf duplicate() { ByteBuf r = source.duplicate(); return r == source ? this : r; }
    @Override public ByteBuf retainedDuplicate() { ByteBuf r = source.retainedDuplicate(); return r == source ? this : r; }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int index, int length) { return source.nioBuffer(index, length); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int index, int length) { return source.internalNioBuffer(index, length); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int index, int length) { return source.nioBuffers(index, length); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset charset) { return source.toString(charset); }
    @Override public String toString(int index, int length, java.nio.charset.Charset charset) { return source.toString(index, length, charset); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object obj) { return source.equals(obj); }
    @Override public int compareTo(ByteBuf buffer) { return source.compareTo(buffer); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int increment) { ByteBuf r = source.retain(increment); return r == source ? this : r; }
    @Override public ByteBuf retain() { ByteBuf r = source.retain(); return r == source ? this : r; }
    @Override public ByteBuf touch() { ByteBuf r = source.touch(); return r == source ? this : r; }
    @Override public ByteBuf touch(Object hint) { ByteBuf r = source.touch(hint); return r == source ? this : r; }
}
