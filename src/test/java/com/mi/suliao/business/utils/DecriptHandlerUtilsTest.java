/*
 * Checks that DecriptHandlerUtils' encode and decode invert each other and that encode is
 * deterministic. It also checks that the digest helpers return lowercase hex equal to the standard
 * SHA-1 and MD5 test values for "abc", and that MD5.MD5_32 agrees with getMd5Digest.
 */
package com.mi.suliao.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecriptHandlerUtilsTest {

    @Test
    public void storedFieldsRoundTrip() {
        // Mixes a non-ASCII letter with slash, plus and equals signs, so the round trip covers
        // more than plain ASCII.
        String token = "sérvice-token/42+=";
        String stored = DecriptHandlerUtils.encode(token);
        assertNotEquals(token, stored);
        assertEquals(token, DecriptHandlerUtils.decode(stored));
        // Same text, same stored value: the DAO selects rows by the encoded voip id.
        assertEquals(stored, DecriptHandlerUtils.encode(token));
        assertEquals("100042", DecriptHandlerUtils.decode(DecriptHandlerUtils.encode("100042")));
        // null passes through: what encode(null) returns decodes back to null.
        assertNull(DecriptHandlerUtils.decode(DecriptHandlerUtils.encode(null)));
    }

    @Test
    public void digests() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DecriptHandlerUtils.getSHA1Digest("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DecriptHandlerUtils.getMd5Digest("abc"));
        assertEquals(DecriptHandlerUtils.getMd5Digest("abc"), MD5.MD5_32("abc"));
    }
}
