/*
 * A static helper over the platform encoder; NO_WRAP stops the line break it would otherwise
 * insert every 76 characters.
 */
package com.seldetra.synchronizeultimate.codec;

import android.util.Base64;

/**
 * Standard Base64 text of the bytes, without line breaks. For example "bob" gives "Ym9i".
 */
public class Base64Codec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
