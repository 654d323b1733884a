/*
 * Starts the shared test database, saves an agent, and lists the tables Derby holds over a plain
 * JDBC connection to check that the schema was created. It then shuts Hibernate and Derby down and
 * starts them again, checking that the saved agent is read back from the existing database.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalralin.DerbyWrapper;
import com.dalralin.HibernateWrapper;
import com.dalralin.backup.server.om.entity.Agent;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SchemaTest {

	/**
	 * Collects only base tables (type "TABLE"), with no catalog, schema or name filter. Derby
	 * reports unquoted names in upper case, which is why the expected names are upper case.
	 */
	private static Set<String> tables(Connection c) throws Exception {
		Set<String> names = new HashSet<String>();
		ResultSet rs = c.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
		while (rs.next()) {
			names.add(rs.getString("TABLE_NAME"));
		}
		return names;
	}

	@Test
	public void freshDataDirectoryGetsTheSchemaAndReopens() throws Exception {
		File dataDir = OMTestDatabase.start();
		// The database directory must exist inside the data directory that OMTestDatabase chose.
		assertTrue(new File(dataDir, "r1backup").isDirectory());

		Agent agent = new Agent("schema-test", 1167);
		agent.setDescription("schema test agent");
		EntityManagerFacade.persist(agent);

		Connection c = DriverManager.getConnection("jdbc:derby:r1backup;user=r1derbyuser;password=DB_PASSWORD_PLACEHOLDER");
		Set<String> names = tables(c);
		c.close();
		for (String table : new String[] { "CDPSERVER", "AGENT", "R1_USER", "R1GROUP", "AUTHORITY", "USERDATA", "TASKINSTANCE",
				"TASKSCHEDULE", "TASKEXECUTIONCONTEXT", "TASKALERT", "VOLUMEUSERS", "SERVICERECORD" }) {
			assertTrue(table + " in " + names, names.contains(table));
		}

		// second start: the existing database is opened, the data is still there
		HibernateWrapper.getInstance().shutdown();
		// Derby stops after Hibernate, the reverse of the start order. Because OMTestDatabase's
		// dataDir is already set, the next start reopens the same directory instead of making a
		// new one.
		DerbyWrapper.getInstance().shutdown();
		OMTestDatabase.start();
		// The agent is looked up by the string form of its id.
		assertEquals("schema test agent", EntityManagerFacade.find(Agent.class, agent.getId().toString()).getDescription());
	}
}
