// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketException) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

import com.neovisionaries.ws.client.WebSocketError;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * A WebSocket failure, with the same message and cause as the library's exception.
 */
public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	private final WebSocketError error;

	public WebSocketException(com.neovisionaries.ws.client.WebSocketException cause) {
		// Unlike the library's exception, getCause gives the library exception's own cause, and
		// its WebSocketError is not exposed except through getErrorType.
		super(cause.getMessage(), cause.getCause());
		this.error = cause.getError();
	}

	/**
	 * The library's reading errors first, then the type of the cause; null for any other failure.
	 */
	public ErrorType getErrorType() {
		if (error == WebSocketError.INTERRUPTED_IN_READING) {
			return ErrorType.INTERRUPTED_IN_READING;
		}
		if (error == WebSocketError.IO_ERROR_IN_READING) {
			return ErrorType.IO_ERROR_IN_READING;
		}
		Throwable cause = getCause();
		if (cause instanceof EOFException) {
			return ErrorType.EOF_EXCEPTION;
		}
		if (cause instanceof SSLException) {
			return ErrorType.SSL_EXCEPTION;
		}
		if (cause instanceof SocketTimeoutException) {
			return ErrorType.SOCKET_TIMEOUT_EXCEPTION;
		}
		if (cause instanceof UnknownHostException) {
			return ErrorType.UNKNOWN_HOST_EXCEPTION;
		}
		if (cause instanceof SocketException) {
			return ErrorType.SOCKET_EXCEPTION;
		}
		return null;
	}
}
