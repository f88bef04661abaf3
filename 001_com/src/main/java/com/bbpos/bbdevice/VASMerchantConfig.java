/*
 * Plain data holder for one VAS merchant entry; the public fields are read and written directly
 * and nothing checks them.
 */
package com.bbpos.bbdevice;

/**
 * One merchant entry for a VAS (value added services) read: its protocol, merchant ID and, for the
 * URL protocol, the URL; filter is optional.
 */
public class VASMerchantConfig {
	public BBDeviceController.VASProtocolMode protocolMode;
	public String merchantID;
	public String url;
	public String filter;
}
