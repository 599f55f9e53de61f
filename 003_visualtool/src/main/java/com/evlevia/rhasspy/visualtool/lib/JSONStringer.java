package com.evlevia.rhasspy.visualtool.lib;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * JSONStringer produces JSON text into a string buffer.
 * toString returns the text once writing is done, otherwise null.
 */
public class JSONStringer extends JSONWriter {
	public JSONStringer() {
		super(new StringWriter());
	}
	@Override
	public String toString() {
		// Any mode other than 'd' means the text is still incomplete, so null is returned.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
