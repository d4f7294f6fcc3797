/*
 * Converts between int second counts, calendar fields and Java dates. splitTimestamp and
 * toTimestamp are inverses for counts that start at 1980-01-01 00:00. The current-time helpers
 * produce such counts by subtracting a fixed 315532800 seconds from Unix time, and toUnixMillis
 * adds the same amount back. The zone offset is captured once, when the class loads.
 */
package app.alvezo;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class TimeUtil {
    public static Calendar c = Calendar.getInstance();
    /**
     * The offset is fixed at class load, so later changes to the device zone or daylight time do
     * not reach currentLocalTimestamp.
     */
    public static int timeZoneOffset = c.getTimeZone().getOffset(c.getTimeInMillis());

    public static final int currentTimestamp() {
        return (int) ((System.currentTimeMillis() / 1000) - 315532800);
    }

    public static final int getZoneOffset(long millis) {
        return c.getTimeZone().getOffset(millis);
    }

    public static final int currentLocalTimestamp() {
        // Adds the load-time zone offset before scaling, so splitting the result yields local
        // wall-clock fields.
        return (int) (((System.currentTimeMillis() + timeZoneOffset) / 1000) - 315532800);
    }

    public static String formatIsoNow() {
        // Uses the count without the zone offset, so the fields reflect time with no local offset
        // applied.
        final int now = currentTimestamp();
        final DateTime date = splitTimestamp(now);
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d", date.year, date.month, date.dayOfMonth, date.hour, date.minute, date.second);
    }

    public static String formatDate(final int timestamp) {
        final DateTime dateTime = TimeUtil.splitTimestamp(timestamp);
        return String.format("%04d-%02d-%02d", dateTime.year, dateTime.month, dateTime.dayOfMonth);
    }

    public static String formatDateTime(int timestamp) {
        DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Formats in a zero-offset calendar, which matches the non-local millis from toDate. The
        // output therefore shows the stored wall-clock value, in the default locale's short style.
        Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
        sdf.setCalendar(c);
        return sdf.format(toDate(timestamp));
    }

    public static Date toDate(int timestamp) {
        return new Date(toUnixMillis(timestamp, false));
    }

    public static final DateTime toDateTime(int timestamp) {
        // Accepts a count that still includes the fixed offset and removes it before splitting.
        return splitTimestamp(timestamp - 315532800);
    }

    public static final DateTime splitTimestamp(int timestamp) {
        final DateTime dateTime = new DateTime();
        dateTime.second = timestamp % 60;
        timestamp /= 60;
        dateTime.minute = timestamp % 60;
        timestamp /= 60;
        dateTime.hour = timestamp % 24;
        timestamp /= 24;

        int dayOfWeek = (timestamp + 2) % 7;

        dateTime.year = 1980;
        // Removes whole years starting at 1980, taking 366 days for leap years, until fewer days
        // than the current year's length remain.
        while (true) {
            if (dateTime.year % 4 == 0 && dateTime.year % 100 != 0 || dateTime.year % 400 == 0) {
                if (timestamp - 366 >= 0) {
                    timestamp -= 366;
                    dateTime.year += 1;
                    continue;
                }
            } else if (timestamp - 365 >= 0) {
                timestamp -= 365;
                dateTime.year += 1;
                continue;
            }
            break;
        }
        int monthsLengths[] = new int[12];
        monthsLengths[0] = 31;

        // From here the array holds cumulative day totals. For a leap year these are 31, 60, 91,
        // and so on.
        monthsLengths[1] = monthsLengths[0] + 28 + (dateTime.year % 4 == 0 && dateTime.year % 100 != 0 || dateTime.year % 400 == 0 ? 1 : 0);
        monthsLengths[2] = monthsLengths[1] + 31;
        monthsLengths[3] = monthsLengths[2] + 30;
        monthsLengths[4] = monthsLengths[3] + 31;
        monthsLengths[5] = monthsLengths[4] + 30;
        monthsLengths[6] = monthsLengths[5] + 31;
        monthsLengths[7] = monthsLengths[6] + 31;
        monthsLengths[8] = monthsLengths[7] + 30;
        monthsLengths[9] = monthsLengths[8] + 31;
        monthsLengths[10] = monthsLengths[9] + 30;
        monthsLengths[11] = monthsLengths[10] + 31;

        int month;
        // Stops at the first month whose cumulative total exceeds the remaining day count. With 60
        // days in 1980, the loop passes 31 and 60 and stops at 91, giving month index 2, which is
        // March.
        for (month = 0; month < 12 && timestamp >= monthsLengths[month]; month++);

        dateTime.month = month + 1;

        if (month != 0) {
            // The day of the month is the offset past the previous month's total plus one, so 60 −
            // 60 + 1 = 1.
            dateTime.dayOfMonth = timestamp - monthsLengths[month - 1] + 1;
        } else {
            dateTime.dayOfMonth = timestamp + 1;
        }

        return dateTime;
    }

    public static final int toTimestamp(final DateTime dateTime) {
        int i = 0;
        int timestamp = 0;
        // Entry i holds the length of month i, with a zero first, so summing the first `month`
        // entries counts only the full months before the given one. For March this is 0 + 31 + 28
        // = 59.
        final byte monthsLengths[] = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30};

        if (dateTime != null) {
            timestamp += dateTime.second;
            timestamp += dateTime.minute * 60;
            timestamp += dateTime.hour * 60 * 60;
            int days = 0;
            for (int y = 1980; y < dateTime.year; y++) {
                if (y % 4 == 0 && y % 100 != 0 || y % 400 == 0) {
                    days += 366;
                } else {
                    days += 365;
                }
            }
            for (i = 0; i < dateTime.month; i++) {
                days += monthsLengths[i];
            }
            // Adds the leap day only from March onward. For 1980-03-01 the total is 59 + 1 + 0 =
            // 60 days, which matches splitTimestamp.
            if (dateTime.month >= 3 &&
                    (
                            dateTime.year % 4 == 0 &&
                                    dateTime.year % 100 != 0 ||
                                    dateTime.year % 400 == 0
                    )
            ) {
                days += 1;
            }
            days += dateTime.dayOfMonth - 1;
            timestamp += days * 24 * 60 * 60;
        }
        return timestamp;
    }


    public static final long toUnixMillis(int timestamp, boolean local) {
        // The long literal makes the sum and the multiplication happen in long arithmetic, so they
        // cannot overflow an int. When local is true, the zone offset at that instant is
        // subtracted.
        final long millis = (timestamp + 315532800L) * 1000;
        return local ? millis - getZoneOffset(millis) : millis;
    }
}
