/*
 * Tests two Base64 codecs, Base64 with string output and AgsBase64 with byte output, against known
 * encodings, round trips and the JDK's encoder, and checks that their validity tests accept only
 * the standard alphabet and padding.
 */
package com.esri.sds.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base64Test {

    private static final byte[] BINARY = { 0, -1, 127, -128, 64, -7, 3, 9, -100, 55, 1 };

    @Test
    void encodesAndDecodesThroughBothCodecs() {
        // Three, two and one input bytes give four characters with no, one and two padding signs,
        // covering each remainder of the length modulo 3.
        assertEquals("TWFu", Base64.encode("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", Base64.encode("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TQ==", Base64.encode("M".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("aGVsbG8gd29ybGQ=",
            new String(AgsBase64.encode("hello world".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));

        // Prefixes of lengths 0 to 11 include the empty input and every remainder modulo 3;
        // matching java.util.Base64 shows that Base64 uses the standard alphabet with padding.
        for (int length = 0; length <= BINARY.length; length++) {
            byte[] data = java.util.Arrays.copyOf(BINARY, length);
            assertArrayEquals(data, Base64.decode(Base64.encode(data)));
            assertArrayEquals(data, AgsBase64.decode(AgsBase64.encode(data)));
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), Base64.encode(data));
        }
    }

    @Test
    void validityCheckRejectsCharactersOutsideTheAlphabet() {
        assertTrue(Base64.isBase64("aGVsbG8gd29ybGQ="));
        assertFalse(Base64.isBase64("aGVs*bG8="));
        assertFalse(Base64.isBase64("aGVsbG8 d29ybGQ="));
        // '+', '/' and '=' are accepted, while '-' from the URL-safe alphabet and a non-ASCII byte
        // are not.
        assertTrue(AgsBase64.isArrayByteBase64("TWFu+/==".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(AgsBase64.isArrayByteBase64("TW-u".getBytes(StandardCharsets.US_ASCII)));
        assertFalse(AgsBase64.isArrayByteBase64(new byte[] { 'T', (byte) 0xC3, 'u', '=' }));
    }
}
