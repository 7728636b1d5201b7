/*
 * Undoes the three layers in reverse order: DES decryption with the fixed KEY, then GZIP
 * inflation, then Java deserialization. Every failure along the way, such as bad padding, a stream
 * that is not GZIP or an unknown class, reaches the caller as an IllegalArgumentException wrapping
 * the cause.
 */
package com.belrito.android.common.deprecated;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;

/**
 * Reads the USERDATA blobs of the old login table: a serialized object, GZIP-compressed, then
 * DES-encrypted (see DESUtil).
 */
public class CompressEncrypt {

	private static final String KEY = "PLACEHOLDER_OBJECT_KEY";

	public static Object decryptObject(byte[] data) {
		try {
			byte[] compressed = DESUtil.crypt(Cipher.DECRYPT_MODE, KEY, data);
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
