package com.bbpos.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a decoded TLV list (LengthEncoder.decode).
 */
final class TlvNode {
	/** The tag as uppercase hex, e.g. "DF824A". */
	String tag;
	/** The value as hex; null for a node findTag did not find. */
	String value;
	/** The nodes inside a constructed tag; empty for a primitive one. */
	List<TlvNode> children = new ArrayList<TlvNode>();
}
