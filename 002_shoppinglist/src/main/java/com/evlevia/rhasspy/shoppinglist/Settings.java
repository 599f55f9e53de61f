/*
 * Holds the program's configuration in static fields that the rest of the code reads directly.
 * readSettings loads a properties file from the working directory into these fields and fills
 * languageBlock with localized error texts. Until it runs, logFolderPath is null and logLevel is
 * 1, so Miscellaneous.logEvent writes only level-1 events, to the bare log file name. The
 * constants are fixed and are not read from the file.
 */
package com.evlevia.rhasspy.shoppinglist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Settings {
	// config file variables start
	public static String databaseUsername;
	public static String databasePassword;
	public static String databaseName;
	public static String[] databaseServerNames;
	public static int databasePort;
	public static String logFolderPath;
	public static String notificationFromAddress;
	public static String[] notificationToAddresses;
	public static String notificationMailServer;
	public static int notificationMailServerPort;
	public static String notificationEncryptionType;
	public static boolean notificationAuthenticate;
	public static String notificationUsername;
	public static String notificationPassword;
	public static String language;
	/**
	 * Always holds the same twelve keys; fillLanguageVariable overwrites their values in place
	 * rather than clearing the map.
	 */
	public static Map<String, String> languageBlock = new HashMap<String, String>();

	/**
	 * An event is logged when its level is at or below this value. At this default, the level-3
	 * entry at the start of readSettings is dropped on a first load.
	 */
	public static int logLevel = 1;

	// config file variables end

	// constant variables start
	public static final String programName = "ShoppingList";
	public static final String logFileName = "ShoppingListLogFile.txt";
	/**
	 * A relative name, resolved against the process's working directory.
	 */
	public final static String settingsFileName = "ShoppingList-settings.ini";
	/**
	 * Used by Miscellaneous.formatDate; SSSS pads milliseconds to four digits, so 123 ms prints as
	 * 0123.
	 */
	public static final String dateFormat = "dd.MM.yyyy HH:mm:ss:SSSS";
	/**
	 * Miscellaneous.logEvent turns this into bytes using long arithmetic: 5000 × 1024 × 1024 =
	 * 5,242,880,000, which is beyond the int range.
	 */
	public static final int logMaxSize = 5000; // in MB
	public static final boolean notificationsEnabled = true;
	public static final int notificationVerbosity = 2;

	// constant variables end

	/**
	 * Loads the properties from the settings file.
	 */
	public static boolean readSettings() {
		File sFile = new File(settingsFileName);
		Miscellaneous.logEvent("Loading settings from " + sFile.getAbsolutePath(), 3);

		Properties prop = new Properties();
		// English texts until the file names the language, for the errors below
		fillLanguageVariable();

		try {
			try (FileInputStream settingsStream = new FileInputStream(sFile)) {
				prop.load(settingsStream);
			}

			// A missing key yields the text "error". For the two port fields this makes parseInt
			// throw, which is reported as an unreadable file.
			databaseUsername = prop.getProperty("databaseUsername", "error");
			databasePassword = prop.getProperty("databasePassword", "error");
			databaseName = prop.getProperty("databaseName", "error");
			// The split does not trim, so "a, b" gives "a" and " b" with a leading space.
			databaseServerNames = prop.getProperty("databaseServerNames", "error").split(",");
			databasePort = Integer.parseInt(prop.getProperty("databasePort", "error"));
			logFolderPath = prop.getProperty("logFolderPath", "error");
			notificationFromAddress = prop.getProperty("notificationFromAddress", "error");
			notificationToAddresses = prop.getProperty("notificationToAddresses", "error").split(",");
			notificationMailServer = prop.getProperty("notificationMailServer", "error");
			notificationMailServerPort = Integer.parseInt(prop.getProperty("notificationMailServerPort", "error"));
			notificationEncryptionType = prop.getProperty("notificationEncryptionType", "error");
			// parseBoolean is true only for "true" in any case, so a missing key gives false.
			notificationAuthenticate = Boolean.parseBoolean(prop.getProperty("notificationAuthenticate", "error"));
			notificationUsername = prop.getProperty("notificationUsername", "error");
			notificationPassword = prop.getProperty("notificationPassword", "error");
			// A missing language stays "error", which fillLanguageVariable treats as English.
			language = prop.getProperty("language", "error");

			// log settings
			logLevel = Integer.parseInt(prop.getProperty("logLevel", "1"));
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is a
			// subclass and would otherwise be unreachable.
			Start.exitWithError(languageBlock.get("settingsFileNotFound") + " " + settingsFileName);
		} catch (IOException | NumberFormatException e1) {
			Start.exitWithError(languageBlock.get("settingsCouldNotBeRead") + " " + settingsFileName);
		}

		// fill language variable
		fillLanguageVariable();

		// Every failure goes to Start.exitWithError instead of returning false.
		return true;
	}

	/**
	 * Just fill the language variable to be able to print out localized strings.
	 */
	static void fillLanguageVariable() {
		// Before any load language is null, so English is used; "DE" selects German too, because
		// matching ignores case.
		if (language != null && language.equalsIgnoreCase("de")) {
			languageBlock.put("dbCouldNotConnect", "Konnte nicht zur Datenbank verbinden.");
			languageBlock.put("dbDriverNotFound", "Datenbanktreiber nicht gefunden.");
			languageBlock.put("settingsFileNotFound", "Konfigurationsdatei nicht gefunden.");
			languageBlock.put("settingsCouldNotBeRead", "Konfigurationsdatei konnte nicht gelesen werden.");
			languageBlock.put("noActionDefined", "Keine Aktion angegeben.");
			languageBlock.put("couldNotCreateList", "Konnte keine Liste anlegen.");
			languageBlock.put("productNotFound", "Produkt nicht gefunden.");
			languageBlock.put("couldNotAddProdToList", "Produkt konnte nicht auf die Liste gesetzt werden.");
			languageBlock.put("noProdSpecified", "Kein Produkt angegeben.");
			languageBlock.put("couldNotRemoveProdFromList", "Produkt konnte nicht von Liste entfernt werden.");
			languageBlock.put("couldNotSendList", "Liste konnte nicht verschickt werden.");
			languageBlock.put("couldNotCreateNewList", "Neue Liste konnte nicht erstellt werden.");
		} else {
			// default: English
			languageBlock.put("dbCouldNotConnect", "Could not connect to database.");
			languageBlock.put("dbDriverNotFound", "Database driver not found.");
			languageBlock.put("settingsFileNotFound", "Configuration file not found.");
			languageBlock.put("settingsCouldNotBeRead", "Could not read configuration file.");
			languageBlock.put("noActionDefined", "No action specified.");
			languageBlock.put("couldNotCreateList", "Could not create list.");
			languageBlock.put("productNotFound", "Product not found.");
			languageBlock.put("couldNotAddProdToList", "Product could not be added to list.");
			languageBlock.put("noProdSpecified", "No product specified.");
			languageBlock.put("couldNotRemoveProdFromList", "Product could not be removed from list.");
			languageBlock.put("couldNotSendList", "List could not be sent.");
			languageBlock.put("couldNotCreateNewList", "New list could not be created.");
		}
	}
}
