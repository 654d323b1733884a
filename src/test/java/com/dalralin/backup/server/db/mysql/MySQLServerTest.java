package com.dalralin.backup.server.db.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfoFactory;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.MariaDBServer;
import com.dalralin.backup.server.db.SupportedDatabaseType;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.DatabaseDiscoveryFactory;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscoveryFactory;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.info.TableIndex;
import com.dalralin.backup.server.db.info.TableTrigger;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTriggerDiscovery;
import com.dalralin.backup.server.db.mysql.info.MySQLDatabaseVersion;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connection and discovery against a MariaDB server the test starts. */
public class MySQLServerTest {
	static MariaDBServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new MariaDBServer();
		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(server.info("root", null, null));
		conn.connect();
		for (String sql : new String[] {
				"CREATE DATABASE shop",
				"CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20), KEY name_idx (name))",
				"CREATE TRIGGER shop.items_bi BEFORE INSERT ON shop.items FOR EACH ROW SET NEW.name = UPPER(NEW.name)",
				"CREATE VIEW shop.item_names AS SELECT name FROM shop.items",
				"CREATE PROCEDURE shop.count_items() SELECT COUNT(*) FROM shop.items",
				"INSERT INTO shop.items VALUES (1, 'a'), (2, 'b')",
				"CREATE USER 'backup'@'%' IDENTIFIED BY 'secret'" }) {
			conn.exec(sql);
		}
		conn.close();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A connection the way the server makes one from a protected instance's settings. */
	private static DatabaseConnection connection(String user, String password) {
		DatabaseInstanceSpec spec = new DatabaseInstanceSpec();
		spec.setType(SupportedDatabaseType.MYSQL);
		spec.setHostname("127.0.0.1");
		spec.setPortNumber(server.port);
		spec.setUsername(user);
		spec.setPassword(password);
		return DatabaseConnectionFactory.getDatabaseConnection(DatabaseConnectionInfoFactory.getDatabaseConnectionInfo(spec));
	}

	@Test
	public void driverIsFound() {
		assertTrue(new MySQLDatabaseConnection(null).driverTest());
	}

	@Test
	public void discoversInstance() throws Exception {
		InstanceDiscovery instance = InstanceDiscoveryFactory.getInstanceDiscovery(connection("root", null));
		instance.discover();

		MySQLDatabaseVersion version = (MySQLDatabaseVersion) instance.getDBVersion();
		assertTrue(version.getVersionString(), version.getVersionString().startsWith(
				version.getVersionMajor() + "." + version.getVersionMinor() + "." + version.getVersionRevision() + "-"));
		assertTrue(instance.getDataDir().startsWith(System.getProperty("java.io.tmpdir")));
		assertTrue(instance.getDatabaseByName("shop") != null && instance.getDatabaseByName("mysql") != null);
	}

	@Test
	public void wrongPasswordIsDatabaseInstanceException() {
		try {
			InstanceDiscoveryFactory.getInstanceDiscovery(connection("backup", "wrong")).discover();
			fail();
		} catch (DatabaseInstanceException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void discoversDatabaseObjects() throws Exception {
		DatabaseDiscovery database = DatabaseDiscoveryFactory.getDatabaseDiscovery(connection("root", null), "shop");
		database.discover();
		assertEquals(1, database.getTables().size());
		TableDiscovery table = database.getTableByName("items");
		table.discover();
		assertEquals("InnoDB", table.getTableSchema().getTableEngine());
		assertEquals(2, table.getTableStats().getRowCount());

		TableIndex index = table.getTableIndexes().get(1);
		assertEquals(Arrays.asList("name_idx", "name", false), Arrays.asList(index.getKeyName(), index.getColumnName(), index.getUnique()));
		assertTrue(table.getTableIndexes().get(0).getUnique());

		TableTrigger trigger = table.getTriggers().get(0);
		assertEquals("CREATE TRIGGER items_bi BEFORE INSERT  on items for each row SET NEW.name = UPPER(NEW.name)",
				trigger.getTriggerSchemaStatement("items"));

		database.getViews().get(0).discover();
		assertTrue(database.getViews().get(0).getViewSchema().getSchema().contains("VIEW `item_names` AS select `items`.`name`"));
		database.getStoredProcedures().get(0).discover();
		assertTrue(database.getStoredProcedures().get(0).getTriggerSchema().getSchema().endsWith("SELECT COUNT(*) FROM shop.items"));
	}

	@Test
	public void triggerIsFoundWithoutItsTable() throws Exception {
		MySQLTriggerDiscovery trigger = new MySQLTriggerDiscovery("items_bi", connection("root", null));
		trigger.setDatabaseName("shop");
		assertTrue(trigger.exists());
		trigger.setDatabaseName("mysql");
		assertFalse(trigger.exists());
	}

	@Test
	public void execCountsRowsAndQueryBindsEachListElement() throws Exception {
		DatabaseConnection conn = connection("root", null);
		try {
			conn.exec("SELECT 1");
			fail();
		} catch (DatabaseInstanceException e) {
			assertEquals(DatabaseConnection.NOT_CONNECTED, e.getMsgKey());
		}
		conn.connect();
		conn.exec("CREATE TEMPORARY TABLE shop.copy LIKE shop.items");
		assertEquals(2, conn.exec("INSERT INTO shop.copy SELECT * FROM shop.items"));
		ResultSet rs = conn.query("SELECT name FROM shop.copy WHERE id = ? AND name = ?", Arrays.asList(2, "B"));
		assertTrue(rs.next());
		conn.close();
		assertFalse(conn.connected());
	}
}
