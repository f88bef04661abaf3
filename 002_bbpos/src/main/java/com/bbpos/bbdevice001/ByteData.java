/*
 * Wraps a byte array d with a logical length l, built empty, from hex, from a shared array or as a
 * copy. clear overwrites the bytes with zeros, then 0xFF, then random data, and resets the length
 * to zero; the static helpers apply the same wipe to a raw array, a list of ByteData or a TLV
 * list.
 */
package com.bbpos.bbdevice001;

import java.util.List;

/** internal use
 */
final class ByteData {
	private byte[] d;
	private int l;
	
	ByteData(int intData) {
		if (intData > 0) {
			d= new byte[intData];
		} else {
			d= new byte[0];
		}
		l= 0;
	}
	
	ByteData(String hexData) {
		if (hexData == null || hexData.equalsIgnoreCase("")){
			d= new byte[0];
			l= 0;
		} else if (!HexUtils.isHexString(hexData)) {
			return;
		} else {
			d= HexUtils.hexToBytes(hexData);
			l= d.length;
		}
	}
	
	/**
	 * Keeps the caller's array without copying, so later changes to that array show through
	 * getData.
	 */
	ByteData(byte[] byteArray) {
		if (byteArray == null) {
			d= new byte[0];
			l= 0;
		} else {
			d= byteArray;
			l= d.length;
		}
	}
	
	ByteData(byte[] byteArray, boolean isCopy) {
		if (isCopy) {
			d= new byte[byteArray.length];
			for (int i=0; i<byteArray.length; i++) {
				d[i]= byteArray[i];
			}
			l= d.length;

		} else if (byteArray == null){
			d= new byte[0];
			l= 0;
		} else {
			d= byteArray;
			l= d.length;
		}
	}
	
	/**
	 * Copies only the first getLength() bytes of the source, so a cleared source, whose length is
	 * zero, gives an empty copy.
	 */
	ByteData(ByteData importData) {
		if (importData == null) {
			d= new byte[0];
			l= 0;
		} else {
			l= importData.getLength();
			d= new byte[l];
			byte[] baTemp= importData.getData();
			for (int i=0; i<d.length; i++) {
				d[i]= baTemp[i];
			}
		}
	}

	static void wipe(byte[] importData){
		for (int i=0; i< importData.length; i++) {
			importData[i]= 0x0;
		}
		for (int i=0; i< importData.length; i++) {
			importData[i]= (byte)0xFF;
		}
		RandomUtil.fillRandom(importData);
	}
	

	static void wipeTlvList(List<TlvObject> tlvList){
		for (TlvObject tlv : tlvList) {
			tlv.clear();
		}
	}

	
	static void wipeList(List<ByteData> importDataList){
		for (ByteData data : importDataList) {
			data.clear();
		}
	}
	
	void clear() {
		for (int i=0; i< d.length; i++) {
			d[i]= 0x0;
		}
		for (int i=0; i< d.length; i++) {
			d[i]= (byte)0xFF;
		}
		RandomUtil.fillRandom(d);
		
		l= 0;
	}
	
	/**
	 * Returns the internal array itself, which stays its full size after clear even though
	 * getLength() is then zero.
	 */
	byte[] getData() {
		return d;
	}
	
	int getLength() {
		return l;
	}
	
	String toHexString() {
		if (l == 0) {
			return "";
		}
		return HexUtils.bytesToHex(this.d, this.l);
	}

}
