package com.quasavio.kanaha.util.exception;

/**
 * The codes that tell the user interface which message to show for a failure.
 */
public enum ErrorCode {
	uiUserGeneric,
	uiDuplicateUser
}
