package com.quasavio.users;

import com.quasavio.kanaha.util.exception.ErrorCode;

/**
 * A failure of a user factory, with the code that tells the user interface what went wrong.
 */
public class UserFactoryException extends Exception {

	private ErrorCode errorCode;

	public UserFactoryException(ErrorCode errorCode, Throwable cause) {
		super(errorCode + ": " + cause.getMessage(), cause); //$NON-NLS-1$
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * The code and the cause's message, for the log.
	 */
	public String getLogString() {
		return getMessage();
	}
}
