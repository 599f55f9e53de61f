package com.evlevia.rhasspy.visualtool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Miscellaneous {

	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * Created by the first event logged while Settings.logFileEnabled is true.
	 */
	static Logger logger = null;

	/**
	 * Main logging function. Writes to the log file when it is enabled, otherwise to stdout.
	 */
	public static synchronized void logEvent(String eventDescription, int logLevel) {
		if (logLevel <= Settings.logLevel) {
			// Index 0 is getStackTrace and 1 is logEvent, so 2 is the direct caller.
			String callingClass = Thread.currentThread().getStackTrace()[2].getClassName();
			String textToLog = new SimpleDateFormat(Settings.dateFormat).format(Calendar.getInstance().getTime()) + ": " + callingClass + ": " + eventDescription;

			if (Settings.logFileEnabled) {
				if (logger == null) {
					try {
						new File(Settings.logFolderPath).mkdirs();
						FileHandler fileHandler = new FileHandler(new File(Settings.logFolderPath, Settings.logFileName).getPath(), Settings.maxLogSize, Settings.logFilesAmount, Settings.logAppend);
						fileHandler.setFormatter(new Formatter() {
							@Override
							public String format(LogRecord record) {
								return record.getMessage() + lineSeparator;
							}
						});
						logger = Logger.getLogger(Miscellaneous.class.getName());
						logger.setUseParentHandlers(false);
						logger.addHandler(fileHandler);
					} catch (IOException e) {
						System.out.println(textToLog);
						e.printStackTrace();
						return;
					}
				}
				logger.info(textToLog);
			} else {
				System.out.println(textToLog);
			}
		}
	}

	/**
	 * Returns the stack trace of a throwable as String.
	 */
	public static String getStackTraceAsString(Throwable aThrowable) {
		final StringWriter result = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(result));
		return result.toString();
	}

	/**
	 * Logs the stack trace of any throwable that ends a thread at the given level.
	 */
	public static Thread.UncaughtExceptionHandler getUncaughtExceptionHandler(final int logLevel) {
		return new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				logEvent("Uncaught exception in thread " + thread.getName() + ": " + getStackTraceAsString(throwable), logLevel);
			}
		};
	}

	/**
	 * Joins the entries with glue between them.
	 */
	public static String arrayImplode(String glue, ArrayList<String> array) {
		String returnString = "";

		Iterator<String> iter = array.iterator();
		while (iter.hasNext()) {
			returnString += iter.next() + glue;
		}
		if (returnString.length() > 0) returnString = returnString.substring(0, returnString.length() - glue.length());
		return returnString;
	}
}
