package com.dalralin;

import mazz.i18n.Msg;

/**
 * Constants shared by the server's parts.
 */
public final class GlobalConstants {

	/** The bundle of the @I18NMessage texts (DiskSafeWrapper's @I18NResourceBundle) */
	public static final Msg.BundleBaseName bundleBaseName = new Msg.BundleBaseName("messages");

	/** The bundle the localized exceptions look their messages up in */
	public static final Msg.BundleBaseName Rb = bundleBaseName;

	/** The port the default agent listens on */
	public static final Integer defaultAgentKey = 1167;

	private GlobalConstants() {
	}
}
