/*
 * Forwards every socket creation to the wrapped factory, then sets which protocols each new SSL
 * socket may negotiate; cipher suite queries pass straight through.
 */
package com.mivanor.sdk.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every socket it makes has TLS 1.1 and 1.2 turned on (older
 * Android versions support them but leave them off).
 */
public class TlsSocketFactory extends SSLSocketFactory {

	/**
	 * The factory that makes the sockets; every call is forwarded to it.
	 */
	private final SSLSocketFactory factory;

	public TlsSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls(factory.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Replaces the socket's enabled protocol list with TLSv1, TLSv1.1 and TLSv1.2 before the
	 * handshake, so any of the three can be chosen. A non-SSL socket is returned untouched, and a
	 * platform lacking one of these protocols makes setEnabledProtocols throw
	 * IllegalArgumentException.
	 */
	private Socket enableTls(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
		}
		return socket;
	}
}
