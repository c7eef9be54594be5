/*
 * Each method passes its arguments unchanged to the AesCipher method it wraps and returns that
 * result, so failures surface as that method's exceptions.
 */
package com.seldetra.synchronizeultimate.util;

// AesCipher under the names SyncDataUtils and the import screen use.
public class CryptoUtils extends AesCipher {

	public static String deriveKey(String password) throws Exception {
		return decryptString(password);
	}
	public static byte[] encrypt(byte[] data, String password) throws Exception {
		return encryptBytes(data, password);
	}
	public static byte[] decrypt(byte[] data, String password) throws Exception {
		return decryptBytes(data, password);
	}
}
