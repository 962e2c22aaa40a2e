/*
 * Encodes and decodes primitives and strings as compact byte sequences. Ints and longs can be
 * written as little-endian base-128 varints: seven payload bits per byte, with the high bit set
 * while more bytes follow. Longs and doubles can also be written as fixed 8-byte big-endian
 * values, booleans take one byte, and strings are a varint byte length followed by UTF-8-style
 * bytes. Writers append to a growable Buffer, while readers take an array and an offset. Reader
 * keeps a cursor that advances by each value's encoded size, so values must be read in the order
 * they were written.
 */
package os.serial.internal;

public class Bytes {
    private static char[] Hex = "0123456789ABCDEF".toCharArray();

    /**
     * Cursor over a byte array where each read advances pos by the bytes it consumed; reading past
     * the end throws ArrayIndexOutOfBoundsException.
     */
    public static class Reader {
        private int pos = 0;
        private final byte[] bytes;

        public Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        public int Int() {
            int value = int_read(bytes,pos);
            // Advances by the size of the value's minimal re-encoding, which matches what wInt
            // writes; for example, 300 was written as two bytes, so pos moves 2.
            pos += int_size(value);
            return value;
        }
        public String utf8() {
            String str = utf8_read(bytes,pos);
            // utf8_size re-reads the length prefix, so pos skips both the prefix and the payload.
            pos += utf8_size(bytes,pos);
            return str;
        }
    }

    /**
     * Growable byte sink in which index counts the valid bytes and array may be longer than that.
     */
    public static class Buffer {
        public byte[] array = new byte[256];
        public int index = 0;

        public void add(byte b) {
            ensureSize(index + 1);
            array[index++] = b;
        }

        /**
         * Writes without a capacity check, so callers must reserve space with needs first, as
         * long_write does.
         */
        public void put(byte b) {
            array[index++] = b;
        }

        /**
         * Returns a trimmed copy holding only the first index bytes.
         */
        public byte[] bytes() {
            byte[] b = new byte[index];
            System.arraycopy(array, 0, b, 0, index);
            return b;
        }

        private void ensureSize(int i) {
            if (i > array.length) increaseSize(i);
        }

        public void needs(int needs) {
            int i = index + needs;
            if (i > array.length) increaseSize(i);
        }

        /**
         * Doubles capacity until it reaches i; for example, a length of 256 needing 600 grows to
         * 512, then 1024. Only the first index bytes are copied.
         */
        private void increaseSize(final int i) {
            int size = array.length * 2;
            while (i > size) size *= 2;
            final byte[] b = new byte[size];
            System.arraycopy(array, 0, b, 0, index);
            array = b;
        }
    }

    public static void boolean_write(Buffer buf, boolean v) {
        if (v) buf.add((byte) 0x01);
        else buf.add((byte) 0x00);
    }

    public static boolean boolean_read(byte[] b, int offset) {
        // Any nonzero byte reads as true, not just 0x01.
        return b[offset] != 0x00;
    }

    public static double double_read(byte[] b, int offset) {
        return Double.longBitsToDouble(long_read(b, offset));
    }

    public static void double_write(Buffer buf, double v) {
        long_write(buf, Double.doubleToLongBits(v));
    }

    /**
     * Reads an int varint and reinterprets its bits as a float, which is then widened to double.
     */
    public static double float_read(byte[] b, int offset) {
        return Float.intBitsToFloat(int_read(b, offset));
    }

    /**
     * Accumulates 7 bits per byte, lowest group first, and i steps through 0, 7, 14, 21, 28, so at
     * most five bytes are read. For example, bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300. A fifth
     * byte that still has its continuation bit set throws Error.
     */
    public static int int_read(byte[] b, int offset) {
        int n = 0;
        for (int i = 0; i < 32; i += 7) {
            final int v = b[offset++] & 0xFF;

            n |= (v & 0x7F) << i;
            if ((v & 0x80) == 0) return n;
        }
        throw new Error("Malformed var int");
    }

    /**
     * Counts the bytes of the varint starting at offset; a byte that is non-negative as a signed
     * Java byte has its high bit clear and ends the value.
     */
    public static int int_size(byte[] bytes, int offset) {
        if(bytes[offset] >= 0) return 1;
        offset += 1;
        if(bytes[offset] >= 0) return 2;
        offset += 1;
        if(bytes[offset] >= 0) return 3;
        offset += 1;
        if(bytes[offset] >= 0) return 4;
        offset += 1;
        if(bytes[offset] >= 0) return 5;
        throw new Error("Malformed var int");
    }

    /**
     * Returns the size wInt would produce; each extra byte admits 7 more bits, and any negative
     * value has high bits set, so it takes 5.
     */
    public static int int_size(int value) {
        if((value & ~0x7F) == 0) return 1;
        if((value & ~0x3FFF) == 0) return 2;
        if((value & ~0x1FFFFF) == 0) return 3;
        if((value & ~0xFFFFFFF) == 0) return 4;
        return 5;
    }

    /**
     * Writes into an existing array that does not grow, so the caller must leave room for up to
     * five bytes.
     */
    public static void int_write(byte[] bytes, int offset, int value) {
        while (true) {
            if ((value & ~0x7F) == 0) {
                bytes[offset++] = (byte) value;
                return;
            }
            bytes[offset++] = (byte) (value & 0x7F | 0x80);
            // Unsigned shift so negative values still terminate; for example, -1 becomes four 0xFF
            // bytes followed by 0x0F.
            value >>>= 7;
        }
    }

    public static void wInt(Buffer buf, int value) {
        while (true) {
            if ((value & ~0x7F) == 0) {
                buf.add((byte) value);
                return;
            }
            buf.add((byte) (value & 0x7F | 0x80));
            value >>>= 7;
        }
    }

    /**
     * Big-endian counterpart of long_write; the first byte needs no mask because shifting by 56
     * discards its sign-extended bits.
     */
    public static long long_read(byte[] b, int offset) {
        return ((long) b[offset++] << 56) |
                (((long) b[offset++] & 0xFF) << 48) |
                (((long) b[offset++] & 0xFF) << 40) |
                (((long) b[offset++] & 0xFF) << 32) |
                (((long) b[offset++] & 0xFF) << 24) |
                ((b[offset++] & 0xFF) << 16) |
                ((b[offset++] & 0xFF) << 8) |
                 (b[offset] & 0xFF);
    }

    public static void long_write(Buffer buf, long value) {
        // Reserves all eight bytes at once so the following unchecked put calls stay in bounds.
        buf.needs(8);
        buf.put((byte) (value >> 56));
        buf.put((byte) (value >> 48));
        buf.put((byte) (value >> 40));
        buf.put((byte) (value >> 32));
        buf.put((byte) (value >> 24));
        buf.put((byte) (value >> 16));
        buf.put((byte) (value >> 8));
        buf.put((byte) (value));
    }

    /**
     * Same scheme as int_read over up to ten bytes, with shifts from 0 to 63; casting to long
     * before the shift keeps groups above bit 31.
     */
    public static long longVar_read(byte[] b, int offset) {
        long n = 0;
        for (int i = 0; i < 64; i += 7) {
            final int a = b[offset++] & 0xFF;
            n |= ((long)(a & 0x7F)) << i;
            if ((a & 0x80) == 0) return n;
        }
        throw new Error("Malformed var long");
    }

    /**
     * Negative longs have bit 63 set and therefore need 10 bytes.
     */
    public static int longVar_size(long value) {
        if ((value & ~0x7FL) == 0) return 1;
        if ((value & ~0x3FFFL) == 0) return 2;
        if ((value & ~0x1FFFFFL) == 0) return 3;
        if ((value & ~0xFFFFFFFL) == 0) return 4;
        if ((value & ~0x7FFFFFFFFL) == 0) return 5;
        if ((value & ~0x3FFFFFFFFFFL) == 0) return 6;
        if ((value & ~0x1FFFFFFFFFFFFL) == 0) return 7;
        if ((value & ~0xFFFFFFFFFFFFFFL) == 0) return 8;
        if ((value & ~0x7FFFFFFFFFFFFFFFL) == 0) return 9;
        return 10;
    }

    /**
     * Returns the offset just past the varint, not its length.
     */
    public static int longVar_skip(byte[] b, int offset) {
        for (int i = 0; i < 64; i += 7) {
            if ((b[offset++] & 0x80) == 0) return offset;
        }
        throw new Error("Malformed var long");
    }

    public static void longVar_write(Buffer buf, long value) {
        while (true) {
            if ((value & ~0x7FL) == 0) {
                buf.add((byte) value);
                return;
            }
            buf.add((byte) (value & 0x7FL | 0x80L));
            value >>>= 7;
        }
    }

    /**
     * Returns the offset after the last byte written, so further writes can continue from it.
     */
    public static int longVar_write(byte[] bytes, int offset, long value) {
        while (true) {
            if ((value & ~0x7FL) == 0) {
                bytes[offset++] = (byte) value;
                return offset;
            }
            bytes[offset++] = (byte) (value & 0x7FL | 0x80L);
            value >>>= 7;
        }
    }

    /**
     * Decodes in two passes. The first counts chars from lead-byte high nibbles to size the array,
     * and the second decodes them while checking that continuation bytes start with bits 10.
     * Four-byte lead bytes (nibble 15) and stray continuation bytes are rejected with
     * IllegalArgumentException.
     */
    public static String utf8_read(byte[] b, int offset) {
        final int len   = int_read(b, offset);
        // Skips the length prefix; len counts bytes, not chars.
        offset += int_size(b, offset);
        final int end = offset + len;
        int size = 0;
        for (int p = offset; p < end; size++) {
            switch ((b[p]&255) >> 4) {
                case  0: // 0000,0111
                case  1:
                case  2:
                case  3:
                case  4:
                case  5:
                case  6:
                case  7:
                    p++;
                    break;
                case 12: // 1100,1101
                case 13:
                    p+=2;
                    break;
                case 14:
                    p+=3;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        final char[] c = new char[size];
        int i = 0;
        while (offset < end) {
            final int a = b[offset++]&255;
            switch (a >> 4) {
                case  0: // 0000,0111
                case  1:
                case  2:
                case  3:
                case  4:
                case  5:
                case  6:
                case  7: // single char
                    c[i++] = (char) a;
                    break;
                case 12: // 1100,1101
                case 13:
                    final byte b2 = b[offset++];
                    if ((b2 & 0xC0) != 0x80) throw new IllegalArgumentException();
                    c[i++] = (char) (((a & 0x1F) << 6) | ((b2 & 0x3F) << 0));
                    break;
                case 14:
                    final byte c1 = b[offset++];
                    final byte c2 = b[offset++];
                    if (((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80)) throw new IllegalArgumentException();
                    c[i++] = (char) (((a & 0x0F) << 12) | ((c1 & 0x3F) << 6) | ((c2 & 0x3F) << 0));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        return new String(c);
    }

    /**
     * Total bytes taken by an encoded string: prefix size plus payload length, which holds when
     * the prefix was written minimally, as wInt does.
     */
    public static int utf8_size(byte[] b, int offset) {
        final int len = int_read(b, offset);
        return int_size(len) + len;
    }

    /**
     * Encodes each char separately, so surrogate halves become three bytes each, and char 0
     * becomes the two bytes 0xC0 0x80, which utf8_read decodes back to 0. The first loop computes
     * the byte length for the prefix before any payload is written.
     */
    public static void utf8_write(Buffer buf, String s) {
        int len = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) len++;
            else if (c > 0x07FF) len += 3;
            else len += 2;
        }
        wInt(buf, len);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                buf.add((byte) c);
            } else if (c > 0x07FF) {
                buf.add((byte) (0xE0 | ((c >> 12) & 0x0F)));
                buf.add((byte) (0x80 | ((c >> 6) & 0x3F)));
                buf.add((byte) (0x80 | ((c >> 0) & 0x3F)));
            } else {
                buf.add((byte) (0xC0 | ((c >> 6) & 0x1F)));
                buf.add((byte) (0x80 | ((c >> 0) & 0x3F)));
            }
        }
    }
}
