/*
 * Regular file object that gives block-pointer streams over its data and slack.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.io.BlockPointerInputStream;

public interface File extends FsObject {
	public BlockPointerInputStream getData() ;
	public BlockPointerInputStream getSlack();
}
