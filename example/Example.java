import os.serial.internal.Bytes;

/**
 * Writes each argument into a Bytes.Buffer (a varint int where it parses as one, else a string),
 * prints the bytes in hex, then reads them back in the same order with Bytes.Reader.
 */
public class Example {
    private static Integer parse(String arg) {
        try {
            return Integer.valueOf(arg);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void main(String[] args) {
        Bytes.Buffer buf = new Bytes.Buffer();
        for (String arg : args) {
            Integer n = parse(arg);
            if (n != null) Bytes.wInt(buf, n);
            else Bytes.utf8_write(buf, arg);
        }
        byte[] bytes = buf.bytes();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02X ", b));
        System.out.println(hex.toString().trim());

        Bytes.Reader reader = new Bytes.Reader(bytes);
        for (String arg : args) {
            if (parse(arg) != null) System.out.println("int    " + reader.Int());
            else System.out.println("string " + reader.utf8());
        }
    }
}
