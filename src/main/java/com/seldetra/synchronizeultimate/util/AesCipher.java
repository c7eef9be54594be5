/*
 * Encrypts and decrypts byte arrays with a password, and turns a password into a hex digest. Both
 * directions go through cipher, which hashes the password with SHA-256 into a 32-byte AES key, so
 * one password always yields the same key. encryptBytes puts a fresh random IV in front of the
 * ciphertext and decryptBytes reads it back from those first 16 bytes, so each accepts only the
 * other's output form.
 */
package com.seldetra.synchronizeultimate.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for the settings file and exports. The AES key is the SHA-256 of the
 * password; each output starts with its random 16-byte IV.
 */
public class AesCipher {

	// The key text the stored (plain) settings password stands for.
	public static String decryptString(String password) throws Exception {
		// Returns the 64-character lowercase hex form of the password's SHA-256 digest, two digits
		// per byte.
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	public static byte[] encryptBytes(byte[] data, String password) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		// PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data give a 32-byte body and 48
		// bytes out.
		byte[] body = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(data);
		byte[] out = new byte[iv.length + body.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(body, 0, out, iv.length, body.length);
		return out;
	}

	public static byte[] decryptBytes(byte[] data, String password) throws Exception {
		byte[] iv = new byte[16];
		// Input shorter than 16 bytes makes this copy throw before any decryption.
		System.arraycopy(data, 0, iv, 0, iv.length);
		return cipher(Cipher.DECRYPT_MODE, password, iv).doFinal(data, iv.length, data.length - iv.length);
	}

	static Cipher cipher(int mode, String password, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
