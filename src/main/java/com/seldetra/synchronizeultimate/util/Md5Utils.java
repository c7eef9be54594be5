/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a file's contents or of a
 * string's ISO-8859-1 bytes. hashFile reads the file in 8 KB chunks and pads a BigInteger
 * rendering to full width. hashString builds its hex through the toHex nibble loop.
 */
package com.seldetra.synchronizeultimate.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	public static String hashFile(File file) {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", "Exception while getting digest", e);
			// Returns null when MD5 is unavailable or the file cannot be opened; failures during
			// reading surface as a RuntimeException instead.
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.e("MD5", "Exception while getting FileInputStream", e);
			return null;
		}

		byte[] buffer = new byte[8192];
		int read;
		try {
			// read returns -1 at end of stream, which ends the loop.
			while ((read = is.read(buffer)) > 0)
				digest.update(buffer, 0, read);
			
			byte[] md5sum = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);

			// BigInteger drops leading zeros, so a digest starting with byte 0x0a renders as 31
			// digits; padding to 32 and turning the spaces into zeros restores the leading 0.
			return String.format("%32s", output).replace(' ', '0');

		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("MD5", "Exception on closing MD5 input stream", e);
			}
		}
	}
	
	public static String hashString(String input){
		try{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// ISO-8859-1 maps each char to exactly one byte, so input.length() equals the byte
			// count. A null input throws and ends in the empty-string return.
			messageDigest.update(input.getBytes("iso-8859-1"), 0, input.length());
			return toHex(messageDigest.digest());
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	private static String toHex(byte[] digest) {
		StringBuffer sb = new StringBuffer();  
		for (int i = 0; i < digest.length; i++) {  
		        // The unsigned shift and mask give the correct high nibble even for negative
		        // bytes: 0xA5 is -91, which is sign-extended, shifted and masked to 10, printed as
		        // a; the low nibble 5 then gives 5, so the byte becomes a5.
		        int b = (digest[i] >>> 4) & 0xf;  
		        int n = 0;  
		        // high nibble first, then low nibble
		        while(true) {  
		                if (b >= 0 && b <= 9) {  
		                        b += '0';  
		                        sb.append((char) b);  
		                } else {  
		                        b -= 10;  
		                        sb.append((char) ('a' + b));  
		                }  
		                b = digest[i] & 0xf;  
		                // n is 0 on the first pass and 1 on the second, so exactly two digits are
		                // emitted per byte.
		                if (n++ >= 1) break;  
			}  
		}  
		return sb.toString();  
	}
}
