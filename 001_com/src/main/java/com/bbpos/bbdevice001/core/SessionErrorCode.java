/*
 * Four errors: unsupported firmware, an invalid session or vendor token, or no session
 * initialized.
 */
package com.bbpos.bbdevice001.core;

/** Why a secure session could not be used. */
public enum SessionErrorCode {
	SessionError_FirmwareNotSupported,
	SessionError_InvalidSession,
	SessionError_InvalidVendorToken,
	SessionError_SessionNotInitialized
}
