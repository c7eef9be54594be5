// Stand-in for the MEGA SDK's nz.mega.sdk.MegaError (the SDK is native and served by no registry).
package nz.mega.sdk;

public class MegaError {
	/**
	 * Only the codes this replacement reports exist here; the SDK defines more.
	 */
	public static final int API_OK = 0;
	public static final int API_EARGS = -2;
	public static final int API_ENOENT = -9;
	public static final int API_EACCESS = -11;
	public static final int API_EEXIST = -12;
	public static final int API_EWRITE = -20;
	public static final int API_EREAD = -21;

	private final int errorCode;

	MegaError(int errorCode) { this.errorCode = errorCode; }

	public int getErrorCode() { return errorCode; }

	public String getErrorString() {
		switch (errorCode) {
			case API_OK: return "No error";
			case API_EARGS: return "Invalid argument";
			case API_ENOENT: return "Not found";
			case API_EACCESS: return "Access denied";
			case API_EEXIST: return "Already exists";
			case API_EWRITE: return "Write error";
			case API_EREAD: return "Read error";
			default: return "Unknown error";
		}
	}
}
