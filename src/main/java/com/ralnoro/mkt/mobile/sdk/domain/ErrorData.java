/*
 * Plain holder for an error reply: a numeric code with a short message and a longer detailed
 * message, each read and written through its own getter and setter.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

public class ErrorData {
	private int code;
	private String detailedMessage;
	private String message;

	public int getCode() {
		return code;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDetailedMessage(String detailedMessage) {
		this.detailedMessage = detailedMessage;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
