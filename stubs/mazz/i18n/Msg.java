/*
 * Stand-in for the i18nlog library's mazz.i18n.Msg, which no registry serves:
 * a message looked up by key in a resource bundle and formatted with its arguments.
 * The bundle is made from the @I18NMessage annotations at build time (BundleGenerator).
 */
package mazz.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class BundleBaseName implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        public BundleBaseName(String name) {
            this.name = name;
        }

        public String getBundleBaseName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static BundleBaseName bundleBaseNameDefault = new BundleBaseName("messages");

    private final String message;

    private Msg(String message) {
        this.message = message;
    }

    public static void setBundleBaseNameDefault(BundleBaseName baseName) {
        bundleBaseNameDefault = baseName;
    }

    public static Msg createMsg(String key, Object... args) {
        return createMsg(bundleBaseNameDefault, key, args);
    }

    public static Msg createMsg(BundleBaseName baseName, String key, Object... args) {
        return new Msg(format(baseName, key, args));
    }

    static String format(BundleBaseName baseName, String key, Object... args) {
        if (baseName == null) {
            baseName = bundleBaseNameDefault;
        }
        String pattern = key;
        try {
            pattern = ResourceBundle.getBundle(baseName.getBundleBaseName()).getString(key);
        } catch (MissingResourceException e) {
            // no bundle or no such key: the key stands for its message
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return MessageFormat.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return message;
    }
}
