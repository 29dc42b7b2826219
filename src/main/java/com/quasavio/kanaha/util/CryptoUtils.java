package com.quasavio.kanaha.util;

import com.quasavio.kanaha.util.exception.CryptoException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts configuration values that may be stored encrypted.
 */
public class CryptoUtils {

	public static final String ENCRYPTED_PREFIX = "{AES}"; //$NON-NLS-1$
	public static final String KEY_PROPERTY = "kanaha.crypto.key"; //$NON-NLS-1$

	/**
	 * A value that starts with {AES} is the Base64 of AES/ECB/PKCS5Padding ciphertext, decrypted
	 * with the hex key in the system property kanaha.crypto.key. Any other value, and null, comes
	 * back unchanged.
	 */
	public static String optionalDecrypt(String value) throws CryptoException {
		if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
			return value;
		}
		String hexKey = System.getProperty(KEY_PROPERTY);
		if (hexKey == null) {
			throw new CryptoException("No key in the system property " + KEY_PROPERTY, null);
		}
		try {
			byte[] key = new byte[hexKey.length() / 2];
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte)Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] clear = cipher.doFinal(Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length())));
			return new String(clear, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CryptoException("Could not decrypt the value: " + e, e);
		}
	}
}
