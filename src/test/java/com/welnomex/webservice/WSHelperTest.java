/*
 * Checks WSHelper's conversions: hex text and bytes round-trip in lowercase, two digits per byte,
 * and getTokenInt reads exactly four bytes, most significant first, giving 0 for null or any other
 * length.
 */
package com.welnomex.webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WSHelperTest {

    @Test
    public void hexStringsAndBytesAreEachOthersInverse() {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xab, (byte) 0xff};
        assertEquals("007f80abff", WSHelper.byteArrayToHexString(bytes));
        assertArrayEquals(bytes, WSHelper.hexStringToByteArray("007f80abff"));
    }

    @Test
    public void tokenIntIsBigEndianOfFourBytesElseZero() {
        // A top byte of 0x80 sets the sign bit, so the result is negative.
        assertEquals(0x80010203, WSHelper.getTokenInt(new byte[] {(byte) 0x80, 1, 2, 3}));
        assertEquals(0, WSHelper.getTokenInt(null));
        assertEquals(0, WSHelper.getTokenInt(new byte[] {1, 2, 3}));
        assertEquals(0, WSHelper.getTokenInt(new byte[] {1, 2, 3, 4, 5}));
    }
}
