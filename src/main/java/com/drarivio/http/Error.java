/*
 * Describes a failed request with a message, a detail string and an optional Status parsed from a
 * JSON body's "status" object. HttpRequest.getErrorStatus fills it from the connection's error
 * stream with Gson. It then overwrites the message with "Status " plus the HTTP status and the
 * detail with the status message.
 */
package com.drarivio.http;

import com.google.gson.annotations.SerializedName;

/**
 * Custom Error. This class is generated from HttpRequest in case any of the
 * errors occur.
 * 
 */
public class Error {

	private String mMessage;
	private String mDetail;
	/**
	 * Only this field has an explicit JSON key; Gson matches mMessage and mDetail by their field
	 * names.
	 */
	@SerializedName("status")
	private Status mStatus;

	public Error() {

	}

	public Error(String message, String detailMsg) {
		mMessage = message;
		mDetail = detailMsg;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setDetailMessage(String message) {
		mDetail = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getDetail() {
		return mDetail;
	}

	public Status getStatus() {
		return mStatus;
	}

	public static class Status {
		private String message;
		private int statusType;
		private String helpUrl;
		/**
		 * When the transport throws, the request classes copy this into HttpResponse's status
		 * code.
		 */
		private int httpStatus;
		private String verboseMessage;

		public String getMessage() {
			return message;
		}

		public int getStatusType() {
			return statusType;
		}

		public String getHelpUrl() {
			return helpUrl;
		}

		public int getHttpStatus() {
			return httpStatus;
		}

		public String getVerboseMessage() {
			return verboseMessage;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setStatusType(int statusType) {
			this.statusType = statusType;
		}

		public void setHelpUrl(String helpUrl) {
			this.helpUrl = helpUrl;
		}

		public void setHttpStatus(int httpStatus) {
			this.httpStatus = httpStatus;
		}

		public void setVerboseMessage(String verboseMessage) {
			this.verboseMessage = verboseMessage;
		}
	}
}
