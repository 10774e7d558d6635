package com.galrilio.egyptianseries2.xmpp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wire encoding shared with the backend (HTTP bodies) and between chat peers (XMPP private bodies):
 * AES/CBC/PKCS5Padding under a key derived from the app's package name, a random 16-byte IV before the
 * cipher text, the whole as Base64 on one line (replies are read line by line and joined).
 */
public class MessageCipher {
	private static final String SCHEME = "AES/CBC/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Arrays.copyOf(sha256("com.galrilio.egyptianseries2"), 16), "AES");

	public static String encrypt(String plain) {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns null when the text is not of this encoding. */
	public static String decrypt(String text) {
		try {
			byte[] in = Base64.getMimeDecoder().decode(text.trim());
			Cipher cipher = Cipher.getInstance(SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static String encode(String plain) {
		return encrypt(plain);
	}

	public static String decode(String text) {
		return decrypt(text);
	}

	private static byte[] sha256(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
