/*
 * Two string front ends share crypt: one turns UTF-8 text into hex cipher text, the other parses
 * hex back into bytes and returns UTF-8 text.
 */
package com.belrito.android.common.deprecated;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.jivesoftware.smack.util.StringUtils;

/**
 * DES (ECB, PKCS5 padding) with a key taken from the first eight bytes of a key string. The text
 * forms are UTF-8 text and lower-case hex cipher text.
 */
public class DESUtil {

	public static String encrypthexstring(String key, String text) {
		try {
			return StringUtils.encodeHex(crypt(Cipher.ENCRYPT_MODE, key, text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String decrypthexstring(String key, String hexText) {
		try {
			// Each byte takes two hex digits. An odd trailing digit is ignored, so "abc" decodes
			// to the single byte from "ab". A non-hex pair throws NumberFormatException, which is
			// wrapped below.
			byte[] data = new byte[hexText.length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(hexText.substring(i * 2, i * 2 + 2), 16);
			}
			return new String(crypt(Cipher.DECRYPT_MODE, key, data), "UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static byte[] crypt(int mode, String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec needs at least eight key bytes and throws InvalidKeyException on fewer. With
		// PKCS5 padding, 5 input bytes give 8 cipher bytes, and 8 input bytes give 16.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}
}
