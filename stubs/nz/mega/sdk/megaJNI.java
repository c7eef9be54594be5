// Stand-in for the MEGA SDK's nz.mega.sdk.megaJNI (the SDK's native bindings, served by no registry) with the
// app's loader members: the replacement SDK is plain Java, so there is nothing native to load.
package nz.mega.sdk;

public class megaJNI {
	public static boolean isloaded = false;

	public static void loadNative(String path) {
		isloaded = true;
	}
}
