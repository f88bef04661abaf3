/*
 * Holds one public static port setting that any code can read or reassign while the program runs.
 */
package com.mivanor.sdk.network.config;

public class NetworkConfig {
    public static int port = 90000;
}
