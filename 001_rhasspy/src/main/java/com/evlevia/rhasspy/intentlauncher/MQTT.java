/*
 * Wraps one Paho MqttClient, built lazily and held in static fields shared by the singleton.
 * subscribe and unSubscribe record a topic in subscribedTopics only after the broker call reports
 * success, and subscribeToTopic connects on demand with the options getClient stored. Incoming
 * messages are handed to RhasspyIntentWorker.notifyOfNewValues as a {message, topic} array.
 * Sessions are clean, so the broker keeps no subscriptions across connections. connectComplete
 * therefore resubscribes the intent topic after an automatic reconnect, or after a hard reconnect
 * flagged through forceReconnection.
 */
package com.evlevia.rhasspy.intentlauncher;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MQTT implements MqttCallbackExtended {
	final static String clientId = "RhasspyIntentLauncher";
	static String getServerUri() {
		if (Settings.mqttClientUseSsl) {
			return "ssl://" + Settings.mqttClientServerHostname + ":" + String.valueOf(Settings.mqttClientServerPort);
		} else {
			return "tcp://" + Settings.mqttClientServerHostname + ":" + String.valueOf(Settings.mqttClientServerPort);
		}
	}
	
	static MQTT instance = null;
	static MqttClient client = null;
	// Options built together with the client, used whenever it connects
	static MqttConnectOptions connectOptions = null;
	protected static ArrayList<String> subscribedTopics = new ArrayList<String>();
	protected static boolean forceReconnection = false;
	
	public static MQTT getInstance() {
		if (instance == null) {
			instance = new MQTT();
		}
		return instance;
	}
	
	/**
	 * Creates the client and its options once; if MqttClient construction throws, the error is
	 * logged, client stays null and the next call tries again.
	 */
	public MqttClient getClient() {
		if (client == null) {
			try {
			    MqttConnectOptions options = new MqttConnectOptions();
			    // A clean session drops subscriptions on every reconnect, which is why the
			    // resubscribe logic in connectComplete exists.
			    options.setCleanSession(true);
		        options.setAutomaticReconnect(true);
		        if (Settings.mqttClientUseSsl) {
		        	options.setHttpsHostnameVerificationEnabled(true);
		        }
		        if (Settings.mqttClientUseAuthentication) {
			        options.setUserName(Settings.mqttClientUsername);
			        options.setPassword(Settings.mqttClientPassword.toCharArray());
		        }
		        connectOptions = options;
			    client = new MqttClient(getServerUri(), clientId);
			    client.setCallback(this);
			} catch (MqttException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
		}
		return client;
	}
	
	public static boolean isTopicSubscribed(String topic) {
		return subscribedTopics.contains(topic);
	}
	
	/**
	 * With force false, an already listed topic is left alone; with force true, the subscription
	 * is sent to the broker again. The inner contains check keeps the list free of duplicates.
	 */
	public static synchronized void subscribe(String topic, boolean force) {
		if (! subscribedTopics.contains(topic)) {
			if (MQTT.getInstance().subscribeToTopic(topic)) {
				subscribedTopics.add(topic);
			}
		} else {
			if (force) {
				if (MQTT.getInstance().subscribeToTopic(topic)) {
					if (! subscribedTopics.contains(topic)) {
						subscribedTopics.add(topic);
					}
				}
			}
		}
	}

	/**
	 * The topic leaves the list when unsubscribeFromTopic returns true, which also happens when
	 * the client is not connected and nothing is sent.
	 */
	public static synchronized void unSubscribe(String topic) {
		if (subscribedTopics.contains(topic)) {
			if (subscribedTopics.contains(topic)) {
				if (MQTT.getInstance().unsubscribeFromTopic(topic)) {
					subscribedTopics.remove(topic);
				}
			}
		}
	}
	
	protected boolean subscribeToTopic(String topic) {
		Miscellaneous.logEvent("Subscribing to topic " + topic, 3);
		try {
			// getClient() runs before connect's argument is read, so connectOptions is already set
			// when it is passed in.
			if (! getClient().isConnected()) {
				Miscellaneous.logEvent("Connecting to MQTT server " + Settings.mqttClientServerHostname + " on port " + String.valueOf(Settings.mqttClientServerPort) + ".", 3);
				getClient().connect(connectOptions);
			}
			getClient().subscribe(topic);
			return true;
		} catch (MqttException e) {
			Miscellaneous.logEvent("Error subscribing to topic " + topic + ": " + Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}
	
	protected boolean unsubscribeFromTopic(String topic) {
		Miscellaneous.logEvent("Unsubscribing from topic " + topic, 3);
		try {
			if (getClient().isConnected()) {
				getClient().unsubscribe(topic);
			}
			return true;
		} catch (MqttException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			return false;
		}
	}
	
	/**
	 * Re-issues the subscription for Settings.intentMqttPath only, unsubscribing first so the
	 * broker does not hold it twice.
	 */
	protected void resubscribeToAll() {
		Miscellaneous.logEvent("Resubscribing to all topics.", 3);
		unsubscribeFromTopic(Settings.intentMqttPath);
		subscribeToTopic(Settings.intentMqttPath);
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		Miscellaneous.logEvent("Connection to MQTT server lost.", 3);
		Miscellaneous.logEvent("Reason for loss of MQTT connection: " + Miscellaneous.getStackTraceAsString(cause), 5);
	}
	
	static final int maximumReconnectionAttempts = -1;
	/**
	 * Loops with no upper bound until connected, waiting 10 seconds before each check. Attempts 1
	 * to 19 call reconnect(). From attempt 20 onwards, it disconnects forcibly, sets
	 * forceReconnection, connects with the stored options and resubscribes.
	 */
	synchronized void reconnectManually() {
		int reconnectionCounter = 1;
		while (! getClient().isConnected()) {
			try {
				Thread.sleep(10*1000);
			} catch (Exception sleepException) { }
			if (! getClient().isConnected()) {
				System.out.println("Trying to reestablish connection to MQTT server. This is attempt number: " + String.valueOf(reconnectionCounter));
				try {
					if (reconnectionCounter < 20) {
						getClient().reconnect();
					} else {
						Miscellaneous.logEvent("More than 20 reconnection attempts so far (" + String.valueOf(reconnectionCounter) + "). Doing hard reconnect.", 1);
						forceReconnection = true;
						getClient().disconnectForcibly();
						client = getClient();
						getClient().connect(connectOptions);
						resubscribeToAll();
					}
				} catch (MqttSecurityException se) {
					Miscellaneous.logEvent("Reconnection to MQTT server failed: " + Miscellaneous.getStackTraceAsString(se), 1);
				} catch (MqttException me) {
					Miscellaneous.logEvent("Reconnection to MQTT server failed: " + Miscellaneous.getStackTraceAsString(me), 1);
				}
			}
			reconnectionCounter++;
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) { }

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		Miscellaneous.logEvent("Received MQTT message from topic: " + topic + ", message: " + message, 3);
		try {
			RhasspyIntentWorker.getInstance().notifyOfNewValues(new Object[] { message, topic });
		} catch (Exception e) {
			Miscellaneous.logEvent("Error after receiving MQTT message: " + Miscellaneous.getStackTraceAsString(e), 1);
		}
	}
	
	/**
	 * Sends the string's bytes in the platform default charset with Paho's default message
	 * settings; returns false after logging any MQTT failure.
	 */
	public boolean publish(String topic, String message) {
		try {
			getClient().publish(topic, new MqttMessage(message.getBytes()));
			return true;
		} catch (MqttPersistenceException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		} catch (MqttException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		return false;
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		if (reconnect) {
			Miscellaneous.logEvent("Reconnected to MQTT server " + serverURI, 3);
			resubscribeToAll();
		} else {
			Miscellaneous.logEvent("Connected to MQTT server " + serverURI, 3);
			if (forceReconnection) {
				resubscribeToAll();
				forceReconnection = false;
			}
		}
	}
	
}
