/*
 * Holds a shared default cache size in bytes for the file layer.
 */
package com.dalralin.backup.server.fs.io;

public interface Properties {
  public static final int DEFAULT_FILELAYER_BIO_CACHE_SIZE = 1048576*16; //16MB
}
