package com.dalralin.backup.server.facade;

import static org.junit.Assert.*;

import com.dalralin.EventServiceWrapper;
import com.dalralin.backup.server.cache.DiskSafeCacheEntry;
import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.BlockWriter;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.SectorWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.partitiontable.IPartitionEntry;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Disk safes through DiskSafeFacade as the server uses them: created, opened,
 * closed and deleted, recovery points written from an ext4 image's blocks the
 * way a backup writes them, then browsed.
 */
public class DiskSafeFacadeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int BS = 1024;
	private final DiskSafeManager dsm = DiskSafeManager.getInstance();
	private DiskSafePointer ptr;

	@BeforeClass
	public static void startDatabase() throws Exception {
		OMTestDatabase.start();
		// started once per test run: EventQueues keeps the queues on the broker's session
		if (!EventServiceWrapper.getInstance().isStarted()) {
			EventServiceWrapper.getInstance().start();
		}
	}

	@Before
	public void setUp() throws Exception {
		ptr = new DiskSafePointer();
		ptr.setDiskSafePath(new File(tmp.getRoot(), "ds").getPath());
		ptr.setDescription("safe");
		DiskSafeFacade.createDiskSafe(ptr, EncryptionType.NONE, CompressionType.ZLIB, 6, false, true, false, null,
				null);
	}

	@After
	public void tearDown() throws Exception {
		dsm.closeDiskSafe(ptr.getDiskSafeFile());
	}

	private static String key(Throwable e) {
		return ((LocalizedException) e).getMsgKey();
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

	/** backs the image up into a new point as the backup worker does, writing only the blocks that differ from previous */
	private long backup(byte[] image, byte[] previous, CompressionType comp) throws Exception {
		DiskSafeMetaData md = dsm.openDiskSafe(ptr.getDiskSafeFile());
		try {
			RecoveryPoint rp = md.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
			long n = image.length / BS;
			BlockWriter w = rp.startAddMember("sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3,
					(long) image.length, "/dev/sda1", null,
					new FileSystemProperties(BS, n, n, new HashSet<String>(Arrays.asList("/"))),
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
		} finally {
			dsm.returnDiskSafe(ptr.getDiskSafeFile(), md);
		}
	}

	private String readHello(long rpid) throws Exception {
		List<String> names = new ArrayList<String>();
		for (FileSystemEntry e : DiskSafeFacade.getDirectoryEntries(ptr, rpid, "/")) {
			names.add(e.getFilePath());
		}
		assertTrue(names.toString(), names.contains("hello.txt"));
		com.dalralin.backup.server.fs.File f = (com.dalralin.backup.server.fs.File) DiskSafeFacade.getFsObject(ptr,
				rpid, "/hello.txt");
		return new String(f.getData().readAllBytes());
	}

	private RecoveryPoint.RecoveryPointState state(long rpid) throws Exception {
		DiskSafeMetaData md = dsm.openDiskSafe(ptr.getDiskSafeFile());
		try {
			return md.getRecoveryPoint(rpid).getState();
		} finally {
			dsm.returnDiskSafe(ptr.getDiskSafeFile(), md);
		}
	}

	@Test
	public void createOpenCloseAndDelete() throws Exception {
		DiskSafeFacade.addDeviceToDiskSafe(ptr, "sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3, false);
		try {
			DiskSafeFacade.addDeviceToDiskSafe(ptr, "sda1", Device.DeviceType.VOLUME, Device.ContentType.EXT3, false);
			fail("added twice");
		} catch (DiskSafeException e) {
			assertEquals(DiskSafeMetaData.DEVICE_ALREADY_EXISTS, key(e.getCause()));
		}
		DiskSafeFacade.close(ptr);
		ptr = EntityManagerFacade.findPOJO(DiskSafePointer.class, ptr.getId());
		try {
			DiskSafeFacade.getDevicesForDiskSafe(ptr);
			fail("read a closed disk safe");
		} catch (DiskSafeException e) {
			assertEquals(DiskSafeFacade.DISK_SAFE_IS_CLOSED, e.getMsgKey());
		}
		DiskSafeFacade.open(ptr);
		DiskSafeData data = DiskSafeFacade.getDiskSafeData(ptr);
		assertEquals(CompressionType.ZLIB, data.getCompressionType());
		assertEquals(Integer.valueOf(6), data.getCompressionLevel());
		assertEquals(Boolean.FALSE, data.getBackupAllDevices());
		assertEquals(Boolean.TRUE, data.getBackupUnmountedDevices());
		assertEquals(Integer.valueOf(1), data.getDeviceCount());
		DiskSafeFacade.removeDeviceFromDiskSafe(ptr, DiskSafeFacade.getDevicesForDiskSafe(ptr).get(0));
		assertTrue(DiskSafeFacade.getDevicesForDiskSafe(ptr).isEmpty());

		DiskSafeMetaData md = dsm.openDiskSafe(ptr.getDiskSafeFile());
		try {
			DiskSafeFacade.delete(ptr);
			fail("deleted while in use");
		} catch (DiskSafeException e) {
			assertEquals(DiskSafeManager.CANT_DELETE_WHILE_IN_USE, key(e.getCause()));
		}
		dsm.returnDiskSafe(ptr.getDiskSafeFile(), md);
		DiskSafeFacade.delete(ptr);
		assertFalse(ptr.getDiskSafeFile().exists());
		assertNull(EntityManagerFacade.findPOJO(DiskSafePointer.class, ptr.getId()));
	}

	@Test
	public void recoveryPointsOfAnExt4Image() throws Exception {
		byte[] one = ext4("first version\n");
		byte[] two = ext4("second version, longer\n");
		long rp1 = backup(one, null, CompressionType.ZLIB);
		long rp2 = backup(two, one, CompressionType.NONE);
		assertEquals("first version\n", readHello(rp1));
		assertEquals("second version, longer\n", readHello(rp2));

		assertEquals(Integer.valueOf(4), DiskSafeFacade.getDirectoryChildCount(ptr, rp1, "/")); // ., .., hello.txt, lost+found
		DiskSafeFacade.lockRecoveryPoint(ptr, rp1);
		assertEquals(RecoveryPoint.RecoveryPointState.LOCKED, state(rp1));
		DiskSafeFacade.unlockRecoveryPoint(ptr, rp1);
		assertEquals(RecoveryPoint.RecoveryPointState.AVAILABLE, state(rp1));

		DiskSafeMetaData md = dsm.openDiskSafe(ptr.getDiskSafeFile());
		try {
			DiskSafeCacheEntry entry = new DiskSafeCacheEntry(ptr);
			assertTrue(entry.update());
			assertEquals(Long.valueOf(2), entry.getDiskSafeData().getRecoveryPointCount());
			assertFalse(entry.update());
			long blocks = DiskSafeFacade.getSizeData(ptr).getBlocksInDiskSafe();

			// as MergeRecoveryPointWorker deletes a point
			RecoveryPoint rp = md.openRecoveryPointForDeleting(rp1);
			rp.deleteMembership("sda1", null, null, null);
			rp.setAsDeleted();
			rp.close();
			assertTrue(DiskSafeFacade.getSizeData(ptr).getBlocksInDiskSafe() < blocks);
			assertTrue(entry.update());
			assertEquals(Long.valueOf(1), entry.getDiskSafeData().getRecoveryPointCount());
		} finally {
			dsm.returnDiskSafe(ptr.getDiskSafeFile(), md);
		}
		DiskSafeFacade.close(ptr);
		DiskSafeFacade.open(ptr);
		assertEquals("second version, longer\n", readHello(rp2));
		try {
			DiskSafeFacade.getFsObject(ptr, rp1, "/hello.txt");
			fail("deleted point opened");
		} catch (DiskSafeException e) {
			assertEquals(DiskSafeFacade.COULD_NOT_READ_RECOVERY_POINT, e.getMsgKey());
			assertEquals(DiskSafeMetaData.RECOVERY_POINT_NOT_FOUND, key(e.getCause()));
		}
	}

	@Test
	public void quickLZBlocksCannotBeBrowsed() throws Exception {
		long rp1 = backup(ext4("x\n"), null, CompressionType.QUICKLZ);
		try {
			DiskSafeFacade.getFsObject(ptr, rp1, "/hello.txt");
			fail("read QUICKLZ blocks");
		} catch (DiskSafeException e) {
			assertEquals(RecoveryPoint.COULD_NOT_OPEN_FILE_SYSTEM, key(e.getCause()));
		}
	}

	@Test
	public void partitionTableFromStoredSectors() throws Exception {
		byte[] mbr = new byte[512];
		mbr[446 + 4] = (byte) 0x83; // Linux
		mbr[446 + 8] = 2048 & 0xff;
		mbr[446 + 9] = (byte) (2048 >> 8);
		mbr[446 + 13] = 0x10; // 4096 sectors
		mbr[510] = 0x55;
		mbr[511] = (byte) 0xaa;
		DiskSafeMetaData md = dsm.openDiskSafe(ptr.getDiskSafeFile());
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
		dsm.returnDiskSafe(ptr.getDiskSafeFile(), md);
		List<IPartitionEntry> entries = DiskSafeFacade.getPartitionTableEntries(ptr, rp.getId(), "sda");
		assertEquals(1, entries.size());
		assertEquals(2048, entries.get(0).getLbaStart());
		assertEquals(4096, entries.get(0).getLbaLength());
	}
}
