/*
 * Formats dates and times for display through one shared Calendar and three formatters built at
 * construction. Each format call writes its fields into that calendar and formats the resulting
 * instant, so fields a call does not set keep whatever construction or an earlier call left there.
 */
package app.dive;

import java.text.DateFormat;
import java.util.Calendar;

import app.dive.settings.AppSettings;

public class DateFormatter {
	public Calendar calendar=null;
	public java.text.DateFormat dateFormat=null;
	public java.text.DateFormat timeFormat=null;
	public java.text.DateFormat longDateFormat=null;
	
	public static volatile DateFormatter instance=null;
	
	/**
	 * Synchronized, so concurrent first calls build only one instance; the constructor reads
	 * AppSettings.appContext, so the context must be usable by the time of that first call.
	 */
	public static synchronized DateFormatter getInstance() {
		if (instance==null) {
			instance = new DateFormatter();
		}
		return instance;
	}
	
	public DateFormatter() {
		calendar = Calendar.getInstance();
		dateFormat = android.text.format.DateFormat.getDateFormat(AppSettings.appContext);
		timeFormat = android.text.format.DateFormat.getTimeFormat(AppSettings.appContext);
		// Uses the SHORT date style of the JVM default locale, whereas dateFormat and timeFormat
		// follow the device's Android date and time settings.
		longDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
	}
	
	/**
	 * month is Calendar's zero-based value, so 0 means January; the time-of-day fields keep the
	 * calendar's current values.
	 */
	public String formatLongDate(int year, int month, int day) {
		calendar.set(Calendar.YEAR       , year);
        calendar.set(Calendar.MONTH      , month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return longDateFormat.format(calendar.getTime());
	}
	
	public String formatDate(int year, int month, int day) {
		calendar.set(Calendar.YEAR       , year);
        calendar.set(Calendar.MONTH      , month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return dateFormat.format(calendar.getTime());
	}
	
	/**
	 * Only hour and minute change, so the date fields are those set by the last date call, or the
	 * construction time.
	 */
	public String formatTime(int hour, int minute) {
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE,      minute);
		return timeFormat.format(calendar.getTime());		
	}
}
