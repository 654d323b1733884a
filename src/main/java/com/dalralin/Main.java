/*
 * Boots the backup server process. It parses the command line, builds a log4j configuration from a
 * properties file plus system-property overrides, and initializes message bundles, the native
 * library, the BouncyCastle provider, database drivers and the private key. It then registers the
 * service wrappers in a fixed order. runServer starts those wrappers, installs a shutdown hook
 * that stops them in reverse order, makes sure a default agent and at least one user exist, and
 * then parks its thread. Static state (the wrappers list, execCounter, instance and
 * commandLineArgs) links the steps, so logging must be configured before initializeServer and
 * initializeServer must run before startWrappers. Many steps take their normal path only while
 * execCounter is zero.
 */
package com.dalralin;

import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.ClassPathUtil;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.safe.ActivationException;
import com.dalralin.util.safe.GeneralServiceHolder;
import com.dalralin.util.safe.LicenseManager;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Extends Thread so that startup runs on its own thread, which then blocks inside runServer until
 * it is interrupted.
 */
public class Main extends Thread {
	
	
	/**
	 * Passed to ServerOptions.processOptions as the program name when the command line is
	 * validated.
	 */
	private static final String serverName=decode(".-v3\027??c2");
	
	/**
	 * Singleton service wrappers. initializeServer adds them to wrappers in a fixed order, and
	 * that order is both the start order and, reversed, the shutdown order.
	 */
	private static final DerbyWrapper derbyService=DerbyWrapper.getInstance();
	private static final HibernateWrapper hibernateService=HibernateWrapper.getInstance();
	private static final JettyWrapper jettyService=JettyWrapper.getInstance();
	private static final TaskSchedulerWrapper taskSchedulerService=TaskSchedulerWrapper.getInstance();
	private static final DiskSafeWrapper diskSafeService=DiskSafeWrapper.getInstance();
	private static final ServiceWrapper generalService=ServiceWrapper.getInstance();
	private static final StorageCacheWrapper storageCacheService=StorageCacheWrapper.getInstance();
	private static final VelocityWrapper velocityService=VelocityWrapper.getInstance();
	private static final EventServiceWrapper eventService=EventServiceWrapper.getInstance();
	
	/**
	 * Built by initOptions and handed, together with the two arrays below, to
	 * ServerOptions.processOptions.
	 */
	private Options cliOptions;
	private String[] requiredOptionNames;
	private String[] extraArgNames;
	
	//Services that should be shut down upon exiting the process
	private static final List<Wrapper> wrappers=new ArrayList<Wrapper>();
	
	/**
	 * Created during class initialization, before initializeServer resets the LoggerFactory type
	 * to LOG4J.
	 */
	private static final Logger logger=LoggerFactory.getLogger(Main.class);

	/**
	 * In each message constant, the annotation holds the default text and the field holds the
	 * bundle key that is passed to the logger or to LocalizedException and StartupException.
	 */
	@I18NMessage("Creating default agent")
	public static final String msgCreatingDefaultAgent = "Messages.Main.creating-default-agent";

	/**
	 * The {0} placeholder receives the wrapper's getName() in startWrappers.
	 */
	@I18NMessage("{0} started")
	public static final String msgStarted = "Messages.Main.service-started";

	/**
	 * The {0} placeholder receives the wrapper's getName() in ShutDownService.
	 */
	@I18NMessage("{0} shut down")
	public static final String msgShutDown = "Messages.Main.service-shut-down";

	@I18NMessage("Shutting down server")
	public static final String msgShuttingDownServer = "Messages.Main.shutting-down-server";
	/**
	 * Error shutting down {0}
	 */
	@I18NMessage("Error shutting down {0}")
	public static final String msgErrorShuttingDown = "Errors.Main.error-shutting-down-service";

	/**
	 * Error starting up server
	 */
	@I18NMessage("Error starting up server")
	public static final String msgErrorStartingUp = "Errors.Main.error-starting-up-server";

	/**
	 * Could not initialize private key
	 */
	@I18NMessage("Could not initialize private key")
	public static final String msgErrorPrivateKey = "Errors.Main.could-not-initialize-private-key";
	/**
	 * Main server interrupted
	 */
	@I18NMessage("Main server interrupted")
	public static final String msgServerInterrupted = "Errors.Main.main-server-interrupted";
	/**
	 * Database drivers path not found ''{0}''
	 */
	@I18NMessage("Database drivers path not found ''{0}''")
	public static final String msgDatabaseDriversPathNotFound = "Errors.Main.database-drivers-path-not-found";

	/**
	 * Used by loadDatabaseDrivers to wrap any exception raised while the driver files are scanned
	 * or added.
	 */
	@I18NMessage("Error loading database drivers")
	public static final String msgErrorLoadingDatabaseDrivers = "Errors.Main.error-loading-database-drivers";

	/**
	 * Could not open properties file
	 */
	@I18NMessage("Could not open properties file")
	public static final String msgErrorOpeningProperties = "Errors.Main.could-not-open-properties-file";

	/**
	 * Generic failure opening or reading properties file
	 */
	@I18NMessage("Generic failure opening or reading properties file")
	public static final String msgErrorReadingProperties = "Errors.Main.error-reading-properties-file";

	/**
	 * Could not find any users.  Please set a username and password.
	 */
	@I18NMessage("Could not find any users.  Please set a username and password.")
	public static final String msgNoUsersFound = "Errors.Main.could-not-find-any-users";

	/**
	 * Resetting agent's public key
	 */
	@I18NMessage("Resetting agent's public key")
	public static final String msgResettingAgentKey = "Messages.Main.resetting-agent-public-key";

	/**
	 * Could not read log4j properties file
	 */
	@I18NMessage("Could not read log4j properties file")
	public static final String msgErrorReadingLog4j = "Errors.Main.could-not-read-log4j-properties";

	/**
	 * Log4j properties file not found
	 */
	@I18NMessage("Log4j properties file not found")
	public static final String msgLog4jPropertiesNotFound = "Errors.Main.log4j-properties-not-found";

	/**
	 * Specified path for logs is not a directory
	 */
	@I18NMessage("Specified path for logs is not a directory")
	public static final String msgLogPathNotDirectory = "Errors.Main.log-path-not-a-directory";

	/**
	 * Could not initialize logging
	 */
	@I18NMessage("Could not initialize logging")
	public static final String msgErrorInitializingLogging = "Errors.Main.could-not-initialize-logging";

	/**
	 * Specified path for logs does not exist
	 */
	@I18NMessage("Specified path for logs does not exist")
	public static final String msgLogPathNotFound = "Errors.Main.log-path-does-not-exist";

	/**
	 * Could not create default agent
	 */
	@I18NMessage("Could not create default agent")
	public static final String msgErrorCreatingDefaultAgent = "Errors.Main.could-not-create-default-agent";

	/**
	 * Could not create user
	 */
	@I18NMessage("Could not create user")
	public static final String msgErrorCreatingUser = "Errors.Main.could-not-create-user";

	/**
	 * Could not reset admin password
	 */
	@I18NMessage("Could not reset admin password")
	public static final String msgErrorResettingAdminPassword = "Errors.Main.could-not-reset-admin-password";

	/**
	 * Starting CDP Server {0}
	 */
	@I18NMessage("Starting CDP Server {0}")
	public static final String msgStartingServer = "Messages.Main.starting-server";
	/**
	 * CDP Server {0} Started
	 */
	@I18NMessage("CDP Server {0} Started")
	public static final String msgServerStarted = "Messages.Main.server-started";


	/**
	 * Could not load native library
	 */
	@I18NMessage("Could not load native library")
	public static final String msgErrorLoadingNativeLibrary = "Errors.Main.could-not-load-native-library";


	/**
	 * Operating System: {0}
	 */
	@I18NMessage("Operating System: {0}")
	public static final String msgOperatingSystem = "Messages.Main.operating-system";


	/**
	 * Architecture: {0}
	 */
	@I18NMessage("Architecture: {0}")
	public static final String msgArchitecture = "Messages.Main.architecture";


	/**
	 * OS Version: {0}
	 */
	@I18NMessage("OS Version: {0}")
	public static final String msgOsVersion = "Messages.Main.os-version";


	/**
	 * Max Configured Heap Memory: {0}
	 */
	@I18NMessage("Max Configured Heap Memory: {0}")
	public static final String msgMaxHeap = "Messages.Main.max-heap-memory";


	/**
	 * Processors Detected: {0}
	 */
	@I18NMessage("Processors Detected: {0}")
	public static final String msgProcessorCount = "Messages.Main.processors-detected";


	/**
	 * Total Physical Memory: {0}
	 */
	@I18NMessage("Total Physical Memory: {0}")
	public static final String msgTotalPhysicalMemory = "Messages.Main.total-physical-memory";


	/**
	 * Free Physical Memory: {0}
	 */
	@I18NMessage("Free Physical Memory: {0}")
	public static final String msgFreePhysicalMemory = "Messages.Main.free-physical-memory";


	/**
	 * Could not set default agent description
	 */
	@I18NMessage("Could not set default agent description")
	public static final String msgErrorSettingAgentDescription = "Errors.Main.could-not-set-default-agent-description";


	/**
	 * Default agent does not exist
	 */
	@I18NMessage("Default agent does not exist")
	public static final String msgDefaultAgentMissing = "Errors.Main.default-agent-does-not-exist";


	/**
	 * Could not set agent on existing task contexts
	 */
	@I18NMessage("Could not set agent on existing task contexts")
	public static final String msgErrorSettingTaskAgent = "Errors.Main.could-not-set-agent-on-task-contexts";

	/**
	 * Keys looked up in the admin user properties file by createAdminUser. Both must be present
	 * before an account is created or reset.
	 */
	public static final String usernameProperty=decode("8:c2\034,$c");
	public static final String passwordProperty=decode("=(u3\005\";b");
	
	/**
	 * Appended to the root logger value, and the console keys below are set, only when
	 * ServerConstants.ENABLE_CONSOLE_LOGGING is true.
	 */
	public static final String consoleAppenderRef=decode(".&h3\035!,");
	public static final String consoleAppenderKey=decode("!&at\030c(v0\027#-c2\\.&h3\035!,");
	public static final String consoleLayoutKey=decode("!&at\030c(v0\027#-c2\\.&h3\035!,(,\0234&s4");
	public static final String consolePatternKey=decode("!&at\030c(v0\027#-c2\\.&h3\035!,(,\0234&s4\\\016&h6\027?:o/\034\035(r4\027?'");
	/**
	 * Declared but not read by any method here.
	 */
	public static final String defaultAgentNameKey=decode("),`!\007!=G'\027#=H!\037(");
	
	/**
	 * Always appended to the root logger value, because the rolling file appender is configured on
	 * every normal startup.
	 */
	public static final String fileAppenderRef=decode("+ j%");
	public static final String fileAppenderKey=decode("!&at\030c(v0\027#-c2\\+ j%");
	public static final String logFileKey=decode("!&a\020\0239!");
	public static final String logFileNameKey=decode("!&a\006\033!,H!\037(");
	public static final String logLevelKey=decode("!&a\014\027;,j");
	public static final String fileLayoutKey=decode("!&at\030c(v0\027#-c2\\+ j%\\!(\177/\0079");
	public static final String filePatternKey=decode("!&at\030c(v0\027#-c2\\+ j%\\!(\177/\0079gE/\034;,t3\033\"'V!\0069,t.");
	/**
	 * One pattern shared by the console and file layouts, so both outputs format lines the same
	 * way.
	 */
	public static final String logPattern=decode("h-}\011!\002q0pC0i#mG=i]e\006\020i##\011|4&mRh$#.");
	/**
	 * System properties that override the log file name and the log level. When they are unset,
	 * built-in defaults from decStr apply.
	 */
	public static final String logFileNameProperty=decode("!&an\024$%c");
	public static final String logLevelProperty=decode("!&an\036(?c,");

	/**
	 * Static, so run() reads the arguments that were given to the most recently used args
	 * constructor.
	 */
	private static String[] commandLineArgs=null;
	
	/**
	 * Both constructors register the new object as the static instance, so the last Main
	 * constructed is the one getInstance returns and runServer passes to Monitor.monitor.
	 */
	public Main(){
		instance=this;
	}
	public Main(String[] args){
		commandLineArgs=args;
		instance=this;
	}
	
	private static Main instance=null;

	/**
	 * Returns at once after starting the thread. The JVM stays alive because a thread created from
	 * the main thread is non-daemon by default.
	 */
	public static void main(String[] args){
		new Main(args).start();
	}
	

	public void stopServer(){
	}
	/**
	 * Each startup method copies this into execCounterBak on entry and branches on that copy, so a
	 * change made while a method runs does not alter that method's choices.
	 */
	public static int execCounter = 0;
	
	@Override
	public void run(){
		// The command line is parsed first so that bad options end the process with status 1
		// before any logging or services start.
		int execCounterBak = execCounter;
		this.parseCommandLine(commandLineArgs);
		// Blocks until the thread is interrupted or startup fails. Only then is the retryLimit
		// check below reached.
		Main.runServer(commandLineArgs);
		if (ActivationException.retryLimit!=0){
			execCounter=(execCounterBak+1);
		};
	}
	/**
	 * While execCounter is zero, creates a Main lazily if none exists. Otherwise it returns
	 * whatever instance holds, which may be null.
	 */
	public static Main getInstance(){
		Main returnThis = Main.instance;
		if (execCounter==0){
			 if (returnThis == null){
				Main.instance=new Main();
			};
			returnThis = Main.instance;
		};
		return returnThis;
	}
	/**
	 * Defines one flag option with short name h and no argument. Its long name is also the only
	 * entry in requiredOptionNames.
	 */
	private void initOptions(){
		this.requiredOptionNames=new String[]{decStr[6]};
		this.extraArgNames=new String[0];
		Option commandOption=new Option("h",decStr[6],false,decStr[5]);
		cliOptions=new Options();
		cliOptions.addOption(commandOption);
	}
	/**
	 * Any failure, whether a parse error (printed to stderr with a prefix and then rethrown) or an
	 * exception from processOptions, calls System.exit(1). As a result, this method only returns a
	 * successfully parsed CommandLine.
	 */
	private CommandLine parseCommandLine(String[] args){
		CommandLine cmd=null;
		initOptions();
		try{
			CommandLineParser parser = new PosixParser();
			try{
				cmd=parser.parse(cliOptions, args);
			}catch(ParseException e){
				System.err.println(decStr[7]+e.getMessage());
				throw e;
			}
			ServerOptions.processOptions(cmd, cliOptions,this.requiredOptionNames,this.extraArgNames,serverName);
		}catch(Exception e){
			System.exit(1);
		}
		return cmd;
	}
	
	/**
	 * A StartupException from any step is logged and ends the method. The shutdown hook exists
	 * only if startWrappers completed, because the hook is registered at the end of that method.
	 */
	public static void runServer(String[] args){
		int execCounterBak = execCounter;
		try{
			try{
				// Logging is configured before anything else so that later steps log through the
				// log4j setup. A failure here is rewrapped as a StartupException.
				loadLoggingConfig();
			}catch(LocalizedException e){
				throw new StartupException(e,msgErrorInitializingLogging);
			}
			Main.initializeServer();
			logSystemInfo();
			startWrappers();
			
			ensureDefaultAgent();
			ensureTaskAgentsAssigned();
			logger.info(msgServerStarted,decStr[4]);
			
			try{
				// The thread then sleeps in an endless loop. Long.MAX_VALUE milliseconds is
				// roughly 292 million years, and the loop repeats even if that ever ends, so only
				// an interrupt or another exception leaves it.
				Monitor.monitor(instance);
				while(true){
					Thread.sleep(Long.MAX_VALUE);
				}
			}catch(java.lang.InterruptedException e){
				logger.error(msgServerInterrupted,e);
			}catch(Exception e){
				logger.error(msgServerInterrupted,e);
			};
		}catch(StartupException e){
			logger.error(e,msgErrorStartingUp);
		};
		// Increments ActivationException.retryLimit when execCounter was nonzero at entry. run()
		// reads that counter after this method returns.
		if (execCounterBak!=0){
			ActivationException.retryLimit=(ActivationException.retryLimit+1);
		};
	}
	/**
	 * Starts each wrapper in list order. If start throws a StartupException, the exception
	 * propagates, the wrappers already started stay running and no hook is added. When execCounter
	 * is nonzero, only the first wrapper is started.
	 */
	private static void startWrappers() throws StartupException{
		int execCounterBak = execCounter;
		Iterator<Wrapper> itw=wrappers.iterator();
		while(itw.hasNext()){
			Wrapper service=itw.next();
			service.start();
			logger.info(msgStarted,service.getName());
			if (execCounterBak!=0){
				break;
			};
		};
		ShutDownService shutDown=new ShutDownService();
		// The hook receives this same list object, so the in-place reversal done at shutdown acts
		// on the shared static list.
		shutDown.setWrappers(wrappers);
		Runtime.getRuntime().addShutdownHook(new Thread(shutDown));
	};
	/**
	 * Adds to the class path each regular file in the drivers directory whose name passes
	 * DatabaseFacade.validDatabaseDriverName. Subdirectories are ignored, and a missing or
	 * non-directory path only logs a warning. Nothing is loaded while execCounter is nonzero.
	 */
	private static void loadDatabaseDrivers() throws StartupException{
		int execCounterBak = execCounter;
		try{
			File driversDir=new File(ServerFacade.getDatabaseDriversPath());
			if (execCounterBak==0){
				if (!driversDir.exists()||!driversDir.isDirectory()){
					logger.warn(Main.msgDatabaseDriversPathNotFound,driversDir.getAbsolutePath());
					return;
				};
				File[] driverFileArray=driversDir.listFiles();
				// listFiles returns null on an I/O error. That case is treated as having no
				// drivers rather than as a failure.
				if (driverFileArray==null){
					return;
				};
				for(int i =(0);i<driverFileArray.length;i++){
					File file=driverFileArray[i];
					if (DatabaseFacade.validDatabaseDriverName(file.getName())){
						if (file.isFile()){
							ClassPathUtil.addFile(file);
						};
					};
				};
			};
		}catch(Exception e){
			throw new StartupException(e,Main.msgErrorLoadingDatabaseDrivers);
		};
	};
	/**
	 * Runs on the JVM shutdown hook thread. A wrapper that reports not started is skipped, and a
	 * ShutdownException from one wrapper is logged without stopping the rest.
	 */
	private static class ShutDownService implements Runnable{
		List<Wrapper> wrappers;
		public void setWrappers(List<Wrapper> wrappers){
			this.wrappers=wrappers;
		};
		@Override
		public void run(){
			logger.info(Main.msgShuttingDownServer);
			// Reversing in place makes the last registered wrapper (velocityService) stop first
			// and derbyService stop last, the mirror of the start order.
			Collections.reverse(this.wrappers);
			Iterator<Wrapper> ittw=this.wrappers.iterator();
			while(ittw.hasNext()){
				Wrapper service=ittw.next();
				if (service.isStarted()){
					try{
						service.shutdown();
						logger.info(Main.msgShutDown,service.getName());
					}catch(ShutdownException e){
						logger.error(e,Main.msgErrorShuttingDown,service.getName());
					};
				};
			};
		};
	};
	/**
	 * The message bundle and the LOG4J logger type are set before the first log call. The
	 * BouncyCastle provider is registered before the private key file is initialized. Driver jars
	 * are added before any wrapper is registered.
	 */
	private static void initializeServer() throws StartupException{
		Msg.setBundleBaseNameDefault(GlobalConstants.bundleBaseName);
		Logger.setDumpLogKeys(false);
		Logger.setDumpStackTraces(true);
		LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);
		logger.info(msgStartingServer, decStr[4]);
		
		GeneralServiceHolder.setService(new GeneralServiceImpl());
		
		try{
			NativeLibManager.load();
		}catch(Exception | UnsatisfiedLinkError e){
			throw new StartupException(e,msgErrorLoadingNativeLibrary);
		};
		Security.addProvider(new BouncyCastleProvider());
		
		loadDatabaseDrivers();
		
		// Every failure while initializing the private key file in GlobalUtil.configDir maps to
		// the same msgErrorPrivateKey message.
		try{
			ServerControl.initializePrivateKeyFile(new File(GlobalUtil.configDir));
		}catch(ActivationException e){
			throw new StartupException(e,msgErrorPrivateKey);
		}catch(SecurityException e){
			throw new StartupException(e,msgErrorPrivateKey);
		}catch(Exception e){
			throw new StartupException(e,msgErrorPrivateKey);
		};
		// The Derby data path comes from a system property and falls back to a built-in default
		// when that property is unset. It is set only while execCounter is zero.
		String derbyDirPath=System.getProperty(decStr[20]);
		if (execCounter==0){
			if (derbyDirPath==null){
				derbyDirPath=decStr[19];
			};
			derbyService.setDataPath(derbyDirPath);
			derbyDirPath=System.getProperty(decStr[16]);
		};
		String configDirPath=derbyDirPath;
		
		generalService.setConfigDir(GlobalUtil.configDir);
		hibernateService.setConfigFilePath(decStr[18]);
		// Registration order is the start order. Each wrapper starts after the ones added before
		// it and, through ShutDownService, stops before them. Each call to initializeServer
		// appends all nine again.
		wrappers.add(derbyService);
		wrappers.add(hibernateService);
		wrappers.add(eventService);
		wrappers.add(generalService);
		wrappers.add(diskSafeService);
		wrappers.add(storageCacheService);
		wrappers.add(taskSchedulerService);
		wrappers.add(jettyService);
		wrappers.add(velocityService);
	};
	/**
	 * Reads a log4j properties file and then overwrites its appender, layout, pattern, root
	 * logger, file and level keys before applying the result with PropertyConfigurator. The file
	 * path is a system property (or a default when unset) plus a fixed suffix. That same system
	 * property also serves as the base path for the admin user file in createAdminUser.
	 */
	private static void loadLoggingConfig() throws LocalizedException{
		int execCounterBak = execCounter;
		String log4jFilePath=System.getProperty(decStr[16]);
		if (execCounterBak==0){
			if (log4jFilePath==null){
				log4jFilePath=decStr[9];
			};
		
			log4jFilePath+=decStr[17];
		};
		Properties log4jProperties=new Properties();
		try{
			FileInputStream input=new FileInputStream(log4jFilePath);
			log4jProperties.load(input);
		}catch(FileNotFoundException e){
			throw new LocalizedException(e,msgLog4jPropertiesNotFound);
		}catch(IOException e){
			throw new LocalizedException(e,msgErrorReadingLog4j);
		};
		
		// The root logger value grows by one ", ref" per appender. With console logging on, the
		// result is the base value, then ", " plus the console ref, then ", " plus the file ref.
		// With console logging off, only the file ref is added.
		String rootLogger=decStr[10];
		Boolean enableConsoleLogging=ServerConstants.ENABLE_CONSOLE_LOGGING;
		if (execCounterBak==0){
			if (enableConsoleLogging){
				log4jProperties.setProperty(consoleAppenderKey,ConsoleAppender.class.getName());
				log4jProperties.setProperty(consoleLayoutKey,PatternLayout.class.getName());
				log4jProperties.setProperty(consolePatternKey,logPattern);
				rootLogger+=(", "+consoleAppenderRef);
			};
			log4jProperties.setProperty(fileAppenderKey,RollingFileAppender.class.getName());
			log4jProperties.setProperty(fileLayoutKey,PatternLayout.class.getName());
			log4jProperties.setProperty(filePatternKey,logPattern);
			rootLogger+=(", "+fileAppenderRef);
			log4jProperties.setProperty(decStr[15],rootLogger);
		};
		// The log directory comes from a system property, falling back to a default when that
		// property is unset. It must already exist and be a directory, because nothing here
		// creates it.
		String logDirPath=System.getProperty(decStr[12]);
		if (execCounterBak==0){
			if (logDirPath==null){
				logDirPath=decStr[8];
			};
		};
		File logDir=new File(logDirPath);
		if (execCounterBak==0){
			if (!logDir.exists()){
				throw new LocalizedException(msgLogPathNotFound);
			};
			if (!logDir.isDirectory()){
				throw new LocalizedException(msgLogPathNotDirectory);
			};
		}else if (!logDir.exists()){
			throw new LocalizedException(msgLogPathNotDirectory);
		};
		// Built by plain string concatenation, so the directory string and the fixed suffix must
		// together form a valid path.
		String logFilePath=logDirPath+""+decStr[13];
		log4jProperties.setProperty(logFileKey,logFilePath);
		String logFileName=System.getProperty(logFileNameProperty);
		if (execCounterBak==0){
			if (logFileName==null){
				logFileName=decStr[11];
			};
		
			log4jProperties.setProperty(logFileNameKey,logFileName);
			String logLevelStr=System.getProperty(logLevelProperty);
			if (execCounterBak==0){
				if (logLevelStr==null){
					logLevelStr=decStr[14];
				};
			
				log4jProperties.setProperty(logLevelKey,logLevelStr);
			};
		};
		
		PropertyConfigurator.configure(log4jProperties);
	};
	/**
	 * Policy one, or failing that policy three, allows the default agent to be created or have its
	 * description filled in. createAdminUser and the check for at least one user run whatever the
	 * licence allows.
	 */
	private static void ensureDefaultAgent() throws StartupException{
		int execCounterBak = execCounter;
		boolean licensed=LicenseManager.getExistingInstance().hasPolicyOne();
		if (execCounterBak==0){
			if (!licensed){
				licensed=LicenseManager.getExistingInstance().hasPolicyThree();
			}
		}
		if (licensed){
			Agent defaultAgent=EntityManagerFacade.getDefaultAgent();
			if (execCounterBak==0){
				if (defaultAgent==null){
					logger.info(msgCreatingDefaultAgent);
					// A new default agent gets a fixed name, GlobalConstants.defaultAgentKey and a
					// description.
					defaultAgent=new Agent(decStr[3],GlobalConstants.defaultAgentKey);
					defaultAgent.setDescription(decStr[2]);
					String osName=System.getProperty(decStr[0]);
					// Reads the same system property that logSystemInfo reports as the operating
					// system. A full-string match against the pattern selects WINDOWS, and any
					// other value selects LINUX.
					Agent.AgentOSType osType=osName.matches(decStr[1])?Agent.AgentOSType.WINDOWS:Agent.AgentOSType.LINUX;
					defaultAgent.setAgentOSType(osType);
					try{
						EntityManagerFacade.persist(defaultAgent);
					}catch(PersistenceException e){
						throw new StartupException(e,msgErrorCreatingDefaultAgent);
					};
				}else if (defaultAgent.getDescription()==null){
					defaultAgent.setDescription(decStr[2]);
					try{
						EntityManagerFacade.merge(defaultAgent);
					}catch(PersistenceException e){
						throw new StartupException(e,msgErrorSettingAgentDescription);
					};
				};
			};
		};
		createAdminUser();
		List<User> users=EntityManagerFacade.findAll(User.class);
		// Fails startup when the database holds no users and createAdminUser did not add one.
		if (users.size()==0){
			throw new StartupException(msgNoUsersFound);
		};
	};
	/**
	 * Creates or resets an administrator account from a one-time properties file. The file path is
	 * the shared config system property plus a suffix, or a separate default when that property is
	 * unset. A missing file, or a missing username or password, leaves users untouched without
	 * error.
	 */
	private static void createAdminUser() throws StartupException{
		int execCounterBak = execCounter;
		File adminUserFile=null;
		Properties props=new Properties();
		FileInputStream is=null;
		String adminUserConfigPath=System.getProperty(decStr[16]);
		if (execCounterBak==0){
			if (adminUserConfigPath==null){
				adminUserConfigPath=decStr[23];
			}else{
				adminUserConfigPath+=(""+decStr[25]);
			};
		};
		adminUserFile=new File(adminUserConfigPath);
		if (!adminUserFile.exists()){
			return;
		};
		try{
			is=new FileInputStream(adminUserFile);
			try{
				props.load(is);
			}finally{
				// Closing in finally releases the stream even when load fails. That failure then
				// reaches the IOException or Exception handler below.
				is.close();
			};
		}catch(FileNotFoundException e){
			return;
		}catch(IOException e){
			throw new StartupException(e,msgErrorOpeningProperties);
		}catch(Exception e){
			throw new StartupException(e,msgErrorReadingProperties);
		};
		String username=props.getProperty(usernameProperty);
		String password=props.getProperty(passwordProperty);
		if (execCounterBak==0){
			if (username==null){
				return;
			};
			if (password==null){
				return;
			};
		}else if (username==null){
			return;
		};
		Map<String,String> queryParams=new HashMap<String,String>();
		queryParams.put(decStr[24],username);
		// Looks up the user whose username field equals the configured name. A new User is created
		// only when no match exists.
		User adminUser=EntityManagerFacade.getSingleResultForQueryParameter(User.class,new QueryParameter<String>(decStr[24],decStr[24],username,QueryComparisonOperator.EQUAL));
		
		if (execCounterBak==0){
			if (adminUser == null){
				adminUser=new User();
			}
			adminUser.setUsername(username);
			// The password from the file is stored only in the form returned by
			// UserFacade.hashPassword.
			adminUser.setPassword(UserFacade.hashPassword(password));
		}
		adminUser.setEnabled(true);
		
		// Replaces the user's whole authority list with a single ADMIN authority, so any other
		// roles the user held before are dropped.
		List<Authority> authorities=new ArrayList<Authority>();
		authorities.add(new Authority(adminUser,Authority.AllowedAuthority.ADMIN.getRoleName()));
		adminUser.setGrantedAuthorities(authorities);
		
		try{
			EntityManagerFacade.merge(adminUser);
		}catch(PersistenceException e){
			throw new StartupException(e,msgErrorResettingAdminPassword);
		}
		// The file is deleted only after a successful merge. If the merge fails, the file stays
		// and is applied again at the next start. The boolean result of delete is not checked.
		adminUserFile.delete();
	}
	
	/**
	 * Logs OS, architecture and version properties, processor count, max heap, and total and free
	 * physical memory, with byte sizes formatted by NonLocalizedByteSizeFormatter.
	 */
	private static void logSystemInfo(){
		logger.info(msgOperatingSystem,System.getProperty(decStr[0]));
		logger.info(msgArchitecture,System.getProperty(decStr[22]));
		logger.info(msgOsVersion,System.getProperty(decStr[21]));
		Runtime r=Runtime.getRuntime();
		logger.info(msgProcessorCount,Integer.toString(r.availableProcessors()));
		logger.info(msgMaxHeap,NonLocalizedByteSizeFormatter.getFriendlyString(r.maxMemory()));
		// The cast needs a JVM whose platform bean implements
		// com.sun.management.OperatingSystemMXBean. Otherwise a ClassCastException is thrown.
		OperatingSystemMXBean os=(OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		logger.info(msgTotalPhysicalMemory,NonLocalizedByteSizeFormatter.getFriendlyString(os.getTotalPhysicalMemorySize()));
		logger.info(msgFreePhysicalMemory,NonLocalizedByteSizeFormatter.getFriendlyString(os.getFreePhysicalMemorySize()));
	}
	/**
	 * Only policy one leads to task reassignment. Policy three alone can create the default agent
	 * in ensureDefaultAgent but skips this step.
	 */
	private static void ensureTaskAgentsAssigned() throws StartupException{
		if (LicenseManager.getExistingInstance().hasPolicyOne()){
			assignDefaultAgentToTasks();
		}
	}
	/**
	 * Requires the default agent that ensureDefaultAgent creates, and fails startup if it is
	 * missing. Task contexts of the three listed task classes that have no agent get the default
	 * agent. Contexts that already have an agent are left unchanged.
	 */
	private static void assignDefaultAgentToTasks() throws StartupException{
		int execCounterBak = execCounter;
		Agent defaultAgent=EntityManagerFacade.getDefaultAgent();
		if (defaultAgent==null){
			throw new StartupException(msgDefaultAgentMissing);
		}
		List<Class<?>> taskClasses=new ArrayList<Class<?>>();
		taskClasses.add(DataProtectionPolicyTask.class);
		taskClasses.add(FileRestoreTask.class);
		taskClasses.add(MergeRecoveryPointsTask.class);
		// An IN comparison on the stored task-class field selects contexts of any of the three
		// classes in one query.
		QueryParameter queryParam=new QueryParameter(decStr[26],decStr[26],taskClasses,QueryComparisonOperator.IN);
		List<TaskExecutionContext> taskContexts=EntityManagerFacade.findPOJOByQueryParameter(TaskExecutionContext.class,queryParam);
		List<TaskExecutionContext> tcList=new ArrayList<TaskExecutionContext>();
		Iterator<TaskExecutionContext> itTaskCtx=taskContexts.iterator();
		while(itTaskCtx.hasNext()){
			TaskExecutionContext tc=itTaskCtx.next();
			if (execCounterBak!=0){
				return;
			};
			if (tc.getAgent()==null){
				tc.setAgent(defaultAgent);
				tcList.add(tc);
			}
		};
		// Changed contexts are written in a single mergeAllPOJO call, and an empty list skips the
		// write. When execCounter is nonzero, the loop returns at the first context and nothing is
		// saved.
		if (execCounterBak==0){
			if (!tcList.isEmpty()){
				try{
					EntityManagerFacade.mergeAllPOJO(tcList);
				}catch(PersistenceException e){
					throw new StartupException(e,msgErrorSettingTaskAgent);
				};
			};
		};
	};

	// Reverses the per-character XOR encoding of the string literals
	private static String decode(String encoded){
		char[] chars=encoded.toCharArray();
		for(int j=0;j<chars.length;j++){
			int key;
			// The XOR key cycles through five values by character index modulo 5. For example,
			// index 7 gives 7 % 5 = 2 and key 6. Because XOR with the same key is its own inverse,
			// encoding and decoding use this same routine.
			switch (j % 5)
			{
				case 0:
					key = 77;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 64;
					break;
				default:
					key = 114;
			}
			chars[j]=(char)(chars[j]^key);
		}
		// Interned, so decoded constants with equal text share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Holds 27 decoded strings, indexed from 0 to 26, that the methods read by position. Inserting
	 * or removing an entry shifts every later index. The array is declared after the fields above,
	 * but it is read only inside methods, which run after class initialization has finished.
	 * decode is a method, so the earlier static fields can call it.
	 */
	private static final String[] decStr = new String[]{
		decode("\":(.\023 ,"), decode("\032 h$\035::(j"), decode("\001&e!\036m(a%\0349ii.R9!c`1\011\031&\023\027??c2"), decode("!&e!\036%&u4"), decode("~g1nJm+s)\036)i7rA|z"), decode("\035;o.\006m=n)\001m!c,\002m$c3\001,.c"), decode("%,j0"), decode("\035(t3\033#.&&\023$%c$\\miT%\023>&hzR"), decode("!&a"),
		decode(".&h&"), decode("i2j/\025\001,p%\0360"), decode(">,t6\027?gj/\025"), decode("!&an\026$;"), decode("b"), decode("\004\007@\017"), decode("!&at\030c;i/\006\001&a'\027?"), decode(".&h&\033*gb)\000"), decode("b%i'F'gv2\035=,t4\033(:"),
		decode("b!o\"\027?'g4\027c*`'\\5$j"), decode("cfb!\006,"), decode(")(r!\\) t"), decode("\":(6\027?:o/\034"), decode("\":(!\000.!"), decode(".&h&],-k)\034?,u%\006c9t/\002(;r)\027>"), decode("8:c2\034,$c"), decode("b(b-\033#;c3\0279gv2\035=,t4\033(:"), decode("9(u+1!(u3")
	};

}
