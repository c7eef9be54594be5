// Stand-in for the MEGA SDK's nz.mega.sdk.MegaTransfer (the SDK is native and served by no registry).
package nz.mega.sdk;

public class MegaTransfer {
	/**
	 * Only byte counts here; the SDK's transfer carries far more.
	 */
	final long totalBytes;
	long transferredBytes;

	MegaTransfer(long totalBytes) { this.totalBytes = totalBytes; }

	public long getTotalBytes() { return totalBytes; }
	public long getTransferredBytes() { return transferredBytes; }
}
