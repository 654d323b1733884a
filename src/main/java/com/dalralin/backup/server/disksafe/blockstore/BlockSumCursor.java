package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Walks the block sums of a recovery point in block order.
 */
public class BlockSumCursor implements CloseableIterator<BlockChecksum> {
    private final long rpid;
    private final PreparedStatement pstmt;
    private final ResultSet rs;
    private boolean finished = false;

    public BlockSumCursor(long rpid, PreparedStatement pstmt, ResultSet rs) {
        this.rpid = rpid;
        this.pstmt = pstmt;
        this.rs = rs;
    }

    /**
     * Returns the next block sum, or null when there are no more.
     */
    public BlockChecksum next() throws BlockStoreException {
        if (finished) {
            return null;
        }
        try {
            if (rs.next()) {
                return new BlockChecksum(rs.getLong(1), rs.getBytes(2));
            }
        } catch (SQLException e) {
            close();
            throw new BlockStoreException(e, SqliteBlockStore.blockSumsError, rpid);
        }
        close();
        return null;
    }

    public boolean isFinished() {
        return finished;
    }

    public void close() {
        finished = true;
        try {
            rs.close();
            pstmt.close();
        } catch (SQLException e) {
            // nothing more to read
        }
    }
}
