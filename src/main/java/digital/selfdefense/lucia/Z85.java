/*
 * Turns binary data into Z85 text, five alphabet characters for each four input bytes.
 */
package digital.selfdefense.lucia;

/**
 * Z85, the base-85 text encoding of ZeroMQ's RFC 32.
 */
public class Z85 {
    private static final char[] ALPHABET = ("0123456789abcdefghijklmnopqrstuvwxyz"
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ.-:+=^!/*?&<>()[]{}@%$#").toCharArray();

    /**
     * Each 4-byte group, read as an unsigned big-endian number, becomes 5 base-85 digits, most
     * significant first. The length of data must be a multiple of 4.
     */
    public static String encode(byte[] data) {
        // Integer division drops any trailing bytes past the last full 4-byte group.
        char[] encoded = new char[data.length / 4 * 5];
        for (int i = 0; i < data.length / 4; i++) {
            long value = 0;
            for (int j = 0; j < 4; j++) {
                value = (value << 8) | (data[i * 4 + j] & 0xFF);
            }
            // Digits are filled from index 4 down, so the most significant digit comes first: a
            // value of 85 gives "00010".
            for (int j = 4; j >= 0; j--) {
                encoded[i * 5 + j] = ALPHABET[(int) (value % 85)];
                value /= 85;
            }
        }
        return new String(encoded);
    }
}
