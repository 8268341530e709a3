/*
 * Checked exception holding just a message string, with no extra fields or behaviour.
 */
package com.brarorex.embedded.mf.ricoh.exception;

public class ServerNotConfiguredException extends Exception {

	public ServerNotConfiguredException(String msg) {
		super(msg);
	}

}
