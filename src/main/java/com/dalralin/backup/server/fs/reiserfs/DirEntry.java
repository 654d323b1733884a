package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

/**
 * One directory entry: a 16-byte head inside a directory item, plus the name bytes it points to.
 */
public class DirEntry  {
    @I18NMessage("Error parsing filename")
    public static final String ERROR_PARSING_FILENAME = "Errors.Blockstore.error-parsing-filename";  //$NON-NLS-1$
    protected long hash;
    protected long parentDirId;
    protected long objectId;
    protected int location;
    protected int state;
    protected String name;

    /**
     * Size of one entry head; entry n starts n * 16 bytes into the item.
     */
    private int dirhsize = 16;

    /**
     * @return the hash
     */
    public long getHash() {
        return hash;
    }

    /**
     * @param hash the hash to set
     */
    public void setHash(long hash) {
        this.hash = hash;
    }

    /**
     * @return the parentDirId
     */
    public long getParentDirId() {
        return parentDirId;
    }

    /**
     * @param parentDirId the parentDirId to set
     */
    public void setParentDirId(long parentDirId) {
        this.parentDirId = parentDirId;
    }

    /**
     * @return the objectId
     */
    public long getObjectId() {
        return objectId;
    }

    /**
     * @param objectId the objectId to set
     */
    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    /**
     * @return the location
     */
    public int getLocation() {
        return location;
    }

    /**
     * @param location the location to set
     */
    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * @return the state
     */
    public int getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * offset is the start of the item and n is the entry index, so entry 2 starts at offset + 32.
     * The location field and itemEnd are both relative to the item start, and the name is the
     * bytes from location up to itemEnd.
     */
    public void loadFromBuffer(FsUtils fsUtils, byte[] buffer,int offset,int n,int itemEnd) throws FsException {
        setHash(FsUtils.getU32(buffer,offset+n*dirhsize+0));
        setParentDirId(FsUtils.getU32(buffer,offset+n*dirhsize+4));
        setObjectId(FsUtils.getU32(buffer,offset+n*dirhsize+8));
        setLocation(FsUtils.getU16(buffer,offset+n*dirhsize+12));
        setState(FsUtils.getU16(buffer,offset+n*dirhsize+14));
        try {
            this.name = new String(buffer,offset+getLocation(),itemEnd - getLocation(),"UTF8");
            // The name is cut at the first NUL only when that NUL is not the first char. A name
            // that starts with NUL is kept whole.
            int offset2 = this.name.indexOf(0);
            if (offset2 > 0) {
                this.name = this.name.substring(0,offset2);
            }
        } catch (Exception e) {
            // A location beyond itemEnd gives a negative length, and a range outside the buffer
            // also throws. Both end up here as an FsException that keeps the cause.
            FsException fse = new FsException(ERROR_PARSING_FILENAME);
            fse.initCause(e);
            throw fse;
        }

    }
}
