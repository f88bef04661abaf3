// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketError, plus the cause of a WebSocketException) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

/**
 * Kind of a WebSocket failure. The two reading kinds are nv-websocket-client's own error codes;
 * the others are the type of the exception that caused the failure.
 */
public enum ErrorType {
	EOF_EXCEPTION,
	SSL_EXCEPTION,
	SOCKET_EXCEPTION,
	SOCKET_TIMEOUT_EXCEPTION,
	UNKNOWN_HOST_EXCEPTION,
	INTERRUPTED_IN_READING,
	IO_ERROR_IN_READING
}
