/*
 * Server communication exception that carries an EdgeCommError. The code and error are set only by
 * the EdgeCommError constructor and the int constructors that chain into it. Other constructors
 * leave code at -1 and error null, and getError then substitutes a shared DEFAULT with code -1.
 * TokenExpired carries code 403.
 */
package com.vallenex.android.throwables;

import java.net.URI;

/**
 * Exception that is thrown during communication with the server
 * 
 */

public class EdgeCommException extends Exception {
	private static final long serialVersionUID = 1L;

	public static class TokenExpired extends EdgeCommException {
		public TokenExpired(String error) {
			super(EdgeCommError.FORBIDDEN, error);
		}
	}

	private static final EdgeCommError DEFAULT = new EdgeCommError(-1, "");

	private URI uri = null;
	private int code=-1;

	private EdgeCommError error;

	/**
	 * commError must not be null, since its return code is read here. The exception message is the
	 * error's toString text.
	 */
	public EdgeCommException(EdgeCommError commError) {
		super(String.valueOf(commError));
		error = commError;
		code = commError.getReturnCode();
	}

	public EdgeCommException(Exception e) {
		super(e);
	}
	
	public EdgeCommException(String e) {
		super(e);
	}

	public EdgeCommException(String error, URI uri) {
		super(error);
		this.uri = uri;
	}

	public EdgeCommException(int code) {
		this(code, "Code: " + code);
	}

	public EdgeCommException(int code, String error) {
		this(new EdgeCommError(code, error));
	}

	public URI getUri() {
		return uri;
	}

	public EdgeCommError getError() {
		return (error == null) ? DEFAULT : error;
	}

	public void setError(EdgeCommError commError) {
		// The code field is not updated, so getResponseCode keeps the value from construction.
		this.error = commError;
	}

	public int getResponseCode() {
		return code;
	}
}
