/*
 * Holds a fixed cip and token pair, rejecting null or empty values so neither accessor returns
 * them.
 */
package es.in2.ticsalut.services.models;

import es.in2.ticsalut.exceptions.PSDException;

public class PSDLogin {

	private final String token;
	private final String cip;

	public PSDLogin(String cip, String token) throws PSDException {
		if (cip == null || cip.isEmpty()) {
			throw new PSDException("cip is empty");
		}
		// Reached only after cip passes, so cip errors win.
		if (token == null || token.isEmpty()) {
			throw new PSDException("token is empty");
		}
		this.token = token;
		this.cip = cip;
	}

	public String cip() {
		return cip;
	}

	public String token() {
		return token;
	}

}
