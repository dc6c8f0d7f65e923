package org.welrano.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to indicate that a parameter of a functional
 * interface is an out parameter (set by the callee). The implementation is not
 * expected to set it, but writers of callbacks are expected to set it.
 * 
 */
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.CLASS)
public @interface Out {
}
