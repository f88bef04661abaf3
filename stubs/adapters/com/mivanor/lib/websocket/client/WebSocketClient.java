// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocket) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One WebSocket connection. connect() blocks until the opening handshake is done; a closed or
 * failed client cannot connect again, a new one is needed.
 */
public class WebSocketClient {

	private final WebSocket socket;

	WebSocketClient(WebSocket socket) {
		this.socket = socket;
	}

	/**
	 * Hands every library callback on to the listener, with this client and the SDK's types.
	 */
	public void addListener(final WebSocketListenerAdapter listener) {
		// Library callbacks that have no method on WebSocketListenerAdapter are not overridden
		// here, so they keep the library adapter's empty defaults and the listener never hears
		// them.
		socket.addListener(new WebSocketAdapter() {
			@Override
			public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
				listener.handleCallbackError(WebSocketClient.this, cause);
			}

			@Override
			public void onStateChanged(WebSocket websocket, com.neovisionaries.ws.client.WebSocketState newState) throws Exception {
				listener.onStateChanged(WebSocketClient.this, SocketState.valueOf(newState.name()));
			}

			@Override
			public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
				listener.onConnected(WebSocketClient.this, headers);
			}

			@Override
			public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {
				listener.onSendingHandshake(WebSocketClient.this, requestLine, headers);
			}

			@Override
			public void onDisconnected(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame serverCloseFrame, com.neovisionaries.ws.client.WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
				listener.onDisconnected(WebSocketClient.this, frame(serverCloseFrame), frame(clientCloseFrame), closedByServer);
			}

			@Override
			public void onFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onContinuationFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onContinuationFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onTextFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onTextFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onBinaryFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onBinaryFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onCloseFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onCloseFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onPingFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onPingFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onPongFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onPongFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onTextMessage(WebSocket websocket, String text) throws Exception {
				listener.onTextMessage(WebSocketClient.this, text);
			}

			@Override
			public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
				listener.onBinaryMessage(WebSocketClient.this, binary);
			}

			@Override
			public void onSendingFrame(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onSendingFrame(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onFrameSent(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onFrameSent(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onFrameUnsent(WebSocket websocket, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onFrameUnsent(WebSocketClient.this, frame(frame));
			}

			@Override
			public void onError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause) throws Exception {
				listener.onError(WebSocketClient.this, new WebSocketException(cause));
			}

			@Override
			public void onFrameError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onFrameError(WebSocketClient.this, new WebSocketException(cause), frame(frame));
			}

			@Override
			public void onMessageError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause, List<com.neovisionaries.ws.client.WebSocketFrame> frames) throws Exception {
				listener.onMessageError(WebSocketClient.this, new WebSocketException(cause), frames(frames));
			}

			@Override
			public void onMessageDecompressionError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause, byte[] compressed) throws Exception {
				listener.onMessageDecompressionError(WebSocketClient.this, new WebSocketException(cause), compressed);
			}

			@Override
			public void onTextMessageError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause, byte[] data) throws Exception {
				listener.onTextMessageError(WebSocketClient.this, new WebSocketException(cause), data);
			}

			@Override
			public void onSendError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause, com.neovisionaries.ws.client.WebSocketFrame frame) throws Exception {
				listener.onSendError(WebSocketClient.this, new WebSocketException(cause), frame(frame));
			}

			@Override
			public void onUnexpectedError(WebSocket websocket, com.neovisionaries.ws.client.WebSocketException cause) throws Exception {
				listener.onUnexpectedError(WebSocketClient.this, new WebSocketException(cause));
			}
		});
	}

	public boolean isOpen() {
		return socket.isOpen();
	}

	public void connect() throws WebSocketException {
		try {
			socket.connect();
		} catch (com.neovisionaries.ws.client.WebSocketException e) {
			throw new WebSocketException(e);
		}
	}

	/**
	 * Returns nothing, where the library's sendText returns the socket for chaining; the library's
	 * sendContinuation has no counterpart here, so a message begun with fin false cannot be
	 * finished through this client.
	 */
	public void sendText(String text, boolean fin) {
		socket.sendText(text, fin);
	}

	public void sendBinary(byte[] data, boolean fin) {
		socket.sendBinary(data, fin);
	}

	/**
	 * Closes with the library's normal close code; the library's disconnect(closeCode, reason)
	 * overloads have no counterpart here.
	 */
	public void disconnect() {
		socket.disconnect();
	}

	private static WebSocketFrame frame(com.neovisionaries.ws.client.WebSocketFrame frame) {
		return frame == null ? null : new WebSocketFrame(frame);
	}

	private static List<WebSocketFrame> frames(List<com.neovisionaries.ws.client.WebSocketFrame> frames) {
		if (frames == null) {
			return null;
		}
		List<WebSocketFrame> list = new ArrayList<WebSocketFrame>();
		for (com.neovisionaries.ws.client.WebSocketFrame f : frames) {
			list.add(frame(f));
		}
		return list;
	}
}
