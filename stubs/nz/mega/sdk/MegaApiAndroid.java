// Stand-in for the MEGA SDK's nz.mega.sdk.MegaApiAndroid (the SDK is native and served by no registry); see
// MegaApiJava for the replacement's folder tree.
package nz.mega.sdk;

public class MegaApiAndroid extends MegaApiJava {
	/**
	 * All three arguments are ignored in this stub, while the SDK sets up its client with them.
	 */
	public MegaApiAndroid(String appKey, String userAgent, String basePath) {
	}
}
