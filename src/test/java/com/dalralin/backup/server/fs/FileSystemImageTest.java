/*
 * Builds filesystem images at test time with the system's mkfs and related tools, then reads them
 * back through the project's Ext4, NTFS and ReiserFS readers over RawBlockIO. Helpers create a
 * sparse file with two small writes, look names up in the image's root directory, read a stream to
 * its end and compare a result with the sparse file's expected bytes. The ext4 test checks a plain
 * file, a symlink, the sparse file and a preallocated file; the NTFS test checks a compressed
 * sparse file, a reread after seek and a security descriptor. The ReiserFS test only opens the
 * image and its root, and a zero-filled image must fail with an invalid superblock magic.
 */
package com.dalralin.backup.server.fs;

import static org.junit.Assert.*;

import com.dalralin.SystemTools;
import com.dalralin.backup.server.fs.ext4.Ext4FileSystem;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;
import com.dalralin.backup.server.fs.io.RawBlockIO;
import com.dalralin.backup.server.fs.ntfs.NtfsFileSystem;
import com.dalralin.backup.server.fs.ntfs.NtfsInode;
import com.dalralin.backup.server.fs.reiserfs.ReiserFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads images made at test time by the system's mkfs tools.
 */
public class FileSystemImageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 200 KiB: 204800 bytes.
	 */
	private static final int SPARSE_SIZE = 200 * 1024;

	/** runs an image tool, skipping the test if it is not installed */
	static void run(String... cmd) throws Exception {
		// The tool name is resolved through SystemTools.tool before it runs.
		cmd[0] = SystemTools.tool(cmd[0]);
		SystemTools.run(cmd);
	}

	/** a file with data at 0 and at 64K, holes between and after */
	java.io.File sparseFile() throws Exception {
		java.io.File f = tmp.newFile("sparse");
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// "head" at offset 0 and "mid" at 65536; setLength then extends the file to 204800
			// bytes without writing the rest.
			raf.write("head".getBytes());
			raf.seek(64 * 1024);
			raf.write("mid".getBytes());
			raf.setLength(SPARSE_SIZE);
		}
		return f;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Reads until -1, so the result is the whole remaining stream.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static FsObject lookup(FileSystem fs, String name) throws Exception {
		// Only the root directory is searched; the name must be an entry directly under it.
		Map<String, InodePtr> root = ((Directory) fs.getObject(fs.getInode(fs.getRootDir()))).getInodePtrMap();
		// On failure the message lists the names the root does hold.
		assertTrue(name + " in " + root.keySet(), root.containsKey(name));
		return fs.getObject(fs.getInode(root.get(name)));
	}

	static void assertSparse(byte[] data) {
		// Expected: 204800 zero bytes except "head" at 0 and "mid" at 65536.
		byte[] expected = new byte[SPARSE_SIZE];
		System.arraycopy("head".getBytes(), 0, expected, 0, 4);
		System.arraycopy("mid".getBytes(), 0, expected, 64 * 1024, 3);
		assertEquals(SPARSE_SIZE, data.length);
		assertTrue(Arrays.equals(expected, data));
	}

	@Test
	public void readsExt4Image() throws Exception {
		java.io.File dir = tmp.newFolder("src");
		Files.write(dir.toPath().resolve("hello.txt"), "hello ext4\n".getBytes());
		Files.createSymbolicLink(dir.toPath().resolve("link"), java.nio.file.Paths.get("hello.txt"));
		Files.move(sparseFile().toPath(), dir.toPath().resolve("sparse"));
		java.io.File img = new java.io.File(tmp.getRoot(), "ext4.img");
		// blocks 0-7 of prealloc preallocated over the freed blocks of stale: unwritten, they read as zeros
		try (RandomAccessFile raf = new RandomAccessFile(new java.io.File(dir, "prealloc"), "rw")) {
			// Writing "tail" at 8192 makes prealloc 8196 bytes long, with its first 8 KiB never
			// written.
			raf.seek(8 * 1024);
			raf.write("tail".getBytes());
		}
		// 4000 bytes of data, so removing the file frees blocks that then hold old data.
		Files.write(dir.toPath().resolve("stale"), "stale data".repeat(400).getBytes());
		// -d fills a 2 MiB image from the src folder; ^64bit turns off the 64bit feature.
		run("mkfs.ext4", "-q", "-F", "-O", "^64bit", "-d", dir.getPath(), img.getPath(), "2M");
		run("debugfs", "-w", "-R", "rm stale", img.getPath());
		// debugfs edits the image directly: stale is removed, then blocks 0 to 7 of prealloc are
		// allocated, per the comment above.
		run("debugfs", "-w", "-R", "fallocate /prealloc 0 7", img.getPath());

		Ext4FileSystem fs = new Ext4FileSystem();
		fs.open(new RawBlockIO(new RandomAccessFile(img, "r"), 1024));
		try {
			assertEquals("hello ext4\n", new String(read(((File) lookup(fs, "hello.txt")).getData())));
			assertEquals("hello.txt", ((SymLink) lookup(fs, "link")).getLink());
			assertSparse(read(((File) lookup(fs, "sparse")).getData()));
			// Expected prealloc: 8192 zero bytes, then "tail"; old data in its unwritten blocks
			// would break the equality.
			byte[] prealloc = new byte[8 * 1024 + 4];
			System.arraycopy("tail".getBytes(), 0, prealloc, 8 * 1024, 4);
			assertArrayEquals(prealloc, read(((File) lookup(fs, "prealloc")).getData()));
		} finally {
			fs.close();
		}
	}

	@Test
	public void readsNtfsImageWithCompressedFileAndAcl() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "ntfs.img");
		try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
			// An empty 8 MiB file for mkntfs to format.
			raf.setLength(8 * 1024 * 1024);
		}
		// -C: files created in the root are compressed, their zero runs stored as holes
		run("mkntfs", "-q", "-F", "-f", "-C", img.getPath());
		// ntfscp copies the sparse file into the image's root as "sparse".
		run("ntfscp", img.getPath(), sparseFile().getPath(), "sparse");

		NtfsFileSystem fs = new NtfsFileSystem();
		fs.open(new RawBlockIO(new RandomAccessFile(img, "r"), 512));
		try {
			RandomAccessBPInputStream sparse = (RandomAccessBPInputStream) ((File) lookup(fs, "sparse")).getData();
			assertSparse(read(sparse));
			// a stream read to its end reads again after a seek back
			sparse.seek(0);
			assertSparse(read(sparse));
			// mkntfs gives the system files security ids kept in the $Secure file's $SII index root
			assertTrue(fs.isSecureLoaded());
			Map<String, InodePtr> root = ((Directory) fs.getObject(fs.getInode(fs.getRootDir()))).getInodePtrMap();
			// The security descriptor of $UpCase, looked up through its security id.
			byte[] acl = ((NtfsInode) fs.getInode(root.get("$UpCase"))).getAcl().getByteArray();
			assertNotNull(acl);
			// a self-relative security descriptor, revision 1
			assertEquals(1, acl[0]);
			RandomAccessBPInputStream upCase = (RandomAccessBPInputStream) ((File) fs.getObject(fs.getInode(root.get("$UpCase")))).getData();
			byte[] whole = read(upCase);
			upCase.seek(0);
			// A stream read to its end, after seek(0), reads the same bytes again.
			assertArrayEquals(whole, read(upCase));
		} finally {
			fs.close();
		}
	}

	@Test
	public void opensReiserFsImage() throws Exception {
		java.io.File img = new java.io.File(tmp.getRoot(), "reiser.img");
		try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
			// An empty 34 MiB file for mkreiserfs to format.
			raf.setLength(34 * 1024 * 1024);
		}
		// Giving -f twice makes mkreiserfs format without asking.
		run("mkreiserfs", "-q", "-f", "-f", img.getPath());

		ReiserFileSystem fs = new ReiserFileSystem();
		// Unlike the other tests, this one keeps the SuperBlock that open returns and checks it.
		SuperBlock sb = fs.open(new RawBlockIO(new RandomAccessFile(img, "r"), 4096));
		try {
			assertNotNull(sb);
			assertTrue(fs.getObject(fs.getInode(fs.getRootDir())) instanceof Directory);
		} finally {
			fs.close();
		}
	}

	@Test
	public void corruptExt4SuperBlockRaisesFsException() throws Exception {
		java.io.File img = tmp.newFile("corrupt.img");
		try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
			// 64 KiB of zeros, so no superblock has a valid magic number.
			raf.setLength(64 * 1024);
		}
		try {
			new Ext4FileSystem().open(new RawBlockIO(new RandomAccessFile(img, "r"), 1024));
			fail();
		} catch (FsException e) {
			// The reader wraps the magic check's failure in an FsException with its own message.
			assertEquals("Error processing superblock.", e.getMessage());
			assertEquals("Invalid magic.", e.getCause().getMessage());
		}
	}
}
