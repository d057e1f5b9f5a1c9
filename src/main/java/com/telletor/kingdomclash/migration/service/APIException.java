/*
 * Carries the server's status string from a failed request.
 */
package com.telletor.kingdomclash.migration.service;

public class APIException extends Exception {
	private static final long serialVersionUID = 7803776230634217567L;
	public String msg;

	public APIException(String msg) {
		this.msg = msg;
	}
}
