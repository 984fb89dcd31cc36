/*
 * Wraps an EOFException in a distinct subtype that callers can catch separately, keeping the
 * wrapped one.
 */
package no.torveto.communication;

import java.io.EOFException;

public class EOFExceptionForFirstByte extends EOFException {

	private static final long serialVersionUID = 1L;
	
	private EOFException originalException;
	
	public EOFExceptionForFirstByte(EOFException exception) {
		// Sets no message or cause; the wrapped exception is reachable only through
		// getOriginalException.
		super();
		this.originalException = exception;
	}

	public EOFException getOriginalException() {
		return this.originalException;
	}
}
