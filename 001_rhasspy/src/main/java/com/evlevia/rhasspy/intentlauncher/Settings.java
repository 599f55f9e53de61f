/*
 * Holds the program's configuration as static state: fixed constants, default_ fallback values,
 * and mutable public fields that readSettings fills from a properties file in the working
 * directory. Every mutable field except dateFormat, logLevel and logMaxSize stays null, false or
 * zero until readSettings runs, so callers must run it first. When the MQTT SSL option is on,
 * readSettings hands over to loadKeystore. loadKeystore either points the JVM-wide JSSE key and
 * trust store properties at the configured keystore or ends the process.
 */
package com.evlevia.rhasspy.intentlauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class Settings {
    /**
     * Prefix of both the log file name and the settings file name, so changing it renames both
     * files.
     */
    public static final String programName = "RhasspyIntentLauncher";
    static final String logFileName = programName + "LogFile.txt";
    static final int logFilesAmount = 1;
    /**
     * Evaluated once when the class initialises, from default_logMaxSize, as logMaxSize is not
     * set yet at that moment; values later read by readSettings never change it.
     */
    static final int maxLogSize = Settings.default_logMaxSize * 1024 * 1024;
    static final boolean logAppend = true;

    /**
     * A relative name, so it resolves against the working directory as
     * RhasspyIntentLauncher-settings.ini.
     */
    public static final String settingsFileName = programName + "-settings.ini";

    public static final String settingsTtsLedStateVariable = "<state>";
    public static final String settingsTtsSoundFileVariable = "<soundFilePath>";
    public static final long notificationWaitPeriod = 60 * 60 * 24; // 60 seconds * 60 minutes * 24 hours = one day
    public static final int programVersion = 1;

    // defaults
    public static final boolean default_sslDebug = false;
    public static final String default_keystoreFilename = "keystore.jks";
    public static final String default_keystorePassword = "keystorePassword";
    public static final String default_dateFormat = "dd.MM.yyyy HH:mm:ss:SSSS";
    public static final boolean default_logFileEnabled = false;
    public static final String default_logFolderPath = "/var/log/homecontrol";
    public static final int default_logLevel = 3;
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
    public static final String default_voiceInterfaceLedScriptPath = "/home/pi/lite_js/ledPattern.js";
    public static final String default_scriptsPath = "/home/pi/rhasspy-scripts";
    public static final String default_ignoredSatellites = "master";
    //endof defaults

    // Generic settings
    public static String intentMqttPath;
    public static String language;

    // SSL
    public static boolean sslDebug;
    public static String keystoreFilename;
    public static String keystorePassword;

    // Logging
    public static String dateFormat = default_dateFormat;
    public static boolean logFileEnabled;
    public static String logFolderPath;
    /**
     * Starts at 5 rather than default_logLevel, so 5 is the value in force for any logging before
     * readSettings assigns it, including readSettings' own first message.
     */
    public static int logLevel = 5;
    public static int logMaxSize = default_logMaxSize; // in MB

    // Scripts
    public static String scriptsPath;

    // Admin notification settings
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

    // MQTT
    public static String mqttClientServerHostname;
    /**
     * The default 1883 is the standard port for unencrypted MQTT, and readSettings does not change
     * it when mqttClientUseSsl is set.
     */
    public static int mqttClientServerPort;
    public static boolean mqttClientUseSsl;
    public static boolean mqttClientUseAuthentication;
    public static String mqttClientUsername;
    public static String mqttClientPassword;

    // misc
    public static String ignoredSatellites;

    /**
     * Reads settingsFileName as a properties file; each absent key falls back to its default_
     * constant. If the file is missing or unreadable, the error is logged, every field keeps its
     * initial value and false is returned.
     */
    public static boolean readSettings() {
        // loads the program settings from file
        File sFile = new File(Settings.settingsFileName);

        // The path is relative to the working directory, so the absolute form is logged to show
        // which file is actually tried.
        Miscellaneous.logEvent("Loading settings from " + sFile.getAbsolutePath(), 3);

        Properties prop = new Properties();

        try {
            // try-with-resources closes the stream as soon as load finishes, before any value is
            // parsed; Properties.load reads key=value lines as ISO 8859-1.
            try (FileInputStream settingsStream = new FileInputStream(sFile)) {
                prop.load(settingsStream);
            }

            // generic
            intentMqttPath = prop.getProperty("intentMqttPath", Settings.default_intentMqttPath);
            // getProperty falls back to the default only when the key is absent, so a key present
            // in the file wins even if its value is blank.
            language = prop.getProperty("language", Settings.default_language);

            //ssl
            sslDebug = Boolean.parseBoolean(prop.getProperty("sslDebug", String.valueOf(Settings.default_sslDebug)));
            keystoreFilename = prop.getProperty("keystoreFilename", Settings.default_keystoreFilename);
            keystorePassword = prop.getProperty("keystorePassword", Settings.default_keystorePassword);

            // logging
            logFileEnabled = Boolean.parseBoolean(prop.getProperty("logFileEnabled", String.valueOf(Settings.default_logFileEnabled)));
            logFolderPath = prop.getProperty("logFolderPath", String.valueOf(Settings.default_logFolderPath));
            // Integer.parseInt throws NumberFormatException on a non-numeric value such as
            // logLevel=high; neither catch below handles it, so it propagates out of readSettings
            // and every later field stays unassigned.
            logLevel = Integer.parseInt(prop.getProperty("logLevel", String.valueOf(Settings.default_logLevel)));
            logMaxSize = Integer.parseInt( prop.getProperty("logMaxSize", String.valueOf(Settings.default_logMaxSize)) );

            // scripts
            scriptsPath = prop.getProperty("scriptsPath", Settings.default_scriptsPath);

            // admin notifications
            notificationsEnabled = Boolean.parseBoolean(prop.getProperty("notificationsEnabled", String.valueOf(default_notificationsEnabled)));
            notificationVerbosity = Integer.parseInt(prop.getProperty("notificationVerbosity", String.valueOf(default_notificationVerbosity)));
            notificationFromAddress = prop.getProperty("notificationFromAddress", default_notificationFromAddress);
            notificationToAddress = prop.getProperty("notificationToAddress", default_notificationToAddress);
            notificationMailServer = prop.getProperty("notificationMailServer", default_notificationMailServer);
            notificationMailServerPort = Integer.parseInt(prop.getProperty("notificationMailServerPort", String.valueOf(default_notificationMailServerPort)));
            notificationEncryptionType = prop.getProperty("notificationEncryptionType", default_notificationEncryptionType);
            notificationAuthenticate = Boolean.parseBoolean(prop.getProperty("notificationAuthenticate", String.valueOf(default_notificationAuthenticate)));
            notificationUsername = prop.getProperty("notificationUsername", default_notificationUsername);
            notificationPassword = prop.getProperty("notificationPassword", default_notificationPassword);

            // MQTT
            mqttClientServerHostname = prop.getProperty("mqttClientServerHostname", Settings.default_mqttClientServerHostname);
            mqttClientServerPort = Integer.parseInt(prop.getProperty("mqttClientServerPort", String.valueOf(Settings.default_mqttClientServerPort)));
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such
            // as yes or 1 turns the option off.
            mqttClientUseSsl = Boolean.parseBoolean(prop.getProperty("mqttClientUseSsl", String.valueOf(Settings.default_mqttClientUseSsl)));
            mqttClientUseAuthentication = Boolean.parseBoolean(prop.getProperty("mqttClientUseAuthentication", String.valueOf(Settings.default_mqttClientUseAuthentication)));
            mqttClientUsername = prop.getProperty("mqttClientUsername", Settings.default_mqttClientUsername);
            mqttClientPassword = prop.getProperty("mqttClientPassword", Settings.default_mqttClientPassword);

            // misc
            ignoredSatellites = prop.getProperty("ignoredSatellites", default_ignoredSatellites);

            // Runs after keystoreFilename and keystorePassword are assigned above, because
            // loadKeystore reads them; if the keystore file is absent, the process exits here and
            // readSettings never returns.
            if (mqttClientUseSsl) {
                loadKeystore();
            }
        } catch (FileNotFoundException e) {
            // This handler must precede the IOException one, as FileNotFoundException is its
            // subclass; both log at level 1.
            Miscellaneous.logEvent( Miscellaneous.getStackTraceAsString(e), 1);
            // Returning false lets main print its message and exit with status 1.
            return false;
        } catch (IOException e) {
            Miscellaneous.logEvent( Miscellaneous.getStackTraceAsString(e), 1);
            return false;
        }

        return true;
    }

    /**
     * Installs keystoreFilename as both the JVM-wide key store and the trust store, with
     * keystorePassword for each, or exits with status 1 if the file does not exist. Only existence
     * is checked, and a relative name resolves against the working directory.
     */
    static void loadKeystore() {
        if (new File(keystoreFilename).exists()) {
            Miscellaneous.logEvent("Loading keystore " + keystoreFilename, 3);
            // These JSSE system properties are read when the default SSL context is first created,
            // so they must be set before any SSL connection is opened.
            System.setProperty("javax.net.ssl.keyStore", keystoreFilename);
            System.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
            System.setProperty("javax.net.ssl.trustStore", keystoreFilename);
            System.setProperty("javax.net.ssl.trustStorePassword", keystorePassword);
        } else {
            Miscellaneous.logEvent("Could not load keystore, file does not exist.", 3);
            // Exit status 1 is the same one main uses when settings fail to load.
            System.exit(1);
        }
    }
}
