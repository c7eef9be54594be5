// Stand-in for the MEGA SDK's nz.mega.sdk.MegaRequestListenerInterface (the SDK is native and served by no registry).
package nz.mega.sdk;

public interface MegaRequestListenerInterface {
	void onRequestStart(MegaApiJava api, MegaRequest request);
	void onRequestUpdate(MegaApiJava api, MegaRequest request);
	void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);
	void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
