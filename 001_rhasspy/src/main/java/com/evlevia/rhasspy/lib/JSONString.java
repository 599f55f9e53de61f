package com.evlevia.rhasspy.lib;

/**
 * A contract for objects that produce their own JSON text.
 */
public interface JSONString {

    String toJSONString();
}
