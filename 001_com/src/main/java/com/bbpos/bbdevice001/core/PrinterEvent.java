package com.bbpos.bbdevice001.core;

/** Kind of printer (production-test) event reported to the engine listener; no user names its constants. */
public enum PrinterEvent {
}
