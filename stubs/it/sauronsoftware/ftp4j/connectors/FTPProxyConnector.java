// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.connectors.FTPProxyConnector (ftp4j is served by no
// registry): connects to the FTP proxy, logs in to it when a proxy user is given, then asks it for the
// real server with "SITE host:port" (ftp4j's default style).
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import java.io.IOException;

public class FTPProxyConnector extends FTPConnector {
	private final String proxyHost, proxyUser, proxyPass;
	private final int proxyPort;

	public FTPProxyConnector(String proxyHost, int proxyPort) { this(proxyHost, proxyPort, null, null); }

	public FTPProxyConnector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	protected String connectHost(String host) { return proxyHost; }

	@Override
	protected int connectPort(int port) { return proxyPort; }

	@Override
	protected void afterConnect(org.apache.commons.net.ftp.FTPClient client, String host, int port) throws IOException {
		if (proxyUser != null && !client.login(proxyUser, proxyPass))
			throw new IOException("FTP proxy login failed: " + client.getReplyString());
		int code = client.sendCommand("SITE " + host + ":" + port);
		if (code < 200 || code >= 300)
			throw new IOException("FTP proxy refused " + host + ":" + port + ": " + client.getReplyString());
	}
}
