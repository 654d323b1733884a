/*
 * Marks a socket entry with a Socket type that carries no data or behaviour.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.Socket;

public class Ext4Socket implements Socket {

}
