package com.evlevia.rhasspy.visualtool.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation customizes the JSON property name for a property.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONPropertyName {
    /**
     * The name used for the property instead of the one derived from the method.
     */
    String value();
}
