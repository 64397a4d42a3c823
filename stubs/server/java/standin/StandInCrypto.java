// A plain stand-in on this machine for the video management server, not the real server: it
// commands no camera. This file holds the encodings the stand-in checks, written from the protocol
// (not taken from the app): the request signature, the AES text of passwords, Digest MD5, and the
// self-signed certificate of its HTTPS port.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandInCrypto {
	/** The fixed key the client encrypts the login id and password with, and federation passwords. */
	static final String BUILT_IN_KEY = "0X8uQZepssMSsdJYRKWjpw==";
	private static final char[] STORE_PASSWORD = "standin".toCharArray();
	private static final SecureRandom random = new SecureRandom();

	private StandInCrypto() {
	}

	/** base64(HmacSHA256(key, data)): the signature in "Authorization: TSM base64(uid:signature)". */
	static String sign(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	/** AES/CBC/PKCS5Padding, key = first 16 bytes of SHA-256(key), text = base64(IV + cipher). */
	static String encrypt(String key, String plain) throws Exception {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		byte[] out = Arrays.copyOf(iv, 16 + body.length);
		System.arraycopy(body, 0, out, 16, body.length);
		return Base64.getEncoder().encodeToString(out);
	}

	/** The plain text of an encrypt() text, or null when it is not one. */
	static String decryptOrNull(String key, String text) {
		try {
			byte[] in = Base64.getDecoder().decode(text);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec aesKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String nonce() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return md5(Base64.getEncoder().encodeToString(bytes));
	}

	/**
	 * TLS context of the HTTPS port: a self-signed RSA certificate for 127.0.0.1/localhost, made
	 * once with the JDK's keytool and kept in the temp directory.
	 */
	static SSLContext serverTls() throws Exception {
		File store = new File(System.getProperty("java.io.tmpdir"), "standin-server-tls.p12");
		if (!store.isFile()) {
			File part = File.createTempFile("standin-server-tls", ".p12");
			part.delete();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", part.getPath(), "-storepass", new String(STORE_PASSWORD))
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			Files.move(part.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}
}
