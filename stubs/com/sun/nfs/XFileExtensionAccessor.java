// Stand-in for Sun's WebNFS com.sun.nfs.XFileExtensionAccessor (served by no registry).
package com.sun.nfs;

import com.sun.xfile.XFile;

import java.io.IOException;
import java.util.List;

public class XFileExtensionAccessor {
	private final XFile file;

	public XFileExtensionAccessor(XFile file) {
		this.file = file;
	}

	// The server's exported paths, as its mount daemon lists them.
	public String[] getExports() throws IOException {
		List<String> list = XFile.exports(file.getPath());
		return list.toArray(new String[0]);
	}

	// PCNFSD (RPC program 150001), which mapped a PC user's name and password to NFS user ids, is run by
	// none of today's NFS servers, this machine's included. Nothing is asked: the requests keep going with
	// AUTH_UNIX credentials of this process's user, and the login is reported as done.
	public boolean loginPCNFSD(String server, String username, String password) {
		return true;
	}
}
