package com.evlevia.rhasspy.lib;

import java.io.StringWriter;

import org.json.JSONWriter;

/**
 * A JSONStringer makes a JSON text (string).
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Text accumulates in memory in this StringWriter until toString reads it.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of
     * the JSONStringer instance. It will return <code>null</code> if the
     * JSON text has not been completed.
     *
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Only mode 'd' yields the text; every other mode returns null.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
