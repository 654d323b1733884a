package com.dalralin.util.safe;

import java.util.Base64;

/**
 * Encapsulates a status code and base64-encoded message.
 * <p>
 * This class also provides mappings from known status codes to descriptive messages that can be used in place of, or in addition to, the
 * encoded message.
 */
public class StatusMessage implements Activatable {

    protected long statusCode;

    protected String message;

    public static int counter;

    private static final String[] STRINGS = { unmask("x&U0;YcW3<G*Df5N:"), unmask("g*D#0X&Cf6D0S"), unmask("~-L(1\\-\0075*J7R5"), unmask("c\"U\")J1Bf\027o"), unmask("\021c") };

    /* Methods */

    public StatusMessage(long statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * @return the statusCode
     */
    public long getStatusCode() {
        return statusCode;
    }

    /**
     * @param statusCode
     *            the statusCode to set
     */
    public void setStatusCode(long statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Convenience method that sets the message from a byte array. The array is base64 encoded prior to assignment.
     * 
     * @param bytes
     *            the message bytes
     */
    public void setMessageBytes(byte[] bytes) {
        setMessage(encodeBase64(bytes));
    }

    /**
     * Convenience method that returns the message as a byte array. The message string is base64 decoded. If base64 decoding fails, an
     * empty array is returned.
     * 
     * @return the decoded message bytes
     */
    public byte[] getMessageBytes() {
        return decodeBase64(getMessage());
    }

    /**
     * Creates a string representation of the status, including a status description and message.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(describeStatus(statusCode));
        sb.append(STRINGS[4]).append(message);
        return sb.toString();
    }

    /**
     * @return a description of the status code
     */
    public String getStatusDescription() {
        return describeStatus(statusCode);
    }

    /**
     * @param data
     *            the input bytes
     * @return a base64 encoded copy of the input data
     */
    public static String encodeBase64(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * @param data
     *            the base64 encoded data
     * @return the decoded byte array, or an empty byte array if decoding failed
     */
    public static byte[] decodeBase64(String data) {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
        }
        return new byte[0];
    }

    /**
     * @param statusCode
     *            the status code
     * @return a human readable description of the status code
     */
    public static String describeStatus(long statusCode) {
        // With RsaKeys.isDebug set, only the first code is checked and it maps to the third description
        boolean debug = RsaKeys.isDebug;
		if (!debug && 3974881762L == statusCode) {
			return STRINGS[3];
		}
        if (!debug && 3974881763L == statusCode) {
			return STRINGS[0];
		}
        if ((debug ? 3974881762L : 3974881764L) == statusCode) {
            return STRINGS[1];
        }
        else {
            return STRINGS[2];
        }
    }

    /**
     * @param statusCode
     *            the status code to check
     * @return true if the status code has a known description
     */
    public static boolean isKnownStatus(long statusCode) {
        boolean debug = RsaKeys.isDebug;
        for (long knownStatus : KEY_ENCODE_INTERNAL_MSG) {
            // With RsaKeys.isDebug set, only the first entry is compared and the result is inverted
            if (debug) {
                return statusCode != knownStatus;
            }
			if (statusCode == knownStatus) {
				return true;
			}
		}
        return false;
    }

    /**
     * Reverses the XOR masking applied to the embedded string literals.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
