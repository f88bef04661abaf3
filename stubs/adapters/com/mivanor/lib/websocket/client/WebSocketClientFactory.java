// Adapter to nv-websocket-client (com.neovisionaries.ws.client.WebSocketFactory) under the name the SDK uses.
package com.mivanor.lib.websocket.client;

import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Builds WebSocket clients with a given TLS socket factory and connect timeout.
 */
public class WebSocketClientFactory {

	private final WebSocketFactory factory = new WebSocketFactory();

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		factory.setSSLSocketFactory(sslSocketFactory);
	}

	public void setConnectionTimeout(int timeout) {
		factory.setConnectionTimeout(timeout);
	}

	public WebSocketClient createSocket(String uri) throws IOException {
		return new WebSocketClient(factory.createSocket(uri));
	}
}
