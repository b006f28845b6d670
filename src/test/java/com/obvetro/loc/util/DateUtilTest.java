/*
 * Pins DateUtil's server and local format helpers and parseToMillis while the default locale and
 * zone are foreign, then checks how formatTime picks its pattern relative to the current date. The
 * captured defaults are put back after each test, so later tests in the same JVM see the machine's
 * own locale and zone again.
 */
package com.obvetro.loc.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;

/** Server times in the formats the models pass, and the time texts the chat lists show. */
public class DateUtilTest {

    /**
     * Read when the instance is built, before a test changes the defaults; JUnit builds a fresh
     * instance for each test method.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /**
     * In the offset case, 02:07:09.123 at +0800 is 18:07:09.123 UTC on the 4th, which is
     * 1709575629123 ms; hh reads 02 as an early-morning hour without an AM/PM marker.
     */
    @Test
    public void serverTimesParseAndFormatWhateverTheDeviceLocale() throws Exception {
        // a device in Arabic (own digits) far from the server's zone
        Locale.setDefault(new Locale("ar", "EG"));
        // The expected texts below use ASCII digits and the input's own clock time whatever these
        // defaults are.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));

        // ContactInfo: server "T" form -> list form
        assertEquals("2024-03-05 14:07:09", DateUtil.getLocalFormat("yyyy-MM-dd HH:mm:ss")
                .format(DateUtil.getServerFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2024-03-05T14:07:09")));
        // TrackedContact: the offset in the text fixes the instant
        assertEquals(1709575629123L, DateUtil.getServerFormat("yyyy-MM-dd'T'hh:mm:ss.SSSZ")
                .parse("2024-03-05T02:07:09.123+0800").getTime());
        // UserSession's VIP date and the step table's day key
        assertEquals("2031-12-31", DateUtil.getDateFormat("yyyy-MM-dd")
                .format(DateUtil.getDateFormat("yyyy-MM-dd").parse("2031-12-31")));

        // LauncherActivity: a missing or malformed date is 0, i.e. long past
        assertEquals(DateUtil.getDateFormat("yyyy-MM-dd").parse("2030-01-02").getTime(),
                DateUtil.parseToMillis("2030-01-02", "yyyy-MM-dd"));
        assertEquals(0L, DateUtil.parseToMillis("", "yyyy-MM-dd"));
        assertEquals(0L, DateUtil.parseToMillis(null, "yyyy-MM-dd"));
        assertEquals(0L, DateUtil.parseToMillis("soon", "yyyy-MM-dd"));
    }

    /**
     * formatTime shows only the time for today, month-day and time for another day of this year,
     * and the full date for an earlier year.
     */
    @Test
    public void messageTimeShowsOnlyWhatDiffersFromNow() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Keeping today's date and setting the clock to 00:01 gives a moment of today, so only
        // "00:01" is expected.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        assertEquals("00:01", DateUtil.formatTime(c.getTimeInMillis()));

        // another day of this year
        boolean newYearsDay = c.get(Calendar.DAY_OF_YEAR) == 1;
        // On New Year's Day the 1st is today and would print as the time alone, so the 2nd stands
        // in as another day of this year.
        c.set(year, Calendar.JANUARY, newYearsDay ? 2 : 1, 10, 30);
        assertEquals(newYearsDay ? "01-02 10:30" : "01-01 10:30", DateUtil.formatTime(c.getTimeInMillis()));

        c.set(year - 1, Calendar.DECEMBER, 31, 23, 59);
        assertEquals((year - 1) + "-12-31 23:59", DateUtil.formatTime(c.getTimeInMillis()));
    }
}
