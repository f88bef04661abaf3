// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketState) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

/**
 * State of a WebSocket, as the library reports it.
 */
public enum SocketState {
	CREATED,
	CONNECTING,
	OPEN,
	CLOSING,
	CLOSED
}
