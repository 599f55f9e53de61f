package com.evlevia.rhasspy.shoppinglist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Miscellaneous {

	protected static Calendar logDate;
	static Logger logger = Logger.getLogger(Miscellaneous.class.getName());
	static FileHandler fileHandler = null;
	public static final String genericErrorMessage = "sldaskdm32oierror";
	protected static boolean logCleanerRunning = false;

	/**
	 * Returns the log file inside logFolderPath, or just the bare file name (relative to the
	 * working directory) when that folder is neither writable nor creatable.
	 */
	static File getLogFileFullPath() {
		// Before the settings are loaded there is no folder, so the bare file name is used.
		if (Settings.logFolderPath == null) return new File(Settings.logFileName);
		File folder = new File(Settings.logFolderPath);

		File fileToReturn;
		// get full log file path
		if ((folder.exists() && folder.canWrite()) | folder.mkdir()) {
			fileToReturn = new File(folder.getAbsolutePath() + "/" + Settings.logFileName);
		} else {
			fileToReturn = new File(Settings.logFileName);
		}
		return fileToReturn;
	}

	/**
	 * Formats the given date according to the pattern defined in Settings.
	 */
	public static String formatDate(Date input) {
		DateFormat sdf = null;
		SimpleDateFormat fallBackFormatter = new SimpleDateFormat(Settings.dateFormat);
		if (sdf == null && Settings.dateFormat != null) {
			sdf = new SimpleDateFormat(Settings.dateFormat);
		}
		String formattedDate;
		if (sdf != null) {
			formattedDate = sdf.format(input);
		} else {
			formattedDate = fallBackFormatter.format(input);
		}

		return formattedDate;
	}

	/**
	 * Main logging function.
	 */
	public static synchronized void logEvent(String eventDescription, int logLevel) {
		if (logLevel <= Settings.logLevel) {
			logDate = Calendar.getInstance();
			String formattedDate = formatDate(logDate.getTime());
			// Index 0 is getStackTrace and 1 is logEvent, so 2 is the direct caller. For the
			// nested cleanup calls, that caller is Miscellaneous itself.
			String callingClass = Thread.currentThread().getStackTrace()[2].getClassName();
			String textToLog = Diverse.lineSeparator + formattedDate + ": " + callingClass + ": " + eventDescription;

			File logFile = getLogFileFullPath();

			// check if a log file exists and create it if necessary
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			try {
				Files.write(Paths.get(logFile.toString()), textToLog.getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
			}

			// print to stdout if development
			if (isDevelopment()) {
				System.out.println(textToLog);
			}

			// cleanup routine
			if (!logCleanerRunning && Math.random() < 0.01) {
				logCleanerRunning = true;
				logEvent("Cleaning up log file.", 3);
				// The long multiplier avoids int overflow: 5000 MB * 1024 * 1024 = 5,242,880,000
				// bytes, which is above Integer.MAX_VALUE.
				long maxSizeInBytes = Settings.logMaxSize * 1024L * 1024L;
				if (logFile.exists() && logFile.length() > maxSizeInBytes) {
					// Any earlier "-old" archive may block the rename. The result of renameTo is
					// not checked.
					File archivedLogFile = new File(logFile.getAbsolutePath() + "-old");
					logFile.renameTo(archivedLogFile);
					// old log file logging
					logEvent("Log renamed to " + archivedLogFile.getAbsolutePath(), 3);
				}
				logEvent("Cleaning up log file finished.", 3);
				logCleanerRunning = false;
			}
		}
	}

	/**
	 * Get some GC statistics for logging.
	 */
	public static String getGCStats() {
		StringBuilder returnString = new StringBuilder();
		long totalGarbageCollections = 0;
		long garbageCollectionTime = 0;

		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {

			long count = gc.getCollectionCount();

			// The JMX beans report -1 when a count or time is unavailable, so negatives are
			// skipped rather than subtracted.
			if (count >= 0) {
				totalGarbageCollections += count;
			}

			long time = gc.getCollectionTime();

			if (time >= 0) {
				garbageCollectionTime += time;
			}
		}

		returnString.append("Total Garbage Collections: " + totalGarbageCollections + Diverse.lineSeparator);
		returnString.append("Total Garbage Collection Time (ms): " + garbageCollectionTime);
		return returnString.toString();
	}

	/**
	 * Sending email via SMTP protocol.
	 *
	 */
	public static class SmtpSimple {
		/**
		 * Returns true only after Transport.send completes. Address or messaging errors are
		 * printed to stderr and give false.
		 */
		public boolean sendEmail(String mailServer, int mailServerPort, String encryptionType, boolean useAuthentication,
				final String username, final String password, String aFromEmailAddr, String aToEmailAddr
				, String aSubject, String aBody) {
			// Start from a copy of the system properties, so that no setting of this mail stays for
			// the next one
			Properties properties = new Properties(System.getProperties());

			// Setup mail server
			properties.setProperty("mail.smtp.host", mailServer);
			// Setup port
			properties.setProperty("mail.smtp.port", String.valueOf(mailServerPort));

			// enable authentication if requested, then the encryption type
			properties.setProperty("mail.smtp.auth", String.valueOf(useAuthentication));
			// Matching ignores case. STARTTLS upgrades the connection when the server offers it,
			// TLS insists on the upgrade. Any value other than the three listed leaves the
			// connection unencrypted.
			if (encryptionType.equalsIgnoreCase("STARTTLS")) {
				properties.setProperty("mail.smtp.starttls.enable", "true");
			} else if (encryptionType.equalsIgnoreCase("TLS")) {
				properties.setProperty("mail.smtp.starttls.enable", "true");
				properties.setProperty("mail.smtp.starttls.required", "true");
			} else if (encryptionType.equalsIgnoreCase("SSL")) {
				properties.setProperty("mail.smtp.ssl.enable", "true");
			}

			// A new Session each time, as the default one keeps the settings it was first made with.
			Session session;
			Authenticator auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			};

			if (useAuthentication) {
				session = Session.getInstance(properties, auth);
			} else {
				session = Session.getInstance(properties, null);
			}

			// Create a default MimeMessage object.
			MimeMessage message = new MimeMessage(session);

			try {
				// Set From: header field of the header.
				message.setFrom(new InternetAddress(aFromEmailAddr));

				// Set To: header field of the header.
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(aToEmailAddr));

				// Set Subject: header field
				message.setSubject(aSubject);

				// Now set the actual message
				message.setText(aBody);

				// Send message
				Transport.send(message);
				return true;
			} catch (AddressException e) {
				System.err.println("Cannot send email. " + Diverse.getStackTraceAsString(e));
			} catch (MessagingException e) {
				System.err.println("Cannot send email. " + Diverse.getStackTraceAsString(e));
			}

			return false;
		}
	}

	/**
	 * Reads the contents of a file and returns a string containing it's contents.
	 */
	public static String readFile(File file) {
		// Stays null when the file cannot be opened or read.
		String content = null;

		try {
			// All bytes first, then decoded, so a character of several bytes leaves nothing over.
			content = new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	public static double convertCelsiusToFahrenheit(double celsius) {
		// Example: 100 °C * 1.8 + 32 = 212 °F.
		return (celsius * 1.8 + 32d);
	}

	public static double convertFahrenheitToCelsius(double fahrenheit) {
		// Example: (98.6 °F - 32) / 1.8 = 37 °C.
		return ((fahrenheit - 32d) / 1.8);
	}

	/**
	 * Lines are joined without separators, since readLine strips terminators. On any failure,
	 * genericErrorMessage is returned instead of page content, so callers must compare against it.
	 */
	public static String downloadWebpage(String urlAddress) {
		InputStream is = null;
		BufferedReader br = null;
		String line;
		try {
			// get URL content
			URL url = new URL(urlAddress);
			is = url.openStream(); // throws an IOException
			br = new BufferedReader(new InputStreamReader(is));
			StringBuilder returnString = new StringBuilder();
			while ((line = br.readLine()) != null) {
				returnString.append(line);
			}
			if (br != null) {
				br.close();
			}
			if (is != null) {
				is.close();
			}
			logEvent("Webpage downloaded: " + returnString.toString(), 5);
			return returnString.toString();
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
			}
		}
		return Miscellaneous.genericErrorMessage;
	}

	public static boolean isDevelopment() {
		boolean desenv = false;
		try {
			desenv = new File(".").getCanonicalPath().contains("workspace");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return desenv;
	}

	public static String getOnOffStringForBoolean(boolean state) {
		if (state == true) {
			return "on";
		} else {
			return "off";
		}
	}

	/**
	 * Returns [Integer exit code, String output], or null if the process could not be started or
	 * the wait for it was interrupted. The output holds all stdout lines, then all stderr lines,
	 * with no separators.
	 */
	public static Object[] runExternalApplication(String commandToExecute, long timeout) {
		logEvent("Running external application " + commandToExecute + "...", 4);
		Object[] returnObject = new Object[2];
		StringBuilder output = new StringBuilder();
		String line = null;
		File stdoutFile = null;
		File stderrFile = null;

		try {
			Process process = null;
			// The command is split on whitespace. No shell is involved, so quoting and pipes are not
			// interpreted. The output goes to files, so a full pipe cannot hold up the process and
			// the timeout below applies.
			stdoutFile = File.createTempFile(Settings.programName, ".out");
			stderrFile = File.createTempFile(Settings.programName, ".err");
			process = new ProcessBuilder(commandToExecute.trim().split("\\s+")).redirectOutput(stdoutFile).redirectError(stderrFile).start();

			try {
				// waits until the process has finished or the timeout has been reached
				if (timeout > 0) {
					try {
						if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
							logEvent("Timeout of " + String.valueOf(timeout) + " ms reached. Killing check attempt.", 3);
							// waits for the end, as only an ended process has an exit value
							process.destroyForcibly().waitFor();
						}
					} catch (java.lang.NoSuchMethodError m) {
						// in case process has no waitFor method
						process.waitFor();
					}
				} else {
					process.waitFor();
				}
			} catch (InterruptedException e) {
				logEvent("Waiting for process failed: " + Diverse.getStackTraceAsString(e), 4);
				logEvent(Diverse.getStackTraceAsString(e), 1);
				// The process is not waited for any longer, so there is no exit code to return.
				process.destroyForcibly();
				return null;
			}

			// clean up if any output in stdout
			BufferedReader brCleanUp = new BufferedReader(new FileReader(stdoutFile));
			while ((line = brCleanUp.readLine()) != null) {
				logEvent("[Stdout] " + line, 4);
				output.append(line);
			}
			brCleanUp.close();

			// clean up if any output in stderr
			brCleanUp = new BufferedReader(new FileReader(stderrFile));
			while ((line = brCleanUp.readLine()) != null) {
				logEvent("[Stderr] " + line, 4);
				output.append(line);
			}
			brCleanUp.close();

			logEvent("ReturnCode: " + String.valueOf(process.exitValue()), 4);
			returnObject[0] = process.exitValue();
			returnObject[1] = output.toString();

			return returnObject;
		} catch (IOException e) {
			logEvent(Diverse.getStackTraceAsString(e), 1);
			logEvent("Error running external application.", 1);
			return null;
		} finally {
			if (stdoutFile != null) stdoutFile.delete();
			if (stderrFile != null) stderrFile.delete();
		}
	}

	public static boolean restartNode() {
		// 60 * 1000 ms gives the command one minute.
		Object[] result = Miscellaneous.runExternalApplication("sudo shutdown -r", 60 * 1000);
		// the first element holds the exit code; 0 means success
		return result != null && (Integer) result[0] == 0;
	}

	/**
	 * Example: 2024 is a leap year, 1900 is not (divisible by 100), and 2000 is (divisible by
	 * 400).
	 */
	public static boolean isLeapYear(int year) {
		boolean leap = false;
		if (year % 4 == 0) {
			if (year % 100 == 0) {
				// year is divisible by 400, hence the year is a leap year
				if (year % 400 == 0)
					leap = true;
				else
					leap = false;
			} else
				leap = true;
		} else
			leap = false;
		return leap;
	}

	/**
	 * Calculates the stardate for the given point in time.
	 */
	public static double getStarDate(Calendar when) {
		// gets the current stardate
		int y = when.get(Calendar.YEAR);
		int n = 0;
		if (isLeapYear(y)) {
			n = 366;
		} else {
			n = 365;
		}
		int b = 2005; // reference year
		long c = 58000; // The stardate for January 1, 2005
		int d = when.get(Calendar.DAY_OF_MONTH); // day of the month
		// These offsets are cumulative day counts for a 365-day year; a leap year adds its
		// 29 February after the switch.
		int m = 0; // days of the year before the current month
		switch (when.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			m = 0;
			break;
		case Calendar.FEBRUARY:
			m = 31;
			break;
		case Calendar.MARCH:
			m = 59;
			break;
		case Calendar.APRIL:
			m = 90;
			break;
		case Calendar.MAY:
			m = 120;
			break;
		case Calendar.JUNE:
			m = 151;
			break;
		case Calendar.JULY:
			m = 181;
			break;
		case Calendar.AUGUST:
			m = 212;
			break;
		case Calendar.SEPTEMBER:
			m = 243;
			break;
		case Calendar.OCTOBER:
			m = 273;
			break;
		case Calendar.NOVEMBER:
			m = 304;
			break;
		case Calendar.DECEMBER:
			m = 334;
			break;
		default:
			break;
		}
		if (n == 366 && when.get(Calendar.MONTH) > Calendar.FEBRUARY) m++;

		// Each year adds 1000, spread evenly over its days. Example: 1 March 2005 gives 58000 + 0
		// + (1000/365) * (59 + 1 - 1) ≈ 58161.64, and 1 January 2006 gives exactly 59000.
		double stardate = c + (1000 * (y - b)) + (1000.0 / n) * ((m + d) - 1);
		return stardate;
	}
}
