/*
 * Keeps one shared websocket connection to a gateway host read from shared preferences, and
 * forwards replies and failures to a registered Android Handler. connect resets the static state
 * and calls ConnectTask.openConnection, which builds the client once (with a trust store from a
 * raw resource for wss or https hosts) and starts connecting. ClientCallback then reacts to the
 * socket's events. All state lives in static fields shared by both nested classes, and connecting,
 * connected and disconnected events reach the instance's connection listener through mainHandler.
 * Replies are forwarded only while busy is set, and the first message after each connect is
 * skipped.
 */
package com.mivanor.sdk.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.sdk.network.util.ErrorMessages;
import com.mivanor.websocket.client.GatewaySocketClient;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.apache.http.message.BasicNameValuePair;

/**
 * Global Gateway handler.
 * <br>Connects with the Gateway server and passes the responses received from it
 * to the registered handler.
 * 
 *
 */
public class GatewayManager {

	/** The handler. */
	private static Handler errorHandler = null;
	
	/** The client. */
	private static GatewaySocketClient client = null;
	
	/** The error message. */
	private static String errorMessage = "";
	
	/** The host. */
	private static String host = "";
	
	/** The instance. */
	private static GatewayManager instance = null;
	
	/** The context. */
	public static Context context = null;
	
	/** The pending text. */
	private static String pendingText = "";
	
	/** The pending data. */
	private static byte[] pendingData;
	
	/** The response text. */
	public static String responseText = "";
	
	/** The busy. */
	private static boolean busy = true;
	
	/** The attempts. */
	private static int attempts = 0;
	
	/** The state. */
	private static int state = 0;
	
	/** The pending action. */
	private static int pendingAction = 0;
	
	/** The skip next message. */
	private static boolean skipNextMessage = false;
	
	/** The error notified. */
	private static boolean errorNotified = false;
	
	/** The main handler. */
	public static Handler mainHandler = new Handler();
	
	/** The connection listener. */
	MSGatewayConnectionListener connectionListener=null;

	/**
	 * Gets the single instance of GatewayManager.
	 *
	 * @param context the context
	 * @return single instance of GatewayManager
	 */
	public static GatewayManager getInstance(Context context) {
		// Only the first call stores the context and creates the instance; later calls return the
		// same object and ignore their argument, though connect still replaces the static context.
		if (instance == null) {
			GatewayManager.context = context;
			instance = new GatewayManager();
		}
		return instance;
	}

	/**
	 * Connect.
	 *
	 * @param context the context
	 */
	public static void connect(Context context) {
		// The context is stored first because openConnection reads preferences and resources
		// through it.
		GatewayManager.context = context;
		try {
			// The connecting event is posted asynchronously, so listeners may hear it after
			// openConnection has already moved on.
			notifyConnecting();
			attempts = 0;
			state = 0;
			errorMessage = "";
			busy = false;
			// A failure here has already been reported as a disconnect and has cleared the client
			// inside openConnection before it is rethrown.
			ConnectTask.openConnection();
		} catch (Exception e) {
			notifyDisconnected();
			e.printStackTrace();
		}
	}

	/**
	 * The Class ConnectTask.
	 */
	private static class ConnectTask implements Runnable {
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// Failures are only printed here, because openConnection has already notified
			// listeners and stored the message.
			try {
				openConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Open connection.
		 *
		 * @return the client
		 * @throws Exception the exception
		 */
		public static GatewaySocketClient openConnection() throws Exception {
			try {
				busy = false;
				String compatibilityKey = "4406161100111";
				
				// The gateway URI is read from private shared preferences under this key, so the
				// host can change between openings once the client has been discarded.
				String hst = context.getSharedPreferences("mswipeprefrences", context.MODE_PRIVATE).getString(compatibilityKey, "");

				// The client is built only when none exists; disconnect, onDisconnect, onError and
				// failed opens all set it to null, so the next open builds a fresh one from the
				// current preference value.
				if (client == null) {
					java.util.List<BasicNameValuePair> extraHeaders = Arrays
							.asList(new BasicNameValuePair("Cookie",
									"session=abcd"));
					URI uri = new URI(hst);
					// Either wss or https selects the TLS constructor; any other scheme uses the
					// plain one.
					boolean secure = uri.getScheme().equals("wss")
							|| uri.getScheme().equals("https");
					if (secure) {
						// For secure hosts, a BKS key store loaded from a bundled raw resource
						// seeds an X509 TrustManagerFactory, and its trust managers go to the
						// client so server certificates are checked against that store.
						KeyStore ks = KeyStore.getInstance("BKS");
						InputStream fis = context.getResources()
								.openRawResource(
										com.mivanor.wisepad.sdk.R.raw.mivanor);
						ks.load(fis, "changeit".toCharArray());
						fis.close();
						TrustManagerFactory trustManagerFactory = TrustManagerFactory
								.getInstance("X509");
						trustManagerFactory.init(ks);

						client = new GatewaySocketClient(new URI(
								hst), new ClientCallback(), extraHeaders,
								trustManagerFactory.getTrustManagers(), context);
					} else {
						client = new GatewaySocketClient(new URI(
								hst), new ClientCallback(), extraHeaders,
								context);
					}
				}
				// A client from an earlier call that is still open only triggers the connected
				// event; otherwise state 1 marks a connect in progress until onConnect,
				// onDisconnect or onError resets it to 0.
				if(client.isConnected()) {
					notifyConnected();
				}else {
					notifyConnecting();
					state = 1;
					client.connect();
				}

			} catch (URISyntaxException e) {
				// Both catches report a disconnect and drop the client so the next call rebuilds
				// it, keep the exception text in errorMessage, and rethrow to the caller.
				notifyDisconnected();
				e.printStackTrace();
				client = null;
				errorMessage = e.getMessage();
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage()+"\n");
				for (StackTraceElement ste : e.getStackTrace()) {
					sb.append(ste.toString()+"\n");
				}
				throw e;
			} catch (Exception e) {
				notifyDisconnected();
				e.printStackTrace();
				client = null;
				StringBuffer sb = new StringBuffer();
				sb.append(e.getMessage()+"\n");
				for (StackTraceElement ste : e.getStackTrace()) {
					sb.append(ste.toString()+"\n");
				}
				errorMessage = e.getMessage();
				throw e;
			} 
			return client;
		}

	}

	/**
	 * Notify handler.
	 *
	 * @param herror the herror
	 * @param responsedata the responsedata
	 * @param errorcode the errorcode
	 */
	private static void notifyHandler(String herror,String responsedata,String errorcode) {
		// Bundles the error text, server payload and code under fixed keys and posts them to
		// errorHandler; with no handler registered nothing is delivered.
		errorNotified = false;
		if(errorHandler != null) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("httperror", herror);
			bundle.putString("errorcode", errorcode);
			bundle.putString("responsedata", responsedata);
			msg.setData(bundle );
			errorHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Disconnect.
	 */
	public static void disconnect() {
		// Clearing busy keeps a reply that arrives late from being forwarded as an answer.
		busy = false;
		try {
			if(client != null) {
				client.disconnect();
			}
			client = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The client is cleared in the finally block too, so a disconnect that throws still
			// leaves no client and the next openConnection builds a new one.
			client = null;
		}
	}

	/**
	 * The Class ClientCallback.
	 */
	private static class ClientCallback implements GatewaySocketClient.Listener {

		/* (non-Javadoc)
		 * @see com.mivanor.websocket.client.GatewaySocketClient.Listener#onConnect()
		 */
		@Override
		public void onConnect() {
			// On open, state returns to idle and skipNextMessage is set, so both onMessage
			// overloads drop the first incoming message after connecting.
			notifyConnected();
			busy = false;
			state = 0;
			skipNextMessage=true;
				// A queued send (pendingAction 1) goes out now. Text is preferred, and the binary
				// payload is sent only when the text is null or blank. busy is set so the reply
				// reaches the handler, and each sent value is cleared so a later connect does not
				// resend it.
				if (pendingAction == 1) {
					busy = true;
					responseText = "";
					if (pendingText == null || pendingText.trim().length() == 0) {
						if (pendingData != null) {
							client.send(pendingData);
							pendingData = null;
						}
					} else {
						client.send(pendingText);
						pendingText = "";
					}
				}
			pendingAction = 0;
		}

		/* (non-Javadoc)
		 * @see com.mivanor.websocket.client.GatewaySocketClient.Listener#onDisconnect(int, java.lang.String)
		 */
		@Override
		public void onDisconnect(int code, String reason) {
			// Drops the client and resets state, so the next connect builds a new socket.
			notifyDisconnected();
			client = null;
			state = 0;
			pendingAction = 0;
			if (!busy && pendingAction != 1) {
				// Starts from a generic prefix plus the reason; codes 801 to 805 replace it with
				// their own format string, given the code as its argument. For example, code 803
				// yields String.format(message 803, "803"), while code 1000 keeps prefix plus
				// reason.
				errorMessage = ErrorMessages.getMessage(context, 10001) + reason;

				if (code == 801) {
					errorMessage = String.format(
							ErrorMessages
									.getMessage(context,
											801),
							code + "");
				} else if (code == 802) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											802),
									code + "");
				} else if (code == 803) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											803),
									code + "");
				} else if (code == 804) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											804),
									code + "");
				} else if (code == 805) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											805),
									code + "");
				}

				// The handler receives the composed text as httperror, the raw reason as
				// responsedata and the numeric code as a string.
				if (errorHandler != null) {
					notifyHandler(errorMessage,  reason, code
							+ "");
				}

			} else {
				// Builds the same message as the branch above, then clears busy before notifying
				// the handler.
				errorMessage = ErrorMessages.getMessage(context, 10001) + reason;

				if (code == 801) {
					errorMessage = String.format(
							ErrorMessages
									.getMessage(context,
											801),
							code + "");
				} else if (code == 802) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											802),
									code + "");
				} else if (code == 803) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											803),
									code + "");
				} else if (code == 804) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											804),
									code + "");
				} else if (code == 805) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											805),
									code + "");
				}
				busy = false;

				if (errorHandler != null) {
					notifyHandler(errorMessage,  reason, code
							+ "");
				}
			}
			// busy ends false on every path, so no later message is forwarded as the reply to this
			// request.
			busy = false;
		}

		/* (non-Javadoc)
		 * @see com.mivanor.websocket.client.GatewaySocketClient.Listener#onError(java.lang.Exception, int)
		 */
		@Override
		public void onError(Exception error, int code) {
			// Mirrors onDisconnect, but uses the exception's localized message in place of the
			// close reason.
			notifyDisconnected();
			client = null;
			state = 0;
			pendingAction = 0;

			if (!busy && pendingAction != 1) {
				// Code 805, for example, replaces the prefixed text with String.format(message
				// 805, "805").
				errorMessage = ErrorMessages.getMessage(context, 10001) + error.getLocalizedMessage();
				if (code == 801) {
					errorMessage = String.format(
							ErrorMessages
									.getMessage(context,
											801),
							code + "");
				} else if (code == 802) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											802),
									code + "");
				} else if (code == 803) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											803),
									code + "");
				} else if (code == 804) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											804),
									code + "");
				} else if (code == 805) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											805),
									code + "");
				}
				// responsedata carries the exception's localized message rather than a server
				// payload.
				if (errorHandler != null) {
					notifyHandler(errorMessage, error.getLocalizedMessage(), code
							+ "");
				}
			} else {
				errorMessage = ErrorMessages.getMessage(context, 10001) + error.getLocalizedMessage();
				if (code == 801) {
					errorMessage = String.format(
							ErrorMessages
									.getMessage(context,
											801),
							code + "");
				} else if (code == 802) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											802),
									code + "");
				} else if (code == 803) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											803),
									code + "");
				} else if (code == 804) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											804),
									code + "");
				} else if (code == 805) {
					errorMessage = String
							.format(ErrorMessages
									.getMessage(context,
											805),
									code + "");
				}
				busy = false;

				if (errorHandler != null) {
					notifyHandler(errorMessage, error.getLocalizedMessage(), code
							+ "");
				}
			}
			busy = false;
		}

		/* (non-Javadoc)
		 * @see com.mivanor.websocket.client.GatewaySocketClient.Listener#onMessage(java.lang.String)
		 */
		// textual message received
		@Override
		public void onMessage(String text) {
			// The first text message after onConnect is consumed here and never reaches the
			// handler.
			if (skipNextMessage) {
				skipNextMessage = false;
				return;
			}

			state = 0;
			pendingAction = 0;

			// Text is forwarded, with an empty error and code, only while a request is
			// outstanding; unsolicited messages are dropped.
			if (busy) {
				errorMessage = "";
				busy = false;
				notifyHandler(errorMessage, text, "");
			}
			busy = false;
		}

		/* (non-Javadoc)
		 * @see com.mivanor.websocket.client.GatewaySocketClient.Listener#onMessage(byte[])
		 */
		// binary message received
		@Override
		public void onMessage(byte[] data) {
			// The first binary message after onConnect is dropped, as in the text overload.
			if (skipNextMessage) {
				skipNextMessage = false;
				return;
			}

			state = 0;
			pendingAction = 0;
			if (busy) {
				errorMessage = "";
				busy = false;
				// The bytes are decoded with the platform default charset before they are
				// forwarded as responsedata.
				notifyHandler(errorMessage , new String(data), "");
			}
			busy = false;
		}
	}
	
	
	/**
	 * A short-lived thread posts the listener call to mainHandler, so it runs on the looper thread
	 * where mainHandler was created; getInstance creates the instance if none exists yet.
	 */
	private static void notifyConnecting(){
		new Thread(new Runnable() {
		    public void run() {
				mainHandler.post(new Runnable() {
		            public void run() {
		            	if(getInstance(context).connectionListener!=null){
						getInstance(context).connectionListener.Connecting("host connecting");
		            	}
		            }
		        });
		    }
		}).start();
	}


	/**
	 * Posts the connected notice the same way as notifyConnecting.
	 */
	private static void notifyConnected(){
		new Thread(new Runnable() {
		    public void run() {
				mainHandler.post(new Runnable() {
		            public void run() {
		            	if(getInstance(context).connectionListener!=null){
						getInstance(context).connectionListener.Connected("host connected");
		            	}
		            }
		        });
		    }
		}).start();
	}
	

	/**
	 * Posts the disconnected notice the same way; it fires for failed opens, remote closes and
	 * socket errors.
	 */
	private static void notifyDisconnected(){
		new Thread(new Runnable() {
		    public void run() {
				mainHandler.post(new Runnable() {
		            public void run() {
		            	if(getInstance(context).connectionListener!=null){
						getInstance(context).connectionListener.disConnect("host disconnected");
		            	}
		            }
		        });
		    }
		}).start();
		}

}
