/*
 * Forwards log events to Miscellaneous and formats dates with the Settings.dateFormat pattern.
 * When that setting is null, it uses a fixed day-first pattern with time and fractional-second
 * fields.
 */
package com.evlevia.rhasspy.intentlauncher;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientServerSplit {

	public static void logEvent(String eventDescription, int logLevel) {
		Miscellaneous.logEvent(eventDescription, logLevel);
	}
	
	public static String formatDate(Date input) {
		DateFormat sdf = null;
		SimpleDateFormat fallBackFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSSS");
		if (sdf == null) {
			if (Settings.dateFormat != null) {
				sdf = new SimpleDateFormat(Settings.dateFormat);
			}
		}
		String formattedDate;
		if (sdf != null) {
			formattedDate = sdf.format(input);
		} else {
			formattedDate = fallBackFormatter.format(input);
		}
		return formattedDate;
	}
	
}
