/*
 * Decodes BER-TLV bytes into TlvObject lists, recursing into constructed items, and sorts each
 * level by tag so findTag can binary-search it. A malformed or truncated input ends parsing with
 * the items read so far.
 */
package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** internal use
 */
final class TlvParser {
	static List<TlvObject> parse(byte[] data) {
		try {
			return parseTlv(data, true);
		} catch (Exception ex) {
			return null;
		}
	}
	
	private static List<TlvObject> parseTlv(byte[] data, boolean valueSort) {
	
		int n=0;
		List<TlvObject> list= new ArrayList<TlvObject>();
	
		try {
			while (n<data.length) {
	
				// Bit 0x20 of the first tag byte marks a constructed item whose value is itself
				// TLV data.
				boolean isConstructed=(data[n]&0x20)==0x20;
	
				byte[] tByte;
				// All five low bits set mean a multi-byte tag that continues while bytes have bit
				// 0x80 set; for 9F 02 the scan stops at 02, giving a two-byte tag.
				if ((data[n]&0x1f)==0x1f) {
					int i=n+1;
					while ((data[i]&0x80)==0x80) {
						i++;
					}
	
					byte[] tByteLong = new byte[i-n+1];
					System.arraycopy(data, n, tByteLong, 0, tByteLong.length);
					tByte=tByteLong;
					n+=tByte.length;
				} else {
					byte[] tByteShort=new byte[1];
					tByteShort[0]=data[n];
					tByte=tByteShort;
					n++;

					// A single zero tag byte ends the loop, ignoring any bytes after it.
					if (tByte[0] == 0) {
						break;
					}
				}
	
				byte[] lByte;
				// Long form: the low seven bits count the length bytes that follow, so 81 C8 is a
				// two-byte field encoding 200.
				if ((data[n]&0x80)==0x80) {
					byte[] lByteLong=new byte[(data[n]&0x7f)+1];
					System.arraycopy(data, n, lByteLong, 0, lByteLong.length);
					lByte=lByteLong;
					n+=lByte.length;
				} else {
					byte[] lByteShort=new byte[1];
					lByteShort[0]=data [n];
					lByte=lByteShort;
					n++;
				}
				int length= parseLength(lByte);
	
				// stop on lengths above 3 bytes
				if(length>0xFFFFFF)
					return list;
				
				byte[] vByte= new byte[length];
	
				System.arraycopy(data, n, vByte, 0, vByte.length);
				n+=vByte.length;
				
				TlvObject tlvObj= new TlvObject();
				tlvObj.setTag(new ByteData(tByte));
				tlvObj.setLength(new ByteData(lByte));
				tlvObj.setValue(new ByteData(vByte));
	
	
				tlvObj.c=isConstructed;
				if (isConstructed) {
					tlvObj.cv=parseTlv(vByte,valueSort);
				}
	
				list.add(tlvObj);
	
			}
	
			if (valueSort)
				Collections.sort(list);
		} catch (Exception ex) { }
		
		return list;
	}
	
	private static int parseLength(byte[] lengthBytes) {
		int length=0;
	
		if ((lengthBytes[0]&0x80)==0x80)
		{
			int byteCount=lengthBytes[0]&0x7f;
			for (int i=1; i<byteCount+1; i++) {
				length=(length<<8)|(lengthBytes[i] & 0xFF);
			}
		}
		else
			length=lengthBytes[0] & 0xFF;
	
		return length;
	}
	
	/**
	 * tlvList must be sorted by tag; when the tag is absent a cleared TlvObject is returned, whose
	 * getValue is empty rather than null.
	 */
	static TlvObject findTag(List<TlvObject> tlvList, String strTag) {
		int searchIndex;
		TlvObject searchTag= new TlvObject();
		searchTag.setTag(new ByteData(strTag));
		
		searchIndex= Collections.binarySearch(tlvList, searchTag);
		
		if (searchIndex >= 0) {
			return tlvList.get(searchIndex);
		} else {
			searchTag.clear();
			return searchTag;
		}

	}
	
	static TlvObject findTag(List<TlvObject> tlvList, byte[] byteTag) {
		int searchIndex;
		TlvObject searchTag= new TlvObject();
		searchTag.setTag(new ByteData(byteTag, true));
		
		searchIndex= Collections.binarySearch(tlvList, searchTag);
		
		if (searchIndex >= 0) {
			return tlvList.get(searchIndex);
		} else {
			searchTag.clear();
			return searchTag;
		}

	}


}
