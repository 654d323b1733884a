package com.dalralin.backup.server.disksafe.metadata;

import static org.junit.Assert.*;

import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSector;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.util.partitiontable.IPartitionEntry;
import com.dalralin.util.partitiontable.MapSectorReader;
import com.dalralin.util.partitiontable.PartitionTable;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Disk safes as the server uses them: created, opened and closed through
 * DiskSafeManager, recovery points written from an ext4 image's blocks the
 * way a backup writes them, then browsed.
 */
public class DiskSafeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int BS = 1024;
	private final DiskSafeManager dsm = DiskSafeManager.getInstance();
	private File ds;
	private DiskSafeMetaData md;

	@Before
	public void setUp() throws Exception {
		ds = new File(tmp.getRoot(), "ds");
		md = dsm.createDiskSafe(ds, EncryptionType.NONE);
	}

	@After
	public void tearDown() throws Exception {
		if (md != null) {
			dsm.returnDiskSafe(ds, md);
		}
		dsm.closeDiskSafe(ds);
	}

	@ClassRule
	public static TemporaryFolder derbyHome = new TemporaryFolder();
	private static boolean ownDerbyHome;

	/** keeps derby.log out of the working directory when no one set Derby's home yet */
	@BeforeClass
	public static void derbyHome() {
		if (System.getProperty("derby.system.home") == null) {
			System.setProperty("derby.system.home", derbyHome.getRoot().getPath());
			ownDerbyHome = true;
		}
	}

	/** shuts the Derby engine down, so that the next test class to boot it sets its system home */
	@AfterClass
	public static void shutdownDerby() {
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException e) {
			// XJ015: the engine was shut down
		}
		if (ownDerbyHome) {
			System.clearProperty("derby.system.home");
		}
	}

	private void reopen() throws Exception {
		dsm.returnDiskSafe(ds, md);
		md = null;
		dsm.closeDiskSafe(ds);
		md = dsm.openDiskSafe(ds);
	}

	/** an ext4 image holding hello.txt with the given text */
	private byte[] ext4(String text) throws Exception {
		File src = tmp.newFolder();
		Files.write(src.toPath().resolve("hello.txt"), text.getBytes());
		File img = tmp.newFile();
		String mkfs = "/usr/sbin/mkfs.ext4";
		Assume.assumeTrue(new File(mkfs).canExecute());
		Process p = new ProcessBuilder(mkfs, "-q", "-F", "-O", "^64bit", "-b", "1024", "-d", src.getPath(),
				img.getPath(), "1M").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return Files.readAllBytes(img.toPath());
	}

	/** backs the image up into a new point, writing only the blocks that differ from previous */
	private long backup(byte[] image, byte[] previous, CompressionType comp) throws Exception {
		RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		HashSet<String> mounts = new HashSet<String>(Arrays.asList("/"));
		long n = image.length / BS;
		BlockWriter w = rp.startAddMember("sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3,
				(long) image.length, "/dev/sda1", null, new FileSystemProperties(BS, n, n, mounts),
				previous == null ? RecoveryPointMembership.BackupType.SEED
						: RecoveryPointMembership.BackupType.CHECKSUM, null);
		for (int i = 0; i < n; i++) {
			byte[] b = Arrays.copyOfRange(image, i * BS, (i + 1) * BS);
			if (previous != null && Arrays.equals(b, Arrays.copyOfRange(previous, i * BS, (i + 1) * BS))) {
				continue;
			}
			byte[] data = b;
			if (comp == CompressionType.ZLIB) {
				Deflater d = new Deflater();
				d.setInput(b);
				d.finish();
				byte[] out = new byte[2 * BS];
				data = Arrays.copyOf(out, d.deflate(out));
				d.end();
			}
			w.getRecoveryPointWriter().insertChangedBlock(
					new Block(i, comp, false, data, MessageDigest.getInstance("MD5").digest(b)));
		}
		w.getRecoveryPointWriter().insertAllocatedExtent(0, n);
		rp.finishAddNewMember(true, "sda1", w, null);
		rp.backupFinished();
		rp.save();
		assertFalse(md.cleanupRecoveryPoint(rp.getId(), true));
		rp.close();
		return rp.getId();
	}

	private String readHello(long rpid) throws Exception {
		RecoveryPoint rp = md.openRecoveryPointForReading(rpid);
		FsObject f;
		try {
			Directory root = (Directory) rp.openFSObject(RecoveryPoint.tokenizePath("/"));
			assertTrue(root.getInodePtrMap().containsKey("hello.txt"));
			f = rp.openFSObject(RecoveryPoint.tokenizePath("/hello.txt"));
		} finally {
			rp.close();
		}
		// still readable once the point is closed, as DiskSafeFacade.getFsObject hands it out
		return new String(((com.dalralin.backup.server.fs.File) f).getData().readAllBytes());
	}

	@Test
	public void settingsAndDevicesSurviveReopen() throws Exception {
		md.mergeSettings(CompressionType.ZLIB, 6, false, true, false, "safe", null, null, null, null, null);
		md.addDevice("sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3, false);
		try {
			md.addDevice("sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3, false);
			fail("added twice");
		} catch (MetaDataException e) {
			assertEquals(DiskSafeMetaData.DEVICE_ALREADY_EXISTS, e.getMsgKey());
		}
		reopen();
		assertEquals(Integer.valueOf(6), md.getCompLevel());
		assertEquals("safe", md.getLastKnownDiskSafeName());
		assertFalse(md.getBackupAllFoundDevices());
		assertEquals(1, md.getNonremovedDevices().size());
		md.removeDevice("sda1");
		assertTrue(md.getNonremovedDevices().isEmpty());
	}

	@Test
	public void destroyOnlyWhenNotInUse() throws Exception {
		try {
			dsm.destroyDiskSafe(ds);
			fail("destroyed while in use");
		} catch (MetaDataException e) {
			assertEquals(DiskSafeManager.CANT_DELETE_WHILE_IN_USE, e.getMsgKey());
		}
		dsm.returnDiskSafe(ds, md);
		md = null;
		dsm.destroyDiskSafe(ds);
		assertFalse(ds.exists());
	}

	@Test
	public void recoveryPointsOfAnExt4Image() throws Exception {
		byte[] one = ext4("first version\n");
		byte[] two = ext4("second version, longer\n");
		long rp1 = backup(one, null, CompressionType.ZLIB);
		long rp2 = backup(two, one, CompressionType.NONE);
		assertEquals("first version\n", readHello(rp1));
		assertEquals("second version, longer\n", readHello(rp2));

		RecoveryPoint rp = md.openRecoveryPointForReading(rp1);
		rp.setAsLocked();
		rp.close();
		assertEquals(RecoveryPoint.RecoveryPointState.LOCKED, md.getRecoveryPoint(rp1).getState());
		rp = md.openRecoveryPointForReading(rp1);
		rp.setAsUnlocked();
		rp.close();

		DiskSafeSizeStats before = md.getSizeStats();
		rp = md.openRecoveryPointForDeleting(rp1);
		rp.deleteMembership("sda1", null, null, null);
		rp.setAsDeleted();
		rp.close();
		assertEquals(Long.valueOf(1), md.getRecoveryPointCount());
		assertTrue(md.getSizeStats().getBlocksInDiskSafe() < before.getBlocksInDiskSafe());
		reopen();
		assertEquals("second version, longer\n", readHello(rp2));
		try {
			md.openRecoveryPointForReading(rp1);
			fail("deleted point opened");
		} catch (MetaDataException e) {
			assertEquals(DiskSafeMetaData.RECOVERY_POINT_NOT_FOUND, e.getMsgKey());
		}
	}

	@Test
	public void quickLZBlocksCannotBeBrowsed() throws Exception {
		long rp1 = backup(ext4("x\n"), null, CompressionType.QUICKLZ);
		try {
			readHello(rp1);
			fail("read QUICKLZ blocks");
		} catch (MetaDataException e) {
			assertEquals(RecoveryPoint.COULD_NOT_OPEN_FILE_SYSTEM, e.getMsgKey());
		}
	}

	@Test
	public void partitionTableFromStoredSectors() throws Exception {
		byte[] mbr = new byte[512];
		mbr[446 + 4] = (byte) 0x83; // Linux
		mbr[446 + 8] = 2048 & 0xff;
		mbr[446 + 9] = (byte) (2048 >> 8);
		mbr[446 + 12] = 0x00;
		mbr[446 + 13] = 0x10; // 4096 sectors
		mbr[510] = 0x55;
		mbr[511] = (byte) 0xaa;
		RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		SectorWriter w = rp.startAddPartitionTableMember("sda", Device.DeviceType.DISK, Device.ContentType.MBR,
				8192L * 512, "/dev/sda", new DiskInfo("serial", 512, 8192L), null,
				RecoveryPointMembership.BackupType.PARTITION_TABLE);
		w.startTransaction();
		w.addSector(0, mbr);
		w.close(true);
		rp.memberComplete(true, "sda", null);
		rp.backupFinished();
		rp.save();
		rp.close();
		reopen();
		rp = md.openRecoveryPointForReading(rp.getId());
		RecoveryPointMembership m = rp.getRecoveryPointMembership(md.getDevice("sda"));
		rp.close();
		Map<Long, byte[]> sectors = new HashMap<Long, byte[]>();
		for (DiskSector s : md.getDiskSectors(m)) {
			sectors.put(s.getSectorNum(), s.getData());
		}
		List<IPartitionEntry> entries = new ArrayList<IPartitionEntry>(
				PartitionTable.parsePartitionTable(new MapSectorReader(sectors, 512)).getAllValidEntries());
		assertEquals(1, entries.size());
		assertEquals(2048, entries.get(0).getLbaStart());
		assertEquals(4096, entries.get(0).getLbaLength());
	}
}
