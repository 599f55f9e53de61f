/*
 * Checks that JSONStringer's toString gives the JSON text once the object is closed, and null
 * while it is still open.
 */
package com.evlevia.rhasspy.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class JSONStringerTest {

	@Test
	public void givesTheTextOnlyOnceItIsFinished() {
		assertEquals("{\"a\":1}", new JSONStringer().object().key("a").value(1).endObject().toString());
		assertNull(new JSONStringer().object().key("a").toString());
	}
}
