/*
 * Runs database discovery and connection-test workers on the calling thread, then turns the
 * discovered instance, database, table, view, procedure, index and trigger objects into metadata
 * entities. A connection info goes through DatabaseConnectionFactory into a worker, and any
 * WorkerException or InterruptedException from the worker is rethrown as DatabaseException with a
 * message key and the cause attached. The translateForMetaData overloads call each other from
 * instance down to indexes and triggers, and each child is linked back to its parent entity; every
 * level except index and trigger rejects objects not yet marked discovered. Concrete classes come
 * from protected factory methods, which accept only the MySQL variants and throw
 * IllegalArgumentException for any other type. The class also checks driver file names and
 * uploads, tests and installs a MySQL driver jar.
 */
package com.dalralin.backup.server.facade;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.DatabaseDiscoveryFactory;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.discovery.StoredProcedureDiscovery;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.db.info.TableIndex;
import com.dalralin.backup.server.db.info.TableTrigger;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.db.mysql.discovery.MySQLDatabaseDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLInstanceDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLStoredProcedureDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLViewDiscovery;
import com.dalralin.backup.server.db.mysql.info.MySQLTableIndex;
import com.dalralin.backup.server.db.mysql.info.MySQLTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseView;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.DatabaseDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseTestConnectionWorker;
import com.dalralin.backup.server.worker.db.MySQLTestConnectionWorker;
import com.dalralin.util.ClassPathUtil;
import com.dalralin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DatabaseFacade {
   protected static Logger logger = LoggerFactory.getLogger(DatabaseFacade.class);
   /**
    * Message key for a failed connection test, with the annotation giving its default text;
    * testDatabaseConnection passes the same key as a literal string.
    */
   @I18NMessage("Database connection test failed")
   public static final String DATABASE_CONNECTION_TEST_FAILED = "Errors.Main.database-connection-test-failed";

   /**
    * Suffix that validDatabaseDriverName matches at the end of a file name, ignoring case.
    */
   public static String VALID_DATABASE_DRIVER_SUFFIX = ".jar";

   /**
    * Resolves the spec to connection info through the factory and delegates, so both overloads
    * share the same worker and error handling.
    */
   public static InstanceDiscovery getInstanceDiscovery(DatabaseInstanceSpec spec) throws DatabaseException {
      DatabaseConnectionInfo conInfo = DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec);
      return getInstanceDiscovery(conInfo);
   }

   /**
    * Opens a connection for the info, runs an instance discovery worker to completion, and returns
    * what it collected; both worker and interrupt failures become the same
    * errors-encountered-discovering-databases DatabaseException.
    */
   public static InstanceDiscovery getInstanceDiscovery(DatabaseConnectionInfo conInfo) throws DatabaseException {
      DatabaseConnection connection = DatabaseConnectionFactory.getDatabaseConnection(conInfo);
      DatabaseInstanceDiscoveryWorker worker = new DatabaseInstanceDiscoveryWorker(null, connection);
      try {
         worker.run();
      } catch (WorkerException e) {
         throw new DatabaseException(e, "Alerts.Main.errors-encountered-discovering-databases");
      } catch (InterruptedException e) {
         throw new DatabaseException(e, "Alerts.Main.errors-encountered-discovering-databases");
      }
      // Reached only when run() returned normally, since both failure paths throw before this
      // line.
      return worker.getInstanceDiscovery();
   }

   /**
    * Discovers one named database: the discovery factory picks the type that matches the
    * connection, and readAllSettings goes to the worker unchanged. On failure the database name is
    * the message substitute, so a failure on "sales" yields the failed-to-read-database-details
    * key with "sales" filled in.
    */
   public static DatabaseDiscovery getDatabaseDiscovery(DatabaseConnectionInfo conInfo, String database, boolean readAllSettings) throws DatabaseException {
      DatabaseConnection connection = DatabaseConnectionFactory.getDatabaseConnection(conInfo);
      DatabaseDiscovery discovery = DatabaseDiscoveryFactory.getDatabaseDiscovery(connection, database);
      DatabaseDiscoveryWorker worker = new DatabaseDiscoveryWorker(null, connection, discovery, readAllSettings);
      try {
         worker.run();
      } catch (WorkerException e) {
         throw new DatabaseException(e, "Errors.Main.failed-to-read-database-details-for-database", database);
      } catch (InterruptedException e) {
         throw new DatabaseException(e, "Errors.Main.failed-to-read-database-details-for-database", database);
      }
      return worker.getDatabaseDiscovery();
   }

   /**
    * Uses readAllSettings true, by way of the connection-info overload without the flag.
    */
   public static void testDatabaseConnection(DatabaseInstanceSpec spec) throws DatabaseException {
      testDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec));
   }


   public static void testDatabaseConnection(DatabaseInstanceSpec spec, boolean readAllSettings) throws DatabaseException {
      testDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec), readAllSettings);
   }

   /**
    * Defaults readAllSettings to true, so callers that pass no flag get the full settings read.
    */
   public static void testDatabaseConnection(DatabaseConnectionInfo info) throws DatabaseException {
      testDatabaseConnection(info, true);
   }

   /**
    * Returns normally when the test worker succeeds. An unsupported connection info type fails
    * earlier, with IllegalArgumentException from the factory method rather than DatabaseException.
    */
   public static void testDatabaseConnection(DatabaseConnectionInfo info, boolean readAllSettings) throws DatabaseException {
      DatabaseTestConnectionWorker worker = databaseTestConnectionWorkerFactoryMethod(info, readAllSettings);
      try {
         worker.run();
      } catch (InterruptedException e) {
         throw new DatabaseException(e, "Errors.Main.database-connection-test-failed");
      } catch (WorkerException e) {
         throw new DatabaseException(e, "Errors.Main.database-connection-test-failed");
      }
   }

   /**
    * Builds the instance entity from a finished discovery, copying version, name, host, port,
    * credentials and alternate data directory; it throws IllegalArgumentException if discovery has
    * not finished or the connection has no info.
    */
   public static DatabaseInstance translateForMetaData(InstanceDiscovery instance) {
      if (!instance.getDiscovered()) {
         throw new IllegalArgumentException("Instance must be discovered before translating");
      }
      // translate database connection info
      DatabaseConnectionInfo info = instance.getConnection().getConnectionInfo();
      if (info == null) {
         throw new IllegalArgumentException("Instance must have valid DatabaseConnectionInfo to translate");
      }

      // Created before the databases are translated so each database entity can point back to it.
      DatabaseInstance metaInstance = databaseInstanceFactoryMethod(instance);
      metaInstance.setDatabaseVersion(instance.getDBVersion().getVersionString());
      metaInstance.setName(info.getUserInstanceName());
      metaInstance.setHostname(info.getHostName());
      metaInstance.setPortNumber(info.getPort());
      metaInstance.setUsername(info.getUserName());
      metaInstance.setPassword(info.getPassword());
      metaInstance.setAlternateDataDir(instance.getAlternateDataDir());
      // The configuration entries go into a new HashMap, so the entity does not share the
      // discovery's map and later changes to either map leave the other alone.
      Map<String,String> instanceConfig = new HashMap<String,String>();
      instanceConfig.putAll(instance.getInstanceConfiguration());
      metaInstance.setConfiguration(instanceConfig);

      // translate database list
      if (instance.getDatabases().isEmpty() != true) {
         List<Database> metaDatabases = new ArrayList<Database>();
         for (DatabaseDiscovery discovery : instance.getDatabases()) {
            // Databases whose discovery did not finish are skipped, because the database overload
            // would throw on them; three discoveries with the second unfinished give a list of
            // two.
            if (discovery.getDiscovered()) {
               Database metaDatabase = translateForMetaData(discovery);
               metaDatabase.setDatabaseInstance(metaInstance);
               metaDatabases.add(metaDatabase);
            }
         }
         metaInstance.setDatabases(metaDatabases);
      } else {
         // An empty discovery list still gets a new empty list, so this path never leaves the
         // database list unset.
         metaInstance.setDatabases(new ArrayList<Database>());
      }

      return metaInstance;
   }

   /**
    * Translates tables, views and stored procedures in the order the discovery returns them,
    * setting each one's parent database. Unlike the instance level, which skips unfinished
    * databases, an unfinished table, view or procedure here makes the whole call throw
    * IllegalArgumentException.
    */
   public static Database translateForMetaData(DatabaseDiscovery database) {
      if (!database.getDiscovered()) {
         throw new IllegalArgumentException("Database must be discovered before translating");
      }
      // translate database
      Database metaDatabase = databaseFactoryMethod(database);
      metaDatabase.setName(database.getName());

      // translate table list
      List<DatabaseTable> metaTables = new ArrayList<DatabaseTable>();
      for (TableDiscovery discovery : database.getTables()) {
         DatabaseTable metaTable = translateForMetaData(discovery);
         metaTable.setDatabase(metaDatabase);
         metaTables.add(metaTable);
      }
      metaDatabase.setTables(metaTables);

      // translate view list
      List<DatabaseView> metaViews = new ArrayList<DatabaseView>();
      for (ViewDiscovery discovery : database.getViews()) {
         DatabaseView metaView = translateForMetaData(discovery);
         metaView.setDatabase(metaDatabase);
         metaViews.add(metaView);
      }
      metaDatabase.setViews(metaViews);

      // translate stored procedure list
      List<DatabaseStoredProcedure> metaProcs = new ArrayList<DatabaseStoredProcedure>();
      for (StoredProcedureDiscovery discovery : database.getStoredProcedures()) {
         DatabaseStoredProcedure metaProc = translateForMetaData(discovery);
         metaProc.setDatabase(metaDatabase);
         metaProcs.add(metaProc);
      }
      metaDatabase.setStoredProcedures(metaProcs);

      return metaDatabase;
   }

   /**
    * Builds the table entity with its indexes and triggers, schema text and statistics. Each index
    * and trigger gets its parent table before the lists are attached, and the constraint list is
    * always empty.
    */
   public static DatabaseTable translateForMetaData(TableDiscovery discovery) {
      if (!discovery.getDiscovered()) {
         throw new IllegalArgumentException("Table must be discovered before translating");
      }

      // translate table
      DatabaseTable metaTable = databaseTableFactoryMethod(discovery);
      metaTable.setName(discovery.getName());
      // constraints are left empty
      List metaConstraints = new ArrayList();

      List<DatabaseTableIndex> metaIndexes = new ArrayList<DatabaseTableIndex>();
      for (TableIndex dbIndex : discovery.getTableIndexes()) {
         DatabaseTableIndex metaIndex = translateForMetaData(dbIndex);
         metaIndex.setTable(metaTable);
         metaIndexes.add(metaIndex);
      }

      List<DatabaseTableTrigger> metaTriggers = new ArrayList<DatabaseTableTrigger>();
      for (TableTrigger dbTrigger : discovery.getTriggers()) {
         DatabaseTableTrigger metaTrigger = translateForMetaData(dbTrigger);
         metaTrigger.setTable(metaTable);
         metaTriggers.add(metaTrigger);
      }

      metaTable.setSchema(discovery.getTableSchema().getSchema());
      // The statistics are copied into a new HashMap, so the entity keeps its own map apart from
      // the discovery's.
      metaTable.setStats(new HashMap<String, String>(discovery.getTableStats().getStats()));
      metaTable.setConstraints(metaConstraints);
      metaTable.setIndexes(metaIndexes);
      metaTable.setTriggers(metaTriggers);

      return metaTable;
   }

   /**
    * The view's schema text becomes the entity's schema; an unfinished view throws
    * IllegalArgumentException.
    */
   public static DatabaseView translateForMetaData(ViewDiscovery discovery) {
      if (!discovery.getDiscovered()) {
         throw new IllegalArgumentException("View must be discovered before translating");
      }

      // translate view
      DatabaseView metaView = databaseViewFactoryMethod(discovery);
      metaView.setName(discovery.getName());
      metaView.setSchema(discovery.getViewSchema().getSchema());
      return metaView;
   }

   /**
    * The procedure text is read through getStoredProcedure().getSchema() and stored as the
    * entity's procedure.
    */
   public static DatabaseStoredProcedure translateForMetaData(StoredProcedureDiscovery discovery) {
      if (!discovery.getDiscovered()) {
         throw new IllegalArgumentException("Stored procedure must be discovered before translating");
      }

      // translate stored procedure
      DatabaseStoredProcedure metaProc = databaseStoredProcedureFactoryMethod(discovery);
      metaProc.setName(discovery.getName());
      metaProc.setProcedure(discovery.getStoredProcedure().getSchema());
      return metaProc;
   }

   /**
    * No discovered check at this level; the index's key name becomes the entity name, and the
    * column, uniqueness and index type are copied across.
    */
   public static DatabaseTableIndex translateForMetaData(TableIndex dbIndex) {
      // translate index
      DatabaseTableIndex metaIndex = databaseTableIndexFactoryMethod(dbIndex);
      metaIndex.setName(dbIndex.getKeyName());
      metaIndex.setColumnName(dbIndex.getColumnName());
      metaIndex.setUnique(dbIndex.getUnique());
      metaIndex.setIndexType(dbIndex.getIndexType());
      return metaIndex;
   }

   /**
    * Copies the trigger's name, event, schema and timing; like indexes, triggers have no
    * discovered check.
    */
   public static DatabaseTableTrigger translateForMetaData(TableTrigger dbTrigger) {
      // translate trigger
      DatabaseTableTrigger metaTrigger = databaseTableTriggerFactoryMethod(dbTrigger);
      metaTrigger.setName(dbTrigger.getTriggerName());
      metaTrigger.setEvent(dbTrigger.getTriggerEvent());
      metaTrigger.setSchema(dbTrigger.getSchema());
      metaTrigger.setTiming(dbTrigger.getTriggerTiming());
      return metaTrigger;
   }

   /**
    * Builds a MySQL connection with null info only to call driverTest, so the result depends on
    * which driver classes can be loaded at the time; uploadMySQLDriver adds the new jar to the
    * class path before calling this.
    */
   public static Boolean testMySQLDatabaseDriver() {
      MySQLDatabaseConnection tmpDbConn = new MySQLDatabaseConnection(null);
      return tmpDbConn.driverTest();
   }

   /**
    * Null gives false, and so does a name shorter than the suffix.
    */
   public static Boolean validDatabaseDriverName(String fileName) {
      if (fileName == null) {
         return false;
      }
      // Rejects names such as "jar" (3 characters) before the offset below would go negative.
      if (VALID_DATABASE_DRIVER_SUFFIX.length() > fileName.length()) {
         return false;
      }
      // For "Driver.JAR", length 10 minus 4 gives offset 6, and ".JAR" matches ".jar" when case is
      // ignored, so the result is true; "driver.zip" gives false.
      return fileName.regionMatches(true, fileName.length() - VALID_DATABASE_DRIVER_SUFFIX.length(), VALID_DATABASE_DRIVER_SUFFIX, 0, VALID_DATABASE_DRIVER_SUFFIX.length());
   }

   /**
    * Copies the upload to a temporary file, adds it to the class path, tests the driver, and
    * copies it over the installed driver only if the test passes. It returns true only when the
    * installed file was replaced; on false the installed driver is left as it was.
    */
   public static Boolean uploadMySQLDriver(InputStream uploadedData) throws IOException {
      Boolean driverReplaced = false;
      String driverName = "mysql-connector.jar";
      // The installed driver always has this fixed name in the drivers path, so a successful
      // upload replaces the previous driver whatever the uploaded file was called.
      File installedDriver = new File(ServerFacade.getDatabaseDriversPath() + "/" + driverName);
      File tmpDriver = File.createTempFile("dalralin-cdp-server-mysql-driver", ".jar");
      uploadDriverFile(uploadedData, tmpDriver);
      try {
         // The jar must be on the class path before the test so driverTest can load classes from
         // it.
         ClassPathUtil.addFile(tmpDriver);
         if (testMySQLDatabaseDriver()) {
            Util.copyFile(tmpDriver, installedDriver);
            driverReplaced = true;
         }
      } finally {
         // Runs in finally, so the temporary file is marked for deletion at JVM exit whether the
         // test passes, fails or throws; it is not removed right away.
         tmpDriver.deleteOnExit();
      }
      return driverReplaced;
   }

   /**
    * Chooses the test worker from the runtime type of the info; only MySQLDatabaseConnectionInfo
    * is handled, and any other type throws IllegalArgumentException.
    */
   protected static DatabaseTestConnectionWorker databaseTestConnectionWorkerFactoryMethod(DatabaseConnectionInfo info, boolean readAllSettings) throws DatabaseException {
     MySQLTestConnectionWorker worker = null;
      if (info instanceof MySQLDatabaseConnectionInfo) {
        worker = new MySQLTestConnectionWorker(null, info, readAllSettings);
     }
      if (worker == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return worker;
   }

   /**
    * Like the other factory methods below, it returns the MySQL entity for the MySQL discovery
    * class and throws IllegalArgumentException for any other type.
    */
   protected static DatabaseInstance databaseInstanceFactoryMethod(InstanceDiscovery discovery) {
      MySQLDatabaseInstance metaObj = null;
      if (discovery instanceof MySQLInstanceDiscovery) {
         metaObj = new MySQLDatabaseInstance();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   protected static Database databaseFactoryMethod(DatabaseDiscovery discovery) {
      MySQLDatabase metaObj = null;
      if (discovery instanceof MySQLDatabaseDiscovery) {
         metaObj = new MySQLDatabase();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   /**
    * The only factory that fills in a field: it copies the table engine from the MySQL table
    * schema into the new entity.
    */
   protected static DatabaseTable databaseTableFactoryMethod(TableDiscovery discovery) {
      MySQLDatabaseTable metaObj = null;
      if (discovery instanceof MySQLTableDiscovery) {
         MySQLTableDiscovery myDesc = (MySQLTableDiscovery) discovery;
         MySQLDatabaseTable myObj = new MySQLDatabaseTable();
         myObj.setEngine(myDesc.getTableSchema().getTableEngine());
         metaObj = myObj;
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   protected static DatabaseView databaseViewFactoryMethod(ViewDiscovery discovery) {
      MySQLDatabaseView metaObj = null;
      if (discovery instanceof MySQLViewDiscovery) {
         metaObj = new MySQLDatabaseView();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   protected static DatabaseStoredProcedure databaseStoredProcedureFactoryMethod(StoredProcedureDiscovery discovery) {
      MySQLDatabaseStoredProcedure metaObj = null;
      if (discovery instanceof MySQLStoredProcedureDiscovery) {
         metaObj = new MySQLDatabaseStoredProcedure();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   /**
    * Accepts only MySQLTableIndex; the result has no fields set until the index overload fills
    * them.
    */
   protected static DatabaseTableIndex databaseTableIndexFactoryMethod(TableIndex discovery) {
      MySQLDatabaseTableIndex metaObj = null;
      if (discovery instanceof MySQLTableIndex) {
         metaObj = new MySQLDatabaseTableIndex();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   protected static DatabaseTableTrigger databaseTableTriggerFactoryMethod(TableTrigger discovery) {
      MySQLDatabaseTableTrigger metaObj = null;
      if (discovery instanceof MySQLTableTrigger) {
         metaObj = new MySQLDatabaseTableTrigger();
      }
      if (metaObj == null) {
         throw new IllegalArgumentException("Unsupported database type");
      }
      return metaObj;
   }

   /**
    * Copies the stream into the target in 32 KiB chunks until read returns -1, replacing any
    * earlier content; an empty stream leaves an empty file. The output is closed in finally, but
    * the input stream stays open for the caller to close.
    */
   protected static void uploadDriverFile(InputStream uploadedData, File target) throws IOException {

      if (!target.exists()) {
         target.createNewFile();
      }

      FileOutputStream out = new FileOutputStream(target);
      try {
         byte buf[] = new byte[32 * 1024];
         int n;
         while ((n = uploadedData.read(buf)) != -1) {
            out.write(buf, 0, n);
         }
      } finally {
         out.close();
      }
   }
}
