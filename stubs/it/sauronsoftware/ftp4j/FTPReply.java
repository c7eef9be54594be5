// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.FTPReply (ftp4j is served by no registry).
package it.sauronsoftware.ftp4j;

public class FTPReply {
	private final int code;
	private final String[] messages;

	FTPReply(int code, String[] messages) {
		this.code = code;
		this.messages = messages;
	}

	public int getCode() { return code; }
	public String[] getMessages() { return messages; }
}
