/*
 * Command-line tool that loads the native library and runs one native operation chosen by flags: a
 * library test, listing mounted drives or available mount points, reading a volume's attributes,
 * or mounting a network share. main configures console logging, parses the arguments and loads the
 * library. It then checks system properties named after the long options in a fixed order and runs
 * only the first one set. Positional arguments supply the volume or the remote and local names;
 * any failure logs a fatal message and exits with status 1.
 */
package com.dalralin.nat;

import com.dalralin.util.Util;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class NativeDriver {

	private static final String PROG_NAME = "native";

	static Logger logger = Logger.getLogger(NativeDriver.class.getName());

	private Options options;
	private String[] boolOptionsList;
	private String[] argOptionsList;
	private Properties prop;

	private void setupOptions() {

		// These long names are passed to Util.processOptions, and the flags are the names main
		// later looks up as system properties.
		boolOptionsList = new String[] { "hello", "drivlist", "getvol",
				"mount", "drivavail", "help" };
		argOptionsList = new String[] { "username", "password" };

		// create the options
		Option hello = new Option("e", "hello", false,
				"Print test of JNI Lib Loading");
		Option getVol = new Option("v", "getvol", false,
				"Get Volume Attributes (-v VOL)");
		Option mount = new Option(
				"m",
				"mount",
				false,
				"Mount a network drive (-m REMOTE_NAME LOCAL_NAME [-u username -p password])");
		Option drivlist = new Option("d", "drivlist", false,
				"Print list of mounted drives");
		Option drivavail = new Option("a", "drivavail", false,
				"Print list of available mount points");
		Option help = new Option("h", "help", false, "Show this help message");

		// OptionBuilder keeps its settings in static fields until create builds the option and
		// resets them, so each chain must end with create before the next option starts.
		OptionBuilder.withArgName("username");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Net Mount username");
		OptionBuilder.withLongOpt("username");
		Option username = OptionBuilder.create("u");

		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Net Mount password");
		OptionBuilder.withLongOpt("password");
		Option password = OptionBuilder.create("p");

		options = new Options();

		options.addOption(hello);
		options.addOption(getVol);
		options.addOption(mount);
		options.addOption(username);
		options.addOption(password);
		options.addOption(drivlist);
		options.addOption(drivavail);
		options.addOption(help);
	}

	private CommandLine doOptions(String[] args) {

		CommandLine cl = null;

		setupOptions();

		try {
			CommandLineParser clParser = new PosixParser();
			try {
				cl = clParser.parse(options, args);
			} catch (ParseException pe) {
				System.err.println("Command line parsing failed.  Reason: "
						+ pe.getMessage());
				// Rethrown after printing the reason so the outer catch, which also covers
				// failures in Util.processOptions, exits with status 1.
				throw pe;
			}
			Util.processOptions(cl, options, boolOptionsList, argOptionsList,
					PROG_NAME);
		} catch (Exception e) {
			// Exits without a message of its own; only parse errors print a reason.
			System.exit(1);
		}

		return cl;
	}

	private void load() throws Exception {
		NativeLibManager.load();
	}

	private void hello() throws Exception {
		load();
		Test t1 = new Test();
		System.out.println(System.getProperty("java.library.path"));
		t1.displayMessage();
	}

	private void drivlist() throws Exception {
		String[] drives = null;

		drives = NativeDisk.listRoots();
		System.out.println("Found (" + drives.length + ") mounted drives:");
		for (int i = 0; i < drives.length; i++) {
			System.out.println(drives[i]);
		}
	}

	private void drivavail() throws Exception {
		load();
		for (String drive : WinVolumeUtil.getAvailableDrives()) {
			System.out.println(drive);
		}
	}

	private void getvol(String volume) throws Exception {
		NativeDisk mountedDrive = null;

		load();
		mountedDrive = NativeDisk.getVolume(volume);
		System.out.println("Volume (" + mountedDrive.getPath() + ")");
		System.out.println("Device: (" + mountedDrive.getDevice() + ")");
		System.out.println("Free: " + mountedDrive.getFreeBytes());
		System.out.println("Capacity: " + mountedDrive.getCapacityBytes());
		// Usage prints -1 when either byte count was left unset.
		System.out.println("Usage: " + mountedDrive.getUsageBytes());
		System.out.println("Type: " + mountedDrive.getType());
	}

	private void mount(String remoteName, String localName) throws Exception {
		int result = -1;

		load();
		// Credentials come from the username and password system properties and are null when
		// those are not set.
		result = WinNetMount.netMount(remoteName, localName, System
				.getProperty("username"), System.getProperty("password"));
		System.out.println("Net mount result: " + result + " ("
				+ WinNetMount.errorString(result) + ")");
	}

	public static void main(String[] args) {
		CommandLine cl = null;
		String[] posArgs = null;

		// Logging is configured first so fatal messages from any later failure reach the console.
		startLogging();

		NativeDriver driver = new NativeDriver();

		cl = driver.doOptions(args);
		try {
			// Loaded up front; each operation calls load again, which NativeLibManager turns into
			// a no-op.
			driver.load();
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
			System.exit(1);
		}
		driver.prop = System.getProperties();
		// Checked in this order and only the first set property runs; with both drivlist and
		// getvol set, only the drive list is printed.
		if (driver.prop.getProperty("hello") != null) {
			try {
				driver.hello();
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (driver.prop.getProperty("drivlist") != null) {
			try {
				driver.drivlist();
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (driver.prop.getProperty("drivavail") != null) {
			try {
				driver.drivavail();
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (driver.prop.getProperty("getvol") != null) {
			// getArgs holds what remains after the options, so "-v /home" gives posArgs[0] =
			// "/home".
			posArgs = cl.getArgs();
			if (posArgs.length < 1) {
				System.err.println("volume required");
				System.exit(1);
			}
			try {
				driver.getvol(posArgs[0]);
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else if (driver.prop.getProperty("mount") != null) {
			posArgs = cl.getArgs();
			if (posArgs.length < 2) {
				System.err.println("remoteName and localName required");
				System.exit(1);
			}
			try {
				driver.mount(posArgs[0], posArgs[1]);
			} catch (Exception e) {
				logger.fatal(e.getMessage(), e);
				System.exit(1);
			}
		} else {
			// Reached when no operation property is set; execution still falls through to exit
			// status 0.
			System.err.println("No operation given");
		}
		System.exit(0);
	}

	private static void startLogging() {

		Properties props = new Properties();

		// Root level WARN prints only warnings and worse, including main's fatal messages, each
		// with date, level, thread and source file and line.
		props.setProperty("log4j.rootLogger", "WARN, CONSOLE");
		props.setProperty("log4j.appender.CONSOLE",
				"org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.CONSOLE.layout",
				"org.apache.log4j.PatternLayout");
		props.setProperty(
				"log4j.appender.CONSOLE.layout.ConversionPattern",
				"%d %5p [%t] (%F:%L) - %m%n");

		PropertyConfigurator.configure(props);
	}

}
