/*
 * Tests database connection checks, discovery, metadata translation and restore against two
 * MariaDB servers started once for the class. start() fills the protected server with a shop
 * database (a table with an index and trigger, a view, a procedure and two rows) and a backup user
 * that can only read the mysql schema. Discovery tests go through DatabaseFacade and the discovery
 * classes; the restore test runs the restore workers in the same order as the comment there
 * describes, with the object model test database holding their records. The two servers are static
 * and shared, so tests that change grants or data affect later ones, and stop() shuts both down
 * after the last test.
 */
package com.dalralin.backup.server.db.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.MariaDBServer;
import com.dalralin.backup.server.db.SupportedDatabaseType;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLStoredProcedureDiscovery;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTriggerDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.facade.DatabaseException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskInstance;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.util.LocalizedException;
import com.dalralin.backup.server.worker.db.DatabaseDiscoveryWorker;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.backup.server.worker.db.MySQLTestConnectionWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreDatabaseWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreViewWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connection test, discovery and restore against MariaDB servers the test starts:
 * {@code server} is the protected instance and also stands for the temporary instance
 * started on its restored files (so it loads FEDERATED), {@code dest} the restore destination.
 */
public class MySQLServerTest {
	/**
	 * The protected instance; its port is also given as the temporary instance's port in the
	 * restore test.
	 */
	static MariaDBServer server;
	static MariaDBServer dest;

	/**
	 * A new folder for each test, unlike the servers, which live for the whole class.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The federatedx plugin is loaded only on this server, the one the restore test uses as
		// its temporary instance.
		server = new MariaDBServer("--plugin-load-add=ha_federatedx");
		dest = new MariaDBServer();
		// root with no password, the account used for set-up and in most tests.
		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(server.info("root", null, null));
		conn.connect();
		// The trigger uppercases names on insert, so restored rows read A and Ü€; the
		// two-character second name needs the table's utf8mb4 charset; backup can only read the
		// mysql schema, which the first connection test relies on.
		for (String sql : new String[] {
				"CREATE DATABASE shop",
				"CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20), KEY name_idx (name)) DEFAULT CHARSET=utf8mb4",
				"CREATE TRIGGER shop.items_bi BEFORE INSERT ON shop.items FOR EACH ROW SET NEW.name = UPPER(NEW.name)",
				"CREATE VIEW shop.item_names AS SELECT name FROM shop.items",
				"CREATE PROCEDURE shop.count_items() SELECT COUNT(*) FROM shop.items",
				"INSERT INTO shop.items VALUES (1, 'a'), (2, 'ü€')",
				"CREATE USER 'backup'@'%' IDENTIFIED BY 'secret'",
				"GRANT SELECT ON mysql.* TO 'backup'@'%'" }) {
			conn.exec(sql);
		}
		conn.close();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		dest.stop();
	}

	/** A protected instance's settings, as the server keeps them. */
	private static DatabaseInstanceSpec spec(String user, String password) {
		DatabaseInstanceSpec spec = new DatabaseInstanceSpec();
		spec.setType(SupportedDatabaseType.MYSQL);
		spec.setHostname("127.0.0.1");
		spec.setPortNumber(server.port);
		spec.setUsername(user);
		spec.setPassword(password);
		return spec;
	}

	/** Discovery and translation as DataProtectionPolicyTask records a database in the recovery point. */
	private static Database backedUpShop() throws Exception {
		// Discovery runs as root, so every object in shop is visible.
		InstanceDiscovery instance = DatabaseFacade.getInstanceDiscovery(spec("root", null));
		DatabaseDiscoveryWorker worker = new DatabaseDiscoveryWorker(null, instance.getConnection(),
				instance.getDatabaseByName("shop"), true);
		// run() works on the calling thread, so the discovery is complete when it returns.
		worker.run();
		// The database and its instance are translated separately; the instance translation
		// carries the version, data directory and port that later tests check.
		Database shop = DatabaseFacade.translateForMetaData(worker.getDatabaseDiscovery());
		shop.setDatabaseInstance(DatabaseFacade.translateForMetaData(instance));
		return shop;
	}

	@Test
	public void connectionTestChecksFlushAndLockPrivileges() throws Exception {
		// With the default check, backup fails because it lacks the RELOAD and LOCK TABLES
		// privileges the worker asks for.
		try {
			DatabaseFacade.testDatabaseConnection(spec("backup", "secret"));
			fail();
		} catch (DatabaseException e) {
			// The DatabaseException wraps a LocalizedException whose message key names the missing
			// flush-and-lock privilege.
			assertEquals(MySQLTestConnectionWorker.USER_DOES_NOT_HAVE_PERMISSION_TO_FLUSH_AND_LOCK_TABLES,
					((LocalizedException) e.getCause()).getMsgKey());
		}
		// The same user passes when false is passed, so that argument switches off the
		// flush-and-lock check.
		DatabaseFacade.testDatabaseConnection(spec("backup", "secret"), false);

		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(server.info("root", null, null));
		conn.connect();
		// After this grant the default check passes; the grant stays in place for later tests.
		conn.exec("GRANT RELOAD, LOCK TABLES ON *.* TO 'backup'@'%'");
		conn.close();
		DatabaseFacade.testDatabaseConnection(spec("backup", "secret"));
	}

	@Test
	public void wrongPasswordIsDatabaseInstanceException() throws Exception {
		try {
			DatabaseFacade.getInstanceDiscovery(spec("backup", "wrong"));
			fail();
		} catch (DatabaseException e) {
			// A wrong password surfaces two causes down, as a DatabaseInstanceException.
			assertTrue(e.getCause().getCause() instanceof DatabaseInstanceException);
		}
	}

	@Test
	public void translatesDiscoveredInstanceForMetaData() throws Exception {
		Database shop = backedUpShop();
		MySQLDatabaseInstance instance = (MySQLDatabaseInstance) shop.getDatabaseInstance();

		// The version string starts with major.minor.revision and a dash, with a suffix after it.
		assertTrue(instance.getDatabaseVersion().startsWith(
				instance.getVersionMajor() + "." + instance.getVersionMinor() + "." + instance.getVersionRevision() + "-"));
		// The server the test started keeps its data under java.io.tmpdir, and discovery reports
		// that directory.
		assertTrue(instance.getDataDirectory().startsWith(System.getProperty("java.io.tmpdir")));
		assertEquals(server.port, (int) instance.getPortNumber());

		// shop has one table, so the first table is items.
		MySQLDatabaseTable items = (MySQLDatabaseTable) shop.getTables().iterator().next();
		// The table's stats map holds TABLE_ROWS as a string, here "2" for the two inserted rows.
		assertEquals(Arrays.asList("items", "InnoDB", "2"), Arrays.asList(items.getName(), items.getEngine(), items.getStats().get("TABLE_ROWS")));
		List<String> indexes = new ArrayList<String>();
		for (DatabaseTableIndex index : items.getIndexes()) {
			indexes.add(index.getName() + " " + index.getColumnName() + " " + index.getUnique());
		}
		// Indexes come out primary key first, each with its column and unique flag.
		assertEquals(Arrays.asList("PRIMARY id true", "name_idx name false"), indexes);
		assertEquals("items_bi", items.getTriggers().iterator().next().getName());
		DatabaseView view = shop.getViews().iterator().next();
		// The view's schema is the server's rewritten definition, with quoted names and a
		// lower-case select.
		assertTrue(view.getSchema(), view.getSchema().contains("VIEW `item_names` AS select `items`.`name`"));
		DatabaseStoredProcedure proc = shop.getStoredProcedures().iterator().next();
		assertTrue(proc.getProcedure().endsWith("SELECT COUNT(*) FROM shop.items"));
	}

	@Test
	public void restoresTableViewAndProcedureFromTemporaryInstance() throws Exception {
		// Restore workers record their progress in the object model database, which must be
		// running first.
		OMTestDatabase.start();
		TaskInstance task = new TaskInstance();
		task.setDescription("restore shop");
		TaskExecutionContext ctx = new TaskExecutionContext();
		// The context carries the task instance under BaseTask.TASK_INSTANCE_DETAILS_KEY and is
		// persisted before any worker uses it.
		ctx.getRunningTaskData().put(BaseTask.TASK_INSTANCE_DETAILS_KEY, task);
		EntityManagerFacade.persistPOJO(ctx);
		Database shop = backedUpShop();
		// InnoDB's row count is an estimate and may read 0 for a table that has rows
		shop.getTables().iterator().next().getStats().put("TABLE_ROWS", "0");

		// as DatabaseRestoreTask: the database, then its tables, views and stored procedures
		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(dest.info("root", null, null));
		// Discovering the destination gives the database version the table worker needs.
		DatabaseInstanceDiscoveryWorker destDiscovery = new DatabaseInstanceDiscoveryWorker(ctx, conn);
		destDiscovery.run();
		// The RestoredDatabase record for shop is saved after the database exists on the
		// destination and is then handed to the table worker.
		RestoredDatabase rd = new RestoredDatabase(ctx, "shop");
		new MySQLRestoreDatabaseWorker(ctx, conn, shop, true).run();
		EntityManagerFacade.mergePOJO(rd);
		// Later workers run with shop selected on the destination connection.
		conn.getConnectionInfo().setDatabaseName("shop");
		MySQLRestoreTablesWorker tables = new MySQLRestoreTablesWorker(ctx, null, conn,
				destDiscovery.getInstanceDiscovery().getDBVersion(),
				new ArrayList<DatabaseTable>(shop.getTables()), rd);
		// The temporary instance is the protected server itself, where the table worker reads the
		// rows from.
		tables.setTempInstanceHostname("127.0.0.1");
		tables.setTempInstanceUsername("root");
		tables.setTempInstancePortNumber(server.port);
		tables.run();
		assertTrue(tables.getAllTablesSuccessful());
		// Both rows arrive, although the stats above claimed none.
		assertEquals(2L, (long) tables.getRestoredTables().get(0).getRestoredRowCount());
		new MySQLRestoreViewWorker(ctx, conn, shop.getViews().iterator().next()).run();
		new MySQLRestoreStoredProcedureWorker(ctx, conn, shop.getStoredProcedures().iterator().next()).run();

		// The new row goes through the restored trigger, so 'c' is stored as C.
		conn.exec("INSERT INTO shop.items VALUES (3, 'c')");
		ResultSet rs = conn.query("SELECT GROUP_CONCAT(name ORDER BY id), (SELECT COUNT(*) FROM shop.item_names) FROM shop.items");
		rs.next();
		// A,Ü€,C shows the original rows, the trigger and the utf8mb4 text all restored; the view
		// counts 3 rows.
		assertEquals("A,Ü€,C 3", rs.getString(1) + " " + rs.getInt(2));
		// The secondary index is restored along with the table.
		rs = conn.query("SHOW INDEX FROM shop.items WHERE Key_name = ?", "name_idx");
		assertTrue(rs.next());
		rs = conn.query("CALL shop.count_items()");
		rs.next();
		// The restored procedure counts all three rows, including the one inserted after the
		// restore.
		assertEquals(3, rs.getInt(1));
		conn.close();
	}

	@Test
	public void triggerIsFoundWithoutItsTable() throws Exception {
		MySQLTriggerDiscovery trigger = new MySQLTriggerDiscovery("items_bi",
				DatabaseConnectionFactory.getDatabaseConnection(server.info("root", null, null)));
		trigger.setDatabaseName("shop");
		// The trigger is found in shop and not in mysql, so the lookup depends on the database
		// name set, not on a table being given.
		assertTrue(trigger.exists());
		trigger.setDatabaseName("mysql");
		assertFalse(trigger.exists());
	}

	@Test
	public void procedureIsLookedUpInItsOwnDatabase() throws Exception {
		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(server.info("root", null, null));
		conn.connect();
		conn.exec("use mysql"); // another database selected on the shared connection
		MySQLStoredProcedureDiscovery proc = new MySQLStoredProcedureDiscovery("count_items", conn);
		proc.setDatabaseName("mysql");
		// With mysql as the procedure's database, count_items is not found even though mysql is
		// also the connection's current database.
		assertFalse(proc.exists());
		proc.setDatabaseName("shop");
		proc.discover();
		// With shop set, discovery finds the procedure while mysql stays selected on the
		// connection.
		assertTrue(proc.getStoredProcedure().getSchema().endsWith("SELECT COUNT(*) FROM shop.items"));
		conn.close();
	}

	@Test
	public void driverCheckAndUpload() throws Exception {
		assertTrue(DatabaseFacade.testMySQLDatabaseDriver());
		// Driver file names are checked for a .jar ending regardless of case; a .zip is rejected.
		assertTrue(DatabaseFacade.validDatabaseDriverName("Connector.JAR"));
		assertFalse(DatabaseFacade.validDatabaseDriverName("connector.zip"));

		// The jar that holds the MySQL JDBC driver class on the test class path.
		File jar = new File(com.mysql.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String configDir = GlobalUtil.configDir;
		// configDir is a static shared with other tests, so it is swapped for the temporary folder
		// and put back in finally.
		GlobalUtil.configDir = tmp.getRoot().getPath();
		try (InputStream in = new FileInputStream(jar)) {
			// The database-drivers folder is created before the upload, which writes into it.
			File drivers = tmp.newFolder("database-drivers");
			assertTrue(DatabaseFacade.uploadMySQLDriver(in));
			// The uploaded file has the source jar's length and is saved as mysql-connector.jar.
			assertEquals(jar.length(), new File(drivers, "mysql-connector.jar").length());
		} finally {
			GlobalUtil.configDir = configDir;
		}
	}
}
