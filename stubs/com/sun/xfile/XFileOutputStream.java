// Stand-in for Sun's WebNFS com.sun.xfile.XFileOutputStream (served by no registry): writes an nfs:// file
// through com.emc.ecs:nfs-client (see XFile), created anew or emptied first, as a FileOutputStream does.
package com.sun.xfile;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;

import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;

public class XFileOutputStream extends FilterOutputStream {
	public XFileOutputStream(String name) throws IOException {
		super(open(new XFile(name)));
	}

	public XFileOutputStream(XFile file) throws IOException {
		super(open(file));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	private static NfsFileOutputStream open(XFile file) throws IOException {
		Nfs3File f = file.nfsFile();
		if (f == null) throw new FileNotFoundException(file.getPath());
		if (f.exists()) {
			if (f.isDirectory()) throw new FileNotFoundException(file.getPath());
			// An existing file is deleted and created anew rather than truncated, so its old mode
			// and owner are lost, unlike with a FileOutputStream.
			f.delete();
		}
		f.createNewFile();
		return new NfsFileOutputStream(f);
	}
}
