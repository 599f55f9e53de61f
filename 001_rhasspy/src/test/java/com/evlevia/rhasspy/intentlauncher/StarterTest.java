/*
 * Tests the launcher's command line by running Starter in a child JVM with this JVM's class path,
 * in a temporary folder, with stdout and stderr merged into output.txt. The run helper waits for
 * the child, checks its exit code and returns the output, and the tests match that output by its
 * ending. RhasspyIntentWorkerTest also uses start, to keep the launcher running as a service.
 */
package com.evlevia.rhasspy.intentlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the launcher as its users do: its own JVM, in a folder that may hold its settings file.
 */
public class StarterTest {

	static Process start(File folder, File output, String... args) throws IOException {
		// The child gets the same java binary and class path, so it sees the compiled classes and
		// the test libraries.
		List<String> command = new ArrayList<String>(List.of(ProcessHandle.current().info().command().get(),
				"-cp", System.getProperty("java.class.path"), Starter.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(output).start();
	}

	static String run(Path folder, int exitCode, String... args) throws Exception {
		File output = folder.resolve("output.txt").toFile();
		Process launcher = start(folder.toFile(), output, args);
		// The test fails instead of hanging if the child has not exited within 60 seconds, and the
		// output becomes the message of a wrong exit code.
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		String text = Files.readString(output.toPath());
		assertEquals(exitCode, launcher.exitValue(), text);
		return text;
	}

	@Test
	public void getVersionPrintsTheVersion(@TempDir Path folder) throws Exception {
		// An empty settings file is enough for -getVersion to succeed.
		Files.writeString(folder.resolve(Settings.settingsFileName), "");
		assertTrue(run(folder, 0, "-getVersion").endsWith("\n1\n"));
	}

	@Test
	public void anUnknownArgumentOrNoSettingsFileEndsWithAnError(@TempDir Path folder) throws Exception {
		// Without a settings file, even a known argument ends with exit code 1; with the file
		// present, an unknown argument does too.
		assertTrue(run(folder, 1, "-getVersion").endsWith("Settings could not be loaded.\n"));
		Files.writeString(folder.resolve(Settings.settingsFileName), "");
		assertTrue(run(folder, 1, "-foo").endsWith("Unknown parameters.\n"));
	}

	@Test
	public void testEmailNotificationMailsTheAdminOrExitsWithSeven(@TempDir Path folder) throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so
		// GreenMail can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.writeString(folder.resolve(Settings.settingsFileName), "notificationMailServer=127.0.0.1\n"
				+ "notificationMailServerPort=" + port + "\nnotificationToAddress=admin@home.test\n");
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			// Exactly one mail is expected, to the configured address, with the program name as
			// its subject.
			assertTrue(run(folder, 0, "-testEmailNotification").endsWith("Mail notification successfull.\n"));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("admin@home.test", mails[0].getAllRecipients()[0].toString());
			assertEquals("RhasspyIntentLauncher", mails[0].getSubject());
			assertEquals("Test notification from RhasspyIntentLauncher.", GreenMailUtil.getBody(mails[0]));
		} finally {
			greenMail.stop();
		}
		// Once the server is stopped, the same settings point at a closed port, and the launcher
		// reports the failure with exit code 7.
		assertTrue(run(folder, 7, "-testEmailNotification").endsWith("Mail notification failed.\n"));
	}
}
