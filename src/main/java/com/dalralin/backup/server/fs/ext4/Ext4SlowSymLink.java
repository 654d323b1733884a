/*
 * Reads a symbolic link's target from a file's data. The constructor copies every byte into
 * memory, decodes them as UTF-8 and trims at a NUL, after which getLink only returns the stored
 * string. Decoding failures are rethrown as FsException with the original exception kept as the
 * cause.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.SymLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ext4SlowSymLink implements SymLink {
    private String linkTarget;

    public Ext4SlowSymLink(File f) throws IOException, FsException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyFile(f.getData(), bytes);

        try {
            this.linkTarget = new String(bytes.toByteArray(), "UTF-8");
            // cut the target at the first NUL character
            int nullPos = this.linkTarget.indexOf(0);
            // A NUL at index 0 is left in place, while a later one trims, so "a/b\0\0" becomes
            // "a/b".
            if(nullPos > 0) {
                this.linkTarget = this.linkTarget.substring(0, nullPos);
            }
        } catch(Exception e) {
            FsException e2 = new FsException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
    }
    
    public String getLink() {
        return linkTarget;
    }
    
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        
        while(true) {
            int len = in.read(buf, 0, buf.length);
            if(len == -1)
                break;
            
            out.write(buf, 0, len);
            out.flush();
        }
        
        // This also closes the file's data stream, and an exception from read or write skips both
        // closes.
        in.close();
        out.close();
    }
}
