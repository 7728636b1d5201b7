/*
 * encrypt draws a fresh 16-byte IV on every call, puts it in front of the AES-CBC output and
 * Base64-encodes the whole; decrypt splits the same layout apart again. Both derive the key
 * through getKey on every call, and nothing is cached.
 */
package com.belrito.android.common.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of values kept in the preferences (AES with a key bound to this app and
 * device). The Base64 text holds the random IV followed by the cipher text.
 */
public class CryptoUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	public static String encrypt(String text, Context ctx) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(ctx), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			// For 5 bytes of text, padding gives 16 bytes of cipher text, so the result is 32
			// bytes and the Base64 text is 44 characters.
			byte[] result = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text, Context ctx) throws Exception {
		// Text that decodes to fewer than 16 bytes fails when the IV is read. Errors here are
		// thrown as they are, unlike encrypt, which wraps them in IllegalStateException.
		byte[] data = Base64.decode(text, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(ctx), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	/**
	 * The key is the first 16 bytes of a SHA-256 digest over the package name plus ANDROID_ID,
	 * which gives an AES-128 key. A change in either value makes earlier stored values unreadable.
	 */
	private static SecretKeySpec getKey(Context ctx) throws Exception {
		String seed = ctx.getPackageName()
				+ Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
