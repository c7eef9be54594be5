// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.connectors.SOCKS4Connector (ftp4j is served by no registry):
// SOCKS4 has only a user id, no password.
package it.sauronsoftware.ftp4j.connectors;

public class SOCKS4Connector extends SOCKS5Connector {
	/**
	 * May speak SOCKS5 first, unlike ftp4j's SOCKS4-only connector.
	 */
	public SOCKS4Connector(String proxyHost, int proxyPort) { super(proxyHost, proxyPort, null, null); }

	public SOCKS4Connector(String proxyHost, int proxyPort, String proxyUser) { super(proxyHost, proxyPort, proxyUser, null); }
}
