package com.jalreto.lib.InAppBilling;

import android.util.Base64;

/**
 * Decodes the base-64 text of the Market's public key and signatures.
 */
final class Base64Decoder {

	/**
	 * Throws IllegalArgumentException when the text is not valid base 64.
	 */
	public static final byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
