/*
 * Holds the program's configuration as shared static fields: fixed constants such as file names,
 * MQTT topic strings and JSON keys, a default_ fallback for each setting, and mutable fields that
 * readSettings fills from a properties file. readSettings loads the file and takes each key's
 * value, or its default_ counterpart when the key is absent. It then puts the configured site id
 * into the play-finished topic and, when MQTT over SSL is enabled, calls loadKeystore.
 * loadKeystore either sets the JVM-wide SSL keystore and truststore properties or ends the
 * process. readSettings must run before other code reads the settings, because until then most of
 * them are still null, false or 0.
 */
package com.evlevia.rhasspy.visualtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

// ----------------
// Class Settings
// ----------------
public class Settings {

	// program version
	public static final int programVersion = 1;

	// program name
	public static final String programName = "RhasspyVisualConversationTool";
	
	// program-related values
	static final String logFileName = programName + "LogFile.txt";
	static final int logFilesAmount = 1;
	/**
	 * Evaluated once when the class is initialized, from default_logMaxSize as logMaxSize is not
	 * set yet, so a logMaxSize loaded later by readSettings never changes this value. The
	 * 1024 * 1024 factor turns each unit into bytes.
	 */
	static final int maxLogSize = 1 * 1024 * 1024 * Settings.default_logMaxSize;
	static final boolean logAppend = true;

	// constants
	public static final String settingsFileName = programName + "-settings.ini";
	public static final String settingsTtsLedStateVariable = "<state>";
	public static final String settingsTtsSoundFileVariable = "<soundFilePath>";
	public static final long notificationWaitPeriod = 86400;
	public static final long sessionTimeout = 120000;

	//constants - json object strings
	public static final String jsonObjectStringSiteId = "siteId";
	public static final String jsonObjectStringSessionId = "sessionId";

	// constants - MQTT topics
	public static final String topicNameWakewordRecognized = "hermes/hotword/+/detected";
	public static final String topicNameDisplayText = "hermes/tts/displayText";
	public static final String topicNameDisplayOptions = "hermes/tts/displayOptions";
	/**
	 * The trailing # is the MQTT multi-level wildcard, so a subscription to this filter receives
	 * every topic below hermes/intent/; default_intentMqttPath holds the same filter.
	 */
	public static final String topicNameIntentsRecognized = "hermes/intent/#";
	public static final String topicNameSayText = "hermes/tts/say";
	public static final String topicNameSayFinished = "hermes/tts/sayFinished";
	/**
	 * Not final because readSettings rewrites it after loading the file: the literal segment
	 * siteId, matched through jsonObjectStringSiteId, is replaced by Settings.siteId, so
	 * siteId=kitchen gives hermes/audioServer/kitchen/playFinished and a missing key gives
	 * hermes/audioServer/unknown/playFinished.
	 */
	public static String topicNamePlaySoundFinished = "hermes/audioServer/siteId/playFinished";
	public static final String topicNameSessionEnded = "hermes/dialogueManager/sessionEnded";

	// configuration settings - default values
	public static final boolean default_sslDebug = false;
	/**
	 * The default_ constants are the fallbacks readSettings passes to getProperty; they apply only
	 * when a key is absent from the file, not when it is present with an empty or unparsable
	 * value.
	 */
	public static final String default_keystoreFilename = "keystore.jks";
	public static final String default_keystorePassword = "keystorePassword";
	public static final String default_dateFormat = "dd.MM.yyyy HH:mm:ss:SSSS";
	public static final boolean default_logFileEnabled = false;
	public static final String default_logFolderPath = "/var/log/homecontrol";
	public static final boolean default_hideWindowWhenIdle = true;
	public static final int default_logLevel = 3;
	/**
	 * Also sizes the log file through maxLogSize: 5 gives 1 * 1024 * 1024 * 5 = 5242880 bytes.
	 */
	public static final int default_logMaxSize = 5;
	public static final String default_encryptionKey = "choose_a_password";
	public static final String default_language = "en-US";
	public static final String default_intentMqttPath = "hermes/intent/#";
	public static final boolean default_notificationsEnabled = true;
	public static final int default_notificationVerbosity = 2;
	public static final String default_notificationFromAddress = "admin@localhost.com";
	public static final String default_notificationToAddress = "admin@localhost.com";
	public static final String default_notificationMailServer = "smtp.host.com";
	public static final int default_notificationMailServerPort = 25;
	public static final String default_notificationEncryptionType = "starttls";
	public static final boolean default_notificationAuthenticate = false;
	public static final String default_notificationUsername = "smtpUsername";
	public static final String default_notificationPassword = "smtpPassword";
	public static final String default_mqttClientServerHostname = "";
	public static final int default_mqttClientServerPort = 1883;
	public static final boolean default_mqttClientUseSsl = false;
	public static final boolean default_mqttClientUseAuthentication = false;
	public static final String default_mqttClientUsername = "";
	public static final String default_mqttClientPassword = "";
	public static final String default_ignoredSatellites = "master";
	public static final String default_siteId = "unknown";

	// configuration settings - default values overridden by values from configuration file
	public static String intentMqttPath;
	/**
	 * These and the other fields without an initializer hold Java's defaults (null, false or 0)
	 * until readSettings succeeds, so code that reads them earlier sees no configured value.
	 */
	public static String language;
	public static boolean sslDebug;
	public static String keystoreFilename;
	public static String keystorePassword;
	public static boolean hideWindowWhenIdle;

	// log files settings
	public static String dateFormat = default_dateFormat;
	public static boolean logFileEnabled;
	public static String logFolderPath;
	/**
	 * The value 5 is in force only until readSettings assigns logLevel, which includes its own
	 * opening log call; afterwards it holds the file value or default_logLevel 3.
	 */
	public static int logLevel = 5;
	public static int logMaxSize = default_logMaxSize ;

	// paths
	public static String scriptsPath;

	// notifications
	public static boolean notificationsEnabled;
	public static int notificationVerbosity;
	public static String notificationFromAddress;
	public static String notificationToAddress;
	public static String notificationMailServer;
	public static int notificationMailServerPort;
	public static String notificationEncryptionType;
	public static boolean notificationAuthenticate;
	public static String notificationUsername;
	public static String notificationPassword;

	// mqtt client server
	public static String mqttClientServerHostname;
	public static int mqttClientServerPort;
	public static boolean mqttClientUseSsl;
	public static boolean mqttClientUseAuthentication;
	public static String mqttClientUsername;
	public static String mqttClientPassword;
	
	// mqtt client identifier
	public static String siteId;
	
	
	// loads the configuration file; read errors are logged and give false
	public static boolean readSettings() {
		// A relative name, so the file is looked up in the process's current working directory.
		File sFile = new File(settingsFileName);

		// Logging the absolute path makes the resolved location visible when the file is not where
		// it was expected.
		Miscellaneous.logEvent("Loading settings from " + sFile.getAbsolutePath(), 3);

		Properties prop = new Properties();

		try {
			// load properties object
			try (FileInputStream settingsStream = new FileInputStream(sFile)) {
				// try-with-resources closes the stream even when load throws, and that IOException
				// then reaches the outer catch.
				prop.load(settingsStream);
			}

			// load settings from properties object, defaults to values above when setting is missing

			// Misc settings
			Settings.intentMqttPath = prop.getProperty("intentMqttPath", default_intentMqttPath);
			// getProperty returns the default only for a missing key; a line such as language=
			// yields an empty string.
			Settings.language = prop.getProperty("language", default_language);

			// Ssl settings
			Settings.sslDebug = Boolean.parseBoolean(prop.getProperty("sslDebug", String.valueOf(default_sslDebug)));
			Settings.keystoreFilename = prop.getProperty("keystoreFilename", default_keystoreFilename);
			Settings.keystorePassword = prop.getProperty("keystorePassword", default_keystorePassword);

			// UI settings
			Settings.hideWindowWhenIdle = Boolean.parseBoolean(prop.getProperty("hideWindowWhenIdle", String.valueOf(default_hideWindowWhenIdle)));

			// log files settings	
			Settings.logFileEnabled = Boolean.parseBoolean(prop.getProperty("logFileEnabled", String.valueOf(default_logFileEnabled)));
			Settings.logFolderPath = prop.getProperty("logFolderPath", String.valueOf(default_logFolderPath));
			// Integer.parseInt throws NumberFormatException for a non-numeric value such as
			// logLevel=high; that is not an IOException, so it escapes this method instead of
			// returning false, and fields assigned above keep their new values while those below
			// keep their old ones.
			Settings.logLevel = Integer.parseInt(prop.getProperty("logLevel", String.valueOf(default_logLevel)));
			Settings.logMaxSize = Integer.parseInt(prop.getProperty("logMaxSize", String.valueOf(default_logMaxSize)));

			// notifications
			Settings.notificationsEnabled = Boolean.parseBoolean(prop.getProperty("notificationsEnabled", String.valueOf(default_notificationsEnabled)));
			Settings.notificationVerbosity = Integer.parseInt(prop.getProperty("notificationVerbosity", String.valueOf(default_notificationVerbosity)));
			Settings.notificationFromAddress = prop.getProperty("notificationFromAddress", default_notificationFromAddress);
			Settings.notificationToAddress = prop.getProperty("notificationToAddress", default_notificationToAddress);
			Settings.notificationMailServer = prop.getProperty("notificationMailServer", default_notificationMailServer);
			Settings.notificationMailServerPort = Integer.parseInt(prop.getProperty("notificationMailServerPort", String.valueOf(default_notificationMailServerPort)));
			Settings.notificationEncryptionType = prop.getProperty("notificationEncryptionType", default_notificationEncryptionType);
			Settings.notificationAuthenticate = Boolean.parseBoolean(prop.getProperty("notificationAuthenticate", String.valueOf(default_notificationAuthenticate)));
			Settings.notificationUsername = prop.getProperty("notificationUsername", default_notificationUsername);
			Settings.notificationPassword = prop.getProperty("notificationPassword", default_notificationPassword);

			// mqtt client server
			Settings.mqttClientServerHostname = prop.getProperty("mqttClientServerHostname", default_mqttClientServerHostname);
			Settings.mqttClientServerPort = Integer.parseInt(prop.getProperty("mqttClientServerPort", String.valueOf(default_mqttClientServerPort)));
			// Boolean.parseBoolean gives true only for the text true in any letter case; yes or 1
			// give false, so SSL and the keystore step below stay off.
			Settings.mqttClientUseSsl = Boolean.parseBoolean(prop.getProperty("mqttClientUseSsl", String.valueOf(default_mqttClientUseSsl)));
			Settings.mqttClientUseAuthentication = Boolean.parseBoolean(prop.getProperty("mqttClientUseAuthentication", String.valueOf(default_mqttClientUseAuthentication)));
			Settings.mqttClientUsername = prop.getProperty("mqttClientUsername", default_mqttClientUsername);
			Settings.mqttClientPassword = prop.getProperty("mqttClientPassword", default_mqttClientPassword);
			
			// mqtt client ids
			Settings.siteId = prop.getProperty("siteId", default_siteId);

			// replace site id in topic names containing placeholder string
			Settings.topicNamePlaySoundFinished = Settings.topicNamePlaySoundFinished.replace(Settings.jsonObjectStringSiteId, Settings.siteId);
			
			// if ssl shall be used, load the keystore file
			if(Settings.mqttClientUseSsl) {
				// Runs after keystoreFilename and keystorePassword have been assigned, which
				// loadKeystore depends on; it may end the process instead of returning.
				loadKeystore();
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// compile; both branches log the stack trace at level 1 and return false.
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		} catch (IOException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}


		// Reached only when the file was read and every parse succeeded.
		return true;
	}

	// loads keystore file which is used to access the MQTT broker via SSL
	static void loadKeystore() {

		// check if the keystore file exists
		File f = new File(keystoreFilename);

		// Only existence is checked here; the file's content and the password are not verified at
		// this point.
		if(f.exists()) {
			// if it does, set keystore properties
			Miscellaneous.logEvent("Loading keystore " + keystoreFilename, 3);
			// The default JSSE context reads these JVM-wide properties when it is first created,
			// so they must be set before any SSL connection; the same file and password serve as
			// both keystore and truststore.
			System.setProperty("javax.net.ssl.keyStore",keystoreFilename);
			System.setProperty("javax.net.ssl.keyStorePassword",keystorePassword);
			System.setProperty("javax.net.ssl.trustStore",keystoreFilename);
			System.setProperty("javax.net.ssl.trustStorePassword",keystorePassword);
		}else {
			// keystore file not found, log event and terminate program
			Miscellaneous.logEvent("Could not load keystore, file does not exist.",3);
			// Exits with status 1 from inside readSettings, so the caller never gets a return
			// value for this failure.
			System.exit(1);
		}

	}	

}
