/*
 * One parsed TLV item holding tag, length and value bytes, plus a constructed flag c and, for
 * constructed items, the nested items in cv. Items order by tag bytes, so parsed lists can be
 * sorted and binary-searched.
 */
package com.bbpos.bbdevice001;

import java.util.List;

/** internal use
 */
final class TlvObject implements Comparable<TlvObject> {
	private static final ByteData EMPTY_VALUE= new ByteData(0);
	private ByteData t;
	private ByteData l;
	private ByteData v;
	boolean c;
	List<TlvObject> cv;
	
	void setTag(ByteData tag) {
		this.t= tag;
	}
	
	void setLength(ByteData length) {
		this.l= length;
	}
	
	/**
	 * A missing value reads as a shared empty ByteData rather than null.
	 */
	ByteData getValue() {
		if (this.v == null) {
			return EMPTY_VALUE;
		} else {
			return this.v;
		}
	}
	
	void setValue(ByteData value) {
		this.v= value;
	}

	/**
	 * Compares unsigned tag bytes up to the shorter length; on a shared prefix the shorter tag
	 * sorts first, so 5F precedes 5F2A and 5A precedes 9F02.
	 */
	@Override
	public int compareTo(TlvObject compareTlv) {
		int tagLength=this.t.getLength();
		int compareTagLength=compareTlv.t.getLength();
		
		int returnValue=tagLength - compareTagLength;
		
		int minLength= Math.min(tagLength, compareTagLength);
		
		for (int i=0; i<minLength; i++) {
			
			int thisByte= this.t.getData()[i] & 0x00FF;
			int compareByte= compareTlv.t.getData()[i] & 0x00FF;
			
			if (thisByte != compareByte) {
				returnValue= thisByte - compareByte;
				break;
			}
		}
		return returnValue;
	}

	
	void clear() {
		if (this.t != null) {
			this.t.clear();
			this.t = null;
		}
		
		if (this.l != null) {
			this.l.clear();
			this.l = null;
		}
		
		if (this.v != null) {
			this.v.clear();
			this.v = null;
		}
	}
	
	@Override
	public String toString() {
		return "(Tag : " + t + ", Length : " + l + ", Value : " + v + ")";
	}
}
