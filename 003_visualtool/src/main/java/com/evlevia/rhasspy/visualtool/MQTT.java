/*
 * Connects to an MQTT broker, subscribes to topics and hands incoming messages to GUI. A single
 * instance owns a lazily created client whose connect options are stored until the first
 * subscribeToTopic call connects, and the client reports back to this object. messageArrived
 * starts one worker thread per message, which passes it to GUI.handleNewMessage only if its JSON
 * payload names this site's siteId. It also restarts a session timer that, if no sessionEnded
 * arrives within Settings.sessionTimeout, feeds GUI a synthetic sessionEnded. connectComplete and
 * connectionLost update the GUI's connection label.
 */
package com.evlevia.rhasspy.visualtool;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class MQTT implements MqttCallbackExtended {

	
	//----------Some of the variables referenced below are provided via Settings class-----
	
	static final String clientId =  "RhasspyVisualConversationTool" + "-" + Settings.siteId;			
	static final int maximumReconnectionAttempts = -1;
	static final boolean forceReconnection = false;
	/**
	 * At most one pending timeout; replaced by scheduleTimeout and cancelled by unscheduleTimeout.
	 */
	Timer timeoutTimer = null;
	
	
	static String getServerUri () {
		if (Settings.mqttClientUseSsl) {
			return "ssl://" + Settings.mqttClientServerHostname + ":" + String.valueOf(Settings.mqttClientServerPort);
		} else {
			return "tcp://" + Settings.mqttClientServerHostname + ":" + String.valueOf(Settings.mqttClientServerPort);			
		}
		
		
	}

	
	static MQTT instance = null;
	static MqttClient client = null;
	static MqttConnectOptions connectOptions = null;
	
	public static MQTT getInstance() {
		
		if (instance == null) {
			instance = new MQTT();
		}
		
		return instance;
	}

		
	/**
	 * Builds the client and options on the first call without connecting. If construction throws,
	 * the exception is logged, null is returned and the next call tries again.
	 */
	public MqttClient getClient() {
		
		if (client == null) {

			try{

				//Create MqttConnectOptions object and set required parameters
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(true);
				// Lets Paho reconnect after connectionLost; each reconnect is reported through
				// connectComplete with reconnect set to true.
				options.setAutomaticReconnect(true);
				
				if (Settings.mqttClientUseSsl == true) {
					options.setHttpsHostnameVerificationEnabled(true);
				}
				
				if (Settings.mqttClientUseAuthentication == true) {
					 options.setUserName(Settings.mqttClientUsername);
					 options.setPassword(Settings.mqttClientPassword.toCharArray());
				}
				
				client = new MqttClient(MQTT.getServerUri(), clientId);
				// Routes connectionLost, messageArrived and connectComplete to this instance.
				client.setCallback(this);
				connectOptions = options;   //Actual connection will be performed when needed

			} catch (MqttException e) {
				Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
			}
			
		}

		return client;
	}
	

	
	/**
	 * Returns true only when subscribe returned without an exception; failures are logged at level
	 * 1.
	 */
	protected boolean subscribeToTopic(String topicName) {
		
		boolean returnValue = false;
		
		Miscellaneous.logEvent("Subscribing to topic " + topicName, 3);
		
        try {
        	
        	// Connects on first use with the stored options. If the client could not be made or
        	// connecting fails, false is returned and the next subscription tries again.
        	if (getClient() == null) return false;
        	if (getClient().isConnected() == false) {
        		Miscellaneous.logEvent("Connecting to MQTT server " + Settings.mqttClientServerHostname + " on port " + String.valueOf(Settings.mqttClientServerPort) + "." , 3);
        		// Blocks until connected or throws; success triggers connectComplete, which
        		// updates the GUI label.
        		getClient().connect(connectOptions);
        	}
        	
	        getClient().subscribe(topicName);
	        returnValue = true;
	        
        } catch (MqttException mqe) {
        	Miscellaneous.logEvent("Error subscribing to topic " + topicName + ": " + Miscellaneous.getStackTraceAsString(mqe), 1);
        }
		
		return returnValue;
	}
	
	
	
	/**
	 * A disconnected client counts as success, since there is no subscription to remove.
	 */
	protected boolean unsubscribeFromTopic(String topicName) {

		boolean returnValue = false;
		
		Miscellaneous.logEvent("Unsubscribing from topic " + topicName, 3);

		try {
			if (getClient().isConnected()) {
				getClient().unsubscribe(topicName);
			}
			returnValue = true;
		} catch (MqttException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		
		return returnValue;

	}

	

	@Override
	public void connectionLost(Throwable cause) {
		
		Miscellaneous.logEvent("Connection to MQTT server lost.", 3);
		
		Miscellaneous.logEvent("Reason for loss of MQTT connection: " + Miscellaneous.getStackTraceAsString(cause), 5);

		GUI.getInstance().updateConnectionStatus(false);

	}

	
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// Nothing to do on delivery.
		
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		
		Miscellaneous.logEvent("Received MQTT message from topic: " + topic + ", message: " + message, 3);		

		//---Hand incoming message to a worker thread---
		
		MqttMessageDistributor distributor = new MqttMessageDistributor(topic, message);
		Thread worker = new Thread(distributor);
		worker.start();


		//-----------Set timeout to avoid keeping local GUI activated indefinitely---------------
		
		if (MqttTopic.isMatched("hermes/dialogueManager/sessionEnded", topic)) {
			unscheduleTimeout();
		} else {
			scheduleTimeout();
		}

	}
	
	
	/**
	 * Carries one message from the callback thread to a worker; a new instance is made per
	 * message.
	 */
	class MqttMessageDistributor implements Runnable {

		String topic;
		MqttMessage message;
		
		public MqttMessageDistributor (String topic, MqttMessage message) {
			this.topic=topic;
			this.message=message;
		}
		
		@Override
		public void run() {

			// Replaces the process-wide default handler each time a worker runs.
			Thread.setDefaultUncaughtExceptionHandler(Miscellaneous.getUncaughtExceptionHandler(3));
			
			try {

				// Same layout that scheduleTimeout uses for its synthetic message: [0] message,
				// [1] topic, [2] receipt time.
				Object[] messageArray = new Object[3];
				messageArray[0] = message;
				messageArray[1] = topic;
				messageArray[2] = Calendar.getInstance();
				Miscellaneous.logEvent("New message received on topic " + messageArray[1] + Miscellaneous.lineSeparator + messageArray[0], 2);

				//-----Filter messages not intended for local GUI---------
				
				String payload = new String(((MqttMessage) messageArray[0]).getPayload());

				// Empty payloads are skipped. Payloads that are not JSON throw here and are logged
				// by the catch below.
				if (payload != null && payload.length() > 0) {
				
					JSONObject json = new JSONObject(payload);
					// The siteId comparison ignores case; messages without siteId, or for another
					// site, are dropped.
					if (json.has("siteId") && json.getString("siteId").equalsIgnoreCase(Settings.siteId)) {
						GUI.getInstance().handleNewMessage(messageArray);
					} else {
						Miscellaneous.logEvent("Message not for me.", 1);
					}
				
				}

			} catch (Exception e) {	
				Miscellaneous.logEvent("Error after receiving MQTT message: " + Miscellaneous.getStackTraceAsString(e), 1);
			}

		}
		
	}
	

	
	/**
	 * Returns true once publish returns; the message text is encoded with the platform default
	 * charset.
	 */
	public boolean publish (String topic, String message) {
		
		// without a client nothing can be published
		if (getClient() == null) return false;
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

		if (reconnect == true) {
			Miscellaneous.logEvent("Reconnected to MQTT server " + serverURI, 3);
		} else {
			Miscellaneous.logEvent("Connected to MQTT server " + serverURI, 3);
		}

		GUI.getInstance().updateConnectionStatus(true);
	}


	/**
	 * For example, with sessionTimeout 30000, thirty seconds with no further message makes the
	 * timer hand GUI a sessionEnded, resetting it to idle.
	 */
	void scheduleTimeout() {

		unscheduleTimeout();   //Restart the timeout instead of stacking timers

		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// Goes straight to the GUI and skips the siteId filter; the empty MqttMessage
				// suffices because the sessionEnded branch reads no payload.
				Object[] messageArray = new Object[3];
				messageArray[0] = new MqttMessage();
				messageArray[1] = "hermes/dialogueManager/sessionEnded";
				messageArray[2] = Calendar.getInstance();
				GUI.getInstance().handleNewMessage(messageArray);
			}
		};

		// A new Timer is needed because a cancelled Timer cannot schedule again.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(timerTask, Settings.sessionTimeout);
		
	}
	
	void unscheduleTimeout() {
		
		// Discards any pending task and ends the timer's thread; calling cancel again on an
		// already cancelled or finished timer has no effect.
		if (timeoutTimer != null) timeoutTimer.cancel();
		
	}




	
}
