/*
 * Reads device identifiers from the platform and provides the hex conversion helpers that
 * TlvParser uses.
 */
package com.mivanor.wisepad.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceInfo {

	public static String getInterfaceMac(String interfaceName) throws Exception {
        String mac = "";
        try {
            for (NetworkInterface intf : Collections
                    .list(NetworkInterface.getNetworkInterfaces())) {
                // With a null name, the first interface listed is used even if it has no hardware
                // address, and then the result is empty; a name that matches nothing also gives an
                // empty string.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();

                // Each byte becomes two uppercase hex digits and a colon, and the trailing colon
                // is removed, so the bytes 0A FF give 0A:FF.
                for (int idx = 0; idx < macBytes.length; idx++)
                    buf.append(String.format("%02X:", macBytes[idx]));

                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return mac;
    }
	
	public static String getDeviceId2(Context context) {
		String deviceId = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception x) {

		}

		// No telephony service, a thrown exception, or an id that starts with thirteen zeros all
		// become an empty string, never null.
		if (deviceId == null) {
			deviceId = "";
		} else if (deviceId.startsWith("0000000000000")) {
			deviceId = "";
		}

		return deviceId;
	}
	
	public static String getWifiMacAddress(Context context) {
		
		String wifiMacAddress = null;
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		wifiMacAddress = info.getMacAddress(); 
		return wifiMacAddress;
	}

	protected static String toHex(byte[] buf) {
		String s = "";
		// Adding 0x100 forces three hex digits so that substring(1) keeps exactly two; for
		// example, 0x0A becomes 10a and then 0a.
		for (int i = 0; i < buf.length; i++)
			s += Integer.toString((buf[i] & 0xff) + 0x100, 16).substring(1);
		return s;
	}

	protected static byte[] fromHex(String s) {
		if (s == null)
			s = "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i;
		// The loop stops before a lone last character, so odd-length input drops it (abc gives the
		// single byte 0xab); a pair that is not hex throws NumberFormatException.
		for (i = 0; i < s.length() - 1; i += 2)
			out.write((int) Integer.parseInt(s.substring(i, i + 2), 16));
		return out.toByteArray();
	}
}
