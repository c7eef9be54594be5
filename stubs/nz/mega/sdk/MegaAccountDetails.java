// Stand-in for the MEGA SDK's nz.mega.sdk.MegaAccountDetails (the SDK is native and served by no registry).
package nz.mega.sdk;

public class MegaAccountDetails {
	private final long storageMax, storageUsed;

	MegaAccountDetails(long storageMax, long storageUsed) {
		this.storageMax = storageMax;
		this.storageUsed = storageUsed;
	}

	public long getStorageMax() { return storageMax; }
	public long getStorageUsed() { return storageUsed; }
}
