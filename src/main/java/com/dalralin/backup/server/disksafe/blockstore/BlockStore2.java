/*
 * Callers set name, blockSize and encryption, call initialize to open or create the file, then
 * call createStatements to prepare the ten statements that the read and write methods use. Until
 * createStatements has run, those fields are null and the methods fail with a
 * NullPointerException. Each method here that uses a prepared statement is synchronized on the
 * store, so only one thread at a time works on the shared statements. A new recovery point lives
 * in one transaction: createRecoveryPoint turns autocommit off and inserts the row, the Writer
 * adds blocks, checksums and extents, and finishedInsertingBlocks either adds its totals to the
 * header stats and commits, or rolls back.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.BlockBitmap;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

/**
 * A block store over a JDBC connection: the recovery points of one device,
 * each a set of changed blocks (with their checksums) on top of the older
 * points, and the extents allocated in it. The SQL and the store's upkeep
 * come from the subclass.
 */
public abstract class BlockStore2 implements SharedBlockStore, BlockDataSource, BlockStoreTransaction {
    /**
     * Message keys; their {0} and {1} placeholders are filled from the parameters passed to
     * BlockStoreException, in the order given.
     */
    @I18NMessage("Failed to open block store {0}")
    public static final String OPEN_ERROR = "Errors.Main.blockstore-open-error";
    @I18NMessage("Failed to prepare the block store statements")
    public static final String PREPARE_ERROR = "Errors.Main.blockstore-prepare-error";
    @I18NMessage("Failed to close block store {0}")
    public static final String CLOSE_ERROR = "Errors.Main.blockstore-close-error";
    @I18NMessage("Failed to begin a block store transaction")
    public static final String BEGIN_ERROR = "Errors.Main.blockstore-transaction-begin-error";
    @I18NMessage("Failed to commit the block store changes")
    public static final String COMMIT_ERROR = "Errors.Main.blockstore-transaction-commit-error";
    @I18NMessage("Failed to roll back the block store changes")
    public static final String ROLLBACK_ERROR = "Errors.Main.blockstore-transaction-rollback-error";
    @I18NMessage("Failed to read block {1} of recovery point {0}")
    public static final String READ_BLOCK_ERROR = "Errors.Main.blockstore-read-block-error";
    @I18NMessage("Failed to read the checksum of block {1} of recovery point {0}")
    public static final String READ_BLOCK_SUM_ERROR = "Errors.Main.blockstore-read-block-sum-error";
    @I18NMessage("Failed to insert block {1} into recovery point {0}")
    public static final String INSERT_BLOCK_ERROR = "Errors.Main.blockstore-insert-block-error";
    @I18NMessage("Failed to insert an allocated extent into recovery point {0}")
    public static final String INSERT_EXTENT_ERROR = "Errors.Main.blockstore-insert-extent-error";
    @I18NMessage("Failed to read the recovery points of the block store")
    public static final String READ_RECOVERY_POINTS_ERROR = "Errors.Main.blockstore-read-recovery-points-error";
    @I18NMessage("Recovery point {0} is not in the block store")
    public static final String NO_RECOVERY_POINT_ERROR = "Errors.Main.blockstore-no-recovery-point";
    @I18NMessage("Failed to create a recovery point")
    public static final String CREATE_RECOVERY_POINT_ERROR = "Errors.Main.blockstore-create-recovery-point-error";
    @I18NMessage("Failed to encrypt or decrypt block {0}")
    public static final String CIPHER_ERROR = "Errors.Main.blockstore-cipher-error";

    /**
     * Opened by initialize and set to null by close; while a recovery point is being written,
     * autocommit is off on it.
     */
    protected Connection connection;
    protected String name;
    protected int blockSize;
    protected EncryptionType encryption;

    private final String path;
    /**
     * One lock per recovery point id, created on first request and kept for the life of the store;
     * the store's monitor guards the map through getRecoveryPointRWLock.
     */
    private final Map<Long, ReadWriteLock> recoveryPointLocks = new HashMap<Long, ReadWriteLock>();

    /**
     * Prepared once by createStatements from the subclass's SQL and reused for every call, so the
     * parameter positions used below have to match that SQL.
     */
    private PreparedStatement readBlockStmt;
    private PreparedStatement readBlockSumStmt;
    private PreparedStatement insertBlockStmt;
    private PreparedStatement insertChecksumStmt;
    private PreparedStatement insertAllocatedExtentStmt;
    private PreparedStatement newestRecoveryPointStmt;
    private PreparedStatement newerRecoveryPointStmt;
    private PreparedStatement olderRecoveryPointStmt;
    private PreparedStatement insertRecoveryPointStmt;
    private PreparedStatement readRecoveryPointStmt;

    /**
     * SqliteBlockStore passes a bitmap factory; it is not kept, as the static
     * {@linkplain #readBlockBitmap} that SqliteBlockStore calls makes its own.
     */
    protected BlockStore2(String path, BlockBitmapFactory bitmapFactory) {
        this.path = path;
    }

    /**
     * Opens the store's file: loads it when it exists, otherwise creates it
     * with the name, block size and encryption set beforehand.
     */
    protected synchronized void initialize() throws BlockStoreException {
        // Checked before connecting, since connecting to a SQLite path makes the file, which would
        // then look like an existing store.
        boolean exists = new File(path).exists();
        try {
            // The path goes into a jdbc:sqlite URL, so a SQLite JDBC driver must be available to
            // DriverManager.
            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        } catch (SQLException e) {
            throw new BlockStoreException(e, OPEN_ERROR, path);
        }
        if (exists) {
            loadDB();
        } else {
            createDB(name, blockSize, encryption);
        }
    }

    /**
     * Must run after initialize, because it prepares against the open connection.
     */
    protected synchronized void createStatements() throws BlockStoreException {
        try {
            readBlockStmt = connection.prepareStatement(getReadBlockSQL());
            readBlockSumStmt = connection.prepareStatement(getReadBlockSumSQL());
            insertBlockStmt = connection.prepareStatement(getInsertBlockSQL());
            insertChecksumStmt = connection.prepareStatement(getInsertChecksumSQL());
            insertAllocatedExtentStmt = connection.prepareStatement(getInsertAllocatedExtentSQL());
            newestRecoveryPointStmt = connection.prepareStatement(getNewestRecoveryPointSQL());
            newerRecoveryPointStmt = connection.prepareStatement(getNewerRecoveryPointSQL());
            olderRecoveryPointStmt = connection.prepareStatement(getOlderRecoveryPointSQL());
            insertRecoveryPointStmt = connection.prepareStatement(getInsertRecoveryPointSQL());
            readRecoveryPointStmt = connection.prepareStatement(getReadRecoveryPointSQL());
        } catch (SQLException e) {
            // One SQL text that fails to prepare aborts the rest; the statements prepared before
            // it stay assigned.
            throw new BlockStoreException(e, PREPARE_ERROR);
        }
    }

    public synchronized void close() throws BlockStoreException {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new BlockStoreException(e, CLOSE_ERROR, path);
        } finally {
            // The field is nulled even when close throws, so a second close returns at once.
            connection = null;
        }
    }

    public String getName() {
        return name;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public EncryptionType getEncryption() {
        return encryption;
    }

    public synchronized void beginTransaction() throws BlockStoreException {
        try {
            // Turning autocommit off opens the transaction; commitChanges or rollbackChanges turn
            // it back on.
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new BlockStoreException(e, BEGIN_ERROR);
        }
    }

    public synchronized void commitChanges() throws BlockStoreException {
        try {
            connection.commit();
            // Autocommit is turned back on only after a successful commit; if commit throws, the
            // connection stays in manual mode.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new BlockStoreException(e, COMMIT_ERROR);
        }
    }

    public synchronized void rollbackChanges() throws BlockStoreException {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new BlockStoreException(e, ROLLBACK_ERROR);
        }
    }

    /**
     * Reads a block as recovery point rpid sees it: the newest version at or
     * before it, decrypted with the cipher when one is given. Null when the
     * block was never written.
     */
    public IncrementalBlock readBlock(long rpid, long blockNum) throws BlockStoreException {
        return readBlock(rpid, blockNum, null);
    }

    synchronized IncrementalBlock readBlock(long rpid, long blockNum, Cipher c) throws BlockStoreException {
        try {
            // Parameter 1 is the block number and parameter 2 the recovery point id, the order the
            // subclass's read SQL expects.
            readBlockStmt.setLong(1, blockNum);
            readBlockStmt.setLong(2, rpid);
            ResultSet rs = readBlockStmt.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                // The stored int is the CompressionType ordinal written by insertChangedBlock, so
                // reordering the enum changes how stored blocks are read, and an out-of-range
                // value throws ArrayIndexOutOfBoundsException.
                CompressionType compression = CompressionType.values()[rs.getInt(1)];
                boolean encrypted = rs.getBoolean(2);
                byte[] data = rs.getBytes(3);
                // Without a cipher, an encrypted block is returned as stored and still marked
                // encrypted, leaving decryption to the caller.
                if (encrypted && c != null) {
                    data = c.doFinal(data);
                    encrypted = false;
                }
                // The checksum comes from a second query; readBlockSum takes the same monitor
                // again, which Java's intrinsic locks allow.
                return new IncrementalBlock(blockNum, compression, encrypted, data, readBlockSum(rpid, blockNum));
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            // SQL and cipher failures are wrapped with different messages, so the error names the
            // step that failed.
            throw new BlockStoreException(e, READ_BLOCK_ERROR, rpid, blockNum);
        } catch (java.security.GeneralSecurityException e) {
            throw new BlockStoreException(e, CIPHER_ERROR, blockNum);
        }
    }

    public synchronized byte[] readBlockSum(long rpid, long blockNum) throws BlockStoreException {
        try {
            readBlockSumStmt.setLong(1, blockNum);
            readBlockSumStmt.setLong(2, rpid);
            ResultSet rs = readBlockSumStmt.executeQuery();
            try {
                // Null when no checksum row matches.
                return rs.next() ? rs.getBytes(1) : null;
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, READ_BLOCK_SUM_ERROR, rpid, blockNum);
        }
    }

    public void insertChangedBlock(long rpid, Block block) throws BlockStoreException {
        // Without a cipher, the data is stored exactly as given, even when the block is marked
        // encrypted.
        insertChangedBlock(rpid, block, null);
    }

    /**
     * Inserts a changed block into recovery point rpid, encrypting it with
     * the cipher when the block is to be stored encrypted. Returns the bytes
     * stored.
     */
    synchronized long insertChangedBlock(long rpid, Block block, Cipher c) throws BlockStoreException {
        byte[] data = block.getBlockData();
        try {
            // The block's own encrypted flag is written to column 4 as well, which is how
            // readBlock later knows the data must be decrypted.
            if (block.isEncrypted() && c != null) {
                data = c.doFinal(data);
            }
            insertBlockStmt.setLong(1, block.getBlockNum());
            insertBlockStmt.setLong(2, rpid);
            insertBlockStmt.setInt(3, block.getCompressionType().ordinal());
            insertBlockStmt.setBoolean(4, block.isEncrypted());
            // Column 5 holds the length after encryption, which can differ from the block's own
            // size: a 4096-byte block under AES with PKCS5 padding is stored as 4112 bytes.
            insertBlockStmt.setInt(5, data.length);
            insertBlockStmt.setBytes(6, data);
            // The block row and its checksum row are two separate inserts; only the surrounding
            // transaction keeps them together.
            insertBlockStmt.executeUpdate();
            insertChecksumStmt.setLong(1, block.getBlockNum());
            insertChecksumStmt.setLong(2, rpid);
            insertChecksumStmt.setBytes(3, block.getMd5());
            insertChecksumStmt.executeUpdate();
            // The stored size, which the Writer adds up for the header stats.
            return data.length;
        } catch (SQLException e) {
            throw new BlockStoreException(e, INSERT_BLOCK_ERROR, rpid, block.getBlockNum());
        } catch (java.security.GeneralSecurityException e) {
            throw new BlockStoreException(e, CIPHER_ERROR, block.getBlockNum());
        }
    }

    public synchronized void insertAllocatedExtent(long rpid, long start, long length) throws BlockStoreException {
        try {
            // Binds the recovery point id, start and length in that order, as the subclass's
            // extent SQL expects.
            insertAllocatedExtentStmt.setLong(1, rpid);
            insertAllocatedExtentStmt.setLong(2, start);
            insertAllocatedExtentStmt.setLong(3, length);
            insertAllocatedExtentStmt.executeUpdate();
        } catch (SQLException e) {
            throw new BlockStoreException(e, INSERT_EXTENT_ERROR, rpid);
        }
    }

    private synchronized long queryRecoveryPointID(PreparedStatement pstmt, Long rpid) throws BlockStoreException {
        try {
            // The newest-point query takes no parameter, so a null rpid skips binding.
            if (rpid != null) {
                pstmt.setLong(1, rpid);
            }
            ResultSet rs = pstmt.executeQuery();
            try {
                // The result of rs.next is not checked, so the subclass SQL must return a row even
                // when no recovery point matches, so that the lookups can report the negative id
                // described below.
                rs.next();
                return rs.getLong(1);
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, READ_RECOVERY_POINTS_ERROR);
        }
    }

    /**
     * Returns the id of the newest recovery point, negative when there is none.
     */
    public long getNewestRecoveryPointID() throws BlockStoreException {
        return queryRecoveryPointID(newestRecoveryPointStmt, null);
    }

    /**
     * Returns the id of the next newer recovery point, negative when there is none.
     */
    public long getNewerRecoveryPointID(long rpid) throws BlockStoreException {
        return queryRecoveryPointID(newerRecoveryPointStmt, rpid);
    }

    /**
     * Returns the id of the next older recovery point, negative when there is none.
     */
    public long getOlderRecoveryPointID(long rpid) throws BlockStoreException {
        return queryRecoveryPointID(olderRecoveryPointStmt, rpid);
    }

    /**
     * Synchronized so that two callers asking for the same id always get the same lock object.
     */
    public synchronized ReadWriteLock getRecoveryPointRWLock(long rpid) {
        ReadWriteLock lock = recoveryPointLocks.get(rpid);
        if (lock == null) {
            lock = new ReentrantReadWriteLock();
            recoveryPointLocks.put(rpid, lock);
        }
        return lock;
    }

    /**
     * Starts a new recovery point of totalBlockCount blocks within a
     * transaction that the writer's finishedInsertingBlocks ends; blocks to
     * be stored encrypted are encrypted with the cipher.
     */
    public synchronized RecoveryPointWriter createRecoveryPoint(long totalBlockCount, Cipher c) throws BlockStoreException {
        // The transaction begins before the insert, so the new row and every block written later
        // commit or roll back together.
        beginTransaction();
        try {
            insertRecoveryPointStmt.setLong(1, totalBlockCount);
            insertRecoveryPointStmt.executeUpdate();
        } catch (SQLException e) {
            // Rolling back here also turns autocommit back on after a failed insert.
            rollbackChanges();
            throw new BlockStoreException(e, CREATE_RECOVERY_POINT_ERROR);
        }
        // The new id is read back as the newest recovery point, which holds only while ids grow
        // with each insert; the transaction stays open for the Writer to finish.
        return new Writer(getNewestRecoveryPointID(), c);
    }

    /**
     * Opens recovery point rpid for reading; blocks stored encrypted are
     * decrypted with the cipher when one is given.
     */
    public synchronized Md5ChecksumReader openRecoveryPoint(long rpid, Cipher c) throws BlockStoreException {
        long totalBlockCount;
        try {
            readRecoveryPointStmt.setLong(1, rpid);
            ResultSet rs = readRecoveryPointStmt.executeQuery();
            try {
                if (!rs.next()) {
                    // This exception is not a SQLException, so it passes through the catch below
                    // unchanged.
                    throw new BlockStoreException(NO_RECOVERY_POINT_ERROR, rpid);
                }
                totalBlockCount = rs.getLong(1);
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(e, READ_RECOVERY_POINTS_ERROR);
        }
        // The reader gets this store, the point's total block count and the cipher, which may be
        // null.
        return new Md5ChecksumReader(this, rpid, totalBlockCount, c);
    }

    /**
     * Takes deleted blocks off the header stats.
     */
    protected synchronized void deletedBlocks(long count, long bytes) throws BlockStoreException {
        // Counts are negated so that one updateHeaderStats call covers both adding and removing:
        // deleting 10 blocks of 40960 bytes passes -10 and -40960.
        updateHeaderStats(-count, -bytes);
    }

    /**
     * The block bitmap of a recovery point: its allocated extents.
     */
    public static BlockBitmap readBlockBitmap(RecoveryPointReader reader) throws BlockStoreException {
        // The bitmap's length is the recovery point's total block count, so blocks beyond it read
        // as free.
        return new BlockBitmapFactory().createBlockBitmap(reader.getExtentTree(), reader.getTotalBlockCount());
    }

    /**
     * Of the SQL getters below, createStatements prepares ten; the read allocation extent and
     * table create and drop texts are left for the subclass to use.
     */
    protected abstract String getReadBlockSQL();
    protected abstract String getReadBlockSumSQL();
    protected abstract String getReadAllocationExtentSQL();
    protected abstract String getInsertBlockSQL();
    protected abstract String getInsertChecksumSQL();
    protected abstract String getInsertAllocatedExtentSQL();
    protected abstract String getCreateBlockTableSQL();
    protected abstract String getCreateAllocationTableSQL();
    protected abstract String getDropAllocationTableSQL();
    protected abstract String getNewestRecoveryPointSQL();
    protected abstract String getNewerRecoveryPointSQL();
    protected abstract String getOlderRecoveryPointSQL();
    protected abstract String getInsertRecoveryPointSQL();
    protected abstract String getReadRecoveryPointSQL();

    /**
     * Called by initialize only for a new file, with the fields that were set before it.
     */
    protected abstract void createDB(String name, int blockSize, EncryptionType encryptionType) throws BlockStoreException;
    protected abstract void loadDB() throws BlockStoreException;
    /**
     * Receives changes in block count and stored bytes, positive when a point is committed and
     * negative when blocks are deleted.
     */
    protected abstract void updateHeaderStats(long countDelta, long size) throws BlockStoreException;
    public abstract long getFreeListCount() throws BlockStoreException;
    public abstract long getPageCount() throws BlockStoreException;
    public abstract long getPageSize() throws BlockStoreException;
    public abstract boolean destroy() throws BlockStoreException;
    public abstract void deleteRecoveryPoint(long rpid, Cipher c, BlockStoreSignal blockStoreSignal,
            DeleteProgressListener deleteProgressListener) throws BlockStoreException, InterruptedException;
    public abstract VacuumHandle2 startVacuum(int minFreePageCount) throws BlockStoreException;
    protected abstract BlockSumCursor readAllBlockSums(long rpid) throws BlockStoreException;
    @Deprecated
    protected abstract ResultSet oldReadAllBlockSums(long rpid) throws BlockStoreException;
    protected abstract ExtentIterator readAllocationExtents(long rpid) throws BlockStoreException;

    /**
     * Writes the changed blocks and allocated extents of a new recovery point.
     */
    private class Writer implements RecoveryPointWriter {
        /**
         * The counters total what this writer stored, and they go into the header stats at commit.
         */
        private final long rpid;
        private final Cipher cipher;
        private long blockCount = 0;
        private long blockBytes = 0;

        Writer(long rpid, Cipher cipher) {
            this.rpid = rpid;
            this.cipher = cipher;
        }

        public long getRecoveryPointID() {
            return rpid;
        }

        public void insertChangedBlock(Block block) throws BlockStoreException {
            // Adds the stored byte count, which is measured after encryption rather than on the
            // block's raw data.
            blockBytes += BlockStore2.this.insertChangedBlock(rpid, block, cipher);
            blockCount++;
        }

        public void insertAllocatedExtent(long offset, long length) throws BlockStoreException {
            BlockStore2.this.insertAllocatedExtent(rpid, offset, length);
        }

        /**
         * The header stats are updated before commitChanges, so if that update throws, the commit
         * does not run and the transaction is left as it is.
         */
        public void finishedInsertingBlocks(boolean commit) throws BlockStoreException {
            if (commit) {
                updateHeaderStats(blockCount, blockBytes);
                commitChanges();
            } else {
                // On rollback the counters are dropped and the header stats stay unchanged.
                rollbackChanges();
            }
        }
    }
}
