/*
 * UtilException subtype whose four constructors forward the message, the cause, both or neither
 * straight to the superclass.
 */
package com.dalralin.util.safe;

import com.dalralin.util.UtilException;

public class LicenseException extends UtilException {

    public static int defaultCode;

    public LicenseException() {
        super();
    }

    public LicenseException(final String message) {
        super(message);
    }

    public LicenseException(final Throwable cause) {
        super(cause);
    }

    public LicenseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
