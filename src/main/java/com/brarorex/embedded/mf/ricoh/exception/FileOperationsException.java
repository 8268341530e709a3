/*
 * Checked exception that carries only a message and adds no state of its own.
 */
package com.brarorex.embedded.mf.ricoh.exception;

public class FileOperationsException extends Exception {

	public FileOperationsException(String message) {
		super(message);
	}
}
