package com.bbpos.bbdevice001.core;

/** Detail of a printer (production-test) result reported to the engine listener; no user names its constants. */
public enum PrinterDetail {
}
