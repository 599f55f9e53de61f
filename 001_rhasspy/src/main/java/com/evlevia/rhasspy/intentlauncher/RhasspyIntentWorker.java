/*
 * Reacts to intent messages that MQTT passes in after run() subscribes to the intent topic. Each
 * JSON payload yields a siteId and a map of slot names to values. The topic's last segment selects
 * scripts in Settings.scriptsPath, which are run with that map. A script's exit code picks a
 * confirmation or error sound, and its non-blank output is spoken through the text-to-speech
 * topic. The constructor registers the static instance, so getInstance returns null until one has
 * been built.
 */
package com.evlevia.rhasspy.intentlauncher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class RhasspyIntentWorker implements Runnable {
	protected static RhasspyIntentWorker instance;
	/**
	 * Exit code 99 suppresses both the confirmation and the error sound; the script's output is
	 * still spoken.
	 */
	protected static final int silentRcCode = 99;

	public boolean requestUpdates() {
		return true;
	}
	
	public RhasspyIntentWorker() {
		instance = this;
	}
	
	@Override
	public void run() {
		// This handler is set JVM-wide, so it covers every thread without its own handler, not
		// only this one.
		Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
		try {
			Miscellaneous.logEvent("Subscribing to MQTT topic " + Settings.intentMqttPath + "...", 3);
			MQTT.subscribe(Settings.intentMqttPath, false);
		} catch (Exception e) {
			Miscellaneous.logEvent("Unknown error in sensor: " + e.getMessage(), 1);
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
	}

	protected static final String siteIdString = "siteId";
	protected static final String topicNameSpeakCommand = "hermes/tts/say";
	/**
	 * result must be an Object[] holding the MqttMessage first and the topic string second, as
	 * MQTT.messageArrived builds it.
	 */
	public void notifyOfNewValues(Object result) {
		String siteId = null;
		Object[] results = (Object[]) result;
		MqttMessage message = (MqttMessage) results[0];
		String topic = (String) results[1];
		Miscellaneous.logEvent("New MQTT message on topic " + topic, 3);
		try {
			Map<String, String> slotMap = new HashMap<String, String>();
			String payloadString = new String(message.getPayload());
			
			// A non-empty payload not wrapped in braces is dropped with no sound. An empty payload
			// still reaches the JSONObject constructor, which throws, so the catch block plays the
			// error sound with siteId still null.
			if (! StringUtils.isEmpty(payloadString)) {
				if (! (payloadString.trim().startsWith("{") && payloadString.trim().endsWith("}"))) {
					Miscellaneous.logEvent("Empty or invalid payload", 1);
					return;
				}
			}
			JSONObject jsonObject = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
			if (jsonObject.has(siteIdString)) {
				siteId = jsonObject.getString(siteIdString);
				// A slot named siteId overwrites this map entry, and the ignore check below reads
				// the map, not the local siteId.
				slotMap.put(siteIdString, siteId);
			}
			if (jsonObject.has("slots")) {
				JSONArray jsonArray = jsonObject.getJSONArray("slots");
				// Each slot needs slotName and value.value; for example,
				// {"slotName":"room","value":{"value":"kitchen"}} puts room=kitchen. A missing key
				// throws and ends in the error sound.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject slotObject = jsonArray.getJSONObject(i);
					String slotName = slotObject.getString("slotName");
					String slotValue = slotObject.getJSONObject("value").getString("value");
					Miscellaneous.logEvent("Found slot " + slotName + " with value " + slotValue, 5);
					slotMap.put(slotName, slotValue);
				}
			}
			
			if (slotMap.containsKey(siteIdString)) {
				// Matching is exact with no trimming, so the setting "a, b" ignores "a" and " b"
				// but not "b". Ignored satellites return silently without any sound.
				for (String ignored : Settings.ignoredSatellites.split(",")) {
					if (slotMap.get(siteIdString).equals(ignored)) {
						return;
					}
				}
			}
			
			// For topic "hermes/intent/TurnOn", subtopic is "TurnOn".
			String subtopic = topic.substring(topic.lastIndexOf("/") + 1);
			boolean scriptFound = false;
			File scriptsFolder = new File(Settings.scriptsPath);
			if ((scriptsFolder.exists()) && (scriptsFolder.isDirectory())) {
				File[] files = scriptsFolder.listFiles();
				for (File script : files) {
					Miscellaneous.logEvent("Checking if scripts file " + script.getAbsolutePath() + " applies for " + subtopic, 5);
					boolean applies = false;
					// Matching ignores case and strips only the last suffix: "turnon" and
					// "TurnOn.sh" apply, but "TurnOn.tar.gz" becomes "TurnOn.tar" and does not.
					// Every matching file is run, not just the first.
					if (script.getName().equalsIgnoreCase(subtopic)) {
						applies = true;
					} else if (script.getName().contains(".")) {
						String nameWithoutSuffix = script.getName().substring(0, script.getName().lastIndexOf("."));
						if (nameWithoutSuffix.equalsIgnoreCase(subtopic)) {
							applies = true;
						}						
					}
					
					if (applies) {
						scriptFound = true;
						String executionPath = script.getAbsolutePath();
						if (script.getAbsolutePath().endsWith(".jar")) {
							executionPath = "java -jar " + executionPath;
						}
						File workingDirectory =  new File(script.getParent());
						
						Miscellaneous.logEvent("Running script " + script.getAbsolutePath() + " to respond to voice command.", 3);
						// Runs with the script's own folder as working directory and a 10-second
						// limit; the response holds the exit code as an Integer and the output as
						// a String.
						Object[] response = Miscellaneous.runExternalApplication(executionPath, 10*1000L, workingDirectory, slotMap);
						int rc = ((Integer) response[0]).intValue();
						Miscellaneous.logEvent("Execution finished. RC=" + String.valueOf(rc), 3);
						String output = ((String) response[1]).trim();
						
						if (rc == 0) {
							playRandomSound(siteId, 0);
						} else {
							if (rc == silentRcCode) {
								// Do nothing at all
							} else {
								playRandomSound(siteId, 1);
							}
						}
						
						if (! StringUtils.isBlank(output)) {
							speak(siteId, output);
						}
					} else {
						Miscellaneous.logEvent(subtopic + " cannot be found in file name " + script.getName(), 5);
					}
				}
				if (! scriptFound) {
					Miscellaneous.logEvent("No matching script found in directory.", 3);
				}
			} else {
				Miscellaneous.logEvent("Scripts folder " + scriptsFolder.getAbsolutePath() + " not found.", 1);
			}
		} catch (Exception e) {
			Miscellaneous.logEvent("Error while processing voice command: " + Miscellaneous.getStackTraceAsString(e), 1);
			playRandomSound(siteId, 1);
		}
	}
	
	public static RhasspyIntentWorker getInstance() {
		return instance;
	}
	
	/**
	 * text and siteId are JSON-quoted; a null siteId becomes the string "null" through
	 * String.valueOf. Returns whether the publish succeeded.
	 */
	public boolean speak(String siteId, String text) {
		String fullMessage = "{\r\n" + 
				"\"text\":" + JSONObject.quote(text) + ",\r\n" +
				"\t\t\t\"siteId\":" + JSONObject.quote(String.valueOf(siteId)) + ",\r\n" +
				"\t\t\t\"lang\":\"" + Settings.language + "\",\r\n" +
				"\t\t\t\"id\":\"cf9320fc-f5d4-4436-8347-cbbb552c4722\",\r\n" +
				"\t\t\t\"session_id\": \"\",\r\n" +
				"\t\t\t\"volume\":\"1.0\"\r\n" +
				"}";
		return MQTT.getInstance().publish(topicNameSpeakCommand, fullMessage);
	}
	
	/**
	 * type 0 selects the confirm folder, 1 the error folder and anything else the other folder,
	 * all relative to the process working directory.
	 */
	void playRandomSound(String targetSystem, int type) {
		String topic = "hermes/audioServer/" + targetSystem + "/playBytes/0";
		
		File soundDir;
		switch (type) {
		case 0:
			soundDir = new File("./sound/confirm");
			break;
		case 1:
			soundDir = new File("./sound/error");
			break;
		default:
			soundDir = new File("./sound/other");
			break;
		}
		
		if ((soundDir.exists()) && (soundDir.isDirectory()) && (soundDir.listFiles().length > 0)) {
			File[] sounds = soundDir.listFiles();
			// Picks one file uniformly at random and sends its whole content as a single message
			// to that site's playBytes topic.
			int rnd = new Random().nextInt(sounds.length);
			File soundToPlay = sounds[rnd];
			Miscellaneous.logEvent("Playing sound file \"" + soundToPlay.getAbsolutePath() + "\" using MQTT to topic " + topic + ".", 4);
			try {
				byte[] fileContent = Files.readAllBytes(soundToPlay.toPath());
				MqttMessage message = new MqttMessage(fileContent);
				MQTT.getInstance().getClient().publish(topic, message);
			} catch (Exception e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
			Miscellaneous.logEvent("Done playing sound file \"" + soundToPlay.getAbsolutePath() + "\" using MQTT to topic " + topic + ".", 4);
			
		} else {
			Miscellaneous.logEvent("No sound file found to play at " + soundDir.getAbsolutePath() + ".", 3);
		}
	}
}
