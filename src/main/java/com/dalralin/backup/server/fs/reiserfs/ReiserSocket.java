/*
 * Marker type for socket inodes; it holds no data.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.Socket;

public class ReiserSocket implements Socket {
}
