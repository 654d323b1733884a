/*
 * Looks up user-facing text by key in two resource bundles, one for labels and one for messages.
 * The single-argument forms use the JVM default locale.
 */
package com.dalralin.backup.server.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public final class StringUtil {


    public static final String messageBundleBaseName = "com.dalralin.backup.server.i18n.Messages";
    public static final String labelBundleBaseName = "com.dalralin.backup.server.i18n.Labels";

    /**
     * English is the only locale listed here.
     */
    private static final Locale[] supportedLocales = {
        Locale.ENGLISH
    };

    public static final Locale[] getSupportedLocales() {
        return supportedLocales;
    }

    public static final String getLabelBundleBaseName() {
        return labelBundleBaseName;
    }

    public static final String getMessageBundleBaseName() {
        return messageBundleBaseName;
    }

    public static final String getLabel(String key) {
        return getLabel(key, Locale.getDefault());
    }

    public static final String getMessage(String key) {
        return getMessage(key, Locale.getDefault());
    }

    /**
     * ResourceBundle.getBundle falls back through locale candidates to the base bundle. getString
     * throws MissingResourceException when the key is absent, and this method does not catch it.
     */
    public static final String getLabel(String key, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(labelBundleBaseName, locale);
        return bundle.getString(key);
    }

    public static final String getMessage(String key, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle(messageBundleBaseName, locale);
        return bundle.getString(key);
    }
}
