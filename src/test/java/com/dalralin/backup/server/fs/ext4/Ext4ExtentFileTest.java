package com.dalralin.backup.server.fs.ext4;

import static org.junit.Assert.*;

import com.dalralin.backup.server.fs.FsException;

import org.junit.Test;

public class Ext4ExtentFileTest {

	@Test
	public void extentBehindTheLastOneIsRefused() throws Exception {
		Ext4ExtentFile file = new Ext4ExtentFile(new Ext4SuperBlock(), 8 * 1024, null);
		file.addExtent(4, 100, 2);
		try {
			file.addExtent(5, 200, 1);
			fail();
		} catch (FsException e) {
			assertEquals("File contains non-incrementing logical block numbers in extent entries (min 6, was 5)",
					e.getMessage());
		}
	}
}
