/*
 * Builds a MariaDB source whose MyISAM table holds two rows. It copies the source's data
 * directory, with its parent, into an ext4 image while the tables are read-locked, and passes that
 * image to AgentJobsTest's set-up as an extra volume paired with the same parent directory. A data
 * protection policy that names the source's MySQL instance then replaces AgentJobsTest.policy. The
 * test backs up, finds the instance and its "shop" database in the new recovery point, schedules a
 * database restore aimed at the second server's port, and reads the rows back from that server.
 * The static fields carry state from setUp to the test and to tearDown.
 */
package com.dalralin.backup.server.task;

import static org.junit.Assert.*;

import com.dalralin.SystemTools;
import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseInstanceSpec;
import com.dalralin.backup.server.db.MariaDBServer;
import com.dalralin.backup.server.db.SupportedDatabaseType;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A database restore (TaskFacade.scheduleDatabaseRestore) on the set-up of
 * {@link AgentJobsTest} with one more volume: an image of a running MariaDB's
 * directory, which the stand-in reports mounted where that directory is.
 */
public class DatabaseRestoreTest {
	/**
	 * source holds the data that is backed up, and dest is the server the restore writes into
	 * through its port.
	 */
	static MariaDBServer source, dest;
	/**
	 * data is the data directory the source reports, and img is the temporary image file that
	 * tearDown deletes.
	 */
	static File data, img;

	@BeforeClass
	public static void setUp() throws Exception {
		source = new MariaDBServer();
		dest = new MariaDBServer();
		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(source.info("root", null, null));
		conn.connect();
		// MyISAM keeps each table in plain files in the data directory. The read lock, taken last,
		// flushes and holds those files, so the copy made next contains both rows.
		for (String s : new String[] { "CREATE DATABASE shop",
				"CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20)) ENGINE=MyISAM DEFAULT CHARSET=utf8mb4",
				"INSERT INTO shop.items VALUES (1, 'a'), (2, 'b')", "FLUSH TABLES WITH READ LOCK" }) {
			conn.exec(s);
		}
		// @@datadir is the server variable that holds the data directory path.
		ResultSet rs = conn.query("SELECT @@datadir");
		rs.next();
		data = new File(rs.getString(1));
		img = File.createTempFile("mariadb", ".img");
		// -d fills the new 64M filesystem from the directory tree, and passing the parent puts the
		// data directory itself inside the image; -F lets mkfs write to a regular file, and -O
		// ^64bit turns that feature off.
		SystemTools.run("mkfs.ext4", "-q", "-F", "-O", "^64bit", "-d", data.getParent(), img.getPath(), "64M");
		// The lock is released only after the image is written, so no table changes while it is
		// copied.
		conn.exec("UNLOCK TABLES");
		conn.close();
		// The string starts with a comma and pairs the image path with the directory the image is
		// reported as mounted on.
		AgentJobsTest.moreVolumes = "," + img + "=" + data.getParent();
		AgentJobsTest.setUp();
		AgentJobsTest.agent.setMySQLAddOnEnabled(true);
		// The agent entity with the MySQL add-on enabled is merged, so the change is stored before
		// the policy is created.
		EntityManagerFacade.merge(AgentJobsTest.agent);

		DatabaseInstanceSpec db = new DatabaseInstanceSpec();
		db.setType(SupportedDatabaseType.MYSQL);
		db.setPortNumber(source.port);
		db.setUsername("root");
		db.setPassword(""); // an empty password as the policy form keeps it (null is not sent to the agent)
		DPPInfo info = TaskFacade.createDataProtectionPolicy(AgentJobsTest.policyInfo(), null, null, null,
				Collections.singletonList(db));
		// The new policy is loaded by the task instance id the facade returned and stored in
		// AgentJobsTest.policy.
		AgentJobsTest.policy = EntityManagerFacade.findPOJO(DiskSafeTaskInstance.class, info.getTaskInstanceID());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The servers and the image are released before the shared teardown of AgentJobsTest.
		source.stop();
		dest.stop();
		img.delete();
		AgentJobsTest.tearDown();
	}

	/**
	 * The data directory's files come back through the stand-in, a temporary
	 * instance is started on them, and the rows arrive in the destination.
	 */
	@Test
	public void restoresTheRowsIntoTheDestination() throws Exception {
		long rp = AgentJobsTest.stats(AgentJobsTest.backup()).getRecoveryPointID();
		DatabaseInstance instance = DiskSafeFacade.getDatabaseInstances(AgentJobsTest.pointer, rp).get(0);
		// Both sides pass through new File(...).getPath(), so a trailing separator does not
		// matter, for example "/var/lib/mysql/" becomes "/var/lib/mysql".
		assertEquals(data.getPath(), new File(instance.getDataDirectory()).getPath());
		// MariaDB 10.6+ no longer reports it; MySQL 5 would, with the count of its redo log files (MariaDB keeps one)
		assertNull(instance.getConfiguration().get(DatabaseRestoreTask.MYSQL_INNODB_LOG_FILES_IN_GROUP));
		// The value 1 is put into the configuration that the spec carries to DatabaseRestoreTask.
		instance.getConfiguration().put(DatabaseRestoreTask.MYSQL_INNODB_LOG_FILES_IN_GROUP, "1");
		DatabaseRestoreSpec.DatabaseChildSpec shop = new DatabaseRestoreSpec.DatabaseChildSpec();
		// If no database is named "shop", the child spec keeps no database, and if several match,
		// the last one wins.
		for (Database d : DiskSafeFacade.getDatabases(AgentJobsTest.pointer, rp, instance)) {
			if (d.getName().equals("shop")) {
				shop.setDatabase(d);
			}
		}
		shop.setRestoreAllChildren(true);
		DatabaseRestoreSpec spec = new DatabaseRestoreSpec();
		spec.setDiskSafePointer(AgentJobsTest.pointer);
		spec.setRecoveryPointID(rp);
		spec.setDatabaseInstance(instance);
		// Only the databases in the set below are restored, here the single "shop" child with all
		// of its children.
		spec.setRestoreAllDatabases(false);
		spec.setDatabases(Collections.singleton(shop));
		spec.setTempFilesPath(new File(AgentJobsTest.dir, "dbtmp").getPath());
		// The alternate port points the restore at dest rather than at the source it was backed up
		// from.
		spec.setAlternateSQLPort(dest.port);
		TaskFacade.scheduleDatabaseRestore(spec);
		TaskExecutionContext tec = AgentJobsTest.await(DatabaseRestoreTask.class);
		// When the state is not FINISHED, the assertion message lists the alerts of that run.
		assertEquals(AgentJobsTest.alerts(tec).toString(), TaskState.FINISHED, tec.getState());

		DatabaseConnection conn = DatabaseConnectionFactory.getDatabaseConnection(dest.info("root", null, null));
		conn.connect();
		ResultSet rs = conn.query("SELECT id, name FROM shop.items ORDER BY id");
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			// int plus String concatenates, so the row (1, 'a') becomes "1a" and the list prints
			// as "[1a, 2b]".
			rows.add(rs.getInt(1) + rs.getString(2));
		}
		conn.close();
		assertEquals("[1a, 2b]", rows.toString());
	}
}
