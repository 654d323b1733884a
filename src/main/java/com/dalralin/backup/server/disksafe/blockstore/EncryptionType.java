package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the blocks of a block store are encrypted.
 */
public enum EncryptionType {
    NONE,
    AES
}
