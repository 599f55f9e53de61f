package com.evlevia.rhasspy.intentlauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.evlevia.rhasspy.shoppinglist.Diverse;
import com.evlevia.rhasspy.shoppinglist.Miscellaneous.SmtpSimple;

public class Miscellaneous {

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
			String textToLog = ClientServerSplit.formatDate(Calendar.getInstance().getTime()) + ": " + callingClass + ": " + eventDescription;

			if (Settings.logFileEnabled) {
				if (logger == null) {
					try {
						new File(Settings.logFolderPath).mkdirs();
						FileHandler fileHandler = new FileHandler(new File(Settings.logFolderPath, Settings.logFileName).getPath(), Settings.maxLogSize, Settings.logFilesAmount, Settings.logAppend);
						fileHandler.setFormatter(new Formatter() {
							@Override
							public String format(LogRecord record) {
								return record.getMessage() + System.lineSeparator();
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

	public static String getStackTraceAsString(Throwable aThrowable) {
		return Diverse.getStackTraceAsString(aThrowable);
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
	 * Mails the admin. Unless forced, only when notifications are enabled and the level is within
	 * the configured verbosity. Returns true only if the mail went out.
	 */
	public static boolean notifyAdminViaEmail(String message, boolean force, int level) {
		if (force || (Settings.notificationsEnabled && level <= Settings.notificationVerbosity)) {
			return new SmtpSimple().sendEmail(Settings.notificationMailServer, Settings.notificationMailServerPort,
					Settings.notificationEncryptionType, Settings.notificationAuthenticate, Settings.notificationUsername,
					Settings.notificationPassword, Settings.notificationFromAddress, Settings.notificationToAddress,
					Settings.programName, message);
		}
		return false;
	}

	/**
	 * Runs the command, split on white space, in workingDirectory; every parameter is appended as
	 * "--key" followed by its value, so a value with spaces stays one argument. A process still
	 * running after timeout ms is killed. Returns [Integer exit code, String output], or null if
	 * the process could not be started. The output holds all stdout lines, then all stderr lines,
	 * with no separators.
	 */
	public static Object[] runExternalApplication(String commandToExecute, long timeout, File workingDirectory, Map<String, String> parameters) {
		logEvent("Running external application " + commandToExecute + "...", 4);
		List<String> command = new ArrayList<String>(Arrays.asList(commandToExecute.trim().split("\\s+")));
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			command.add("--" + parameter.getKey());
			command.add(parameter.getValue());
		}

		File stdoutFile = null;
		File stderrFile = null;
		try {
			stdoutFile = File.createTempFile(Settings.programName, ".out");
			stderrFile = File.createTempFile(Settings.programName, ".err");
			// The output goes to files, so the wait below is not held up by a full pipe.
			Process process = new ProcessBuilder(command).directory(workingDirectory).redirectOutput(stdoutFile).redirectError(stderrFile).start();
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				logEvent("Timeout of " + String.valueOf(timeout) + " ms reached. Killing " + commandToExecute + ".", 3);
				process.destroyForcibly().waitFor();
			}

			StringBuilder output = new StringBuilder();
			for (File outputFile : new File[] { stdoutFile, stderrFile }) {
				BufferedReader reader = new BufferedReader(new FileReader(outputFile));
				String line;
				while ((line = reader.readLine()) != null) {
					logEvent((outputFile == stdoutFile ? "[Stdout] " : "[Stderr] ") + line, 4);
					output.append(line);
				}
				reader.close();
			}

			logEvent("ReturnCode: " + String.valueOf(process.exitValue()), 4);
			return new Object[] { process.exitValue(), output.toString() };
		} catch (IOException | InterruptedException e) {
			logEvent(getStackTraceAsString(e), 1);
			logEvent("Error running external application.", 1);
			return null;
		} finally {
			if (stdoutFile != null) stdoutFile.delete();
			if (stderrFile != null) stderrFile.delete();
		}
	}
}
