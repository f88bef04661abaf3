/*
 * The text parts start empty and the flag starts false, so an unfilled entry reads as empty, never
 * null.
 */
package com.mivanor.wisepad.sdk.util;

/**
 * One tag-length-value item read by TlvParser; the three parts are hex text.
 */
public class TlvEntry {
	public String tag = "";
	public String length = "";
	public String value = "";
	public boolean constructed = false;
}
