/*
 * Checks Z85.encode against RFC 32's test vector: eight bytes must give "HelloWorld".
 */
package digital.selfdefense.lucia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Z85Test {
    @Test
    public void encodesTheSpecVector() {
        byte[] data = {(byte) 0x86, 0x4F, (byte) 0xD2, 0x6F, (byte) 0xB5, 0x59, (byte) 0xF7, 0x5B};
        assertEquals("HelloWorld", Z85.encode(data));
    }
}
