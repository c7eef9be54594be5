// Stand-in for the MEGA SDK's nz.mega.sdk.MegaProxy (the SDK is native and served by no registry). The
// replacement reaches no network, so the settings are only kept.
package nz.mega.sdk;

public class MegaProxy {
	public static final int PROXY_NONE = 0;
	public static final int PROXY_AUTO = 1;
	public static final int PROXY_CUSTOM = 2;

	private int proxyType = PROXY_NONE;
	private String proxyURL, username, password;

	public void setProxyType(int proxyType) { this.proxyType = proxyType; }
	public void setProxyURL(String proxyURL) { this.proxyURL = proxyURL; }

	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public int getProxyType() { return proxyType; }
}
