/*
 * Wraps an inode number so that two pointers are equal exactly when their numbers match, which
 * lets them serve as hash keys.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.InodePtr;

public class Ext4InodePtr implements InodePtr {
    private long inodeNumber;
    
    public Ext4InodePtr(long inodeNumber) {
        this.inodeNumber = inodeNumber;
    }

    public long getNumber() {
        return inodeNumber;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Ext4InodePtr))
            return false;
        
        Ext4InodePtr ptr = (Ext4InodePtr)o;
        return ptr.getNumber() == getNumber();
    }
    
    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits, so numbers 1 and 4294967297 share hash 1, while
        // equals still tells them apart.
        return (int)getNumber();
    }
}
