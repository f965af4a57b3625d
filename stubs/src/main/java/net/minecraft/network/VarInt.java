// Stand-in for Minecraft's VarInt/VarLong: seven bits a byte, high bit set while more follow.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarInt {
    private VarInt() {
    }

    /**
     * Takes a long, unlike Minecraft's int VarInt.write, so a negative int passed in writes ten
     * bytes rather than five.
     */
    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }

    public static long readLong(ByteBuf buf, int maxBytes) {
        long value = 0;
        for (int shift = 0, read = 0; ; shift += 7) {
            if (++read > maxBytes) throw new DecoderException("VarInt too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public static int read(ByteBuf buf) {
        return (int) readLong(buf, 5);
    }
}
