// Stand-in for the MEGA SDK's nz.mega.sdk.MegaTransferListenerInterface (the SDK is native and served by no registry).
package nz.mega.sdk;

public interface MegaTransferListenerInterface {
	void onTransferStart(MegaApiJava api, MegaTransfer transfer);
	void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);
	void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);
	void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);
	boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer);
}
