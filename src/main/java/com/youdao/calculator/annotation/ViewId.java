/*
 * Marks a field with a view id, default -1. Runtime retention lets the id be read by reflection
 * while the app runs.
 */
package com.youdao.calculator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewId {
    int value() default -1;
}
