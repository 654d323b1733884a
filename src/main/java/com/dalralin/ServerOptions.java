package com.dalralin;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class ServerOptions {
	/**
	 * Copies parsed long options into system properties. A name found in flags gets the value
	 * "TRUE". A name found in vars gets the option's value. Flags are checked first, so a name in
	 * both lists is treated as a flag.
	 */
	public static void processOptions(CommandLine parsedOptions, Options options, String[] flags, String[] vars,
			String cmdName) throws Exception {
		int len = 0;
		String name = null;
		String val = null;
		int idx;
		int cnt;
		Option[] opts;
		opts = parsedOptions.getOptions();
		len = opts.length;
		try {
			for (int i = 0; i < len; i++) {
				name = opts[i].getLongOpt();
				cnt = 0;
				// Options that have only a short name are skipped.
				if (name == null) // something we cannot process; ignore it
				{
					continue;
				}
				// "help" prints usage, sets help=TRUE and stops at once, so options after it are
				// not applied.
				if (name.equals("help")) // process "help" option internally
				{
					HelpFormatter formatter = new HelpFormatter();
					formatter.printHelp(cmdName, options);
					System.setProperty("help", "TRUE");
					return; // no more processing
				}
				if (cnt == 0) // look this one up in flags strings
				{
					for (idx = 0; idx < flags.length; idx++) {
						if (name.equals(flags[idx])) {
							System.setProperty(flags[idx], "TRUE");
							cnt = 1;
							break;
						}
					}
				}
				if (cnt == 0) // look this one up in vars strings
				{
					for (idx = 0; idx < vars.length; idx++) {
						if (name.equals(vars[idx])) // a value is needed here
						{
							System.setProperty(vars[idx], opts[i].getValue());
							cnt = 1;
							break;
						}
					}
				}
			}
		} catch (SecurityException se) {
			// Should not happen
			System.err.println("Setting system property failed.  Reason: " + se.getMessage());
			// Only a SecurityException reaches the caller. Other exceptions are printed and end
			// processing.
			throw se;
		} catch (Exception ex) {
			// Should not happen
			System.err.println("Internal error: " + ex.getMessage());
		}
		return;
	}
}
