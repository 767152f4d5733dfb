/*
 * Pins the byte and date converters of EnjoyTools and HidWxModule with fixed inputs and their
 * expected outputs. The date tests share one pattern, FORMAT, for the two timestamps that dateDiff
 * compares.
 */
package com.example.uniplugin_hid.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.uniplugin_hid.HidWxModule;

import org.junit.Test;

import java.text.ParseException;

/** The converters that the module and the USB classes rest on. */
public class HelperTest {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void hexBothWays() {
        assertArrayEquals(new byte[] {0x1F, (byte) 0xAB}, EnjoyTools.HexStrToBytes("1fab"));
        // An odd number of digits drops the last one, so "ABC" becomes the single byte 0xAB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, EnjoyTools.HexStrToBytes("ABC"));
        assertEquals("0AFF", EnjoyTools.ByteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("0AFF", HidWxModule.ByteArrayToHexString(new byte[] {0x0A, (byte) 0xFF}));
        // ByteArrayToString writes each byte as an unsigned decimal with no separator, so 0xFF
        // gives 255 rather than -1.
        assertEquals("05255", HidWxModule.ByteArrayToString(new byte[] {0x05, (byte) 0xFF}));
    }

    @Test
    public void dateDiffResultRule() {
        // dateDiff counts whole days, so three and a half days give 3. A gap under a day gives 1
        // in either order. An end one full day before the start gives 0, and so does text that
        // does not parse.
        assertEquals(3, EnjoyTools.dateDiff("2026-12-01 00:00:00", "2026-12-04 12:00:00", FORMAT));
        assertEquals(1, EnjoyTools.dateDiff("2026-12-01 00:00:00", "2026-12-01 23:00:00", FORMAT));
        assertEquals(1, EnjoyTools.dateDiff("2026-12-01 23:00:00", "2026-12-01 00:00:00", FORMAT));
        assertEquals(0, EnjoyTools.dateDiff("2026-12-02 00:00:00", "2026-12-01 00:00:00", FORMAT));
        assertEquals(0, EnjoyTools.dateDiff("abc", "2026-12-01 00:00:00", FORMAT));
    }

    @Test
    public void stampsBackAndForth() throws ParseException {
        // The stamps are millisecond counts held as text, so two times one second apart differ by
        // 1000.
        long second = Long.parseLong(EnjoyTools.dateToStamp("2026-12-16 10:30:01"))
                - Long.parseLong(EnjoyTools.dateToStamp("2026-12-16 10:30:00"));
        assertEquals(1000, second);
        assertEquals("2026-12-16 10:30:00", EnjoyTools.stampToDate(EnjoyTools.dateToStamp("2026-12-16 10:30:00")));
    }

    @Test
    public void isDateReadsTheClassFormatStrictly() {
        assertTrue(EnjoyTools.isDate("2026-12-16 10:30:00"));
        // Parsing is strict: February 30 and a date without its time are both rejected.
        assertFalse(EnjoyTools.isDate("2026-02-30 10:00:00"));
        assertFalse(EnjoyTools.isDate("2026-12-16"));
        assertFalse(EnjoyTools.isDate("abc"));
    }
}
