// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.connectors.SOCKS5Connector (ftp4j is served by no registry):
// connections go through the JDK's SOCKS client (which speaks SOCKS5 and falls back to SOCKS4).
package it.sauronsoftware.ftp4j.connectors;

import it.sauronsoftware.ftp4j.FTPConnector;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public class SOCKS5Connector extends FTPConnector {
	final String proxyHost, proxyUser, proxyPass;
	final int proxyPort;

	public SOCKS5Connector(String proxyHost, int proxyPort) { this(proxyHost, proxyPort, null, null); }

	public SOCKS5Connector(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
	}

	@Override
	protected org.apache.commons.net.ftp.FTPClient createClient(int security, javax.net.ssl.SSLContext ssl) {
		org.apache.commons.net.ftp.FTPClient client = super.createClient(security, ssl);
		client.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort)));
		if (proxyUser != null) {
			// the JDK's SOCKS client asks the default Authenticator for the proxy's user name and password
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(proxyUser, proxyPass == null ? new char[0] : proxyPass.toCharArray());
				}
			});
		}
		return client;
	}
}
