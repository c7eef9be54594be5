// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.connectors.HTTPTunnelConnector (ftp4j is served by no
// registry): the control and data connections go through an HTTP proxy's CONNECT, by commons-net's FTPHTTPClient.
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

public class HTTPTunnelConnector extends FTPConnector {
	private final String proxyHost, proxyUser, proxyPass;
	private final int proxyPort;

	public HTTPTunnelConnector(String proxyHost, int proxyPort) { this(proxyHost, proxyPort, null, null); }

	public HTTPTunnelConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	protected org.apache.commons.net.ftp.FTPClient createClient(int security, javax.net.ssl.SSLContext ssl) {
		// The security and ssl arguments go unused, so only plain FTP runs through the tunnel;
		// ftp4j applies FTPS over any connector.
		return new org.apache.commons.net.ftp.FTPHTTPClient(proxyHost, proxyPort, proxyUser, proxyPass);
	}
}
