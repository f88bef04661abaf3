/*
 * Turns hex text into a tree of TlvNodes. parse walks the text one TLV at a time and recurses into
 * constructed values. findTlvByTag searches that whole tree depth-first. parseTlv keeps only the
 * top level, as a table.
 */
package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads BER-TLV hex text, as the reader's payloads carry it, into TlvNodes or a tag table.
 * Tags are upper-case hex; a tag whose first byte has its low five bits set goes on while the
 * following bytes have bit 8 set. Lengths are one byte, or 81/82 followed by one or two bytes.
 * Text that does not parse ends the list at the last whole TLV.
 */
final class NfcOperationParser {

	private NfcOperationParser() {
	}

	/** The top-level TLVs of hex, with the children of constructed ones. */
	static List<TlvNode> parse(String hex) {
		List<TlvNode> nodes = new ArrayList<TlvNode>();
		if (hex == null) {
			return nodes;
		}
		hex = hex.toUpperCase();
		int i = 0;
		try {
			while (i + 4 <= hex.length()) {
				int start = i;
				int first = Integer.parseInt(hex.substring(i, i + 2), 16);
				i += 2;
				// Multi-byte tag: in 9F0203000000 the first byte 9F has its low bits at 1F, the
				// next byte 02 has bit 8 clear, so the tag is 9F02, the length 3 and the value
				// 000000.
				if ((first & 0x1F) == 0x1F) {
					while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) == 0x80) {
						i += 2;
					}
					i += 2;
				}
				String tag = hex.substring(start, i);
				int length = Integer.parseInt(hex.substring(i, i + 2), 16);
				i += 2;
				// For 81C8, count is 1 and the length is 0xC8, which is 200 bytes or 400 hex
				// digits; 82 takes the next two bytes as the length.
				if (length == 0x81 || length == 0x82) {
					int count = length & 0x7F;
					length = Integer.parseInt(hex.substring(i, i + count * 2), 16);
					i += count * 2;
				}
				// A value that runs past the text ends the list rather than being cut short.
				if (i + length * 2 > hex.length()) {
					break;
				}
				TlvNode node = new TlvNode();
				node.tag = tag;
				node.value = hex.substring(i, i + length * 2);
				node.constructed = (first & 0x20) == 0x20;
				if (node.constructed) {
					node.children = parse(node.value);
				}
				nodes.add(node);
				i += length * 2;
			}
		} catch (Exception e) {
			// malformed text: keep what was read
		}
		return nodes;
	}

	/**
	 * The first node with the tag, looking into constructed nodes too. When there is none an empty
	 * node is returned (its value is null), so callers can read value straight away.
	 */
	static TlvNode findTlvByTag(List nodes, String tag) {
		for (Object o : nodes) {
			TlvNode node = (TlvNode) o;
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			}
			if (node.children != null) {
				TlvNode found = findTlvByTag(node.children, tag);
				// A miss inside the children comes back as an empty node with a null value, so
				// only a real hit stops the search.
				if (found.value != null) {
					return found;
				}
			}
		}
		return new TlvNode();
	}

	/** Tag to value of the top-level TLVs of hex. */
	static Hashtable<String, String> parseTlv(String hex) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (TlvNode node : parse(hex)) {
			// A repeated tag keeps its last value, and nested tags are never added.
			table.put(node.tag, node.value);
		}
		return table;
	}
}
