/*
 * An unchecked exception with no message or fields of its own.
 */
package com.pelratro.mmc.exception;

public class DifferentUserIdException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
