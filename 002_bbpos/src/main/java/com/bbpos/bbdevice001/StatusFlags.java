/*
 * Mutable holder pairing one boolean flag with one integer count, starting as false and zero.
 */
package com.bbpos.bbdevice001;

/** internal use
 */
final class StatusFlags {
	private boolean f;
	private int c;
	
	boolean getFlag() {
		return f;
	}
	
	void setFlag(boolean f) {
		this.f= f;
	}
	
	int getCount() {
		return c;
	}
	
	void setCount(int count) {
		this.c= count;
	}
}
