package com.seldetra.synchronizeultimate.remote.mega;

import android.util.Base64;

import com.seldetra.synchronizeultimate.remote.MegaAccount;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MEGA's client-side crypto helpers. Keys are arrays of 32-bit words ("a32", each held unsigned
 * in a long, big-endian in bytes); strings that carry binary data hold one byte per char
 * (ISO-8859-1); base64 is MEGA's url-safe alphabet without padding.
 */
public class MegaCrypto {

	static SecureRandom random = new SecureRandom();

	public static class Chunk {
		public long position;
		public long size;

		Chunk(long position, long size) {
			this.position = position;
			this.size = size;
		}
	}

	public static String randomString(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	public static long[] randomLongs(int count) {
		long[] words = new long[count];
		for (int i = 0; i < count; i++)
			words[i] = random.nextInt() & 0xFFFFFFFFL;
		return words;
	}

	public static byte[] intsToBytes(int[] words) {
		byte[] bytes = new byte[words.length * 4];
		for (int i = 0; i < words.length; i++)
			for (int j = 0; j < 4; j++)
				bytes[i * 4 + j] = (byte) (words[i] >>> (24 - j * 8));
		return bytes;
	}

	static byte[] longsToBytes(long[] words) {
		int[] ints = new int[words.length];
		for (int i = 0; i < words.length; i++)
			ints[i] = (int) words[i];
		return intsToBytes(ints);
	}

	// bytes to words, the last word padded with zero bytes
	static long[] bytesToLongs(byte[] bytes) {
		long[] words = new long[(bytes.length + 3) / 4];
		for (int i = 0; i < bytes.length; i++)
			words[i / 4] |= (bytes[i] & 0xFFL) << (24 - (i % 4) * 8);
		return words;
	}

	static byte[] stringToBytes(String s) {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < s.length(); i++)
			bytes[i] = (byte) s.charAt(i);
		return bytes;
	}

	static String bytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append((char) (b & 0xFF));
		return sb.toString();
	}

	public static String longsToString(long[] words) {
		return bytesToString(longsToBytes(words));
	}

	public static String base64Encode(String data) {
		return Base64.encodeToString(stringToBytes(data), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	public static String base64Decode(String data) {
		return bytesToString(Base64.decode(data.replace(",", ""), Base64.URL_SAFE));
	}

	public static String longsToBase64(long[] words) {
		return base64Encode(longsToString(words));
	}

	public static long[] base64ToLongs(String data) {
		return bytesToLongs(stringToBytes(base64Decode(data)));
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	// a multi-precision integer: two bytes bit count, then the value big-endian
	public static BigInteger toBigInteger(String mpi) {
		return new BigInteger(1, stringToBytes(mpi.substring(2)));
	}

	static Cipher aes(int mode, long[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(longsToBytes(key), "AES"));
		return cipher;
	}

	// each 4-word block on its own (AES-ECB)
	static long[] cryptKey(int mode, long[] data, long[] key) throws Exception {
		Cipher cipher = aes(mode, key);
		long[] padded = new long[(data.length + 3) / 4 * 4];
		System.arraycopy(data, 0, padded, 0, data.length);
		long[] result = bytesToLongs(cipher.doFinal(longsToBytes(padded)));
		long[] out = new long[data.length];
		System.arraycopy(result, 0, out, 0, data.length);
		return out;
	}

	public static long[] encryptKey(long[] data, long[] key) throws Exception {
		return cryptKey(Cipher.ENCRYPT_MODE, data, key);
	}

	public static long[] decryptKey(long[] data, long[] key) throws Exception {
		return cryptKey(Cipher.DECRYPT_MODE, data, key);
	}

	// the password key: a fixed start block encrypted 65536 times with each 16-byte part of the password
	public static long[] prepareKey(String password) throws Exception {
		long[] pw = bytesToLongs(stringToBytes(password));
		long[] pkey = new long[] { 0x93C467E3L, 0x7DB0C7A4L, 0xD1BE3F81L, 0x0152CB56L };
		Cipher[] ciphers = new Cipher[(pw.length + 3) / 4];
		for (int j = 0; j < ciphers.length; j++) {
			long[] key = new long[4];
			for (int i = 0; i < 4 && j * 4 + i < pw.length; i++)
				key[i] = pw[j * 4 + i];
			ciphers[j] = aes(Cipher.ENCRYPT_MODE, key);
		}
		byte[] block = longsToBytes(pkey);
		for (int r = 0; r < 0x10000; r++)
			for (Cipher cipher : ciphers)
				block = cipher.doFinal(block);
		return bytesToLongs(block);
	}

	// the login hash of the e-mail address under the password key
	public static String stringHash(String email, long[] pwKey) throws Exception {
		long[] s32 = bytesToLongs(stringToBytes(email));
		long[] h32 = new long[4];
		for (int i = 0; i < s32.length; i++)
			h32[i % 4] ^= s32[i];
		Cipher cipher = aes(Cipher.ENCRYPT_MODE, pwKey);
		byte[] block = longsToBytes(h32);
		for (int r = 0; r < 0x4000; r++)
			block = cipher.doFinal(block);
		h32 = bytesToLongs(block);
		return longsToBase64(new long[] { h32[0], h32[2] });
	}

	// "MEGA" + the JSON, zero padded, AES-CBC with a zero iv; the result as a byte string
	public static String encryptAttributes(JSONObject attributes, long[] key) throws Exception {
		byte[] json = ("MEGA" + attributes.toString()).getBytes("UTF-8");
		byte[] padded = new byte[(json.length + 15) / 16 * 16];
		System.arraycopy(json, 0, padded, 0, json.length);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(longsToBytes(key), "AES"), new IvParameterSpec(new byte[16]));
		return bytesToString(cipher.doFinal(padded));
	}

	public static String decryptAttributes(String data, long[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(longsToBytes(key), "AES"), new IvParameterSpec(new byte[16]));
		return new String(cipher.doFinal(stringToBytes(data)), "UTF-8");
	}

	// MEGA's chunk table: 128 KB, 256 KB ... up to 1 MB, then 1 MB each; the last one takes the rest
	public static ArrayList<Chunk> getChunks(long size) {
		ArrayList<Chunk> chunks = new ArrayList<Chunk>();
		long p = 0;
		for (int i = 1; i <= 8 && p < size - i * 0x20000L; i++) {
			chunks.add(new Chunk(p, i * 0x20000L));
			p += i * 0x20000L;
		}
		while (p < size) {
			chunks.add(new Chunk(p, 0x100000L));
			p += 0x100000L;
		}
		if (!chunks.isEmpty()) {
			Chunk last = chunks.get(chunks.size() - 1);
			last.size = size - last.position;
		}
		return chunks;
	}

	// re-inits the AES-CTR cipher at the given byte position (the counter is the last 8 iv bytes)
	public static void setCounter(Cipher cipher, SecretKeySpec key, IvParameterSpec iv, long position) throws Exception {
		byte[] counter = iv.getIV().clone();
		long block = position / 16;
		for (int i = 0; i < 8; i++)
			counter[15 - i] = (byte) (block >>> (i * 8));
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
	}

	// the file's CBC-MAC over MEGA's chunks: per chunk AES-CBC from [iv0,iv1,iv0,iv1], then the
	// chunk macs chained through AES-ECB; stops when the account's transfer is no longer running
	public static long[] calculateCbcMac(String path, long[] key, long[] iv, MegaAccount progress) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(longsToBytes(new long[] { key[0], key[1], key[2], key[3] }), "AES");
		IvParameterSpec chunkIv = new IvParameterSpec(longsToBytes(new long[] { iv[0], iv[1], iv[0], iv[1] }));
		Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
		ecb.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] fileMac = new byte[16];
		InputStream in = new FileInputStream(path);
		try {
			for (Chunk chunk : getChunks(new java.io.File(path).length())) {
				if (progress != null && !progress.running)
					throw new Exception("Stopped running.");
				byte[] data = new byte[(int) ((chunk.size + 15) / 16 * 16)];
				int read = 0;
				while (read < chunk.size) {
					int n = in.read(data, read, (int) chunk.size - read);
					if (n < 0)
						break;
					read += n;
				}
				cbc.init(Cipher.ENCRYPT_MODE, keySpec, chunkIv);
				byte[] encrypted = cbc.doFinal(data);
				for (int i = 0; i < 16; i++)
					fileMac[i] ^= encrypted[encrypted.length - 16 + i];
				fileMac = ecb.doFinal(fileMac);
			}
		} finally {
			in.close();
		}
		return bytesToLongs(fileMac);
	}
}
