/*
 * Receives connecting, connected and disconnected notices, each with a short status text.
 */
package com.mivanor.sdk.network;

/**
 * Persistant Connecion with Gateway
 *
 */
public interface MSGatewayConnectionListener {
	void Connecting(String message);


	void Connected(String message);

	 void disConnect(String message);

}
