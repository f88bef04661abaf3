/*
 * Keeps one WebSocket connection to a gateway whose URL is read from shared preferences, sends a
 * single text or binary request over it, and reports each reply or failure to a caller-supplied
 * Handler as a Bundle with httperror, errorcode and responsedata entries. All connection state is
 * static: the client, the reconnecting and pendingSend guards, the queued payload and the sending
 * flag are shared by ConnectTask, send and the GatewayCallback listener. A send first asks
 * ConnectTask to create or reuse the client; if the socket is not open yet, the payload is queued
 * and GatewayCallback.onConnected sends it once the handshake completes. Replies and library
 * errors arrive in GatewayCallback, which resets the guards and turns them into Handler messages,
 * while connecting, connected and disconnected events go to an optional listener on the main
 * thread. setMessageHandler should be called before sending, because every Handler report is
 * skipped while no Handler is set.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.lib.websocket.client.WebSocketClient;
import com.mivanor.lib.websocket.client.WebSocketClientFactory;
import com.mivanor.lib.websocket.client.WebSocketException;
import com.mivanor.lib.websocket.client.WebSocketFrame;
import com.mivanor.lib.websocket.client.WebSocketListenerAdapter;
import com.mivanor.lib.websocket.client.ErrorType;
import com.mivanor.lib.websocket.client.SocketState;
import com.mivanor.sdk.network.util.ErrorMessages;
import com.mivanor.wisepad.sdk.R;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Although callers get an instance through getInstance, almost all state is static, so every
 * instance and thread sees the same client and flags. The instance itself holds only the listener.
 */
public class GatewayConnection {

    /**
     * Receives every result Bundle from send and notifyError, whether a reply or an error; when it
     * is null, results are dropped.
     */
    private static Handler messageHandler = null;
    /**
     * One shared socket. It is set to null after every failure or disconnect, which makes the next
     * ConnectTask.connect build a fresh client.
     */
    private static WebSocketClient client = null;
    private static String errorMessage = "";
    private static String errorCode = "";
    private static GatewayConnection instance = null;
    public static Context appContext = null;
    /**
     * Text queued by send while the socket is not open. A binary send stores null here, which is
     * how onConnected picks the binary branch.
     */
    private static String pendingText = "";
    private static byte[] pendingData = null;
    public static String lastResponse = "";
    /**
     * True from the moment a request is written until its reply or an error arrives. onTextMessage
     * and onBinaryMessage pass a reply on only while this is true.
     */
    private static boolean sending = true;
    /**
     * Reset by connect, sendText and sendBytes, so only the first SocketException after one of
     * those calls tears the client down.
     */
    private static int socketExceptionCount = 0;
    /**
     * Set to 1 while a connect thread is running. ConnectTask starts no second thread while it is
     * 1, and send queues the payload instead of writing.
     */
    private static int reconnecting = 0;
    /**
     * Set to 1 when send has queued a payload for onConnected to flush. The callbacks reset it to
     * 0 whenever a connection ends or a reply arrives.
     */
    private static int pendingSend = 0;
    // The first message received right after connecting is ignored
    private static boolean skipNextMessage = false;
    /**
     * Tracks the outcome of requests, not the socket: sendText and sendBytes set it, and every
     * notifyError call or send failure clears it.
     */
    private static boolean connected = false;
    /**
     * Returns the request-level flag above, so it can be false while the socket is still open, for
     * example right after a reply has been delivered.
     */
    public boolean isConnected(){
        return connected;
    }
    public void setMessageHandler(Handler handler) {
        messageHandler = handler;
    }

    /**
     * Only MIVANOR changes behaviour here: on a secure URL it selects the bundled trust store.
     * Every other value uses the socket factory's default TLS setup.
     */
    public static ServerMode serverMode = ServerMode.MIVANOR;
    /**
     * appContext is stored only when the first instance is created; later calls return that
     * instance and ignore their argument, although connect replaces appContext.
     */
    public static GatewayConnection getInstance(Context context) {
        if (instance == null) {
            appContext = context;
            instance = new GatewayConnection();
        }
        return instance;

    }
    /**
     * new Handler() binds to the Looper of the thread that initialises this class, so that thread
     * must have a Looper (normally the main thread) or class initialisation fails.
     */
    public static Handler mainHandler = new Handler();

    public enum ServerMode {
        MIVANOR, MSWIPEOTASTORE, MSWIPETECHCOIN,F2A2MSWIPEOTASTORE, MCHARGEMSWIPEOTASTORE, MSWIPEAPI, NONE
    }


    /**
     * Resets the error counters and the reconnect guard before delegating, so a connect after a
     * failure can always start a new connect thread.
     */
    public static void connect(Context context) {
        appContext = context;
        try {
            notifyConnecting();
            socketExceptionCount = 0;
            reconnecting = 0;
            errorMessage = "";
            sending = false;
            ConnectTask.connect();
        } catch (Exception e) {
            notifyDisconnected();
            e.printStackTrace();
        }
    }

    /**
     * run() only delegates to the static connect and swallows its exception; the code here calls
     * connect directly instead of running it as a task.
     */
    private static class ConnectTask implements Runnable {
        @Override
        public void run() {
            try {
                connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the shared client, creating it when null, and starts a background handshake if
         * it is not open. It catches all exceptions itself and reports them as code 700, so
         * callers see failures only through the Handler and a null return.
         */
        public static WebSocketClient connect()
                throws Exception {
            try {
                sending = false;
                String errText = "";
                // The URL is read from private preferences under a fixed key each time, so a
                // changed URL takes effect only once client has been cleared.
                SharedPreferences settings = appContext.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE);
                String WS_URL = settings.getString("4406161100111", "");
                if (client == null) {
                    URI uri = new URI(WS_URL);
                    // Both the ws-style wss and the http-style https scheme count as secure.
                    boolean isSecure = uri.getScheme().equals("wss") || uri.getScheme().equals("https");
                    if (isSecure) {
                    	if (serverMode == ServerMode.MIVANOR) {
                            // Loads the bundled BKS store from a raw resource and initialises an
                            // X509 TrustManagerFactory with it, so the TLS context trusts
                            // certificates that chain to entries in that store.
                            KeyStore caKs = KeyStore.getInstance("BKS");
                            InputStream ksInputStream = appContext.getResources().openRawResource(R.raw.mivanor);
                            caKs.load(ksInputStream, "KEYSTORE_PASSWORD".toCharArray());
                            ksInputStream.close();
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                            tmf.init(caKs);
                            SSLContext ctx = SSLContext.getInstance("TLS");
                            ctx.init(null, tmf.getTrustManagers(), null);
                            WebSocketClientFactory factory = new WebSocketClientFactory();
                            SSLSocketFactory sslSocketFactory = null;
                            // API 19 is Android 4.4; on it and below, the context's factory is
                            // passed through TlsSocketFactory before it is given to the WebSocket
                            // factory.
                            if (Build.VERSION.SDK_INT <= 19) {  // older platforms get a wrapped socket factory
                                sslSocketFactory = new TlsSocketFactory(ctx.getSocketFactory());
                            } else {
                                sslSocketFactory = ctx.getSocketFactory();
                            }
                            factory.setSSLSocketFactory(sslSocketFactory);
                            // A connection timeout of 15000 ms, the same in all three branches.
                            factory.setConnectionTimeout(15000);
                            client = factory.createSocket(WS_URL);
                        } else {
                            WebSocketClientFactory factory = new WebSocketClientFactory();
                            factory.setConnectionTimeout(15000);
                            client = factory.createSocket(WS_URL);
                        }
                    } else {
                        WebSocketClientFactory factory = new WebSocketClientFactory();
                        factory.setConnectionTimeout(15000);
                        client = factory.createSocket(WS_URL);
                    }
                    // Registering GatewayCallback is what routes handshake success, messages and
                    // errors back into this class's static state.
                    client.addListener(new GatewayCallback());
                }
                // Reusing a client that is already open only raises the connected event; nothing
                // else changes.
                if (client.isOpen()) {
                    notifyConnected();
                } else {
                    // The guard keeps overlapping calls, such as a send arriving during a
                    // handshake, from starting a second connect thread on the same client.
                    if (reconnecting == 0) {
                        notifyConnecting();
                        reconnecting = 1;
                        // client.connect() runs on a new thread, so this method returns before the
                        // outcome is known; success is reported to GatewayCallback.onConnected and
                        // failure is handled in the catch below.
                        Runnable connect = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    client.connect();
                                } catch (WebSocketException e) {
                                    notifyDisconnected();
                                    e.printStackTrace();
                                    // Clearing client and both guards lets the next send or
                                    // connect start over from scratch.
                                    client = null;
                                    errorMessage = e.getMessage();
                                    reconnecting = 0;
                                    pendingSend = 0;
                                    ErrorType type = e.getErrorType();
                                    // Maps the library's error type to a numeric code: EOF gives
                                    // 701, SSL 702, socket 801 or 802, timeout 803 or 804, unknown
                                    // host 801 or 805, and anything else 700.
                                    if (type == ErrorType.EOF_EXCEPTION) {
                                        int errorCodeInt = 701;
                                        errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), " + (e.getLocalizedMessage() == null ? "connection closed exception" : e.getLocalizedMessage());
                                        notifyError(errorMessage, "", (errorCodeInt) + "");
                                    } else if (type == ErrorType.SSL_EXCEPTION) {
                                        int errorCodeInt = 702;
                                        errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), " + (e.getLocalizedMessage() == null ? "SSL error exception" : e.getLocalizedMessage());
                                        notifyError(errorMessage, "", (errorCodeInt) + "");
                                    } else if (type == ErrorType.SOCKET_EXCEPTION) {
                                        // The same socket failure is reported as 801 when the
                                        // device has no network and as 802 otherwise.
                                        if (!ErrorMessages.isNetworkAvailable(appContext)) {
                                            int errorCodeInt = 801;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt + "");
                                            notifyError(errorMessage, "", (errorCodeInt) + "");
                                        } else {
                                            int errorCodeInt = 802;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 802), errorCodeInt + "");
                                            notifyError(errorMessage, "", (errorCodeInt) + "");
                                        }

                                    } else if (type == ErrorType.SOCKET_TIMEOUT_EXCEPTION) {
                                        int errorCodeInt = 0;
                                        // errorMessage still holds e.getMessage() from above. For
                                        // example, a message "Read timed out" matches and gives
                                        // 804, while any other timeout text gives 803.
                                        if (errorMessage.toLowerCase().contains("read timed out")) {
                                            errorCodeInt = 804;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 804), errorCodeInt + "");
                                        } else {
                                            errorCodeInt = 803;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 803), errorCodeInt + "");
                                        }
                                        notifyError(errorMessage, "", (errorCodeInt) + "");
                                    } else if (type == ErrorType.UNKNOWN_HOST_EXCEPTION) {
                                        if (!ErrorMessages.isNetworkAvailable(appContext)) {
                                            int errorCodeInt = 801;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt + "");
                                            notifyError(errorMessage, "", (errorCodeInt) + "");
                                        } else {

                                            int errorCodeInt = 805;
                                            errorMessage = String.format(ErrorMessages.getMessage(appContext, 805), errorCodeInt + "");
                                            notifyError(errorMessage, "", (errorCodeInt) + "");
                                        }

                                    } else {
                                        // Unlisted error types keep the exception's raw message
                                        // under the generic code 700.
                                        notifyError(errorMessage, "", 700 + "");
                                    }
                                }
                            }
                        };
                        new Thread(connect).start();
                    }
                }
            } catch (Exception ex) {
                // Any exception while building the client, such as a bad URI or a trust store that
                // fails to load, lands here and is reported as code 700 with the localized message
                // as responsedata.
                notifyDisconnected();
                ex.printStackTrace();
                client = null;
                errorMessage = ex.getMessage();
                notifyError(errorMessage, ex.getLocalizedMessage(), 700 + "");
            }

            return client;
        }
    }

    /**
     * Clears the error state and marks the request as connected before send, so an earlier failure
     * does not block this request.
     */
    protected void sendText(String requestBody) {
        connected = true;
        socketExceptionCount = 0;
        errorMessage = "";
        sending = false;
        send(requestBody, null);
    }

    protected void sendBytes(byte[] byteData) {
        connected = true;
        socketExceptionCount = 0;
        errorMessage = "";
        sending = false;
        send(null, byteData);
    }

    /**
     * Exactly one of text and byteData is used: a non-null text is sent as a text frame, otherwise
     * byteData is sent as binary.
     */
    private static void send(String text, byte[] byteData) {
        try {
            errorMessage = "";
            // This call may start the handshake thread and set reconnecting to 1, which makes the
            // check below queue the payload. For example, on a first send with no client, connect
            // creates it, starts the thread and returns; reconnecting is then 1, so the text is
            // stored with pendingSend=1 and is sent later by onConnected.
            ConnectTask.connect();
            if (client == null || client.isOpen() == false || reconnecting != 0) {
                pendingText = text;
                pendingData = byteData;
                pendingSend = 1;
            } else {
                // The direct path clears lastResponse and sets sending before writing, so the
                // reply callbacks treat the next message as this request's answer.
                reconnecting = 0;
                pendingSend = 0;
                sending = true;
                lastResponse = "";
                if (text != null) {
                    client.sendText(text, true);
                } else {
                    client.sendBinary(byteData, true);
                }
            }
        } catch (SocketException e) {
            socketExceptionCount++;
            e.printStackTrace();
            pendingSend = 0;
            // Later SocketExceptions before the next sendText, sendBytes or connect only update
            // errorMessage and leave the client alone.
            if (socketExceptionCount == 1) {
                disconnectClient();
            }
            errorMessage = ErrorMessages.getMessage(appContext, 10001) + e.getMessage();
        } catch (SocketTimeoutException e) {
            errorMessage = ErrorMessages.getMessage(appContext, 10001) + e.getMessage();
            e.printStackTrace();
        } catch (Exception e) {
            errorMessage = ErrorMessages.getMessage(appContext, 10001) + e.getMessage();
            e.printStackTrace();
        }
        // Any failure above leaves errorMessage non-empty. The Bundle's errorcode entry is the
        // errorCode field, which this class leaves at its initial empty string.
        if (errorMessage.length() != 0) {
            connected = false;
            if (messageHandler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("httperror", errorMessage);
                bundle.putString("errorcode", errorCode);
                bundle.putString("responsedata", "");
                msg.setData(bundle);
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Used for both errors and successful replies: the reply path passes an empty error and the
     * reply text as format, which is stored under responsedata. Every call clears connected.
     */
    private static void notifyError(String error, String format, String code) {
        connected = false;
        if (messageHandler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("httperror", error);
            bundle.putString("errorcode", code);
            bundle.putString("responsedata", format);
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * The finally block clears client even when client.disconnect() throws, so the next connect
     * always builds a new socket.
     */
    private static void disconnectClient() {
        sending = false;
        try {
            if (client != null) {
                client.disconnect();
            }
            client = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Same as disconnectClient, but public for callers; it does not clear the guards or the queued
     * payload, which the onDisconnected callback resets.
     */
    public static void disconnect() {
        sending = false;
        try {

            if (client != null) {
                client.disconnect();
            }
            client = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
    }

    /**
     * Listener for the shared client that turns library events into changes of the static flags
     * and Handler messages. The frame-level overrides below do nothing; only connect, disconnect,
     * whole-message and error events have effects.
     */
    private static class GatewayCallback extends WebSocketListenerAdapter {

        @Override
        public void handleCallbackError(WebSocketClient webSocket, Throwable cause)
                throws Exception {

        }

        @Override
        public void onStateChanged(WebSocketClient webSocket, SocketState newState)
                throws Exception {

        }

        /**
         * Runs when the handshake finishes. It marks the first incoming message for skipping and
         * flushes a payload queued by send.
         */
        @Override
        public void onConnected(WebSocketClient webSocket, Map<String, List<String>> headers)
                throws Exception {
            notifyConnected();
            sending = false;
            reconnecting = 0;
            skipNextMessage = true;
            if (pendingSend == 1) {
                sending = true;
                lastResponse = "";
                // Text wins when it is non-blank. A queued blank text with null data sends nothing
                // but still leaves sending true.
                if (pendingText != null && pendingText.trim().length() != 0) {
                    client.sendText(pendingText, true);
                    pendingText = "";
                } else if (pendingData != null) {
                    client.sendBinary(pendingData, true);
                    pendingData = null;
                }
            }
            // Cleared whether or not anything was queued, so a later connect does not resend an
            // old payload.
            pendingSend = 0;
        }

        @Override
        public void onSendingHandshake(WebSocketClient webSocket, String text, List<String[]> extensions)
                throws Exception {
        }

        @Override
        public void onFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {

        }

        @Override
        public void onContinuationFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onTextFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onBinaryFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onCloseFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onPingFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onPongFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onSendingFrame(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onFrameSent(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        @Override
        public void onFrameUnsent(WebSocketClient webSocket, WebSocketFrame frame)
                throws Exception {
        }

        /**
         * Every close is reported through the Handler as an error, and the guards are reset so the
         * next send reconnects.
         */
        @Override
        public void onDisconnected(WebSocketClient webSocket, WebSocketFrame closeFrame, WebSocketFrame serverCloseFrame, boolean closedByServer)
                throws Exception {
            int errorCodeInt = 0;
            String cause = "";
            notifyDisconnected();
            client = null;
            reconnecting = 0;
            pendingSend = 0;
            // pendingSend was set to 0 just above, so only sending decides the branch, and both
            // branches report the same way.
            if (!sending && pendingSend != 1) {
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + cause;
				// errorCodeInt is 0 and cause is empty in this method, so none of the 801–805
				// branches match here, and the report is message 10001 with code "0".
				if(errorCodeInt == 801) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt+"");
				}
				else if(errorCodeInt == 802) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 802), errorCodeInt+"");
				}
				else if(errorCodeInt == 803) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 803), errorCodeInt+"");
				}
				else if(errorCodeInt == 804) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 804), errorCodeInt+"");
				}
				else if(errorCodeInt == 805) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 805), errorCodeInt+"");
				}
                if (messageHandler != null) {
                   notifyError(errorMessage, cause, errorCodeInt + "");
                }

            } else {
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + cause;
                sending = false;
				if(errorCodeInt == 801) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt+"");
				}
				else if(errorCodeInt == 802) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 802), errorCodeInt+"");
				}
				else if(errorCodeInt == 803) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 803), errorCodeInt+"");
				}
				else if(errorCodeInt == 804) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 804), errorCodeInt+"");
				}
				else if(errorCodeInt == 805) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 805), errorCodeInt+"");
				}
                if (messageHandler != null) {
                    notifyError(errorMessage, cause, errorCodeInt+"");
                }
            }
            sending = false;
        }

        /**
         * Shared by all error callbacks. It drops the client, resets the guards and reports one
         * Handler message whose text depends on the code.
         */
        public void handleError(Exception exception, int errorCodeInt) {
            notifyDisconnected();
            client = null;
            reconnecting = 0;
            pendingSend = 0;
            if (!sending && pendingSend != 1) {
                // For codes other than 801–805 the text is message 10001, the code in brackets and
                // the exception text; for example, code 700 gives "<10001 text> (700), <exception
                // text>".
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " ("+errorCodeInt+"), " + exception.getLocalizedMessage();
				// For 801–805 the message template for that code is formatted with the code
				// instead; for example, 803 gives String.format(template 803, "803").
				if(errorCodeInt == 801) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt+"");
				}
				else if(errorCodeInt == 802) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 802), errorCodeInt+"");
				}
				else if(errorCodeInt == 803) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 803), errorCodeInt+"");
				}
				else if(errorCodeInt == 804) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 804), errorCodeInt+"");
				}
				else if(errorCodeInt == 805) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 805), errorCodeInt+"");
				}
                if (messageHandler != null) {
                   notifyError(errorMessage, exception.getLocalizedMessage(), errorCodeInt + "");
                }

            } else {
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " ("+errorCodeInt+"), " + exception.getLocalizedMessage();
                sending = false;
				if(errorCodeInt == 801) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 801), errorCodeInt+"");
				}
				else if(errorCodeInt == 802) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 802), errorCodeInt+"");
				}
				else if(errorCodeInt == 803) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 803), errorCodeInt+"");
				}
				else if(errorCodeInt == 804) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 804), errorCodeInt+"");
				}
				else if(errorCodeInt == 805) {
					errorMessage = String.format(ErrorMessages.getMessage(appContext, 805), errorCodeInt+"");
				}
                if (messageHandler != null) {
                    notifyError(errorMessage, exception.getLocalizedMessage(), errorCodeInt+"");
                }
            }
            sending = false;
        }

        /**
         * A read that was interrupted maps to 804 and an I/O error while reading maps to 803; any
         * other type reaches handleError with code 0.
         */
        @Override
        public void onError(WebSocketClient webSocket, WebSocketException cause)
                throws Exception {
            int errorCodeInt = 0;
            if (cause.getErrorType() == ErrorType.INTERRUPTED_IN_READING) {
                errorCodeInt = 804;
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), read time out";
            } else if (cause.getErrorType() == ErrorType.IO_ERROR_IN_READING) {
                errorCodeInt = 803;
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), connection time out";
            }
            handleError(cause, errorCodeInt);
        }

        @Override
        public void onFrameError(WebSocketClient webSocket, WebSocketException cause, WebSocketFrame frame)
                throws Exception {
            int errorCodeInt = 0;
            if (cause.getErrorType() == ErrorType.INTERRUPTED_IN_READING) {
                errorCodeInt = 804;
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), read time out";
            } else if (cause.getErrorType() == ErrorType.IO_ERROR_IN_READING) {
                errorCodeInt = 803;
                errorMessage = ErrorMessages.getMessage(appContext, 10001) + " (" + errorCodeInt + "), connection time out";
            }
            handleError(cause, errorCodeInt);
        }

        /**
         * Message, send, decoding and unexpected errors are all reported under the generic code
         * 700.
         */
        @Override
        public void onMessageError(WebSocketClient webSocket, WebSocketException cause, List<WebSocketFrame> frames)
                throws Exception {
            handleError(cause, 700);

        }

        @Override
        public void onUnexpectedError(WebSocketClient webSocket, WebSocketException cause)
                throws Exception {
            handleError(cause, 700);
        }

        @Override
        public void onSendError(WebSocketClient webSocket, WebSocketException cause, WebSocketFrame frame)
                throws Exception {
            handleError(cause, 700);
        }

        @Override
        public void onTextMessageError(WebSocketClient webSocket, WebSocketException cause, byte[] data)
                throws Exception {
            handleError(cause, 700);
        }

        @Override
        public void onMessageDecompressionError(WebSocketClient webSocket, WebSocketException cause, byte[] data)
                throws Exception {
            handleError(cause, 700);
        }

        /**
         * Drops the first message after each connect. After that, a reply is delivered only while
         * a request is pending; the text goes out as responsedata with an empty error and empty
         * code.
         */
        @Override
        public void onTextMessage(WebSocketClient webSocket, String text)
                throws Exception {
            if (skipNextMessage) {
                skipNextMessage = false;
                return;
            }
            reconnecting = 0;
            pendingSend = 0;
            if (sending) {
                errorMessage = "";
                sending = false;
                notifyError(errorMessage, text, "");
            }
            sending = false;
        }

        /**
         * Same flow as onTextMessage; the bytes are turned into a String with the platform default
         * charset before they are delivered.
         */
        @Override
        public void onBinaryMessage(WebSocketClient webSocket, byte[] binary)
                throws Exception {
            if (skipNextMessage) {
                skipNextMessage = false;
                return;
            }
            reconnecting = 0;
            pendingSend = 0;
            if (sending) {
                errorMessage = "";
                sending = false;
                notifyError(errorMessage, new String(binary), "");
            }
            sending = false;
        }
    }

    /**
     * The extra thread only posts to mainHandler, so the listener always runs on mainHandler's
     * thread. The listener is looked up when the post runs, not when the event happens.
     */
    private static void notifyConnecting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getInstance(appContext).listener!=null){
                            getInstance(appContext).listener.Connecting("host connecting");
                        }

                    }
                });
            }
        }).start();
    }

    private static void notifyConnected() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getInstance(appContext).listener!=null){
                            getInstance(appContext).listener.Connected("host connected");
                        }

                    }
                });
            }
        }).start();
    }

    private static void notifyDisconnected() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getInstance(appContext).listener!=null){
                            getInstance(appContext).listener.disConnect("host disconnected");
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Optional receiver of the connecting, connected and disconnected events; when it is null,
     * those events are dropped.
     */
    MSGatewayConnectionListener listener = null;

    public void setListener(MSGatewayConnectionListener listener) {
        this.listener = listener;
    }
}
