/*
 * Reads a symlink's target in the constructor by copying the whole body of its ReiserFile into
 * memory, decoding it as UTF-8 and cutting it at the first zero character. Data and slack streams
 * are taken from the wrapped file on each call.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReiserSymLink implements SymLink {

	private String linkTarget;
	private File file;
	
	public ReiserSymLink(ReiserFile file) throws IOException, FsException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.file = file;
		this.copyFile(file.getData(), bos);
		try{
			linkTarget = new String(bos.toByteArray(), "UTF-8");
			int term = linkTarget.indexOf(0x0);
			// Since term must be greater than 0, a target whose first character is zero is kept
			// whole.
			if(term > 0)
				linkTarget = linkTarget.substring(0, term);
		}
		catch(Exception ex){
			FsException e = new FsException(ex.getMessage());
			e.initCause(ex);
			throw e;
		}
	}
	
	public String getLink() {
		return linkTarget;
	}

	/**
	 * Copies until end of stream, then closes both streams, so the data stream passed in is used
	 * up here.
	 */
	private void copyFile(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[8192];
		int wrote;
		while(true){
			wrote = input.read(buf, 0, buf.length);
			if(wrote == -1){
				input.close();
				output.close();
				break;
			}
			output.write(buf, 0, wrote);					
			output.flush();
		}		
	}	

	public int getStreamType() {
		return 1;
	}
	
	public String getStreamName() {
		return "";
	}
	
	public BlockPointerInputStream getData() { return file.getData(); }
	public BlockPointerInputStream getSlack() { return file.getSlack(); }

}
