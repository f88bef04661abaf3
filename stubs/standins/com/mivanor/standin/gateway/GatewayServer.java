// Gateway stand-in: a loopback server (127.0.0.1, port from -Dgateway.port, 0 = any free port) carrying the SDK's WebSocket TxHandler frames, SOAP ws1.asmx posts and the two JSON APIs to a Gateway.
package com.mivanor.standin.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One port for everything: a request whose head asks for "Upgrade: websocket" becomes a WebSocket
 * (RFC 6455) on which each text frame, and each binary "wm48" receipt frame, is answered with one
 * text frame; any other request is an HTTP POST answered once (ws1.asmx, .../getbindata,
 * .../MswipeCardSaleVerificationApi). The gateway greets first on each WebSocket.
 */
public class GatewayServer implements Closeable {

	public final Gateway gateway = new Gateway();
	private final ServerSocket server;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	public GatewayServer() throws IOException {
		server = new ServerSocket(Integer.getInteger("gateway.port", 0), 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "gateway-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public String txHandlerUrl() {
		return "ws://127.0.0.1:" + getPort() + "/TxHandler.ashx";
	}

	public String webServiceUrl() {
		return "http://127.0.0.1:" + getPort() + "/ws1.asmx";
	}

	/** Base of the verification API (the SDK appends MswipeCardSaleVerificationApi). */
	public String verificationUrl() {
		return "http://127.0.0.1:" + getPort() + "/verify/";
	}

	/** Base of the BIN API (the SDK appends getbindata). */
	public String webRocketUrl() {
		return "http://127.0.0.1:" + getPort() + "/webrocket/";
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket s : sockets) {
			s.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				sockets.add(s);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				}, "gateway-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] lines = readHead(in).split("\r\n");
			Map<String, String> headers = new HashMap<String, String>();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
				}
			}
			String path = lines[0].split(" ")[1];
			if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
				webSocket(s, in, out, headers.get("sec-websocket-key"));
			} else {
				http(in, out, path, headers);
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			sockets.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int matched = 0;
		while (matched < 4) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("closed");
			}
			head.write(b);
			matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
		}
		return head.toString("ISO-8859-1");
	}

	private void http(InputStream in, OutputStream out, String path, Map<String, String> headers) throws IOException {
		// Unlike an HTTP/1.1 server, this stub reads a request body only by Content-Length: a
		// chunked body is not decoded, and with no Content-Length header the body is taken as
		// empty.
		byte[] body = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
		new DataInputStream(in).readFully(body);
		String request = new String(body, StandardCharsets.UTF_8);
		String reply;
		String type = "application/json; charset=utf-8";
		if (path.endsWith("/ws1.asmx")) {
			reply = gateway.onSoap(request);
			type = "application/soap+xml; charset=utf-8";
		} else if (path.endsWith("/getbindata")) {
			reply = gateway.onBinData(request);
		} else if (path.endsWith("/MswipeCardSaleVerificationApi")) {
			reply = gateway.onVerification(headers.get("userid"), headers.get("password"), request);
		} else {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private void webSocket(Socket s, InputStream in, OutputStream out, String key) throws Exception {
		String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
				.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		// The greeting goes out once the client surely holds the link as open: when its first frame
		// comes, or after a short pause when it sends none.
		s.setSoTimeout(200);
		int first;
		try {
			first = in.read();
		} catch (SocketTimeoutException e) {
			first = -2;
		}
		s.setSoTimeout(0);
		send(out, 1, "gateway ready".getBytes(StandardCharsets.UTF_8));
		DataInputStream data = new DataInputStream(in);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int messageType = 0;
		while (true) {
			int b0 = first >= 0 ? first : data.read();
			first = -2;
			if (b0 < 0) {
				return;
			}
			int b1 = data.readUnsignedByte();
			long length = b1 & 0x7F;
			if (length == 126) {
				length = data.readUnsignedShort();
			} else if (length == 127) {
				length = data.readLong();
			}
			byte[] mask = new byte[4];
			// Unmasked client frames are accepted here, whereas RFC 6455 has a server close the
			// connection when a client frame lacks the mask bit.
			if ((b1 & 0x80) != 0) {
				data.readFully(mask);
			}
			byte[] payload = new byte[(int) length];
			data.readFully(payload);
			for (int i = 0; i < payload.length; i++) {
				payload[i] ^= mask[i % 4];
			}
			int opcode = b0 & 0x0F;
			if (opcode == 8) {
				send(out, 8, payload);
				return;
			} else if (opcode == 9) {
				send(out, 10, payload);
			} else if (opcode <= 2) {
				if (opcode != 0) {
					messageType = opcode;
					message.reset();
				}
				message.write(payload);
				if ((b0 & 0x80) != 0) {
					send(out, 1, answer(messageType, message.toByteArray()).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** A text frame is the request; a binary one is "wm48", its XML length in 4 digits, the XML, the image. */
	private String answer(int type, byte[] message) {
		if (type == 1) {
			return gateway.onFrame(new String(message, StandardCharsets.UTF_8), null);
		}
		int length = Integer.parseInt(new String(message, 4, 4, StandardCharsets.ISO_8859_1));
		String xml = new String(message, 8, length, StandardCharsets.UTF_8);
		return gateway.onFrame(xml, Arrays.copyOfRange(message, 8 + length, message.length));
	}

	private static synchronized void send(OutputStream out, int opcode, byte[] payload) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x80 | opcode);
		if (payload.length < 126) {
			frame.write(payload.length);
		} else if (payload.length < 65536) {
			frame.write(126);
			frame.write(payload.length >> 8);
			frame.write(payload.length & 0xFF);
		} else {
			frame.write(127);
			for (int i = 7; i >= 0; i--) {
				frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
			}
		}
		frame.write(payload);
		out.write(frame.toByteArray());
		out.flush();
	}
}
