/*
 * Pairs a store response code with a message. Success means the code equals Billing.OK, and
 * toString shows the message followed by the code in parentheses.
 */
package com.ixrator.psengine.billing;

// The store's response code with a readable message
public final class IabResult {
	private int response;
	private String message;
	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	public boolean isSuccess() {
		return response == playstore.Billing.OK;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	@Override
	public String toString() {
		return message + " (response " + response + ")";
	}
}
