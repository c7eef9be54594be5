// Stand-in for the MEGA SDK's nz.mega.sdk.MegaRequest (the SDK is native and served by no registry).
package nz.mega.sdk;

public class MegaRequest {
	/**
	 * Carries only account details; the SDK's request reports much more.
	 */
	private final MegaAccountDetails accountDetails;

	MegaRequest(MegaAccountDetails accountDetails) { this.accountDetails = accountDetails; }

	public MegaAccountDetails getMegaAccountDetails() { return accountDetails; }
}
