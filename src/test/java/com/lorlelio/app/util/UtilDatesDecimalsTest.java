/*
 * Pins Util's date parsing, formatting, day adding and whole-day counting with fixed examples. The
 * examples include a month rollover, a year rollover, negative spans, and inputs that parseDate
 * must reject. It also pins the one-digit half-up rounding, including the price arithmetic of the
 * list screens, and it runs as plain JUnit without Android.
 */
package com.lorlelio.app.util;

import org.junit.Test;

import java.text.ParseException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Util's date and money rules as the order, coupon, invite and price screens use them; plain JUnit. */
public class UtilDatesDecimalsTest {

    /**
     * The full timestamp pattern that the inputs use; results are formatted back with it for
     * comparison.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Test
    public void datesParseFormatAddAndCountWholeDays() throws ParseException {
        assertEquals("2017-05-01 10:00:00", Util.formatDate(Util.parseDate("2017-05-01 10:00:00"), PATTERN));
        assertEquals("2017-05-01 10:00", Util.formatDate(Util.parseDate("2017-05-01 10:00:00"), "yyyy-MM-dd HH:mm"));

        // 28 + 7 = 35, and minus May's 31 days that lands on June 4, with the time kept.
        assertEquals("2017-06-04 10:00:00", Util.formatDate(Util.addDate("2017-05-28 10:00:00", 7), PATTERN));
        // December 30 plus 7 days crosses the year and lands on January 6, keeping 23:59:59.
        assertEquals("2018-01-06 23:59:59", Util.formatDate(Util.addDate("2017-12-30 23:59:59", 7), PATTERN));

        // 23 h 59 m 59 s is short of a full day, so the result is 0. Only whole 24-hour spans
        // count, not calendar dates.
        assertEquals(0, Util.daysBetween("2017-05-01 10:00:00", "2017-05-02 09:59:59"));
        // 47 hours make one whole day.
        assertEquals(1, Util.daysBetween("2017-05-01 10:00:00", "2017-05-03 09:00:00"));
        assertEquals(2, Util.daysBetween("2017-05-01 10:00:00", "2017-05-03 10:00:00"));
        // The count turns negative when the second date is the earlier one.
        assertEquals(-2, Util.daysBetween("2017-05-03 10:00:00", "2017-05-01 10:00:00"));
        // 30 remaining days of December plus 31 days of January give 61.
        assertEquals(61, Util.daysBetween("2017-12-01 00:00:00", "2018-01-31 00:00:00"));

        // Null and empty input must fail with ParseException too, not with some other exception.
        for (String bad : new String[]{null, "", "2017/05/01 10:00:00", "not a date"}) {
            try {
                Util.parseDate(bad);
                fail("parsed " + bad);
            } catch (ParseException expected) {
                // OrderFragment keeps its 90 days, the adapters the raw text
            }
        }
    }

    @Test
    public void decimalsRoundToOneDigitHalfUp() {
        // 11.98 rounds up to 12.0, and 47.92 rounds down to 47.9.
        assertEquals(12.0f, Util.convertDecimal(11.98f), 0f);
        assertEquals(47.9f, Util.convertDecimal(47.92f), 0f);
        // 11.95 sits exactly on the half and rounds up; 11.94 rounds down.
        assertEquals(12.0f, Util.convertDecimal(11.95f), 0f);
        assertEquals(11.9f, Util.convertDecimal(11.94f), 0f);
        assertEquals(0.1f, Util.convertDecimal(0.05f), 0f);
        assertEquals(85.0f, Util.convertDecimal(85f), 0f);
        // NaN passes through as NaN and does not throw.
        assertTrue(Float.isNaN(Util.convertDecimal(Float.NaN)));

        // the list screens: wap_price 59.9 at 20% fanli shows fee 12.0 and price 47.9
        float wapPrice = 59.9f;
        // 59.9 × 0.2 = 11.98, so the fee shows as 12.0 and 59.9 − 11.98 = 47.92 shows as 47.9.
        float fanliFee = wapPrice * (Float.valueOf(20) / 100);
        assertEquals(47.9f, Util.convertDecimal(wapPrice - fanliFee), 0f);
        assertEquals(12.0f, Util.convertDecimal(fanliFee), 0f);
    }
}
