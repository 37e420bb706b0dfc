/*
 * Checked exception that carries only a caller-supplied message.
 */
package org.valtavex.ds.crypto;

public class NullImageSetupIdException extends Exception {

	public NullImageSetupIdException(String ex) {
		super(ex);
	}
}
