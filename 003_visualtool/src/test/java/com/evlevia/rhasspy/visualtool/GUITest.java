/*
 * Tests the visual tool inside this JVM. GUI.main opens the window from the working directory's
 * settings file, and a separate MQTT client publishes what a voice assistant would send. The tests
 * read GUI's static fields and poll them with waitFor, because MQTT callbacks change the window on
 * other threads. The window stays open across tests, so each test starts from the state the
 * previous one left. Only the case without a settings file runs in a child JVM.
 */
package com.evlevia.rhasspy.visualtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the window from the settings file of this folder, against Mosquitto on 127.0.0.1:1883,
 * and stands in for the voice assistant. Needs a display (Xvfb).
 */
public class GUITest {

	static MqttClient client;

	@BeforeAll
	static void openWindow() throws Exception {
		GUI.main(new String[0]);
		// The status text shows the configured host once the tool's own connection is up; messages
		// published before that could be missed.
		waitFor(() -> GUI.connectionStatusTextField.getText(), "Connected to: " + Settings.mqttClientServerHostname);
		client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
	}

	@AfterAll
	static void disconnect() throws Exception {
		client.disconnect();
	}

	static void publish(String topic, String payload) throws Exception {
		client.publish(topic, payload.getBytes(), 1, false);
	}

	/**
	 * Wraps the given JSON fields in an object with this site's id, for example "\"text\":\"Hi\""
	 * becomes {"siteId":"<site id>","text":"Hi"}.
	 */
	static String forThisSite(String fields) {
		return "{\"siteId\":\"" + Settings.siteId + "\"," + fields + "}";
	}

	static <T> void waitFor(Supplier<T> actual, T expected) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about 10 seconds), then asserts once more, so a
		// timeout fails showing both values.
		for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, actual.get());
	}

	static void waitForText(String... lines) throws InterruptedException {
		// Lines are joined with the tool's own separator so the expected text matches the window
		// exactly.
		waitFor(() -> GUI.mainTextField.getText(), String.join(Miscellaneous.lineSeparator, lines));
	}

	@Test
	public void showsTheConversationOfItsSite() throws Exception {
		// A hotword detection shows the greeting.
		publish("hermes/hotword/default/detected", forThisSite("\"modelId\":\"default\""));
		waitForText("Me: \tHello! What can I do for you?");
		// An intent replaces the greeting with what the user said.
		publish("hermes/intent/LightOn", forThisSite("\"input\":\"turn on the light\",\"slots\":[]"));
		waitForText("You: \tturn on the light");
		publish("hermes/tts/say", forThisSite("\"text\":\"The light is on\""));
		waitForText("You: \tturn on the light", "Me: \tThe light is on");
		publish("hermes/tts/displayText", forThisSite("\"text\":\"Anything else?\""));
		waitForText("You: \tturn on the light", "Me: \tThe light is on", "Me: \tAnything else?");
		// Ending the session resets the text to the waiting message.
		publish("hermes/dialogueManager/sessionEnded", forThisSite("\"sessionId\":\"1\""));
		waitForText("Waiting for session...");
	}

	@Test
	public void showsOptionsAndDropsMessagesOfOtherSites() throws Exception {
		publish("hermes/intent/LightOn", forThisSite("\"input\":\"turn on the light\",\"slots\":[]"));
		waitForText("You: \tturn on the light");
		// A message from another site and one without a siteId are both expected to be dropped;
		// the pause gives them time to appear if they were not.
		publish("hermes/tts/say", "{\"siteId\":\"elsewhere\",\"text\":\"Not for this site\"}");
		publish("hermes/tts/say", "{\"text\":\"For no site\"}");
		Thread.sleep(1000);
		publish("hermes/tts/say", forThisSite("\"text\":\"The light is on\""));
		waitForText("You: \tturn on the light", "Me: \tThe light is on");
		Thread.sleep(500);
		// Checked again after half a second, so a late message from another site would fail here.
		assertEquals("You: \tturn on the light" + Miscellaneous.lineSeparator + "Me: \tThe light is on", GUI.mainTextField.getText());

		publish("hermes/tts/displayOptions", forThisSite("\"text\":\"Yes;No\""));
		// Options hide the main text holder. The first label is the prompt, and each option
		// separated by ; gets its own label.
		waitFor(() -> GUI.optionsFrame.isVisible(), true);
		assertFalse(GUI.mainTextFieldHolder.isVisible());
		List<String> options = new ArrayList<String>();
		for (Component option : GUI.optionsFrame.getComponents()) {
			options.add(((JLabel) option).getText());
		}
		assertEquals(List.of("Select an option:", "Yes", "No"), options);

		JLabel yes = (JLabel) GUI.optionsFrame.getComponent(1);
		// The click is queued on the event dispatch thread and goes straight to the label's first
		// mouse listener.
		EventQueue.invokeLater(() -> yes.getMouseListeners()[0].mouseClicked(
				new MouseEvent(yes, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		waitFor(() -> shownMessage(), "Option Yes selected.");
		// Closes the confirmation dialog so shownMessage finds none afterwards.
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog) window.dispose();
		}

		// the margin of the options stays as it is when options come again
		publish("hermes/tts/displayOptions", forThisSite("\"text\":\"Yes;No;Maybe\""));
		// Three options plus the prompt make four labels.
		waitFor(() -> GUI.optionsFrame.getComponentCount(), 4);
		assertEquals(new Insets(10, 10, 10, 10), GUI.optionsFrame.getInsets());
	}

	@Test
	public void endsWithoutASettingsFile(@TempDir Path folder) throws Exception {
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
				System.getProperty("java.class.path"), GUI.class.getName()).directory(folder.toFile())
				.redirectErrorStream(true).redirectOutput(folder.resolve("output.txt").toFile()).start();
		boolean ended = process.waitFor(30, TimeUnit.SECONDS);
		// Killed either way so a hanging window cannot outlive the test; the result is asserted
		// only afterwards.
		process.destroyForcibly();
		assertTrue(ended);
	}

	/**
	 * The message of the dialog on screen, or null while there is none.
	 */
	static Object shownMessage() {
		// Only a dialog on screen counts, and its first content component is cast to the option
		// pane.
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
			}
		}
		return null;
	}
}
