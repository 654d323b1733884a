/*
 * Stand-in for the i18nlog library's mazz.i18n.exception.LocalizedException,
 * which no registry serves: an exception whose message is looked up by key.
 */
package mazz.i18n.exception;

import mazz.i18n.Msg;

public class LocalizedException extends Exception {
    private static final long serialVersionUID = 1L;

    public LocalizedException() {
        super();
    }

    public LocalizedException(Msg.BundleBaseName baseName, String key, Object... args) {
        super(Msg.createMsg(baseName, key, args).toString());
    }

    public LocalizedException(Throwable cause, Msg.BundleBaseName baseName, String key, Object... args) {
        super(Msg.createMsg(baseName, key, args).toString(), cause);
    }

    public LocalizedException(Throwable cause) {
        super(cause);
    }
}
