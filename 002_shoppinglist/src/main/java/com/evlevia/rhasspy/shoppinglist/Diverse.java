package com.evlevia.rhasspy.shoppinglist;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is the collector for tiny little procedures that do various
 * things.
 */
public class Diverse {
	
	/**
	 * Enumerates the possible sun event types.
	 *
	 */
	public static enum SolarEvent {
		sunrise,
		sunset
	}
	
	/**
	 * Defines the system's line separator string.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");

	/**
	 * String to separate objects from one-another in network communications.
	 */
	public static final String networkSeparatorCommunication = ";commSep";
	
	/**
	 * String to separate settings from one-another in network communications.
	 */
	public static final String networkSeparatorSettings = ";commSett";
	
	/**
	 * In order to ease HashMap administration,
	 * an enum is used to hold all cacheable objects.
	 */
	public static enum cacheObjectsEnum {
		all, devices, commands, rooms, rules, users, houses, nodes, sensors, userDevices
	}
	
	/**
	 * Converts an integer value of a contact to a human string-ish.
	 * @param state Current state of contact. 1 means closed, 0 means open.
	 * For unknown states, the string "unknown" will be returned.
	 * @return A human readable string representing the state of the contact.
	 */
	public static String intToOpenClosed(int state) {
		String valueIntrepreted = "";
		if (state == 1) valueIntrepreted = "closed";
		else if (state == 0) valueIntrepreted = "open";
		else valueIntrepreted = "unknown";
		return valueIntrepreted;
	}
	
	/**
	 * Converts an integer value to a human readable string.
	 * @param state If value is 1, a "water" will be returned.
	 * If state is 0, a "dry" will be returned, and if state is unknown,
	 * an "unknown" will be returned.
	 * @return A human/rhasspy-readable string.
	 */
	public static String intToWaterYesNo(int state) {
		String valueIntrepreted = "";
		if (state == 1) valueIntrepreted = "water";
		else if (state == 0) valueIntrepreted = "dry";
		else valueIntrepreted = "unknown";
		return valueIntrepreted;
	}
	
	/**
	 * Converts an integer value to a human readable string.
	 * @param state If value is 1, a "smoke" will be returned.
	 * If state is 0, a "no smoke" will be returned, and if state is unknown,
	 * an "unknown" will be returned.
	 * @return A human/rhasspy-readable string.
	 */
	public static String intToSmokeYesNo(int state) {
		String valueIntrepreted = "";
		if (state == 1) valueIntrepreted = "smoke";
		else if (state == 0) valueIntrepreted = "no smoke";
		else valueIntrepreted = "unknown";
		return valueIntrepreted;
	}
	
	/**
	 * Converts a boolean value to a human readable string.
	 * @param enabled If value is true, an "enabled" will be returned.
	 * Otherwise a "disabled" is returned.
	 * @return A human/rhasspy-readable string.
	 */
	public static String getEnabledDisabledString(boolean enabled) {
		String valueIntrepreted = "";
		if (enabled == true) valueIntrepreted = "enabled";
		else valueIntrepreted = "disabled";
		return valueIntrepreted;
	}
	
	/**
	 * Converts a long (epoch) timestamp to a {@link Calendar} object.
	 * @param epochDate Epoch date
	 * @return {@link Calendar} object created from epoch date
	 */
	public static Calendar calendarFromLong(long epochDate) {
		Calendar cal = Calendar.getInstance();
		// The Calendar uses the default time zone and locale; only the instant comes from
		// epochDate, read as milliseconds.
		cal.setTimeInMillis(epochDate);
		return cal;
	}
	
	/**
	 * Converts a boolean value to a human readable string.
	 * @param onOffState If value is true, an "on" will be returned.
	 * Otherwise an "off" is returned.
	 * @return A human/rhasspy-readable string.
	 */
	public static String getOnOffString(boolean onOffState) {
		String valueIntrepreted = "";
		if (onOffState == true) valueIntrepreted = "on";
		else valueIntrepreted = "off";
		return valueIntrepreted;
	}
	
	/**
	 * This function allows to retrieve a value from key-value- (so-called-ini-like or Win INI) string.
	 * @see Example
	 * Input value would be: devTyp=onoff|ntwID=14 <br>
	 * {@code getIniLikeValue(theAbovelisted, "devTyp", "|")} would return a "onoff".
	 * @param sourceString The string from which to extract the value.
	 * @param keyToSearchFor The string which to search for before the actually requested value.
	 * @param separatorString The string that separates pairs of key-values from one-another.
	 * @return The value that the key is associated to. Returns null if key is not found.
	 */
	public static String getIniLikeValue(String sourceString, String keyToSearchFor, String separatorString) {
		String returnString = "";
		sourceString = sourceString.trim();	//make sure there's no spaces and/or line breaks at beginn and end
		int matchStartIndex = 0, anchorEndIndex = 0;
		// The key counts only where it opens the string or follows a separator, so neither "xb=" nor
		// a value holding the text is taken for key "b". Behind the separator put in front, the
		// index found is the key's own index in sourceString.
		int keyIndex = (separatorString + sourceString).toLowerCase().indexOf((separatorString + keyToSearchFor + "=").toLowerCase());

		// Key and separator are matched case-insensitively, but the value is cut from the original
		// string and keeps its case.
		if (keyIndex != -1) {	//Check if key is found in string at all
			if (sourceString.toLowerCase().contains(separatorString.toLowerCase())) {	//We might have one or more value pairs
				
				// Check for the anchor's start index, case insensitive.
				// We need the index of the search string plus its length
				matchStartIndex = keyIndex + keyToSearchFor.length() + 1;
				
				// Find the anchor's end index. The search is case insensitive, but the value
				// is taken from the original string, so its case is kept in the result.
				// We need the index of the separator starting at the previously found start index.
				anchorEndIndex = sourceString.toLowerCase().indexOf(separatorString.toLowerCase(), matchStartIndex);
				// Example: for "devTyp=onoff|ntwID=14" and key "ntwID", "ntwid=" is found at 13,
				// so the value starts at 13+5+1=19. No separator follows it, so the value is "14".
				if (anchorEndIndex == -1) {	//This must be the last k/v pair. We may not need separator
					returnString = sourceString.substring(matchStartIndex);
				} else {	//We do have a separator after the k/v pair we're searching for
					returnString = sourceString.substring(matchStartIndex, anchorEndIndex);
				}
			} else {	//No separator/se[arators found, so assume only this one pair is in the string
				// The whole string is taken as one pair and the text after its first "=" is
				// returned; "a=b" gives "b".
				matchStartIndex = sourceString.indexOf("=") + 1;
				returnString = sourceString.substring(matchStartIndex);
			}					
		} else {	//Key has not been found in string to be searched
			Miscellaneous.logEvent("Index "+keyToSearchFor+" cannot be found in full text.", 5);
			// Null, not an empty string, marks a missing key; an empty value such as "a=" returns
			// "".
			return null;
		}
		return returnString;
	}
	
	/**
	 * This function adds or changes (HashMap-like) key-value pairs in an ini-like string.
	 * @param sourceString The original string to which a pair should be added or amended
	 * @param keyString The string of the key which should be added or changed
	 * @param valueString The string of the value which should be associated to the key in {@code keyString}
	 * @param separatorString The string that separates the pairs of key-value pairs.
	 * @return String with the pair added or changed.
	 */
	public static String addOrReplaceIniLikeValue(String sourceString, String keyString, String valueString, String separatorString) {
		String returnString = "";
		sourceString = sourceString.trim();	//make sure there's no spaces and/or line breaks at beginn and end
		int matchStartIndex = 0, matchEndIndex = 0, anchorEndIndex = 0;
		
		// Unlike the lookup, this check is case-sensitive. The key must open the string or follow
		// a separator, so "xb=" does not count as key "b".
		if ((sourceString.startsWith(keyString+"=")) | (sourceString.contains(separatorString+keyString+"="))) {	//Key exists, change its value
			if (sourceString.contains(separatorString)) {	//Key-value pairs are separated with string indicated in separatorString
				// Check for the anchor's start index, case sensitive.
				// We need the index of the search string plus its length
				// The key opens the string or follows a separator, as checked above.
				matchStartIndex = (separatorString + sourceString).indexOf(separatorString+keyString+"=") + keyString.length() + 1;
				
				// Find the anchor's end index, case sensitive.
				// We need the index of the separator starting at the previously found start index.
				anchorEndIndex = sourceString.indexOf(separatorString, matchStartIndex);
				if (anchorEndIndex == -1) {	//This must be the last k/v pair. The value ends at the end of the string
					matchEndIndex = sourceString.length();
				} else {	//We do have a separator after the k/v pair we're searching for
					matchEndIndex = anchorEndIndex;
				}
				//By now, we get to either:
				// 1) the start of the separator (which is the end of the found key's value) or
				// 2) end of string (of the found key's value)
				// Now we can go on extracting the string
				// Example: for "a=1;b=2", key "b", value "3" and separator ";", the old value runs
				// from 4+1+1=6 to the end (7). Only that part is replaced, so "a=1;b=3" is returned,
				// and another pair holding the same text keeps it.
				returnString = sourceString.substring(0, matchStartIndex) + valueString + sourceString.substring(matchEndIndex);
			} else {	//No separator/se[arators found, so assume only this one pair is in the string
				returnString = keyString+"="+valueString;	//just return current pair. We're replacing here.
			}
		} else {	//Key doesn't exist, so require to add it to string
			// An empty source yields the bare pair, with no leading separator.
			if (sourceString.length() > 0) {	//Existing pairs, append the new one with a separator
				return sourceString+separatorString+keyString+"="+valueString;
			} else {
				return keyString+"="+valueString;
			}
		}
		
		return returnString;
	}
	
	/**
	 * This function looks up the value of a key
	 * and removes that pair, together with an adjacent separator, from the string.
	 * @param sourceString The original string from which such is to be removed.
	 * @param keyString The string of the key whose value is to be removed
	 * @param separatorString The string that separates the pairs of key-value pairs.
	 * @return String with the pair removed
	 */
	public static String removeIniLikeValue(String sourceString, String keyString, String separatorString) {
		sourceString = sourceString.trim();
		String toBeRemoved = getIniLikeValue(sourceString, keyString, separatorString);
		String returnString = sourceString;
		// A missing key makes the lookup return null, and the string comes back trimmed but
		// otherwise unchanged.
		if ((toBeRemoved != null) && (sourceString.contains(toBeRemoved))) {
			// The whole pair goes, not only its value.
			toBeRemoved = keyString + "=" + toBeRemoved;
			
			// Without any separator the string is taken to hold only this pair, and an empty string
			// is returned.
			if (sourceString.contains(separatorString)) {
				if (sourceString.contains(separatorString+toBeRemoved)) {
					returnString = sourceString.replace(separatorString+toBeRemoved, "");
				} else {
					returnString = sourceString.replace(toBeRemoved+separatorString, "");
				}
			} else {
				returnString = "";
			}
		}
		return returnString;
	}
	
	/**
	 * Like {@link #addOrReplaceIniLikeValue}, this function searches for a key-value string
	 * and updates it in a string if found. If not found, the key and its value will be appended to <code>full_text</code>.
	 * @param fullText The total string which contains the target string
	 * @param key The key for the string that is to be replaced.
	 * @param newValue The new string with which to overwrite the respective value in <code>full_text</code>
	 * @param separator A string that will separate the multiple values in <code>full_text</code> from one-another.
	 * @return The newly composed <code>full_text</code> with the key and value updated/replaced.
	 */
	public static String updateIniLikeValue(String fullText, String key, String newValue, String separator) {
		String[] lines;
		int equalsPosition;
		
		// The key counts only where it opens the text or follows a separator; the pair itself is
		// found by the part that starts with the key and "=".
		if ((separator + fullText).contains(separator + key + "=")) {
			
			// Check whether full text string contains several pairs
			if (fullText.contains(separator)) {
				// Split according to separator and iterate as long as found
				lines = fullText.split(separator);
				// The separator passed to split() is read as a regular expression, so characters
				// such as "|" or "." must be passed escaped.
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].startsWith(key + "=")) {
						//Found line to edit. Now get position where to start editing.
						//This is 1 after the first = sign.
						equalsPosition = lines[i].indexOf(key+"=");
						// We need to know the length of the key plus one additional.
						equalsPosition = equalsPosition + key.length() + 1;
						// Example: for "a=1;b=2", key "b" and value "5", "b=" sits at 0, so
						// 0+1+1=2 characters ("b=") are kept. "5" is appended, giving "a=1;b=5"
						// after the join.
						lines[i] = lines[i].substring(0, equalsPosition);
						lines[i] += newValue;
						break;
					}
				}
				
				fullText = arrayImplode(separator, lines);
				
			} else {
				// No separator present, so the text is this one pair: replace it
				fullText = key + "=" + newValue; }
		} else { 
			// Key not found, append the pair
			fullText += separator + key + "=" + newValue;
		}	
		return fullText;
	}
	
	/**
	 * Converts a <code>true</code> or <code>false</code> statement into an <code>integer</code>
	 * @param in The statement that is to be converted
	 * @return
	 * <code>true</code> 1 <br>
	 * <code>false</code> 0
	 */
	public static int boolToInt(boolean in) {
		if (in) return 1;
		else return 0;
	}
	
	/**
	 * Converts a <code>int</code> value into a <code>bool</code>
	 * @param in The int that is to be converted
	 * @return true if <code>in</code> is bigger than 0, false if not.
	 */
	public static boolean intToBool(int in) {
		// Negative values count as false, not only 0.
		if (in > 0) return true;
		else return false;
	}
	
	/**
	 * This function searches the given string for being a numeric.
	 * @see Search is done sequential and will always return with the first occurance of a non-numeric character.
	 * @param stringToCheck The string that is to be checked
	 * @return Returns a <code>true</code> if string is numeric. Returns <code>false</code> if string is not numeric.
	 */
	public static boolean isNumeric(String stringToCheck) {
		// An empty string counts as numeric here. Only digits, '.' and ',' are accepted, in any
		// number and order, so "1,5.3" passes while "-1" or "1e3" fail.
		boolean returnBool = true;
		
		for (int i = 0; i < stringToCheck.length(); i++) {
			String character = stringToCheck.substring(i, i+1);
			if (!character.matches("[1234567890]") && !character.equals(".") && !character.equals(",")) {
				returnBool = false;
				break;
			} else {
				returnBool = true;
				continue;
			}
		}
		return returnBool;
	}
	
	/**
	 * This method searches in an array of {@link String}s.
	 * @param haystack  The {@link String} array to be searched in.
	 * @param needle The string to be searched for.
	 * @param caseSensitive Set <code>true</code> for case sensitive search.<br>
	 * 						Set <code>false</code> for case insensitivity.
	 * @param matchFullLine If {@code true} is passed for this parameter, the needle will be searched
	 * as a full string in an array cell. No wildcards will be applied.<br>
	 * If {@code false} is passed, it will match if the needle is found somewhere in one of the
	 * strings of the array.
	 * @return Returns <code>True</code> if the string is found.
	 * <br>Returns <code>false</code> if the string is not found.
	 */
	public static boolean arraySearch(String[] haystack, String needle, boolean caseSensitive, boolean matchFullLine) {
		// Null elements in the haystack throw a NullPointerException in every mode.
		// Case-insensitive search lower-cases both sides with the default locale.
		if (matchFullLine) {
			if (caseSensitive) {
				for (String s:haystack) {
					if (s.equals(needle)) return true;
				}
				return false;
			} else {
				for (String s:haystack) {
					if (s.toLowerCase().equals(needle.toLowerCase())) return true;
				}
				return false;
			}
		} else {
			if (caseSensitive) {
				for (String s:haystack) {
					if (s.contains(needle)) return true;
				}
				return false;
			} else {
				for (String s:haystack) {
					if (s.toLowerCase().contains(needle.toLowerCase())) return true;
				}
				return false;
			}
		}
	}
	
	/**
	 * Alternative {@code arraySearch(String[] haystack, String needle, boolean caseSensitive, boolean matchFullLine)} method
	 * that casts provied {@code ArrayList<String>} into a {@code String[]} array.
	 * @param requestList The {@link ArrayList} object to search in.
	 * @param needle The string to search for in {@code ArrayList<String> requestList}
	 * @param caseSensitive Set <code>true</code> for case sensitive search.<br>
	 * 						Set <code>false</code> for case insensitivity.
	 * @param matchFullLine If {@code true} is passed for this parameter, the needle will be searched
	 * as a full string in an array cell. No wildcards will be applied.<br>
	 * If {@code false} is passed, it will match if the needle is found somewhere in one of the
	 * strings of the array.
	 * @return Returns <code>True</code> if the string is found.
	 * 						<br>Returns <code>false</code> if the string is not found.
	 */
	public static boolean arraySearch(ArrayList<String> requestList, String needle, boolean caseSensitive, boolean matchFullLine) {
		// An empty list gives false, as an empty array does.
		return arraySearch(requestList.toArray(new String[requestList.size()]), needle, caseSensitive, matchFullLine);
	}
	
	/**
	 * Search for a specific value in an enumerator array.
	 * @param haystack Enumerators to search in
	 * @param needle The enum value to search for.
	 * @return True if the value was found in array. False in all other cases.
	 */
	public static boolean arraySearch(cacheObjectsEnum[] haystack, cacheObjectsEnum needle) {
		// A null needle is logged and answered with false instead of being compared. Null entries
		// in the haystack throw on equals().
		if (needle == null) {
			Miscellaneous.logEvent("Needle should not be null in function arraySearch()", 5);
			return false;
		}
		
		for (cacheObjectsEnum c:haystack) {
			if (c.equals(needle)) return true;
		}
		return false;
	}
	
	/**
	 * Aleternative to {@link String#join(CharSequence, Iterable)}.
	 * Returns a string composed of elements of one array and a delimeter
	 * @param glue The delimeter between the elements
	 * @param array The array that is to be conjured to a string with delimeters.
	 * @return String composed of elements and delimeters. The delimeter at the end is removed.
	 */
	public static String arrayImplode(String glue, String... array) {
		String returnString = ""; 
		for (String s:array) {
			returnString += s+glue;
		}
		// Every element, empty ones too, is followed by the glue, so exactly one trailing glue is
		// cut. An empty array yields "". Example: glue ", " and {"a","b"} build "a, b, " and
		// become "a, b".
		if (returnString.length() > 0) returnString = returnString.substring(0, returnString.length() - glue.length());
		return returnString;
	}
	
	/**
	 * Aleternative to {@link String#join(CharSequence, Iterable)}.
	 * Returns a string composed of elements of one array and a delimeter
	 * @param glue The delimeter between the elements
	 * @param array The {@link ArrayList} object that is to be conjured to a string with delimeters.
	 * @return String composed of elements and delimeters. The delimeter at the end is removed.
	 */
	public static String arrayImplode(String glue, ArrayList<String> array) {
		String returnString = ""; 
		
		Iterator<String> iter = array.iterator();
		while (iter.hasNext()) {
			returnString += iter.next()+ glue;
		}
		if (returnString.length() > 0) returnString = returnString.substring(0, returnString.length() - glue.length());
		return returnString;
	}
	
	/**
	 * Aleternative to {@link String#join(CharSequence, Iterable)}.
	 * Returns a string composed of elements of one array and a delimeter
	 * @param glue The delimeter between the elements
	 * @param array The {@link Object} array that is to be conjured to a string with delimeters.
	 * @return String composed of elements and delimeters. The delimeter at the end is removed.
	 */
	public static String arrayImplode(String glue, Object array[]) {
		String returnString = ""; 
		for (Object s:array) {
			// A null element throws a NullPointerException through toString().
			returnString += s.toString()+glue;
		}
		if (returnString.length() > 0) returnString = returnString.substring(0, returnString.length() - glue.length());
		return returnString;
	}
	
	/**
	 * Aleternative to {@link String#join(CharSequence, Iterable)}.
	 * Returns a string composed of elements of one array and a delimeter
	 * @param glue The delimeter between the elements
	 * @param array The {@link String} {@link HashMap} that is to be conjured to a string with delimeters.
	 * @return String composed of elements and delimeters. The delimeter at the end is removed.
	 */
	public static String arrayImplode(String glue, HashMap<String, String> array) {
		String returnString = ""; 
		
		Iterator<String> iter = array.keySet().iterator();
		while (iter.hasNext()) {
			// Only the values are joined, never the keys, in HashMap iteration order, which need
			// not match insertion order.
			returnString += array.get(iter.next())+ glue;
		}
		if (returnString.length() > 0) returnString = returnString.substring(0, returnString.length() - glue.length());
		return returnString;
	}
	
	/**
	 * Returns the ID of the system's timezone.
	 * @return The ID of the timezone of the default {@link Calendar}.
	 */
	public static String getSystemTimezone() {
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		return timeZone.getID();
	}
	
	/**
	 * This method creates a random password with the defined length
	 * @param length Length for the password that is to be created
	 * @return The created password as string.
	 */
	public static String createPassword(int length) {
		// The pool holds 10 digits, 23 lower-case letters, 16 upper-case letters and 9 symbols: 58
		// characters, each drawn uniformly and independently.
		String allowedChars="0123456789"
				+ "abcdefghijklmnopqrstuvw"
				+ "ABCDEFGHIJKLMNOP"
				+ "!§$%&?*+#";
        
        SecureRandom random=new SecureRandom();
        // Length 0 gives ""; a negative length makes the StringBuilder constructor throw.
        StringBuilder sb=new StringBuilder(length);
        
        for (int i=0; i < length; i++) {
            sb.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        }
        return sb.toString();
	}
	
	/**
	 * This method creates an <code>Element</code> from an XML-string.
	 * @param xmlString A valid xml string.
	 * @return An <code>Element</code> object. You can call <code>.getChildNodes()</code> on it  to work onwards.
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static Element getXmlTree(String xmlString) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException if the underlying parser does not know a
		// feature name; this DTD feature name belongs to Apache-based parsers.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		// The features must be set on the factory before newDocumentBuilder(), because only
		// builders created afterwards use them.
		DocumentBuilder builder;
		builder = factory.newDocumentBuilder();
		// Malformed input throws SAXException.
		Document doc = builder.parse( new InputSource( new StringReader( xmlString ) ) );
		Element rootElement = doc.getDocumentElement();
		return rootElement;
	}
	
	/**
	 * Conjures set of {@code org.w3c.dom.Node} or one node to string
	 * @param node {@code org.w3c.dom.Node}
	 * @param omitXmlDeclaration Whether to omit the XML declaration
	 * @param prettyPrint Identation for nice output
	 * @return The {@code org.w3c.dom.Node(List)} as String
	 */
	public static String xmlToString(Node node, boolean omitXmlDeclaration, boolean prettyPrint) {
		if (node == null) {
	        throw new IllegalArgumentException("node is null.");
	    }

	    try {
	        // Remove unwanted whitespaces
	        node.normalize();
	        // This changes the caller's DOM: normalize() merges adjacent text nodes, and
	        // whitespace-only text nodes are removed. The "//" in the XPath starts from the
	        // document root, so such nodes are removed throughout the owning document, not only
	        // under node.
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        NodeList nodeList = (NodeList) xpath.evaluate("//text()[normalize-space()='']", node, XPathConstants.NODESET);

	        for (int i = 0; i < nodeList.getLength(); ++i) {
	            Node nd = nodeList.item(i);
	            nd.getParentNode().removeChild(nd);
	        }

	        // Create and setup transformer
	        Transformer transformer = TransformerFactory.newInstance().newTransformer();

	        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	        
	        if (omitXmlDeclaration) transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	        if (prettyPrint) {
		        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		        // INDENT alone does not fix the width; this key sets 4 spaces per level.
		        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
	        }

	        // Turn the node into a string
	        StringWriter writer = new StringWriter();
	        transformer.transform(new DOMSource(node), new StreamResult(writer));
	        return writer.toString();
	    } catch (TransformerConfigurationException e) {
	        // Only a configuration failure ends in null; transform and XPath failures are rethrown
	        // unchecked.
	        e.printStackTrace();
	    } catch (TransformerException e) {
	        throw new RuntimeException(e);
	    } catch (XPathExpressionException e) {
	        throw new RuntimeException(e);
	    }

	    return null;
	}
	
	/**
	 * Get all stack frames in an one-string representation.
	 */
	public static String getStackTrace() {
		final StringBuilder trace = new StringBuilder();
		for (final StackTraceElement ste : Thread.currentThread().getStackTrace()) {
		    // Every frame, including Thread.getStackTrace and this method, is followed by a line
		    // separator, so the result ends with one too.
		    trace.append(ste + lineSeparator);
		}
		trace.delete(trace.length(), trace.length());
		return trace.toString();
	}
	
	/**
	 * Returns the stack trace of a throwable as String.
	 */
	public static String getStackTraceAsString(Throwable aThrowable) {
	    final Writer result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    aThrowable.printStackTrace(printWriter);
	    return result.toString();
	}
	

	/**
	 * Get a more meaningful {@link StackTraceElement} result.
	 * @param aThrowable The object to create stack trace from.
	 * @return The stack trace in a {@link String} object.
	 */
	public static String getCustomStackTrace(Throwable aThrowable) {
	    //add the class name and any message passed to constructor
	    final StringBuilder result = new StringBuilder("Stacktrace: ");
	    // Only this throwable's own frames are listed; causes and suppressed exceptions are left
	    // out, unlike in getStackTraceAsString.
	    result.append(aThrowable.toString());
	    final String NEW_LINE = System.getProperty("line.separator");
	    result.append(NEW_LINE);

	    //add each element of the stack trace
	    for (StackTraceElement element : aThrowable.getStackTrace() ){
	      result.append( element );
	      result.append( NEW_LINE );
	    }
	    return result.toString();
	  }

	/**
	 * Collects the child nodes of all "houses" elements below the given node.
	 */
	public static ArrayList<Element> getSubElements(Node node, String parentName, String childName) {
		ArrayList<Element> returnList = new ArrayList<>();
		Element element;
		
		// The node must be an Element, and every child of each "houses" element must be one too.
		// Whitespace text between tags makes the cast below throw ClassCastException. "houses"
		// elements at any depth below node are included.
		NodeList nodeElements = ((Element) node).getElementsByTagName("houses");
		for (int i = 0; i < nodeElements.getLength(); i++) {
			if (nodeElements.item(i).getNodeType() == Node.ELEMENT_NODE) {
				NodeList childElements = nodeElements.item(i).getChildNodes();
				for (int j = 0; j < childElements.getLength(); j++) {
					element = (Element) childElements.item(j);
					returnList.add(element);
				}
			}
		}
		return returnList;
	}
	
	/**
	 * Enables rounding of BigDecimals
	 * @param value The value which is to be rounded
	 * @param places Round to how many decimal places?
	 * @return Rounded number
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    // Going through Double.toString rounds the printed decimal, not the binary value.
	    // round(2.675, 2) gives 2.68, while new BigDecimal(2.675) would hold 2.67499... and give
	    // 2.67. HALF_UP rounds a 5 away from zero, so -2.5 at 0 places becomes -3.
	    BigDecimal bd = new BigDecimal(Double.toString(value));
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
	/**
	 * Returns the Class ID of the calling class.
	 * @return This particular {@link Class} object
	 */
	public static Class getCallerClass() {
		final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
		// Frames of Diverse and of classes whose names start with java.lang.Thread are skipped, so
		// the first remaining frame is the class that called in here. Null comes back when that
		// class cannot be loaded by name or no such frame exists.
		for (int i = 1; i < stElements.length; i++) {
			
		    StackTraceElement ste = stElements[i];
		    
		    if (!ste.getClassName().equals(Diverse.class.getName())
		    		&& ste.getClassName().indexOf("java.lang.Thread") != 0) {
		    	try {
		    		return Class.forName(ste.getClassName());
		    	} catch (ClassNotFoundException e) {
		    		return null;
		    	}
		    }
		}
		return null;
	}
	
	/**
	 * This method grabs stackTraceElements and cycles through them.
	 * When it gets to an element where the class name differs from the previous,
	 * it will return that class.
	 * @return Returns the desired {@link Class} or null, if an error occured
	 */
	public static Class getCallerCallerClassName() {
		String callerClassName = null;
		final StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

		// Example: A.f() calls B.g(), which calls this method. B is recorded first, and A, the
		// first differing class after it, is returned. Repeated frames of B are passed over, and
		// classes that fail to load are skipped.
		for (int i = 1; i < stElements.length; i++) {
		    StackTraceElement ste = stElements[i];
		    if (!ste.getClassName().equals(Diverse.class.getName())
		    		&& ste.getClassName().indexOf("java.lang.Thread") != 0) {
		        if (callerClassName == null) {
		            callerClassName = ste.getClassName();
		        } else if (!callerClassName.equals(ste.getClassName())) {
					try {
						Class returnClass = Class.forName(ste.getClassName());
						return returnClass;
					} catch (Exception e) {
						// class could not be loaded, try the next stack frame
					}
		        }
		    }
		}
		return null;
	} 
	
	/**
	 * This method counts the occurences of a string.
	 * @param input The string to search in
	 * @param needle The string to search for in {@code input}
	 * @return The {@code integer} value of occurences of {@code needle} in {@code input}
	 */
	public static int countOccurences(String input, String needle) {
		// Matches are counted without overlap: "aaa" with "aa" leaves "a", and 2/2 = 1. An empty
		// needle divides by zero and throws ArithmeticException.
		String out = input.replace (needle, "");
		int lenDiff = input.length() - out.length();
		return lenDiff/needle.length();
	}
}
