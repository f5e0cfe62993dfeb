/*
 * Reports a failed instantiation with a message naming the class and the runtime types of the
 * constructor arguments, keeping the failure as the cause.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/**
 * Exception type thrown when instantiation of a class fails.
 */
class NewInstanceException extends StreamBaseException {

    NewInstanceException(Throwable t, Class<?> clazz, Object... ctorArgs) {
        super(buildMessage(clazz, ctorArgs), t);
    }

    private static String buildMessage(Class<?> clazz, Object... ctorArgs) {

        StringBuilder message = new StringBuilder("Unable to create instance ");
        message.append(clazz.getName()).append("(");

        for (int i = 0; i < ctorArgs.length; i++) {
            if (i > 0) {
                message.append(", ");
            }
            // A null argument has no class, so it shows as (null). For example, class Foo with
            // arguments "x" and null gives "Unable to create instance Foo(java.lang.String,
            // (null))".
            if (ctorArgs[i] == null) {
                message.append("(null)");
            } else {
                message.append(ctorArgs[i].getClass().getName());
            }
        }
        message.append(")");

        return message.toString();
    }
}
