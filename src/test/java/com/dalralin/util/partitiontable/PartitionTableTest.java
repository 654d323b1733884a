/*
 * Builds a sparse 4 MB image partitioned by sfdisk or sgdisk, parses it with
 * PartitionTable.parsePartitionTable through a 512-byte sector reader backed by the file or by a
 * map of sectors, and compares a one-line summary of the format and every valid entry with the
 * expected text. The tool name is resolved through SystemTools.tool, and the tool is run through
 * SystemTools.runWithInput.
 */
package com.dalralin.util.partitiontable;

import static org.junit.Assert.*;

import com.dalralin.SystemTools;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Parses partition tables written at test time by sfdisk and sgdisk.
 */
public class PartitionTableTest {
	/**
	 * The rule gives each test a fresh folder, so the fixed name disk.img never meets an image
	 * left by another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a 4 MB disk image partitioned by the tool, skipping the test if it is not installed */
	File disk(String input, String... cmd) throws Exception {
		cmd[0] = SystemTools.tool(cmd[0]);
		File img = new File(tmp.getRoot(), "disk.img");
		try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
			// 4 MB is 8192 sectors of 512 bytes, zero-filled; the expected sector numbers in the
			// tests fit inside it.
			raf.setLength(4 * 1024 * 1024);
		}
		List<String> args = new ArrayList<String>(List.of(cmd));
		// The image path goes last, after the tool's options, where sfdisk and sgdisk take the
		// device.
		args.add(img.getPath());
		SystemTools.runWithInput(input, args.toArray(new String[0]));
		return img;
	}

	static String describe(IPartitionTable table) {
		StringBuilder b = new StringBuilder(table.getPartitionFormat().toString());
		for (IPartitionEntry e : table.getAllValidEntries()) {
			// The end is inclusive, so 2048-4095 has a length of 2048.
			b.append(' ').append(e.getLbaStart()).append('-').append(e.getLbaEnd()).append(':').append(e.getLbaLength())
					.append(':').append(e.getTypeNumber()).append(':').append(e.getFriendlyType());
		}
		return b.toString();
	}

	@Test
	public void parsesMbrWithLogicalPartition() throws Exception {
		// The type 5 line is an extended partition over 4096..8191; the type 7 line falls inside
		// it, so it becomes a logical partition at 6144.
		File img = disk("label: dos\nstart=2048, size=2048, type=83\nstart=4096, size=4096, type=5\nstart=6144, size=1024, type=7\n",
				"sfdisk", "-q");
		try (RandomAccessFile raf = new RandomAccessFile(img, "r")) {
			IPartitionTable table = PartitionTable.parsePartitionTable(new FileSectorReader(raf, 512));
			assertEquals("MBR 2048-4095:2048:83:Linux 4096-8191:4096:05:Extended 6144-7167:1024:07:HPFS/NTFS",
					describe(table));
		}
	}

	@Test
	public void parsesGptFromBackedUpSectors() throws Exception {
		// partition 9 sits in the second sector of the entry array
		File img = disk(null, "sgdisk", "-n", "1:2048:+1M", "-t", "1:8300", "-n", "9:4096:6143", "-t", "9:0700");
		// the sectors a partition table backup keeps: the protective MBR, the header and the entry array
		Map<Long, byte[]> sectors = new HashMap<Long, byte[]>();
		try (RandomAccessFile raf = new RandomAccessFile(img, "r")) {
			FileSectorReader r = new FileSectorReader(raf, 512);
			// Sectors 0 to 33 are the protective MBR, the GPT header in sector 1 and the entry
			// array in 2 to 33. The map holds nothing else, so nothing from the disk's end is
			// available to the parse.
			for (long s = 0; s < 34; s++) {
				sectors.put(s, r.getSector(s));
			}
		}
		IPartitionTable table = PartitionTable.parsePartitionTable(new MapSectorReader(sectors, 512));
		// +1M from 2048 is 2048 sectors, ending at 4095; sgdisk's 8300 and 0700 are its short
		// codes for the two type GUIDs shown.
		assertEquals("GPT 2048-4095:2048:0FC63DAF-8483-4772-8E79-3D69D8477DE4:Linux filesystem"
				+ " 4096-6143:2048:EBD0A0A2-B9E5-4433-87C0-68B6B72699C7:Microsoft basic data", describe(table));
	}

	@Test
	public void protectiveMbrWithoutGptHeaderGivesNoTable() throws Exception {
		// A lone type ee entry is a protective MBR. With no GPT header behind it, the parse must
		// give null rather than an MBR table.
		File img = disk("label: dos\nstart=1, type=ee\n", "sfdisk", "-q");
		try (RandomAccessFile raf = new RandomAccessFile(img, "r")) {
			assertNull(PartitionTable.parsePartitionTable(new FileSectorReader(raf, 512)));
		}
	}
}
