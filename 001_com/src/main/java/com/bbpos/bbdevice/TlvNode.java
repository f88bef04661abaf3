package com.bbpos.bbdevice;

import java.util.List;

class TlvNode implements Comparable {
	/**
	 * The tag of the TLV.
	 */
	public String tag;

	/**
	 * The length of the TLV.
	 */
	public String length;

	/**
	 * The value of the TLV.
	 */
	public String value;

	/**
	 * Indicates whether the tag is constructed(true) or primitive(false).
	 *
	 * Constructed tags have child tags within the V part of the TLV.
	 * Primitive tags do not have child tags.
	 */
	public boolean constructed;

	/**
	 * The collection of TlvNode children of this node.
	 */
	public List<TlvNode> children;

	/**
	 * Compares tags ignoring case, so "9F02" and "9f02" order as equal (0). A null tag on either
	 * side throws NullPointerException.
	 */
	public int compareByTag(TlvNode other) {
		return tag.compareToIgnoreCase(other.tag);
	}

	@Override
	public int compareTo(Object other) {
		// A non-TlvNode argument throws ClassCastException; only tags are compared, never lengths
		// or values.
		return this.compareByTag((TlvNode) other);
	}
}
