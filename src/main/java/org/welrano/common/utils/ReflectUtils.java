/*
 * Invokes a public method by name through reflection, returning its result, or null after logging
 * any failure.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

import java.lang.reflect.Method;

/**
 * Utility methods for reflection.
 * 
 */
public class ReflectUtils {

	public static Object invokeMethod( Class<?> type, Object that, String methodName, Class<?>[] argTypes, Object[] args ) {
		
		// Null arrays become empty, which selects a method with no parameters.
		if( argTypes == null ) argTypes = new Class<?>[0];
		if( args == null ) args = new Object[0];
		
		try {
			Method method = type.getMethod(methodName, argTypes);
			return method.invoke(that, args);
		} catch (Exception ex) {
			// that is null for static methods
			Class<?> targetType = that != null ? that.getClass() : type;
			// A null return also comes from a void method, so null alone does not signal failure.
			Debug.error("Error invoking "+targetType.getName()+"#"+methodName+":", ex);
			return null;
		}
		
	}
	
}
