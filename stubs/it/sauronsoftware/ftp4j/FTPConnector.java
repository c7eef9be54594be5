// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.FTPConnector (ftp4j is served by no registry).
// Holds the connection settings; FTPClient hands them to commons-net, which does the work.
package it.sauronsoftware.ftp4j;

public abstract class FTPConnector {
	// seconds, as in ftp4j
	int connectionTimeout = 10, readTimeout = 10, closeTimeout = 10;
	boolean useSuggestedAddressForDataConnections;

	public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }
	public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }
	public void setCloseTimeout(int closeTimeout) { this.closeTimeout = closeTimeout; }
	public void setUseSuggestedAddressForDataConnections(boolean value) { useSuggestedAddressForDataConnections = value; }

	// commons-net client for this way of reaching the server; proxies override it
	protected org.apache.commons.net.ftp.FTPClient createClient(int security, javax.net.ssl.SSLContext ssl) {
		if (security == FTPClient.SECURITY_FTP) return new org.apache.commons.net.ftp.FTPClient();
		return new org.apache.commons.net.ftp.FTPSClient(security == FTPClient.SECURITY_FTPS, ssl);
	}

	// runs after the server's welcome, before the user logs in (the FTP proxy opens the real server here)
	protected void afterConnect(org.apache.commons.net.ftp.FTPClient client, String host, int port) throws java.io.IOException {
	}

	// the name the server is reached under (changed by FTP proxies)
	protected String connectHost(String host) { return host; }
	protected int connectPort(int port) { return port; }
}
