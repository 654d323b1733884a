/*
 * UtilException subtype whose four constructors forward the message, the cause, both or neither
 * straight to the superclass.
 */
package com.dalralin.util.safe;

import com.dalralin.util.UtilException;

public class SafeFailureException extends UtilException {

    public static int defaultCode;

    public SafeFailureException() {
        super();
    }

    public SafeFailureException(final String message) {
        super(message);
    }

    public SafeFailureException(final Throwable cause) {
        super(cause);
    }

    public SafeFailureException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
