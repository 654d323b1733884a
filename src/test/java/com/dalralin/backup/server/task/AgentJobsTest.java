/*
 * Runs every agent job through the server's facades and tasks against an agent served by
 * AgentStandIn on a local socket. setUp builds images in a temporary directory (an ext4 volume, an
 * empty target, an NTFS volume and a partitioned disk), starts the services in this JVM, starts
 * the agent on a free port and creates a disk safe. The tests run in name order and pass state
 * forward in statics: a_ records device ids, b_ creates the policy, c_ makes two recovery points,
 * and the restore, merge and vacuum tests use them. await() polls the scheduler's contexts for the
 * next finished run of a task class, and the seen set keeps it from returning a run twice.
 */
package com.dalralin.backup.server.task;

import static com.dalralin.SystemTools.run;
import static org.junit.Assert.*;

import agent.AgentStandIn;

import com.dalralin.DiskSafeWrapper;
import com.dalralin.EventServiceWrapper;
import com.dalralin.GlobalUtil;
import com.dalralin.ServiceWrapper;
import com.dalralin.StorageCacheWrapper;
import com.dalralin.TaskSchedulerWrapper;
import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.facade.AgentFacade;
import com.dalralin.backup.server.facade.DPPInfo;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.FileSystemEntry;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.pojo.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskSchedule;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.scheduler.TaskExecutionContextFactory;
import com.dalralin.backup.server.worker.BareMetalPostRestoreWorker;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.partitiontable.IPartitionEntry;
import com.dalralin.backup.server.ServerControl;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Every agent job through the server's own code against the agent stand-in on
 * this machine: one object model database, one disk safe, one stand-in and its
 * images, shared by the tests in their order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentJobsTest {
	/**
	 * Temporary directory, ext4 volume, restore target, partitioned disk, source files and NTFS
	 * image, all created in setUp.
	 */
	static java.io.File dir, vol, target, disk, files, ntfs;
	static ServerSocket socket;
	static Agent agent;
	static DiskSafePointer pointer;
	static DiskSafeTaskInstance policy;
	static String diskId, volId;
	/**
	 * Recovery point ids from the first and second backups in c_backups.
	 */
	static long rp1, rp2;
	/**
	 * Ids of contexts already returned by await or run by backup(), which await skips.
	 */
	static final Set<Object> seen = new HashSet<Object>();
	/** More volumes for the stand-in (",path=mount point"), set by a class reusing this set-up. */
	static String moreVolumes = "";

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("agent-jobs").toFile();
		files = new java.io.File(dir, "files");
		files.mkdir();
		Files.write(new java.io.File(files, "a.txt").toPath(), "first file\n".getBytes());
		// 300000 zero bytes, read back later to check an all-zero file survives backup and
		// restore.
		Files.write(new java.io.File(files, "b.bin").toPath(), new byte[300000]);
		vol = new java.io.File(dir, "vol.img");
		// An 8 MiB ext4 image with 4 KiB blocks, filled from the files folder and with the 64bit
		// feature off.
		run("mkfs.ext4", "-q", "-F", "-O", "^64bit", "-b", "4096", "-d", files.getPath(), vol.getPath(), "8M");
		target = new java.io.File(dir, "target.img");
		// The bare-metal restore target: 8 MiB with no filesystem yet.
		run("truncate", "-s", "8M", target.getPath());
		ntfs = new java.io.File(dir, "ntfs.img");
		run("truncate", "-s", "8M", ntfs.getPath());
		run("mkntfs", "-q", "-F", "-f", ntfs.getPath());
		run("ntfscp", ntfs.getPath(), new java.io.File(files, "a.txt").getPath(), "a.txt");
		Files.write(new java.io.File(dir, "c.bin").toPath(), pattern());
		// c.bin on the NTFS image holds pattern(), checked byte for byte after the backup.
		run("ntfscp", ntfs.getPath(), new java.io.File(dir, "c.bin").getPath(), "c.bin");
		disk = new java.io.File(dir, "disk.img");
		run("truncate", "-s", "4M", disk.getPath());
		// One Linux partition (type 83) at sector 2048, 4096 sectors long, which c_ and f_ check
		// against.
		run("sh", "-c", "echo 'start=2048, size=4096, type=83' | sfdisk -q " + disk);

		// Services started below read configDir, so it is set first.
		GlobalUtil.configDir = dir.getPath();
		NativeLibManager.load();
		java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
		ServerControl.initializePrivateKeyFile(dir);
		OMTestDatabase.start();
		// The event service is started only if it isn't already running in this JVM.
		if (!EventServiceWrapper.getInstance().isStarted()) {
			EventServiceWrapper.getInstance().start();
		}
		ServiceWrapper.getInstance().setConfigDir(dir.getPath());
		// The services start in a fixed order: service, disk safe, storage cache, then task
		// scheduler.
		ServiceWrapper.getInstance().start();
		DiskSafeWrapper.getInstance().start();
		StorageCacheWrapper.getInstance().start();
		TaskSchedulerWrapper.getInstance().start();

		Properties p = new Properties();
		p.setProperty("agent.key", new java.io.File(dir, "agent-key.pem").getPath());
		// Volumes are comma-separated; "=/ntfs" gives the NTFS image its mount point, and
		// moreVolumes is appended last.
		p.setProperty("agent.volumes", vol + "," + target + "," + ntfs + "=/ntfs" + moreVolumes);
		p.setProperty("agent.disks", disk.getPath());
		AgentStandIn standIn = new AgentStandIn(p);
		socket = new ServerSocket(0);
		// The agent serves connections on its own thread until the test ends.
		new Thread(() -> standIn.serve(socket)).start();
		// The Agent record points at the local socket's port and is persisted so tasks can find
		// it.
		agent = new Agent("127.0.0.1", socket.getLocalPort());
		agent.setDescription("stand-in");
		EntityManagerFacade.persist(agent);

		pointer = new DiskSafePointer();
		pointer.setAgent(agent);
		pointer.setDiskSafePath(new java.io.File(dir, "ds").getPath());
		pointer.setDescription("agent jobs");
		pointer.setOpen(true);
		pointer.setEnabled(true);
		// Unencrypted, zlib level 6, on the agent just persisted.
		DiskSafeFacade.createDiskSafe(pointer, EncryptionType.NONE, CompressionType.ZLIB, 6, true, true, true, agent, null);
		for (java.io.File f : new java.io.File[] { new java.io.File("").getCanonicalFile(), pointer.getDiskSafeFile().getCanonicalFile() }) {
			NativeDiskCache.getInstance().getCacheEntry(f.getPath()); // what the cache's refresh does in a running server
			NativeDiskCache.getInstance().getCacheEntry(f.getPath(), true);
		}
	}

	static byte[] pattern() {
		byte[] b = new byte[100000];
		for (int i = 0; i < b.length; i++) {
			// Values repeat every 251 bytes; since 251 is prime and 4096 mod 251 is 80, no two
			// whole 4 KiB blocks within the 100000 bytes hold the same bytes.
			b[i] = (byte) (i % 251);
		}
		return b;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Stopping the scheduler and closing the socket come before the directory is deleted.
		TaskSchedulerWrapper.getInstance().shutdown();
		socket.close();
		run("rm", "-rf", dir.getPath());
	}

	/** Waits for the next run of a task class the scheduler started and returns its context. */
	static TaskExecutionContext await(Class<?> taskClass) throws Exception {
		// 1200 passes of 100 ms allow about two minutes.
		for (int i = 0; i < 1200; i++) {
			for (TaskExecutionContext tec : EntityManagerFacade.findAllPOJO(TaskExecutionContext.class)) {
				tec = TaskFacade.getUpdatedTaskExecutionContext(tec);
				// A run counts only once it has left QUEUED and RUNNING and the scheduler no
				// longer holds it, so the state read next is final.
				if (tec.getTaskClass() == taskClass && !seen.contains(tec.getId())
						&& tec.getState() != TaskState.QUEUED && tec.getState() != TaskState.RUNNING
						&& !TaskSchedulerWrapper.getInstance().getTaskScheduler().contains(tec)) {
					// the runner is done: its last save (an escaping error's ERROR) is in
					seen.add(tec.getId());
					return TaskFacade.getUpdatedTaskExecutionContext(tec);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(taskClass + " did not finish");
	}

	static List<String> alerts(TaskExecutionContext tec) {
		List<String> keys = new ArrayList<String>();
		// Only alert keys are kept, so tests compare them with the task classes' constants.
		for (TaskAlert a : TaskFacade.getAlerts(tec)) {
			keys.add(a.getAlertKey());
		}
		return keys;
	}

	@Test
	public void a_agentFacade() throws Exception {
		List<Device> devices = AgentFacade.getDevicesFromAgent(agent);
		// Four devices (ext4 volume, target, NTFS and disk), plus one more when moreVolumes is
		// set.
		assertEquals(4 + (moreVolumes.isEmpty() ? 0 : 1), devices.size());
		// The disk is listed last and the ext4 volume first; their ids are used by later tests.
		diskId = devices.get(devices.size() - 1).getUniqueID();
		volId = devices.get(0).getUniqueID();
		// The ext4 image is reported with the EXT3 content type.
		assertEquals(Device.ContentType.EXT3, devices.get(0).getContentType());
		assertEquals(Device.ContentType.NTFS, devices.get(2).getContentType());
		assertTrue(devices.get(0).getLastFileSystemProperties().getMountPoints().contains("/"));
		assertEquals(Arrays.asList("/"), AgentFacade.getRootFileSystemPaths(agent));
		assertEquals(Agent.AgentOSType.LINUX, AgentFacade.getOSTypeFromAgent(agent));
		List<String> names = new ArrayList<String>();
		for (RestoreProto.FileInfo f : AgentFacade.getFileInfoList(agent, files.getPath())) {
			names.add(f.getFilePath());
		}
		assertTrue(names.contains("a.txt") && names.contains("b.bin"));
		// Reloaded so the agent's modulus reflects what the connection stored.
		agent = EntityManagerFacade.find(Agent.class, agent.getId());
		assertNotNull(agent.getModulus());
		AgentFacade.resetPublicKey(agent);
		// Resetting the public key clears the stored modulus.
		assertNull(EntityManagerFacade.find(Agent.class, agent.getId()).getModulus());
	}

	/** A policy of the stand-in's agent on the disk safe, to run now. */
	static DPPInfo policyInfo() throws Exception {
		DPPInfo info = new DPPInfo();
		info.setAgent(agent);
		info.setPointer(pointer);
		info.setName("policy");
		info.setDescription("policy");
		info.setEnabled(true);
		info.setForceMD5(false);
		info.setSkipAllVSSWriters(false);
		info.setExcludeKnownDiskSafes(false);
		info.setRecoveryPointLimit(10);
		info.setFrequencyType(FrequencyType.NOW);
		// A NOW frequency with its crontab string, so the policy runs as soon as it is launched.
		info.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		return info;
	}

	@Test
	public void b_policyStopsAtTheLicenceCheck() throws Exception {
		// Stores the new policy in the static field that later tests use.
		DPPInfo info = TaskFacade.createDataProtectionPolicy(policyInfo(), null, null, null);
		policy = EntityManagerFacade.findPOJO(DiskSafeTaskInstance.class, info.getTaskInstanceID());
		TaskFacade.launchTask(TaskFacade.getPrimaryTaskSchedule(policy));
		TaskExecutionContext tec = await(DataProtectionPolicyTask.class);
		// The scheduled run ends with cdpDisabledError, so the backup is run directly in backup()
		// instead.
		assertTrue(alerts(tec).toString(), alerts(tec).contains(DataProtectionPolicyTask.cdpDisabledError));
	}

	/** Runs the policy's backup from behind the licence check, as the scheduler runs a task. */
	static TaskExecutionContext backup() throws Exception {
		TaskSchedule ts = TaskFacade.getPrimaryTaskSchedule(policy);
		// Mirrors the scheduler's set-up: a RUNNING persisted context, the policy spec copied into
		// its data, a new signal and the running data map.
		TaskExecutionContext tec = TaskExecutionContextFactory.getTaskExecutionContext(policy, ts);
		tec.setState(TaskState.RUNNING);
		EntityManagerFacade.persistPOJO(tec);
		TaskFacade.putTaskExecutionContextData(tec, "dataProtectionPolicySpec",
				TaskFacade.getTaskInstanceDataValue(policy, "dataProtectionPolicySpec"));
		tec.setTaskSignal(new TaskSignal());
		tec.setRunningTaskData(TaskFacade.getTaskExecutionContextDataMap(tec));
		DataProtectionPolicyTask task = new DataProtectionPolicyTask(tec);
		// setUp, runBackup and finish run in that order on this thread, skipping the licence check
		// of the scheduled path.
		task.setUp();
		task.runBackup();
		task.finish();
		// Marked seen so a later await can't return this run.
		seen.add(tec.getId());
		assertEquals(alerts(tec).toString(), 0, alerts(tec).size());
		return tec;
	}

	static byte[] read(long rp, String path) throws Exception {
		// getFsObject finds the path inside the recovery point; the stream is closed after it is
		// read.
		try (InputStream in = ((File) DiskSafeFacade.getFsObject(pointer, rp, path)).getData()) {
			return in.readAllBytes();
		}
	}

	static long blocks(TaskExecutionContext tec) {
		long n = 0;
		// Sums the current total blocks over every device in the run's stats.
		for (DataProtectionPolicyDeviceStats d : stats(tec).getDeviceStatsCollection()) {
			n += d.getCurrentTotalBlocks();
		}
		return n;
	}

	static DataProtectionPolicyStats stats(TaskExecutionContext tec) {
		return (DataProtectionPolicyStats) TaskFacade.getTaskExecutionContextData(tec, "dataProtectionPolicyStats");
	}

	@Test
	public void c_backups() throws Exception {
		TaskExecutionContext tec = backup();
		rp1 = stats(tec).getRecoveryPointID();
		assertArrayEquals("first file\n".getBytes(), read(rp1, "/a.txt"));
		assertArrayEquals(new byte[300000], read(rp1, "/b.bin"));
		// The disk's first partition entry as stored in the first recovery point.
		IPartitionEntry part = DiskSafeFacade.getPartitionTableEntries(pointer, rp1, diskId).get(0);
		assertEquals(2048, part.getLbaStart());
		assertEquals(4096, part.getLbaLength());
		long first = blocks(tec);
		List<String> ntfsNames = new ArrayList<String>();
		for (FileSystemEntry e : DiskSafeFacade.getDirectoryEntries(pointer, rp1, "/ntfs")) {
			ntfsNames.add(e.getFilePath());
		}
		assertTrue(ntfsNames.toString(), ntfsNames.contains("a.txt") && ntfsNames.contains("c.bin"));
		assertArrayEquals(pattern(), read(rp1, "/ntfs/c.bin"));

		Files.write(new java.io.File(dir, "a2").toPath(), "changed file\n".getBytes());
		run("debugfs", "-w", "-R", "rm a.txt", vol.getPath());
		// a.txt is replaced in the volume through debugfs between the two backups.
		run("debugfs", "-w", "-R", "write " + new java.io.File(dir, "a2") + " a.txt", vol.getPath());
		tec = backup();
		rp2 = stats(tec).getRecoveryPointID();
		assertArrayEquals("changed file\n".getBytes(), read(rp2, "/a.txt"));
		// The first recovery point still holds the old contents.
		assertArrayEquals("first file\n".getBytes(), read(rp1, "/a.txt"));
		// The first backup copied over 1000 blocks; the second, after one small file change, fewer
		// than 20.
		assertTrue(first + " then " + blocks(tec), first > 1000 && blocks(tec) < 20);
	}

	@Test
	public void d_fileRestore() throws Exception {
		java.io.File out = new java.io.File(dir, "restored");
		FileRestoreSpec spec = new FileRestoreSpec();
		spec.setRecoveryPointID(rp2);
		spec.setBasePath("/");
		spec.setChildTokens(java.util.Arrays.asList("a.txt", "b.bin"));
		spec.setUseAlternateLocation(true);
		spec.setAlternateLocation(out.getPath());
		spec.setOverWriteExisting(true);
		spec.setEncryptNetwork(false);
		spec.setRestoringNTFSDACLs(false);
		spec.setRestoringNTFSSACLs(false);
		// Restores a.txt and b.bin from the second recovery point into the restored folder,
		// overwriting.
		TaskFacade.scheduleRestore(agent, pointer, spec);
		TaskExecutionContext tec = await(FileRestoreTask.class);
		assertEquals(alerts(tec).toString(), TaskState.FINISHED, tec.getState());
		assertArrayEquals("changed file\n".getBytes(), Files.readAllBytes(new java.io.File(out, "a.txt").toPath()));
		assertArrayEquals(new byte[300000], Files.readAllBytes(new java.io.File(out, "b.bin").toPath()));
	}

	@Test
	public void e_bareMetalRestore() throws Exception {
		BareMetalRestoreSpec spec = new BareMetalRestoreSpec();
		spec.setDiskSafePointer(pointer);
		spec.setRecoveryPointID(rp2);
		// The ext4 volume's id maps to the target image.
		spec.setFilesystemMapping(java.util.Collections.singletonMap(volId, target.getPath()));
		spec.setPostRestoreActions(new HashSet<BareMetalPostRestoreWorker.PostRestoreAction>());
		// an agent that can't be reached: the restore stops there
		try (ServerSocket closed = new ServerSocket(0)) {
			spec.setAlternateHostname("127.0.0.1");
			// The port is closed once the try block ends, so nothing listens on it.
			spec.setAlternatePort(closed.getLocalPort());
		}
		TaskFacade.scheduleBareMetalRestore(spec);
		TaskExecutionContext tec = await(BareMetalRestoreTask.class);
		// Unreachable, the run ends in ERROR with the connect-failed alert as its only alert.
		assertEquals(TaskState.ERROR, tec.getState());
		assertEquals(Arrays.asList(BaseAgentTask.CONNECT_AGENT_FAILED_ALERT), alerts(tec));
		// With no alternate hostname the same spec is scheduled again and this time runs without
		// alerts.
		spec.setAlternateHostname(null);
		TaskFacade.scheduleBareMetalRestore(spec);
		tec = await(BareMetalRestoreTask.class);
		assertEquals(alerts(tec).toString(), 0, alerts(tec).size());
		// e2fsck -fn checks the restored filesystem without changing it.
		run("e2fsck", "-fn", target.getPath());
		java.io.File a = new java.io.File(dir, "a.bmr");
		// debugfs dumps a.txt from the target, which must hold the second backup's contents.
		run("debugfs", "-R", "dump a.txt " + a, target.getPath());
		assertArrayEquals("changed file\n".getBytes(), Files.readAllBytes(a.toPath()));
	}

	@Test
	public void f_partitionTableRestore() throws Exception {
		// Zeroes the disk's first 512-byte sector, erasing its partition table.
		run("dd", "if=/dev/zero", "of=" + disk, "bs=512", "count=1", "conv=notrunc");
		// sfdisk's output, with errors merged in and failure ignored, must no longer show any
		// partition start.
		assertFalse(run("sh", "-c", "sfdisk -d " + disk + " 2>&1 || true").contains("start="));
		// The partition table comes back from the first recovery point.
		AgentFacade.restorePartitionTables(agent, pointer, rp1, diskId, disk.getPath());
		assertTrue(run("sfdisk", "-d", disk.getPath()).matches("(?s).*start=\\s*2048, size=\\s*4096, type=83.*"));
	}

	@Test
	public void g_mergeAndVacuum() throws Exception {
		// Merges the first recovery point away; reading from it afterwards must fail.
		DiskSafeFacade.mergeRecoveryPoints(pointer, java.util.Arrays.asList(rp1));
		TaskExecutionContext tec = await(MergeRecoveryPointsTask.class);
		assertEquals(alerts(tec).toString(), 0, alerts(tec).size());
		try {
			read(rp1, "/a.txt");
			fail("merged away");
		} catch (Exception expected) {
		}
		// Vacuum runs after the merge, and the second recovery point must still read the same.
		TaskFacade.scheduleVacuum(pointer);
		tec = await(VacuumTask.class);
		assertEquals(alerts(tec).toString(), 0, alerts(tec).size());
		assertArrayEquals("changed file\n".getBytes(), read(rp2, "/a.txt"));
		assertArrayEquals(new byte[300000], read(rp2, "/b.bin"));
	}
}
