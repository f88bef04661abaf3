/*
 * Parses hex text into a tree of TlvNode by walking the bytes with one cursor and recursing into
 * each constructed value over its own sub-range. Separately, it offers a depth-first,
 * case-insensitive tag lookup that never returns null.
 */
package com.bbpos.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes BER-TLV hex text into TlvNode lists and finds tags in them.
 */
final class LengthEncoder {

	/**
	 * Tags follow the BER rule TypeConverter.splitTlvTags uses: a first byte with its low five
	 * bits set continues, and so does each later byte with bit 0x80 set. Lengths are one byte
	 * below 0x80, or 0x81/0x82 followed by one or two length bytes. A tag whose first byte has bit
	 * 0x20 set is constructed and its value is decoded into children. Decoding stops at the first
	 * item that runs past the end.
	 */
	static List<TlvNode> decode(String hex) {
		// The end index comes from the text length at two digits per byte, so eight hex digits
		// cover bytes 0 to 3.
		return decode(HexUtil.fromHex(hex), 0, hex.length() / 2);
	}

	private static List<TlvNode> decode(byte[] bytes, int start, int end) {
		List<TlvNode> nodes = new ArrayList<TlvNode>();
		int pos = start;
		while (pos < end) {
			int tagStart = pos;
			boolean constructed = (bytes[pos] & 0x20) != 0;
			// For tag 9F02, 0x9F has all five low bits set, and 0x02 lacks bit 0x80, so the tag is
			// two bytes long.
			if ((bytes[pos++] & 0x1F) == 0x1F) {
				while (pos < end && (bytes[pos] & 0x80) == 0x80) {
					pos++;
				}
				pos++;
			}
			int tagEnd = pos;
			// A tag with no room left for a length byte ends decoding at this level.
			if (pos >= end) {
				break;
			}
			int length = bytes[pos++] & 0xff;
			// Any other first byte of 0x80 or more, or a long form cut short, is kept as the
			// length value itself.
			if (length == 0x81 && pos < end) {
				length = bytes[pos++] & 0xff;
			} else if (length == 0x82 && pos + 1 < end) {
				// For example, 82 01 2C gives 0x012C = 300.
				length = ((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff);
				pos += 2;
			}
			// A value running past the end stops this level, but the nodes already read are still
			// returned.
			if (pos + length > end) {
				break;
			}
			TlvNode node = new TlvNode();
			node.tag = toHex(bytes, tagStart, tagEnd - tagStart);
			node.value = toHex(bytes, pos, length);
			if (constructed) {
				// Children are bounded by this value's range, so a bad inner length only cuts the
				// children short.
				node.children = decode(bytes, pos, pos + length);
			}
			nodes.add(node);
			pos += length;
		}
		return nodes;
	}

	/**
	 * The first node with the tag, searched depth first, ignoring case. When there is none, a
	 * node with that tag and a null value is returned.
	 */
	static TlvNode findTag(List<TlvNode> nodes, String tag) {
		TlvNode found = find(nodes, tag);
		if (found == null) {
			found = new TlvNode();
			found.tag = tag;
		}
		return found;
	}

	private static TlvNode find(List<TlvNode> nodes, String tag) {
		for (int i = 0; i < nodes.size(); i++) {
			TlvNode node = nodes.get(i);
			// A parent is checked before its children, and an earlier sibling's whole subtree
			// before any later sibling.
			if (node.tag.equalsIgnoreCase(tag)) {
				return node;
			}
			TlvNode inner = find(node.children, tag);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static String toHex(byte[] bytes, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(bytes, offset, part, 0, length);
		// The result is uppercased, although HexUtil.toHex gives lowercase.
		return HexUtil.toHex(part).toUpperCase();
	}
}
