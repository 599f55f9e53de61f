/*
 * Shows a Swing window that mirrors a voice-assistant conversation arriving over MQTT. main reads
 * the settings, builds the window, then subscribes to the dialogue topics. MQTT worker and timer
 * threads call handleNewMessage, which rewrites textEntriesList and then either calls updateWindow
 * to show the transcript or displayOptions to show clickable choices; each of these hides the
 * other's panel. The components are static and reached through one lazily made instance, and
 * connection changes come in through updateConnectionStatus. When hideWindowWhenIdle is set the
 * window is iconified after idleTime on idle or connect, and it is raised through getFocus for new
 * conversation text or a lost connection.
 */
package com.evlevia.rhasspy.visualtool;

import org.json.JSONObject;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class GUI {

	static JFrame mainFrame = new JFrame ("RhasspyVisualConversationTool");
	static JLabel connectionStatusTextField = new JLabel();
	static JTextArea mainTextField = new JTextArea();
	static JScrollPane mainTextFieldHolder = new JScrollPane(mainTextField);
	static JPanel optionsFrame = new JPanel();
	static GUI instance = null;
	Font defaultFont = new Font("SansSerif", Font.PLAIN, 20);
	
	/**
	 * Serves as both the startup text and the marker that updateWindow looks for in
	 * textEntriesList to choose minimizing over raising the window.
	 */
	final String idleMessage = "Waiting for session...";
	/**
	 * Delay that minimizeDelayed sleeps before iconifying; the sleep blocks whichever thread
	 * called it.
	 */
	final int idleTime = 2000;         //Milliseconds
	/**
	 * Set by the first successful connection report and never cleared, so openWindow minimizes at
	 * startup only if a connection was already reported.
	 */
	boolean initialConnectionEstablished = false;
	
	/**
	 * Shared by the text pane and the options panel, so swapping one for the other keeps the
	 * window layout alike.
	 */
	static Dimension defaultContainerDim = new Dimension (700, 250);
	static Dimension zeroDim = new Dimension (0,0);

	
	/**
	 * Lines currently shown, joined with the line separator by updateWindow; cleared at each
	 * hotword, intent and session end, and appended to for displayText and say.
	 */
	ArrayList<String> textEntriesList = new ArrayList<String>();
	
	
	public static void main(String[] args) {
		
		//Read settings; continue only if that succeeded
		
		if (Settings.readSettings() == true ) {

			//----------If everything went ok, open GUI, connect to MQTT server, and subscribe to relevant topics-----------			
			GUI.getInstance().openWindow();
			// The first subscription also opens the connection with the stored options; "+"
			// matches one topic level, so detections from any hotword id arrive here.
			MQTT.getInstance().subscribeToTopic("hermes/hotword/+/detected");
			MQTT.getInstance().subscribeToTopic("hermes/tts/displayText");
			MQTT.getInstance().subscribeToTopic("hermes/tts/displayOptions");
			// "#" matches the intent topic and every level below it.
			MQTT.getInstance().subscribeToTopic("hermes/intent/#");
			MQTT.getInstance().subscribeToTopic("hermes/tts/say");
			// handleNewMessage has no branch of its own for this topic, but each arrival still
			// restarts the session timeout in MQTT.messageArrived.
			MQTT.getInstance().subscribeToTopic(Settings.topicNamePlaySoundFinished);
			MQTT.getInstance().subscribeToTopic("hermes/dialogueManager/sessionEnded");

		}
	}

		
	public static GUI getInstance() {
		
		if (instance == null) {
			instance = new GUI();
		}
		
		return instance;
	}

	/**
	 * Stacks the status label, the text scroll pane and the hidden options panel vertically.
	 */
	void openWindow() {
		
		mainFrame.setLayout(new BoxLayout(mainFrame.getContentPane(), BoxLayout.Y_AXIS));
		
		mainFrame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		
		mainFrame.setSize(700, 320);
		mainFrame.setLocation(50,50);

		//------------Elements of UI setup process go here--------------------------------
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Miscellaneous.logEvent(Miscellaneous.getStackTraceAsString(e), 1);
		}
		
		// getClient creates the client without connecting, and subscriptions only start after
		// openWindow returns, so this reads false until connectComplete replaces the label.
		connectionStatusTextField.setText("Connected: " + String.valueOf(MQTT.getInstance().getClient().isConnected()));
		// Keeps the component's own border and adds 10 pixels of inner padding; the same pattern
		// is used for the text area and option labels.
		Border border = connectionStatusTextField.getBorder();
		Border margin = new EmptyBorder(10,10,10,10);
		connectionStatusTextField.setBorder(new CompoundBorder(border, margin));
		
		mainTextField.setText(idleMessage);
		mainTextField.setFont(defaultFont);
		if (mainTextField.isEditable()) mainTextField.setEditable(false);
		Border borderMainTextField = mainTextField.getBorder();
		Border marginMainTextField = new EmptyBorder(10,10,10,10);
		mainTextField.setBorder(new CompoundBorder(borderMainTextField, marginMainTextField));

		mainTextFieldHolder.setPreferredSize(defaultContainerDim);
		mainTextFieldHolder.setVisible(true);
		
		optionsFrame.setPreferredSize(defaultContainerDim);
		optionsFrame.setVisible(false);   //It should only become visible once we actually have a list of options to choose from
		optionsFrame.setLayout(new BoxLayout(optionsFrame, BoxLayout.Y_AXIS));
		
		mainFrame.add(connectionStatusTextField);
		mainFrame.add(mainTextFieldHolder);
		mainFrame.add(optionsFrame);

		
		//-----------Ready!-----------
		mainFrame.setVisible(true);  	
		
		//---------minimize window if possible and it makes sense to do so---------
		
		if (Settings.hideWindowWhenIdle == true && initialConnectionEstablished == true) minimizeDelayed();

	}
	
	
	/**
	 * Rebuilds the whole text area from textEntriesList, shows the text pane, and then either
	 * minimizes after idleTime (blocking the caller) if the idle message is present, or raises the
	 * window.
	 */
	public void updateWindow() {

		
		//-----------Set output in textfield-------------
		
		if (mainTextField.isEditable()) mainTextField.setEditable(false);
		mainTextField.setLineWrap(true);    //Autowrap text
		mainTextField.setText(Miscellaneous.arrayImplode(Miscellaneous.lineSeparator, textEntriesList));
		JScrollBar vertical = mainTextFieldHolder.getVerticalScrollBar();
		// Scrolling to the maximum keeps the newest line in view.
		vertical.setValue(vertical.getMaximum());
		
		
		//-----------show everything related to text output--------------
		
		mainFrame.pack();
		mainTextFieldHolder.setVisible(true);
		optionsFrame.setVisible(false);
		
		
		//-----------repaint other components---------------
		
		mainFrame.repaint();
		
		//-------------raise window if necessary--------------
		
		if (textEntriesList.contains(idleMessage)) {
			if (Settings.hideWindowWhenIdle == true) minimizeDelayed();
		} else {
			getFocus();
		}
		
		
		
	}
	
	
	/**
	 * Clears the panel first so options from an earlier call do not pile up; each option becomes a
	 * label whose click only opens a message dialog naming it.
	 */
	public void displayOptions (String[] options) {
		
		//------------Start actual work-------------
		
		optionsFrame.removeAll();
		
		JLabel infoLabel = new JLabel("Select an option:");
		infoLabel.setFont(defaultFont);
		optionsFrame.add(infoLabel);
	
		// Set, not added to the border of an earlier call, so the margin stays the same
		Border labelMargin = new EmptyBorder(10,10,10,10);
		optionsFrame.setBorder(labelMargin);

		
		// The loop variable is final so the anonymous listener can capture it; for example
		// "Yes;No" yields two labels.
		for(final String option:options) {
			JLabel optionTf = new JLabel(option);
			optionTf.setFont(defaultFont);
			Border border = optionTf.getBorder();
			Border margin = new EmptyBorder(10,10,10,10);
			optionTf.setBorder(new CompoundBorder(border, margin));
			optionTf.addMouseListener(new MouseListener(){
				
				@Override
				public void mouseReleased(MouseEvent e) {}
				
				@Override
				public void mousePressed(MouseEvent e) {}
				
				@Override
				public void mouseExited(MouseEvent e) {}
				
				@Override
				public void mouseEntered(MouseEvent e) {}
				
				@Override
				public void mouseClicked(MouseEvent e) {
					JOptionPane.showMessageDialog(mainFrame,"Option " + option + " selected." );
				}
			});
			optionsFrame.add(optionTf);
		}
		
		
		//----------show options panel, hide text panel-----------
		
		mainFrame.pack();
		optionsFrame.setVisible(true);
		mainTextFieldHolder.setVisible(false);
		
		//-----------repaint other components---------------
		
		mainFrame.repaint();
		
	}
	
	
	/**
	 * On connect, the label shows the configured hostname and the window may be minimized after
	 * idleTime; on loss, the window is raised so the status is visible.
	 */
	public void updateConnectionStatus (boolean status) {
		
		if (status == true) {
			if (initialConnectionEstablished == false) initialConnectionEstablished = true;
			connectionStatusTextField.setText("Connected to: " + Settings.mqttClientServerHostname);
			if (Settings.hideWindowWhenIdle == true) minimizeDelayed();
		} else {
			connectionStatusTextField.setText("Not connected");
			getFocus();
		}

	}
	
	
	/**
	 * Expects messageArray[0] to be an MqttMessage and [1] the topic string; [2], the timestamp,
	 * is not read here. Hotword and intent messages start a new transcript, displayText and say
	 * append to it, and sessionEnded resets it to the idle message, which makes updateWindow
	 * minimize.
	 */
	public void handleNewMessage (Object[] messageArray) {

		// Bytes are decoded with the platform default charset.
		String payload = new String(((MqttMessage) messageArray[0]).getPayload());
		String topic = (String) messageArray[1];

		
		//-----Distribute messages locally-------
		
		
		if (MqttTopic.isMatched("hermes/hotword/+/detected", topic)) {
			
			wakeUpScreen();
			
			textEntriesList.clear();
			textEntriesList.add(getMeString() + "Hello! What can I do for you?");
			updateWindow();
		}
		
		else if (MqttTopic.isMatched("hermes/intent/#", topic)) {

			wakeUpScreen();

			// getString throws JSONException if "input" is missing; MqttMessageDistributor catches
			// and logs it.
			JSONObject json = new JSONObject(payload);
			textEntriesList.clear();
			textEntriesList.add(getYouString() + json.getString("input"));
			updateWindow();
			
		}
		
		else if (MqttTopic.isMatched("hermes/tts/displayText", topic)) {
			
			JSONObject json = new JSONObject(payload);
			textEntriesList.add(getMeString() + json.getString("text"));
			updateWindow();
			
		}
		
		else if (MqttTopic.isMatched("hermes/tts/displayOptions", topic)) {

			JSONObject json = new JSONObject(payload);
			// Options arrive as one semicolon-separated string, e.g. "Red;Green;Blue" gives three
			// options.
			String[] options = json.getString("text").split(";");
			displayOptions(options);

		}

		else if (MqttTopic.isMatched("hermes/tts/say", topic)) {

			JSONObject json = new JSONObject(payload);
			textEntriesList.add(getMeString() + json.getString("text"));
			updateWindow();

		}
		
		else if (MqttTopic.isMatched("hermes/dialogueManager/sessionEnded", topic)) {
			// Also reached by the timer's synthetic message, whose payload is empty; this branch
			// reads no JSON, so that payload is never parsed.
			textEntriesList.clear();
			textEntriesList.add(idleMessage);
			updateWindow();
		}
		
		
		
	}
	
	static String getYouString() {return "You: \t";}
	static String getMeString() {return "Me: \t";}
	
	

	/**
	 * Moves the pointer over a 50 by 50 block of positions (2500 moves) on its own thread so the
	 * caller is not held up; any failure, such as no Robot being available, just ends that thread.
	 */
	static void wakeUpScreen() {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Robot robot = new Robot();
					for (int i=500;i<550;i++) {
						for (int j=500;j<550;j++) {
							robot.mouseMove(i, j);
						}
					}
				} catch (Exception e) {
					return;
				}
			}
		});
		thread.start();
	}
	
	
	/**
	 * Sleeps in the calling thread, which may be the main thread, an MQTT worker or the timeout
	 * timer; an interrupted sleep is ignored and the window is still iconified.
	 */
	void minimizeDelayed() {
		try {Thread.sleep(idleTime);} catch (Exception e) {}
		mainFrame.setState(JFrame.ICONIFIED);

	}
	
	
	/**
	 * Posted to the event dispatch thread; restoring the NORMAL state first undoes an earlier
	 * iconify before bringing the window to the front.
	 */
	void getFocus() {
		
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				mainFrame.setState(JFrame.NORMAL);

				mainFrame.toFront();
				mainFrame.repaint();
			}
		});
	}


}
