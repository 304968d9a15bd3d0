/*
 * Checked exception, with or without a message, that init catches when the registry lookup fails.
 */
package com.mitavio.installer.portal;

public class RegOPException extends Exception {
	public RegOPException(String msg) {
		super(msg);
	}

    public RegOPException() {
        super();
    }
}
