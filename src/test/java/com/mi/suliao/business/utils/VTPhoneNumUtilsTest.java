/*
 * Pins down how VTPhoneNumUtils normalises, formats and validates phone numbers, with +86 applied
 * to a number that has no country code. The global form carries a plus and a country code.
 * normalizePhoneNumber drops +86 but keeps another country's code. The two-argument overloads take
 * a separately chosen country code plus the local number.
 */
package com.mi.suliao.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VTPhoneNumUtilsTest {

    @Test
    public void normalisesToTheGlobalForm() {
        // Spaces and dashes are removed, and a bare 11-digit number gets +86.
        assertEquals("+8613800138000", VTPhoneNumUtils.normalizeAsGloPhoneNumber("138 0013-8000"));
        // A leading 00 is turned into a plus.
        assertEquals("+8613800138000", VTPhoneNumUtils.normalizeAsGloPhoneNumber("008613800138000"));
        // A leading 86 without a plus is still recognised as the country code.
        assertEquals("+8613800138000", VTPhoneNumUtils.normalizeAsGloPhoneNumber("8613800138000"));
        assertEquals("+447911123456", VTPhoneNumUtils.normalizeAsGloPhoneNumber("+44 7911 123456"));
        // The country picked in the login screen applies to a number without a code.
        assertEquals("+447911123456", VTPhoneNumUtils.normalizeAsGloPhoneNumber("+44", "7911123456"));
        // null becomes an empty string rather than null.
        assertEquals("", VTPhoneNumUtils.normalizeAsGloPhoneNumber(null));
    }

    @Test
    public void keepsHomeNumbersWithoutTheirCountryCode() {
        assertEquals("13800138000", VTPhoneNumUtils.normalizePhoneNumber("+86 138 0013 8000"));
        // 0044 becomes +44 and is kept, since only +86 is dropped.
        assertEquals("+447911123456", VTPhoneNumUtils.normalizePhoneNumber("0044 7911 123456"));
        // The number is read from the JSON's pn field and loses its +86.
        assertEquals("13800138000", VTPhoneNumUtils.extractPhoneNumber("{\"pn\":\"+8613800138000\"}"));
    }

    @Test
    public void formatsForDisplay() {
        assertEquals("138 0013 8000", VTPhoneNumUtils.formatPhoneNum("+8613800138000"));
        // Partial input is grouped too: "1380" becomes "138 0", following the 3-then-4 grouping of
        // the full number above.
        assertEquals("138 0", VTPhoneNumUtils.formatPhoneNum("+86", "1380"));
        // A number outside +86 loses its space but is not grouped.
        assertEquals("5551234", VTPhoneNumUtils.formatPhoneNum("+1", "555 1234"));
        // A contact's name is not a number and stays as it is.
        assertEquals("Alice", VTPhoneNumUtils.formatPhoneNum("Alice"));
    }

    @Test
    public void checksValidity() {
        assertTrue(VTPhoneNumUtils.isValidNumber("13800138000"));
        assertTrue(VTPhoneNumUtils.isValidNumber("+86 138-0013-8000"));
        // A number starting 12 is rejected, as are a 10-digit number and one containing a letter
        // below.
        assertFalse(VTPhoneNumUtils.isValidNumber("12800138000"));
        assertFalse(VTPhoneNumUtils.isValidNumber("1380013800"));
        assertFalse(VTPhoneNumUtils.isValidNumber("1380013800a"));
        assertTrue(VTPhoneNumUtils.isValidNumber("+44", "7911123456"));
        assertFalse(VTPhoneNumUtils.isValidNumber("+44", "791"));
        // An unknown country code is rejected even with a local number that passes under +44.
        assertFalse(VTPhoneNumUtils.isValidNumber("+999", "7911123456"));
    }
}
