/*
 * Checks the Bytes encoders and decoders against exact byte layouts and round trips. Each test
 * writes values through a fresh Bytes.Buffer or a raw array, compares the bytes with arrays built
 * by the bytes helper, then decodes them with the static readers or with Bytes.Reader. Tests share
 * no state.
 */
package os.serial.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import os.serial.id;

class BytesTest {
    /**
     * Keeps only the low eight bits of each int, so 0xAC becomes the byte -84 and hex literals can
     * be written unsigned.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    void bufferGrowsAndReturnsWhatWasWritten() {
        Bytes.Buffer buf = new Bytes.Buffer();
        for (int i = 0; i < 300; i++) buf.add((byte) i);
        // Only the first 300 bytes go through add. The 500 put calls follow needs(500), and
        // bytes() must return exactly the 800 bytes written.
        buf.needs(500);
        for (int i = 0; i < 500; i++) buf.put((byte) 7);
        byte[] b = buf.bytes();
        assertEquals(800, b.length);
        // 299 wraps to 43 in both the written byte and the expected one.
        assertEquals((byte) 299, b[299]);
        assertEquals(7, b[799]);
    }

    @Test
    void varIntRoundTrips() {
        Bytes.Buffer buf = new Bytes.Buffer();
        Bytes.wInt(buf, 300);
        // 300 is 0b100101100. Its low seven bits, 0x2C, get the continuation bit and become 0xAC,
        // and the remaining 300 >> 7 = 2 becomes the final byte.
        assertArrayEquals(bytes(0xAC, 0x02), buf.bytes());
        byte[] b = new byte[5];
        // -1 is encoded as its unsigned 32 bits: four full 7-bit groups (0xFF) and a last group
        // holding the top four bits (0x0F).
        Bytes.int_write(b, 0, -1);
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F), b);
        assertEquals(-1, Bytes.int_read(b, 0));
        assertEquals(5, Bytes.int_size(-1));
        assertEquals(5, Bytes.int_size(b, 0));
        assertEquals(300, Bytes.int_read(buf.bytes(), 0));
        assertEquals(2, Bytes.int_size(300));
    }

    @Test
    void varLongRoundTrips() {
        Bytes.Buffer buf = new Bytes.Buffer();
        Bytes.longVar_write(buf, Long.MIN_VALUE);
        byte[] b = new byte[12];
        // The return value is the end offset: start 1 plus the 10 bytes that Long.MIN_VALUE needs.
        assertEquals(11, Bytes.longVar_write(b, 1, Long.MIN_VALUE));
        assertArrayEquals(buf.bytes(), java.util.Arrays.copyOfRange(b, 1, 11));
        assertEquals(Long.MIN_VALUE, Bytes.longVar_read(b, 1));
        assertEquals(10, Bytes.longVar_size(Long.MIN_VALUE));
        // Long.MAX_VALUE has 63 significant bits, and ceil(63 / 7) = 9 bytes.
        assertEquals(9, Bytes.longVar_size(Long.MAX_VALUE));
        assertEquals(11, Bytes.longVar_skip(b, 1));
    }

    @Test
    void fixedLongAndDoubleAreBigEndian() {
        Bytes.Buffer buf = new Bytes.Buffer();
        // The 0x85 and 0x80 bytes have their high bit set, so they check that these bytes decode
        // without sign extension.
        Bytes.long_write(buf, 0x0102030485060780L);
        Bytes.double_write(buf, -2.5);
        byte[] b = buf.bytes();
        assertArrayEquals(bytes(1, 2, 3, 4, 0x85, 6, 7, 0x80), java.util.Arrays.copyOf(b, 8));
        assertEquals(0x0102030485060780L, Bytes.long_read(b, 0));
        assertEquals(-2.5, Bytes.double_read(b, 8));
    }

    @Test
    void booleansAndFloatsRoundTrip() {
        Bytes.Buffer buf = new Bytes.Buffer();
        Bytes.boolean_write(buf, true);
        Bytes.boolean_write(buf, false);
        // float_read decodes a varint of the float's raw bits, read at offset 2 after the two
        // one-byte booleans.
        Bytes.wInt(buf, Float.floatToIntBits(1.5f));
        byte[] b = buf.bytes();
        assertTrue(Bytes.boolean_read(b, 0));
        assertFalse(Bytes.boolean_read(b, 1));
        assertEquals(1.5, Bytes.float_read(b, 2));
    }

    @Test
    void modifiedUtf8RoundTrips() {
        // In this encoding NUL takes two bytes (C0 80), é takes two and € takes three. The leading
        // 8 is the body length, 1+2+2+3, and utf8_size 9 adds that prefix byte.
        String s = "a\0\u00e9\u20ac";
        Bytes.Buffer buf = new Bytes.Buffer();
        Bytes.utf8_write(buf, s);
        byte[] b = buf.bytes();
        assertArrayEquals(bytes(8, 'a', 0xC0, 0x80, 0xC3, 0xA9, 0xE2, 0x82, 0xAC), b);
        assertEquals(s, Bytes.utf8_read(b, 0));
        assertEquals(9, Bytes.utf8_size(b, 0));
    }

    @Test
    void readerStepsThroughValues() {
        Bytes.Buffer buf = new Bytes.Buffer();
        Bytes.wInt(buf, -1);
        Bytes.utf8_write(buf, "h\u00e9");
        Bytes.wInt(buf, 300);
        Bytes.Reader r = new Bytes.Reader(buf.bytes());
        // Reader keeps a position, so reads must follow the order of the writes.
        assertEquals(-1, r.Int());
        assertEquals("h\u00e9", r.utf8());
        assertEquals(300, r.Int());
    }

    @id(42)
    @target(String.class)
    static class Annotated {
    }

    @Test
    void annotationsAreReadByReflection() {
        assertEquals(42, Annotated.class.getAnnotation(id.class).value());
        assertEquals(String.class, Annotated.class.getAnnotation(target.class).value());
    }

    @Test
    void malformedInputIsRejected() {
        // All eleven bytes carry the continuation bit, which is longer than the 5 bytes an int or
        // the 10 bytes a long can use.
        byte[] run = bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80);
        assertEquals("Malformed var int", assertThrows(Error.class, () -> Bytes.int_read(run, 0)).getMessage());
        assertEquals("Malformed var int", assertThrows(Error.class, () -> Bytes.int_size(run, 0)).getMessage());
        assertEquals("Malformed var long", assertThrows(Error.class, () -> Bytes.longVar_read(run, 0)).getMessage());
        assertEquals("Malformed var long", assertThrows(Error.class, () -> Bytes.longVar_skip(run, 0)).getMessage());
        // 0x41 lacks the 10xxxxxx pattern that a continuation byte must have.
        assertThrows(IllegalArgumentException.class, () -> Bytes.utf8_read(bytes(2, 0xC3, 0x41), 0));
        assertThrows(IllegalArgumentException.class, () -> Bytes.utf8_read(bytes(3, 0xE2, 0x82, 0x41), 0));
        // A four-byte lead is rejected, because supplementary characters must arrive as surrogate
        // pairs.
        assertThrows(IllegalArgumentException.class, () -> Bytes.utf8_read(bytes(4, 0xF0, 0x9F, 0x98, 0x80), 0));
    }
}
