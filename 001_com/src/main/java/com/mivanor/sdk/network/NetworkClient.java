/*
 * Sends one request at a time and hands the outcome to the overridable handleResponse on the main
 * thread. Gateway frames go through the connection from GatewayConnection.getInstance, which is
 * given this client's responseHandler before each send. HTTP requests run post() on a worker
 * thread, which builds the connection from the protected fields, maps every failure to a code and
 * a text, and posts one Message to the same handler. The answered flag is reset at the start of
 * every send and lets only the first message per request through. Subclasses set serviceUrl,
 * requestBody and the flags before calling start().
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivanor.sdk.network.config.NetworkConfig;
import com.mivanor.sdk.network.util.ErrorMessages;
import com.mivanor.wisepad.sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * Base of the SDK's request classes: sends one request and calls handleResponse with (response,
 * error message, error code). Gateway requests go over the WebSocket of GatewayConnection
 * (sendRequest); SOAP and JSON requests are posted over HTTP to serviceUrl (start). On success the
 * message and code are ""; the code is otherwise a number (70x, 80x or the HTTP status). The
 * callback runs on the main thread.
 */
public class NetworkClient {

	/**
	 * Used for the gateway connection, the error texts and network check, and the bundled keystore
	 * resource.
	 */
	private Context context = null;

	/** Address start() sends requestBody to. */
	protected String serviceUrl = "";
	/** The text start() sends. */
	protected String requestBody = "";
	/** start() sends requestBody as an HTTP POST (a GET without body otherwise). */
	protected boolean isPost = false;
	/** requestBody is a SOAP 1.2 envelope. */
	protected boolean isSoap = false;
	/** requestBody is JSON. */
	protected boolean isJson = false;
	/** Extra HTTP headers for start(). */
	protected HashMap<String, String> requestHeaders = new HashMap<String, String>();
	/** The server start() talks to; over https only MIVANOR is pinned to the bundled keystore, as on the WebSocket. */
	protected GatewayConnection.ServerMode serverMode = GatewayConnection.ServerMode.MIVANOR;

	/** Set by the first answer to the request in flight; the connection reports later link events to the same handler. */
	private boolean answered = false;

	/**
	 * Bound to the main looper, so handleResponse runs on the UI thread whether the message comes
	 * from the post() worker or from the gateway connection.
	 */
	private final Handler responseHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Later messages for the same request, such as link events after a reply, are dropped
			// until the next send clears the flag.
			if (answered) {
				return;
			}
			answered = true;
			Bundle bundle = msg.getData();
			// A key missing from the bundle reads as "", so a sender may leave out fields it has
			// nothing for.
			handleResponse(bundle.getString("responsedata", ""), bundle.getString("httperror", ""), bundle.getString("errorcode", ""));
		}
	};

	public NetworkClient(Context context) {
		this.context = context;
	}

	/**
	 * Sends a text frame to the gateway; the reply (or the failure) comes to handleResponse.
	 */
	public void sendRequest(String request) {
		GatewayConnection connection = GatewayConnection.getInstance(context);
		// Cleared before the handler is handed over and the frame sent, so a reply that comes back
		// quickly is not taken for a stale one.
		answered = false;
		// Handing over the handler before the send is what routes this request's reply to this
		// client.
		connection.setMessageHandler(responseHandler);
		connection.sendText(request);
	}

	/**
	 * Sends a binary frame to the gateway; the reply (or the failure) comes to handleResponse.
	 */
	public void sendRequest(byte[] request) {
		GatewayConnection connection = GatewayConnection.getInstance(context);
		answered = false;
		connection.setMessageHandler(responseHandler);
		connection.sendBytes(request);
	}

	/**
	 * Sends requestBody to serviceUrl over HTTP on a new thread, with the timeout of
	 * NetworkConfig.port (ms) for connecting and for reading.
	 */
	public void start() {
		// Cleared on the caller's thread before the worker starts, so the flag is already reset
		// when post() sends its message.
		answered = false;
		// post() blocks on the network, which Android does not allow on the main thread; a new
		// thread is made on every call, with no pooling or cancel.
		new Thread(new Runnable() {
			@Override
			public void run() {
				post();
			}
		}).start();
	}

	/**
	 * Called with the reply: (response, "", "") on success, else (response or "", error message,
	 * error code).
	 */
	public void handleResponse(String response, String errorMessage, String errorCode) {
	}

	/**
	 * Runs on the worker thread and always ends by posting exactly one message; response,
	 * errorMessage and errorCode stay "" wherever nothing set them.
	 */
	private void post() {
		String response = "";
		String errorMessage = "";
		String errorCode = "";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
			// Only https to the MIVANOR server mode is limited to the bundled keystore; plain http
			// and other modes use the platform's default trust.
			if (connection instanceof HttpsURLConnection && serverMode == GatewayConnection.ServerMode.MIVANOR) {
				((HttpsURLConnection) connection).setSSLSocketFactory(pinnedContext().getSocketFactory());
			}
			// One value, in milliseconds, serves as both the connect and the read timeout.
			connection.setConnectTimeout(NetworkConfig.port);
			connection.setReadTimeout(NetworkConfig.port);
			connection.setRequestMethod(isPost ? "POST" : "GET");
			// isJson is tested first, so with both flags set the JSON type is sent; with neither,
			// no Content-Type is set here.
			if (isJson) {
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			} else if (isSoap) {
				connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			}
			// Applied after the content type, so a Content-Type entry in requestHeaders replaces
			// the one chosen above.
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (isPost) {
				// Fixed-length streaming is given the UTF-8 byte count, not the character count: a
				// body of "é" is one character but two bytes.
				byte[] body = requestBody.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Waits for the status line; network failures surface here as the exceptions caught
			// below.
			int status = connection.getResponseCode();
			// An error status has its body on the error stream, which is null when the server sent
			// none; the response is then "".
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response = in == null ? "" : readAll(in);
			// Any status outside 200 to 299 becomes the error code itself. A 404 gives errorCode
			// "404" and a message ending "(404), " plus the server's reason phrase, while response
			// still holds the body read above.
			if (status < 200 || status >= 300) {
				errorCode = status + "";
				errorMessage = ErrorMessages.getMessage(context, 10001) + " (" + status + "), " + connection.getResponseMessage();
			}
		} catch (SocketTimeoutException e) {
			// A read timeout is told apart from a connect timeout only by the exception text. A
			// null message becomes "null" through String.valueOf and so counts as 803.
			boolean readTimeout = String.valueOf(e.getMessage()).toLowerCase().contains("read timed out");
			errorCode = readTimeout ? "804" : "803";
			// The code fills the text's %s; a text with no %s comes back unchanged.
			errorMessage = String.format(ErrorMessages.getMessage(context, Integer.parseInt(errorCode)), errorCode);
		} catch (UnknownHostException e) {
			// With a live network the name lookup itself failed (805); without one the device is
			// offline (801).
			errorCode = ErrorMessages.isNetworkAvailable(context) ? "805" : "801";
			errorMessage = String.format(ErrorMessages.getMessage(context, Integer.parseInt(errorCode)), errorCode);
		} catch (SocketException e) {
			errorCode = ErrorMessages.isNetworkAvailable(context) ? "802" : "801";
			errorMessage = String.format(ErrorMessages.getMessage(context, Integer.parseInt(errorCode)), errorCode);
		} catch (SSLException e) {
			// TLS failures end here as 702, including a handshake failure when the server's
			// certificate is not in the pinned keystore.
			errorCode = "702";
			errorMessage = ErrorMessages.getMessage(context, 10001) + " (702), " + e.getLocalizedMessage();
		} catch (EOFException e) {
			errorCode = "701";
			errorMessage = ErrorMessages.getMessage(context, 10001) + " (701), " + e.getLocalizedMessage();
		} catch (Exception e) {
			// Anything else, such as a malformed serviceUrl or a keystore that fails to load, is
			// 700 with the exception's text.
			errorCode = "700";
			errorMessage = ErrorMessages.getMessage(context, 10001) + " (700), " + e.getLocalizedMessage();
		} finally {
			if (connection != null) {
				// Runs on every path, after the streams are read, so the connection is released
				// even when an exception was thrown.
				connection.disconnect();
			}
		}
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("httperror", errorMessage);
		bundle.putString("errorcode", errorCode);
		bundle.putString("responsedata", response);
		msg.setData(bundle);
		responseHandler.sendMessage(msg);
	}

	/**
	 * Builds a TLS context whose only trusted certificates are those in the bundled BKS keystore.
	 * It is rebuilt for every https request in the pinned mode, and any failure propagates to
	 * post()'s catch blocks.
	 */
	private SSLContext pinnedContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("BKS");
		InputStream in = context.getResources().openRawResource(R.raw.mivanor);
		keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
		in.close();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext;
	}

	/**
	 * Reads the whole stream in 4096-byte chunks, closes it, and then decodes all the bytes as
	 * UTF-8 at once, so a multibyte character split across two chunks still decodes correctly.
	 */
	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
