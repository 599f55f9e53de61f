package com.evlevia.rhasspy.visualtool.lib;

/**
 * Implemented by types that provide their own JSON representation.
 */
public interface JSONString {
    /**
     * Provides a toJSONString method for objects/types.
     * @return A string which represents the object/type as JSON
     */
    String toJSONString();
}
