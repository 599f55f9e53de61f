/*
 * A method-only annotation, kept at runtime so reflection can read it, whose value gives the JSON
 * property name for the annotated method.
 */
package com.evlevia.rhasspy.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for specifying a property's name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JSONPropertyName {
    String value();
}
