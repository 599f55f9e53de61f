/*
 * Tests the shopping list program end to end. Each action runs Start in a child JVM in a per-test
 * temporary folder that holds a settings file, and results are read straight from MariaDB or from
 * GreenMail. Before all tests, the working directory's settings file is read once and edited to
 * use a test database, the GreenMail port and two recipients. Before each test the database is
 * dropped, rebuilt from shoppinglist.sql and seeded with two products, so no test sees another's
 * lists. Tests write edited copies of the settings to reach error paths.
 */
package com.evlevia.rhasspy.shoppinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the shopping list as its users do, one action a run in its own JVM, against a test
 * database on MariaDB at 127.0.0.1:3306 loaded from the shipped schema, and GreenMail.
 */
public class StartTest {

	/**
	 * No database in the URL, because the schema load creates the database before selecting it.
	 */
	static final String server = "jdbc:mariadb://127.0.0.1:3306/";
	static final String database = "shoppinglist_test";
	static GreenMail greenMail;
	/**
	 * Settings text shared by all tests; each test writes it, or an edited copy, into its own
	 * folder.
	 */
	static String settings;

	/**
	 * Not static, so every test gets a new folder.
	 */
	@TempDir
	Path folder;

	@BeforeAll
	static void startMailServer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		// Each replace only changes the text if the file holds exactly that key and value;
		// otherwise the setting stays as it was.
		settings = Files.readString(Path.of(Settings.settingsFileName))
				.replace("databaseName=shoppinglist", "databaseName=" + database)
				.replace("notificationMailServerPort=3025", "notificationMailServerPort=" + port)
				.replace("notificationToAddresses=me@localhost", "notificationToAddresses=me@home.test,you@home.test");
	}

	@AfterAll
	static void stopMailServer() {
		greenMail.stop();
	}

	@BeforeEach
	void loadSchema() throws Exception {
		// allowMultiQueries lets the whole schema file run as a single statement.
		try (Connection conn = DriverManager.getConnection(server + "?allowMultiQueries=true", "root", "")) {
			// Dropping first removes lists and entries left by the previous test.
			conn.createStatement().execute("DROP DATABASE IF EXISTS " + database);
			conn.createStatement().execute("CREATE DATABASE " + database);
			conn.setCatalog(database);
			conn.createStatement().execute(Files.readString(Path.of("shoppinglist.sql")));
			// Seeds milk without synonyms and Apples with the semicolon-separated synonyms
			// apple;apples, both with store type 1.
			conn.createStatement().execute("INSERT INTO products (name, synonyms, storeTypeId) VALUES ('milk', NULL, 1), ('Apples', 'apple;apples', 1)");
		}
		Files.writeString(folder.resolve(Settings.settingsFileName), settings);
	}

	/**
	 * Works like StarterTest.run: child JVM, merged output, a 60-second limit, and the output used
	 * as the message of a wrong exit code.
	 */
	String run(int exitCode, String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(ProcessHandle.current().info().command().get(),
				"-cp", System.getProperty("java.class.path"), Start.class.getName()));
		command.addAll(List.of(args));
		File output = folder.resolve("output.txt").toFile();
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String text = Files.readString(output.toPath());
		assertEquals(exitCode, process.exitValue(), text);
		return text;
	}

	/**
	 * Each row as its columns joined with '|'.
	 */
	static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(server + database, "root", "")) {
			ResultSet res = conn.createStatement().executeQuery(query);
			while (res.next()) {
				String row = res.getString(1);
				// Columns count from 1; a SQL NULL becomes the text null, as in milk|null|1.
				for (int i = 2; i <= res.getMetaData().getColumnCount(); i++) {
					row += "|" + res.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Entries of the list with the highest id as product|amount|unit name, sorted so the order is
	 * stable.
	 */
	static final String entries = "SELECT p.name, e.amount, u.name FROM listEntries e JOIN products p ON p.id = e.productId"
			+ " JOIN units u ON u.id = e.unit WHERE e.listId = (SELECT max(id) FROM lists) ORDER BY p.name, u.name";

	void add(String... options) throws Exception {
		List<String> args = new ArrayList<String>(List.of("--action", "addToList"));
		args.addAll(List.of(options));
		run(0, args.toArray(new String[0]));
	}

	@Test
	public void importProductsSkipsNamesAlreadyThere() throws Exception {
		Files.writeString(folder.resolve("products.txt"), "Milk\n(pear|pears):Pears\nBread\n");
		// Milk matches the seeded milk apart from case and is skipped. (pear|pears):Pears imports
		// Pears with the synonyms pear;pears. This run is expected to exit with 1 even though it
		// reports no errors.
		assertTrue(run(1, "--action", "importProducts", "--filePath", "products.txt").contains("Import complete without errors."));
		assertEquals(List.of("milk|null|1", "Apples|apple;apples|1", "Pears|pear;pears|1", "Bread|null|1"),
				rows("SELECT name, synonyms, storeTypeId FROM products ORDER BY id"));
	}

	@Test
	public void addToListPutsTheProductOnTheNewestList() throws Exception {
		add("--shoppingProduct", "milk");
		// Without an amount, the entry gets amount 0 and the unit named dummy.
		assertEquals(List.of("milk|0|dummy"), rows(entries));
	}

	@Test
	public void removeFromListSubtractsTheAmount() throws Exception {
		add("--shoppingProduct", "Apples", "--shoppingAmount", "3", "--shoppingUnit", "kg");
		// kilogram and kg name the same unit, so 3 - 1 leaves 2 on one row, whose unit name reads
		// kilogram;kg.
		run(0, "--action", "removeFromList", "--shoppingProduct", "Apples", "--shoppingAmount", "1", "--shoppingUnit", "kilogram");
		assertEquals(List.of("Apples|2|kilogram;kg"), rows(entries));
	}

	@Test
	public void resetListStartsAnEmptyNewestList() throws Exception {
		add("--shoppingProduct", "milk");
		run(0, "--action", "resetList");
		// A reset adds a second list rather than clearing the first; the newest list has no
		// entries.
		assertEquals(List.of("2"), rows("SELECT count(*) FROM lists"));
		assertEquals(List.of(), rows(entries));
	}

	@Test
	public void sendListMailsTheListUnderItsStoreTypeToEveryAddress() throws Exception {
		add("--shoppingProduct", "milk");
		add("--shoppingProduct", "Apples", "--shoppingAmount", "2", "--shoppingUnit", "kg");
		run(0, "--action", "sendList");
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(2, mails.length);
		assertEquals("you@home.test", mails[1].getAllRecipients()[0].toString());
		// milk has no amount, so only its name is listed, while Apples reads 2.0 kg, both under
		// the Supermarket heading. Carriage returns are removed before comparing.
		assertEquals("Supermarket\n=======================\nmilk\n2.0 kg Apples", GreenMailUtil.getBody(mails[0]).replace("\r", "").trim());

		// TLS insists on an encrypted connection, which this mail server does not offer
		Files.writeString(folder.resolve(Settings.settingsFileName), settings.replace("notificationEncryptionType=none", "notificationEncryptionType=TLS"));
		// Still two mails: the failed run sent none.
		assertTrue(run(1, "--action", "sendList").contains("List could not be sent."));
		assertEquals(2, greenMail.getReceivedMessages().length);

		// An unknown database name ends the same way, with exit code 1.
		Files.writeString(folder.resolve(Settings.settingsFileName), settings.replace("databaseName=" + database, "databaseName=nowhere"));
		assertTrue(run(1, "--action", "sendList").contains("List could not be sent."));

		Files.writeString(folder.resolve(Settings.settingsFileName), settings);
		// With the mail server stopped the send fails; finally starts it again for the tests that
		// follow.
		greenMail.stop();
		try {
			assertTrue(run(1, "--action", "sendList").contains("List could not be sent."));
		} finally {
			greenMail.start();
		}
	}

	@Test
	public void amountsOfTheSameProductAndUnitAddUpAndOthersGetTheirOwnRow() throws Exception {
		add("--shoppingProduct", "Apples", "--shoppingAmount", "2", "--shoppingUnit", "kg");
		// Product and unit match regardless of case, so 2 kg and 1 KG add up to 3 on the kg row.
		add("--shoppingProduct", "apples", "--shoppingAmount", "1", "--shoppingUnit", "KG");
		// an amount without a unit counts pieces
		add("--shoppingProduct", "Apples", "--shoppingAmount", "2");
		assertEquals(List.of("Apples|3|kilogram;kg", "Apples|2|piece;pieces"), rows(entries));
	}

	@Test
	public void removingTheWholeAmountOrWithoutAnAmountDropsTheRows() throws Exception {
		add("--shoppingProduct", "Apples", "--shoppingAmount", "2", "--shoppingUnit", "kg");
		add("--shoppingProduct", "milk", "--shoppingAmount", "2", "--shoppingUnit", "kg");
		add("--shoppingProduct", "milk", "--shoppingAmount", "1");
		// Removing the full 2 kg drops the Apples row, and removing milk without an amount drops
		// both of its rows.
		run(0, "--action", "removeFromList", "--shoppingProduct", "Apples", "--shoppingAmount", "2", "--shoppingUnit", "kg");
		run(0, "--action", "removeFromList", "--shoppingProduct", "milk");
		assertEquals(List.of(), rows(entries));
	}

	@Test
	public void missingOrUnknownInputEndsWithItsMessage() throws Exception {
		assertTrue(run(1).contains("No action specified."));
		assertTrue(run(1, "--action", "addToList").contains("No product specified."));
		assertTrue(run(1, "--action", "addToList", "--shoppingProduct", "bananas").contains("Product not found. bananas"));
		// language=de switches the messages to German.
		Files.writeString(folder.resolve(Settings.settingsFileName), settings.replace("language=en", "language=de"));
		assertTrue(run(1).contains("Keine Aktion angegeben."));
		Files.delete(folder.resolve(Settings.settingsFileName));
		// Without a settings file the output is this message alone, so the whole trimmed text is
		// compared.
		assertEquals("Configuration file not found. " + Settings.settingsFileName, run(1, "--action", "resetList").trim());
	}
}
