package com.quasavio.kanaha.util.exception;

/**
 * Thrown when a configured value cannot be decrypted.
 */
public class CryptoException extends Exception {

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message, ready to be appended to a log line.
	 */
	public String getLogString() {
		return ": " + getMessage();
	}
}
