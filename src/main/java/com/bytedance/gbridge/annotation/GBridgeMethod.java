/*
 * Runtime-retained method marker holding a call name and three boolean flags, which default to
 * empty and false and can be read through reflection.
 */
package com.bytedance.gbridge.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GBridgeMethod {
    String callName() default "";

    boolean sync() default false;

    boolean mixCall() default false;

    boolean threading() default false;
}
