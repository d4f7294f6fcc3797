/*
 * Plain holder for calendar fields; TimeUtil.splitTimestamp fills it, with one-based month and
 * day.
 */
package app.alvezo;

public class DateTime {
    public int second = 0;
    public int minute = 0;
    public int hour = 0;
    public int dayOfMonth = 1;
    public int month = 1;
    public int year = 0;
}
