// Stand-in for Sun's WebNFS com.sun.xfile.XFileInputStream (served by no registry): reads an nfs:// file
// through com.emc.ecs:nfs-client (see XFile).
package com.sun.xfile;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;

public class XFileInputStream extends FilterInputStream {
	public XFileInputStream(String name) throws IOException {
		super(open(new XFile(name)));
	}

	public XFileInputStream(XFile file) throws IOException {
		super(open(file));
	}

	private static NfsFileInputStream open(XFile file) throws IOException {
		Nfs3File f = file.nfsFile();
		if (f == null || !f.isFile()) throw new FileNotFoundException(file.getPath());
		return new NfsFileInputStream(f);
	}
}
