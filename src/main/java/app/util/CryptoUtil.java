/*
 * Static wrappers over the Java crypto providers. sign makes an HMAC-SHA256 signature, and encrypt
 * and decrypt use AES in CBC mode with a key hashed from a string; decrypt without a key uses the
 * built-in one. Every failure is rethrown as IllegalStateException, so callers get either a result
 * or an unchecked exception.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodings of the management server protocol and of the stored credentials.
 * - sign: base64(HmacSHA256(key, data)), the request signature of the Authorization header.
 * - encrypt/decrypt: AES/CBC/PKCS5Padding, key = first 16 bytes of SHA-256(key string), text =
 *   base64(16-byte IV followed by the cipher bytes).
 * - encode: base64 of the UTF-8 bytes.
 * Base64 is the standard alphabet without line breaks throughout.
 */
public class CryptoUtil {
	/** The key of values the server sends encrypted (federation and recorder passwords). */
	private static final String BUILT_IN_KEY = "0X8uQZepssMSsdJYRKWjpw==";

	public static String sign(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// HMAC-SHA256 gives 32 bytes, which base64 encodes to 44 characters.
			return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(String key, String plain) {
		try {
			byte[] iv = new byte[16];
			// A fresh random IV on every call means the same plain text encrypts to a different
			// string each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), new IvParameterSpec(iv));
			// PKCS5 padding always adds 1 to 16 bytes, so "abc" gives 16 cipher bytes and a
			// 16-byte text gives 32. With the IV in front, "abc" becomes 32 bytes, or 44 base64
			// characters.
			byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String key, String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first 16 decoded bytes are the IV and the rest are cipher bytes. Input shorter
			// than 16 bytes, or made with another key, fails and surfaces as
			// IllegalStateException.
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text) {
		return decrypt(BUILT_IN_KEY, text);
	}

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	private static SecretKeySpec deriveKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// SHA-256 yields 32 bytes; keeping the first 16 gives an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
