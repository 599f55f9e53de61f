/*
 * Tests the intent launcher end to end. A settings file and executable shell scripts are written
 * to a temporary folder, and the launcher is started there in its own JVM through
 * StarterTest.start. One MQTT client publishes intents and collects every message on the speech
 * topic and on any site's playBytes topic into a shared queue. Setup keeps publishing a GetTime
 * intent until the first answer arrives, then empties the queue. Because the launcher handles
 * messages in order, handle uses a trailing GetTime intent to mark the end of the previous
 * intent's output.
 */
package com.evlevia.rhasspy.intentlauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher service against Mosquitto on 127.0.0.1:1883 with a folder of scripts and
 * sounds, and stands in for the voice assistant.
 */
public class RhasspyIntentWorkerTest {

	/**
	 * Queued messages are the topic, a space, then the payload, so answers are found by this
	 * prefix and their JSON starts one character after it.
	 */
	static final String sayTopic = "hermes/tts/say";
	/**
	 * The playBytes topic for the kitchen plus the bytes of sound/confirm/yes.wav, as queued when
	 * the confirm sound is played.
	 */
	static final String confirmSound = "hermes/audioServer/kitchen/playBytes/0 CONFIRM";
	/**
	 * A GetTime intent from the kitchen with no slots, used both as the readiness probe and as the
	 * end marker in handle.
	 */
	static final String timeIntent = "{\"siteId\":\"kitchen\",\"input\":\"what time is it\",\"slots\":[]}";

	/**
	 * Static, so one folder serves the whole class and its settings, scripts and arguments.txt
	 * stay in place for every test.
	 */
	@TempDir
	static Path folder;
	static Process launcher;
	static MqttClient client;
	/**
	 * Filled by the subscription callbacks on the client's thread and drained by the tests, which
	 * wait on it with a timeout.
	 */
	static BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	@BeforeAll
	static void startLauncher() throws Exception {
		// scriptsPath is relative and the launcher runs with this folder as its working directory.
		// The garage site is listed as ignored, and an intent from garage later publishes nothing.
		Files.writeString(folder.resolve(Settings.settingsFileName),
				"mqttClientServerHostname=127.0.0.1\nscriptsPath=scripts\nignoredSatellites=master,garage\n");
		Path scripts = Files.createDirectories(folder.resolve("scripts"));
		// Writes each argument on its own line, then the working directory, into arguments.txt in
		// that directory, and prints the text to be spoken.
		script(scripts.resolve("GetTime.sh"), "for a in \"$@\"; do echo \"$a\"; done > arguments.txt; pwd >> arguments.txt; echo It is noon");
		// The failing scripts differ only in exit code: the tests expect the error sound after
		// exit 1 and nothing at all after exit 99.
		script(scripts.resolve("Fail.sh"), "exit 1");
		script(scripts.resolve("Quiet.sh"), "exit 99");
		// Each sound file's bytes are a readable word, so a played sound appears in the queue as
		// text.
		Files.writeString(Files.createDirectories(folder.resolve("sound/confirm")).resolve("yes.wav"), "CONFIRM");
		Files.writeString(Files.createDirectories(folder.resolve("sound/error")).resolve("no.wav"), "ERROR");

		client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		// The + wildcard matches any one topic level, so sounds for every site are collected.
		for (String topic : new String[] { sayTopic, "hermes/audioServer/+/playBytes/0" }) {
			client.subscribe(topic, (t, message) -> received.add(t + " " + new String(message.getPayload())));
		}
		launcher = StarterTest.start(folder.toFile(), folder.resolve("output.txt").toFile());
		// intents sent before the launcher has subscribed are lost, so ask until it answers
		String answer = null;
		// Up to 30 tries of one second each before setup gives up.
		for (int i = 0; i < 30 && answer == null; i++) {
			client.publish("hermes/intent/GetTime", timeIntent.getBytes(), 1, false);
			answer = received.poll(1, TimeUnit.SECONDS);
		}
		assertNotNull(answer, "the launcher did not answer");
		// Answers to the extra probes may still be on their way; after a second they are dropped
		// so they don't reach the first test.
		Thread.sleep(1000);
		received.clear();
	}

	/**
	 * The shebang line lets the file be started directly, and the permission bits make it
	 * executable.
	 */
	static void script(Path path, String body) throws Exception {
		Files.writeString(path, "#!/bin/sh\n" + body + "\n");
		Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	static String next() throws InterruptedException {
		// A timeout returns null, which fails the test here instead of reaching the caller.
		String message = received.poll(15, TimeUnit.SECONDS);
		assertNotNull(message, "no answer from the launcher");
		return message;
	}

	/**
	 * Sends the intent, then a GetTime intent, and returns what the launcher published before it
	 * answered the second one: messages are handled one at a time, in order.
	 */
	static List<String> handle(String topic, String payload) throws Exception {
		client.publish(topic, payload.getBytes(), 1, false);
		client.publish("hermes/intent/GetTime", timeIntent.getBytes(), 1, false);
		List<String> published = new ArrayList<String>();
		// Collects everything up to the first speech message, which answers the marker intent. The
		// confirm sound for the marker comes just before it, so the last collected message is
		// removed and checked.
		for (String message = next(); !message.startsWith(sayTopic); message = next()) {
			published.add(message);
		}
		assertEquals(confirmSound, published.remove(published.size() - 1));
		return published;
	}

	@AfterAll
	static void stopLauncher() throws Exception {
		launcher.destroy();
		client.disconnect();
	}

	@Test
	public void anIntentRunsItsScriptWithTheSlotsAndSpeaksItsOutput() throws Exception {
		// The city slot and the site are expected to reach the script as --city and --siteId.
		client.publish("hermes/intent/GetTime", ("{\"siteId\":\"kitchen\",\"input\":\"what time is it in New York\","
				+ "\"slots\":[{\"slotName\":\"city\",\"value\":{\"value\":\"New York\"}}]}").getBytes(), 1, false);
		assertEquals(confirmSound, next());
		// Skips the topic and the space to parse the payload as JSON.
		JSONObject say = new JSONObject(next().substring(sayTopic.length() + 1));
		assertEquals("It is noon", say.getString("text"));
		assertEquals("kitchen", say.getString("siteId"));

		List<String> arguments = Files.readAllLines(folder.resolve("scripts/arguments.txt"));
		// The fifth line of the file is the pwd output, so the script ran in the scripts folder,
		// compared by its real path.
		assertEquals(folder.resolve("scripts").toRealPath().toString(), arguments.remove(4));
		// The parameters may come in either order, so the two key and value pairs are compared as
		// a set.
		assertEquals(Set.of("--city New York", "--siteId kitchen"),
				Set.of(arguments.get(0) + " " + arguments.get(1), arguments.get(2) + " " + arguments.get(3)));
	}

	@Test
	public void onlyExitCodeZeroConfirmsAndOnlyMatchingIntentsRunAScript() throws Exception {
		// Each call returns what the launcher published before the marker's confirm sound. Quiet
		// publishes nothing and Fail plays the error sound. An intent from garage, a payload that
		// is not JSON and an intent with no matching script each publish nothing.
		assertEquals(List.of(), handle("hermes/intent/Quiet", "{\"siteId\":\"kitchen\",\"slots\":[]}"));
		assertEquals(List.of("hermes/audioServer/kitchen/playBytes/0 ERROR"), handle("hermes/intent/Fail", "{\"siteId\":\"kitchen\",\"slots\":[]}"));
		assertEquals(List.of(), handle("hermes/intent/GetTime", "{\"siteId\":\"garage\",\"slots\":[]}"));
		assertEquals(List.of(), handle("hermes/intent/GetTime", "not json"));
		assertEquals(List.of(), handle("hermes/intent/Unknown", "{\"siteId\":\"kitchen\",\"slots\":[]}"));
	}
}
