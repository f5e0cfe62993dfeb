/*
 * Thrown when a method lookup fails; its message names the class, the method and the argument
 * types, and the lookup failure is kept as its cause.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/**
 * Thrown when a method cannot be looked up.
 */
class GetMethodException extends StreamBaseException {
	GetMethodException(Throwable t, Class<?> clazz, String methodName, Class<?>... methodArgs) {
		super(buildMessage(clazz, methodName, methodArgs), t);
	}

	private static String buildMessage(Class<?> clazz, String methodName, Class<?>... methodArgs) {
		StringBuilder message = new StringBuilder("Unable to find method ");
        message.append(clazz.getName()).append(".").append(methodName).append("(");
        for (int i = 0; i < methodArgs.length; i++) { 
            if (i > 0) { message.append(", "); }
            // A null argument type prints as "(null)", for example: Unable to find method
            // java.lang.String.trim(int, (null)).
            if (methodArgs[i] == null) { message.append("(null)"); }
            else                       { message.append(methodArgs[i].getName()); }
        }
        message.append(")");
		return message.toString();
	}
}
