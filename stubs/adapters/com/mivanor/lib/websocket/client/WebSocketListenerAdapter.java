// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketAdapter) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

import java.util.List;
import java.util.Map;

/**
 * Listener of a WebSocketClient with an empty body for every callback; override the ones needed.
 */
public class WebSocketListenerAdapter {

	/**
	 * Lacks the onThreadCreated, onThreadStarted, onThreadStopping and onConnectError callbacks
	 * that nv-websocket-client's WebSocketAdapter has, so a subclass cannot hear those.
	 */
	public void handleCallbackError(WebSocketClient webSocket, Throwable cause) throws Exception {
	}

	public void onStateChanged(WebSocketClient webSocket, SocketState newState) throws Exception {
	}

	public void onConnected(WebSocketClient webSocket, Map<String, List<String>> headers) throws Exception {
	}

	public void onSendingHandshake(WebSocketClient webSocket, String requestLine, List<String[]> headers) throws Exception {
	}

	public void onDisconnected(WebSocketClient webSocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
	}

	public void onFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onContinuationFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onTextFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onBinaryFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onCloseFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onPingFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onPongFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onTextMessage(WebSocketClient webSocket, String text) throws Exception {
	}

	public void onBinaryMessage(WebSocketClient webSocket, byte[] binary) throws Exception {
	}

	public void onSendingFrame(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onFrameSent(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onFrameUnsent(WebSocketClient webSocket, WebSocketFrame frame) throws Exception {
	}

	public void onError(WebSocketClient webSocket, WebSocketException cause) throws Exception {
	}

	public void onFrameError(WebSocketClient webSocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
	}

	public void onMessageError(WebSocketClient webSocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
	}

	public void onMessageDecompressionError(WebSocketClient webSocket, WebSocketException cause, byte[] compressed) throws Exception {
	}

	public void onTextMessageError(WebSocketClient webSocket, WebSocketException cause, byte[] data) throws Exception {
	}

	public void onSendError(WebSocketClient webSocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
	}

	public void onUnexpectedError(WebSocketClient webSocket, WebSocketException cause) throws Exception {
	}
}
