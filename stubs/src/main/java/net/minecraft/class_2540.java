package net.minecraft;

import java.util.Arrays;

/** Stand-in for Minecraft's PacketByteBuf (class_2540): bytes written at the end, read from the front. */
public class class_2540 {
    private byte[] bytes = new byte[0];
    private int readerIndex;

    /** writeBytes */
    public class_2540 method_52983(byte[] src) {
        int end = bytes.length;
        bytes = Arrays.copyOf(bytes, end + src.length);
        System.arraycopy(src, 0, bytes, end, src.length);
        return this;
    }

    /** readBytes */
    public class_2540 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) throw new IndexOutOfBoundsException("only " + readableBytes() + " bytes readable");
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    public int readableBytes() { return bytes.length - readerIndex; }
}
