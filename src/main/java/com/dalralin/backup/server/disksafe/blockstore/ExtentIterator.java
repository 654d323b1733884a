/*
 * Turns an open query over a recovery point's allocated extents into a pull iterator: each next
 * reads one row as an Extent from its first two columns. The statement and result set are closed
 * when rows run out, on a read error, or on close.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.Extent;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Walks the allocated extents of a recovery point in block order.
 */
public class ExtentIterator {
    @I18NMessage("Failed to read the allocated extents of recovery point {0}")
    public static final String READ_EXTENTS_ERROR = "Errors.Main.blockstore-read-extents-error";

    private final long rpid;
    private final PreparedStatement pstmt;
    private final ResultSet rs;
    private boolean finished = false;

    public ExtentIterator(long rpid, PreparedStatement pstmt, ResultSet rs) {
        this.rpid = rpid;
        this.pstmt = pstmt;
        this.rs = rs;
    }

    /**
     * Returns the next extent, or null when there are no more.
     */
    public Extent next() throws BlockStoreException {
        // After close, next returns null without touching the closed result set.
        if (finished) {
            return null;
        }
        try {
            if (rs.next()) {
                return new Extent(rs.getLong(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            // Closes before rethrowing so a failed read still releases the statement and result
            // set.
            close();
            throw new BlockStoreException(e, READ_EXTENTS_ERROR, rpid);
        }
        close();
        return null;
    }

    public boolean finished() {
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
