// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketFrame) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

/**
 * One WebSocket frame, as the library passes it to a listener.
 */
public class WebSocketFrame {

	/**
	 * No getters, unlike the library's frame.
	 */
	private final com.neovisionaries.ws.client.WebSocketFrame frame;

	WebSocketFrame(com.neovisionaries.ws.client.WebSocketFrame frame) {
		this.frame = frame;
	}
}
