/*
 * Exercises the object model's persistence facade, and the facades built on it, against the
 * database that OMTestDatabase starts. Several tests persist a fresh TaskExecutionContext through
 * newContext and filter their queries by it, so rows from other tests sharing the database do not
 * disturb the results. Agent counts cannot be scoped that way, so they are read first and compared
 * as deltas. The checks cover unlinking referrers when an agent is removed, hashed passwords in
 * user details, refusal of a duplicate group name, next run times from a crontab, repeated merges,
 * composite keys, IN filters and ordered key queries.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.facade.UserDetailsService;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.facade.AgentFacade;
import com.dalralin.backup.server.om.facade.TaskAlertFacade;
import com.dalralin.backup.server.om.facade.VolumeFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.MergedRecoveryPoint;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredFile;
import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.RestoredTableIndex;
import com.dalralin.backup.server.om.pojo.ServiceRecord;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.pojo.Volume;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryLogicalOperator;
import com.dalralin.backup.server.om.query.QueryOrderByType;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UsernameNotFoundException;

/**
 * The object model's jobs through its facades, on a fresh database.
 */
public class OMFacadeTest {

	/**
	 * OMTestDatabase.start picks its data directory only on the first call in a run, so every
	 * class calling it shares one database, and tests here must not assume it is empty.
	 */
	@BeforeClass
	public static void startDatabase() throws Exception {
		OMTestDatabase.start();
	}

	/**
	 * The context is persisted first so that it has an id that other POJOs can reference and
	 * queries can filter on.
	 */
	private static TaskExecutionContext newContext() throws Exception {
		TaskExecutionContext tec = new TaskExecutionContext();
		EntityManagerFacade.persistPOJO(tec);
		return tec;
	}

	/**
	 * Builds an EQUAL filter on the given attribute path. The path is a parameter because some
	 * POJOs hold the context directly ("taskExecutionContext") and others hold it inside their
	 * composite id ("id.taskExecutionContext").
	 */
	private static QueryParameter<TaskExecutionContext> byContext(String attribute, TaskExecutionContext tec) {
		return new QueryParameter<TaskExecutionContext>(attribute, "tec", tec, QueryComparisonOperator.EQUAL);
	}

	@Test
	public void agents() throws Exception {
		// Baselines taken before this test adds anything, since earlier tests may already have
		// persisted agents.
		int agents = EntityManagerFacade.getAgentCount();
		int mySqlAgents = EntityManagerFacade.getMySqlCount();
		// The host name is DEFAULT_AGENT_HOSTNAME, which is why getDefaultAgent is expected to
		// return this agent below.
		Agent local = new Agent(EntityManagerFacade.DEFAULT_AGENT_HOSTNAME, 1167);
		local.setDescription("this server");
		EntityManagerFacade.persist(local);
		Agent remote = new Agent("db-host", 1167);
		remote.setDescription("database host");
		remote.setMySQLAddOnEnabled(true);
		// The value is 2^2047, a 2048-bit number, and reading it back checks that the stored
		// modulus keeps every bit.
		remote.setModulus(BigInteger.ONE.shiftLeft(2047));
		EntityManagerFacade.persist(remote);
		assertEquals(BigInteger.ONE.shiftLeft(2047), EntityManagerFacade.find(Agent.class, remote.getId()).getModulus());

		assertEquals(local.getId(), EntityManagerFacade.getDefaultAgent().getId());
		assertEquals(agents + 2, EntityManagerFacade.getAgentCount());
		assertEquals(mySqlAgents + 1, EntityManagerFacade.getMySqlCount());

		// Both the pointer and the policy refer to the remote agent, so the removal below can be
		// checked against its referrers.
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setAgent(remote);
		pointer.setDescription("db-host disk safe");
		pointer.setDiskSafePath("/tmp/ds1");
		EntityManagerFacade.persistPOJO(pointer);
		DiskSafeTaskInstance policy = new DiskSafeTaskInstance();
		policy.setAgent(remote);
		policy.setDiskSafePointer(pointer);
		policy.setName("policy");
		EntityManagerFacade.persistPOJO(policy);

		// Removing the agent through AgentFacade must unlink its referrers, not delete them.
		// Afterwards the pointer and the policy still exist with a null agent, and the policy
		// still refers to the pointer.
		AgentFacade.getInstance().remove(EntityManagerFacade.find(Agent.class, remote.getId()));
		assertNull(EntityManagerFacade.find(Agent.class, remote.getId()));
		assertNull(EntityManagerFacade.findPOJO(DiskSafePointer.class, pointer.getId()).getAgent());
		DiskSafeTaskInstance unlinked = EntityManagerFacade.findPOJO(DiskSafeTaskInstance.class, policy.getId());
		assertNull(unlinked.getAgent());
		assertEquals(pointer, unlinked.getDiskSafePointer());
	}

	@Test
	public void usersAndAuthorities() throws Exception {
		User admin = new User();
		admin.setUsername("admin");
		// The stored password is the output of hashPassword. The loaded details must carry that
		// same hash and not the plain text.
		admin.setPassword(UserFacade.hashPassword("secret"));
		admin.setEnabled(true);
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new Authority(admin, Authority.AllowedAuthority.ADMIN.getRoleName()));
		admin.setGrantedAuthorities(authorities);
		EntityManagerFacade.merge(admin);

		// An unknown user name must make loadUserByUsername throw UsernameNotFoundException;
		// returning null would fail the test.
		UserDetails details = new UserDetailsService().loadUserByUsername("admin");
		assertEquals(UserFacade.hashPassword("secret"), details.getPassword());
		assertFalse("secret".equals(details.getPassword()));
		assertEquals(1, details.getAuthorities().length);
		assertEquals(Authority.ADMIN_ROLE, details.getAuthorities()[0].getAuthority());
		try {
			new UserDetailsService().loadUserByUsername("nobody");
			fail();
		} catch (UsernameNotFoundException expected) {
		}
	}

	@Test
	public void secondGroupOfTheSameNameIsRefused() throws Exception {
		Group first = new Group();
		first.setName("operators");
		EntityManagerFacade.persist(first);
		Group second = new Group();
		second.setName("operators");
		try {
			// Persisting a second group with the same name must throw PersistenceException and
			// leave no row behind for it.
			EntityManagerFacade.persist(second);
			fail();
		} catch (javax.persistence.PersistenceException expected) {
		}
		assertNull(EntityManagerFacade.find(Group.class, second.getId()));
	}

	@Test
	public void taskScheduleGetsItsNextRunFromTheCrontab() throws Exception {
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.CRONTAB);
		// A crontab in seconds-first form: second 0, minute 30, hour 3, any day. The loaded
		// schedule's next run must lie in the future at 03:30 local time.
		schedule.setCrontabEntry(new CrontabEntry("0 30 3 * * ? *"));
		EntityManagerFacade.persistPOJO(schedule);

		// The time is read from a freshly loaded schedule, not from the object that was saved.
		Date next = EntityManagerFacade.findPOJO(TaskSchedule.class, schedule.getId()).getNextExecutionTime();
		assertTrue(next.after(new Date()));
		Calendar c = Calendar.getInstance();
		c.setTime(next);
		assertEquals(3, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
	}

	@Test
	public void runningStatusSurvivesSaves() throws Exception {
		TaskExecutionContext tec = newContext();
		// The parameters have different types (a String and an Integer). The double merge checks
		// that the list survives two saves with its element types intact, since the equality with
		// Arrays.asList("vol1", 3) needs an Integer 3.
		tec.setRunningStatus("Messages.Main.test-status", "vol1", 3);
		tec = EntityManagerFacade.mergePOJO(EntityManagerFacade.mergePOJO(tec));
		assertEquals(Arrays.asList("vol1", 3), EntityManagerFacade.findPOJO(TaskExecutionContext.class, tec.getId()).getRunningStatusParameters());
	}

	@Test
	public void alertKeepsItsLogMessagesWhenMergedAgain() throws Exception {
		TaskExecutionContext tec = newContext();
		TaskAlertFacade alerts = TaskAlertFacade.getInstance();
		// mergePOJO returns the merged copy, which is why its result is assigned back to alert
		// each time.
		TaskAlert alert = EntityManagerFacade.mergePOJO(new TaskAlert(tec, "Alerts.Main.test"));
		alerts.addTaskLogMessage(alert, new TaskLogMessage(tec, Level.SEVERE, "Errors.Main.first"));
		// Merging the alert again between the two additions must not drop the first message; both
		// must be listed afterwards.
		alert = EntityManagerFacade.mergePOJO(alert);
		alerts.addTaskLogMessage(alert, new TaskLogMessage(tec, Level.SEVERE, "Errors.Main.second"));

		List<TaskLogMessage> messages = alerts.getAlertLogMessages(alert);
		assertEquals(2, messages.size());
		// The count is per context, and this context has only this one alert.
		assertEquals(Integer.valueOf(1), alerts.getTaskAlertCount(tec));
	}

	@Test
	public void restoredFilesAndDatabases() throws Exception {
		TaskExecutionContext tec = newContext();
		// Two files are saved in one context and only the second one failed, so the AND query on
		// context and successful=false must return that file's key alone.
		EntityManagerFacade.persistAllPOJO(Arrays.asList(new RestoredFile(tec, "/etc/hosts", 1, true),
				new RestoredFile(tec, "/etc/passwd", 1, false)));
		List<QueryParameter<?>> failed = new ArrayList<QueryParameter<?>>();
		failed.add(byContext("taskExecutionContext", tec));
		failed.add(new QueryParameter<Boolean>("successful", "successful", false, QueryComparisonOperator.EQUAL));
		List<?> ids = EntityManagerFacade.getPrimaryKeysForPOJO(RestoredFile.class, QueryLogicalOperator.AND, failed);
		assertEquals(1, ids.size());
		assertEquals("/etc/passwd", EntityManagerFacade.findPOJO(RestoredFile.class, ids.get(0)).getName());

		// a restored database with an alert
		TaskAlert alert = EntityManagerFacade.mergePOJO(new TaskAlert(tec, "Alerts.Main.db"));
		RestoredDatabase db = new RestoredDatabase(tec, "shop");
		db.setAlert(alert);
		EntityManagerFacade.mergePOJO(db);
		// RestoredDatabase keeps its context inside a composite id, hence the "id." attribute
		// path.
		List<?> dbIDs = EntityManagerFacade.getPrimaryKeysForPOJO(RestoredDatabase.class, byContext("id.taskExecutionContext", tec));
		assertEquals(1, dbIDs.size());
		RestoredDatabase found = EntityManagerFacade.findPOJO(RestoredDatabase.class, dbIDs.get(0));
		assertEquals("shop", found.getDatabaseName());
		assertEquals(alert.getId(), found.getAlert().getId());

		// an index of a restored table, found again by the key's string form
		RestoredTable table = new RestoredTable(found, "items");
		table.setSchema("CREATE TABLE items (id INT PRIMARY KEY)");
		table = EntityManagerFacade.mergePOJO(table);
		RestoredTableIndex index = EntityManagerFacade.mergePOJO(new RestoredTableIndex(table, "PRIMARY", "id"));
		// The index is found again from index.getId().toString(), so findPOJO must accept the
		// key's string form. The chain from id to table to tableName checks that the rebuilt key
		// still leads to the right table.
		assertEquals("items", EntityManagerFacade.findPOJO(RestoredTableIndex.class, index.getId().toString()).getId().getTable().getTableName());
	}

	@Test
	public void mergedRecoveryPointsInCreationOrder() throws Exception {
		TaskExecutionContext tec = newContext();
		long now = System.currentTimeMillis();
		// Recovery points are saved in the order 7, 5, 6 with creation times now + rp seconds, so
		// by creation time they run 5, 6, 7. Only 6 is FINISHED.
		for (long rp : new long[] { 7, 5, 6 }) {
			MergedRecoveryPoint point = new MergedRecoveryPoint(tec, rp, new Date(now + rp * 1000));
			point.setState(rp == 6 ? MergedRecoveryPointState.FINISHED : MergedRecoveryPointState.TODO);
			EntityManagerFacade.mergePOJO(point);
		}
		List<QueryParameter<?>> params = new ArrayList<QueryParameter<?>>();
		params.add(byContext("id.taskExecutionContext", tec));
		params.add(new QueryParameter<List<MergedRecoveryPointState>>("state", "state", Arrays.asList(MergedRecoveryPointState.TODO),
				QueryComparisonOperator.IN));
		List<?> ids = EntityManagerFacade.getPrimaryKeysForPOJO(MergedRecoveryPoint.class, QueryLogicalOperator.AND, params,
				QueryOrderByType.ASCENDING, "createdOnTimestamp");
		assertEquals(2, ids.size());
		assertEquals(Long.valueOf(5), EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, ids.get(0)).getId().getRecoveryPointID());
		assertEquals(Long.valueOf(7), EntityManagerFacade.findPOJO(MergedRecoveryPoint.class, ids.get(1)).getId().getRecoveryPointID());
	}

	@Test
	public void volumesForUser() throws Exception {
		User user = new User();
		user.setUsername("volume-user");
		EntityManagerFacade.persist(user);
		Volume volume = new Volume();
		volume.setName("vol1");
		volume.setVolumePath("/storage/vol1");
		volume.setUsers(Arrays.asList(user));
		EntityManagerFacade.mergePOJO(volume);
		// An unnamed volume with no users, which must not show up in the user's list.
		EntityManagerFacade.mergePOJO(new Volume());

		List<Volume> volumes = VolumeFacade.getInstance().getVolumesForUser(user);
		assertEquals(1, volumes.size());
		assertEquals("/storage/vol1", volumes.get(0).getVolumePath());
	}

	@Test
	public void serviceRecords() throws Exception {
		ServiceRecord record = new ServiceRecord();
		record.setObjectType(4242L);
		record.setObject("value");
		EntityManagerFacade.mergePOJO(record);
		// getSingleServiceRecordByType finds the record by its object type alone. After removePOJO
		// it returns null rather than throwing.
		assertEquals("value", EntityManagerFacade.getSingleServiceRecordByType(4242L).getObject());

		EntityManagerFacade.removePOJO(EntityManagerFacade.getSingleServiceRecordByType(4242L));
		assertNull(EntityManagerFacade.getSingleServiceRecordByType(4242L));
		// findAllPOJO still returns a list after the removal.
		assertNotNull(EntityManagerFacade.findAllPOJO(ServiceRecord.class));
	}
}
