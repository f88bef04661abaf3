// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocket) under the name and listener shape the SDK uses.
package com.mivanor.websocket.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * A WebSocket client that connects in the background and reports to one Listener. Error codes
 * given to onError: 801 no network, 802 socket, 803 timeout or I/O, 804 read timeout, 805
 * unknown host, 701 end of stream, 702 SSL, 700 anything else.
 */
public class GatewaySocketClient {

	public interface Listener {
		void onConnect();

		void onDisconnect(int code, String reason);

		void onError(Exception error, int code);

		void onMessage(String message);

		void onMessage(byte[] data);
	}

	private final WebSocket socket;
	private final Context context;

	public GatewaySocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders, Context context) throws Exception {
		this(uri, listener, extraHeaders, null, context);
	}

	/**
	 * trustManagers, when given, are the only trust source for a wss connection.
	 */
	public GatewaySocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders, TrustManager[] trustManagers, Context context) throws Exception {
		this.context = context;
		WebSocketFactory factory = new WebSocketFactory();
		if (trustManagers != null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
			factory.setSSLContext(sslContext);
		}
		socket = factory.createSocket(uri);
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				socket.addHeader(header.getName(), header.getValue());
			}
		}
		// Only these five of nv-websocket-client's callbacks are used; the frame, state and ping
		// callbacks and the narrower error callbacks reach no Listener method.
		socket.addListener(new WebSocketAdapter() {
			@Override
			public void onConnected(WebSocket websocket, java.util.Map<String, List<String>> headers) {
				listener.onConnect();
			}

			@Override
			public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
				// The library hands over both close frames; only the closing side's frame is
				// reported, with code 0 and an empty reason when that side sent none.
				WebSocketFrame frame = closedByServer ? serverCloseFrame : clientCloseFrame;
				int code = frame == null ? 0 : frame.getCloseCode();
				String reason = frame == null || frame.getCloseReason() == null ? "" : frame.getCloseReason();
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(WebSocket websocket, WebSocketException cause) {
				listener.onError(cause, errorCode(cause));
			}

			@Override
			public void onTextMessage(WebSocket websocket, String text) {
				listener.onMessage(text);
			}

			@Override
			public void onBinaryMessage(WebSocket websocket, byte[] binary) {
				listener.onMessage(binary);
			}
		});
	}

	/**
	 * Starts connecting on a background thread; the Listener hears the outcome.
	 */
	public void connect() {
		socket.connectAsynchronously();
	}

	public void disconnect() {
		socket.disconnect();
	}

	public boolean isConnected() {
		return socket.isOpen();
	}

	public void send(String text) {
		socket.sendText(text);
	}

	public void send(byte[] data) {
		socket.sendBinary(data);
	}

	private int errorCode(WebSocketException error) {
		Throwable cause = error.getCause();
		if (cause instanceof EOFException) {
			return 701;
		}
		if (cause instanceof SSLException) {
			return 702;
		}
		if (cause instanceof SocketTimeoutException) {
			return String.valueOf(cause.getMessage()).toLowerCase().contains("read timed out") ? 804 : 803;
		}
		if (cause instanceof UnknownHostException || cause instanceof SocketException) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
			if (network == null || !network.isConnected()) {
				return 801;
			}
			return cause instanceof UnknownHostException ? 805 : 802;
		}
		return 700;
	}
}
