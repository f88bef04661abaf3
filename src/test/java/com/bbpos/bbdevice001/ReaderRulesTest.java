/*
 * Checks the low-level pieces the reader's frames and card data rest on, with no Android runtime.
 * These are BER-TLV parsing, triple-DES in CBC mode, AES and its CBC-MAC, and the LRC of a link
 * frame. Each test builds its input from hex with HexUtils, then compares the output with fixed
 * values or checks a round trip.
 */
package com.bbpos.bbdevice001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Rules of the reader's leaf classes that its frames and card data rest on. */
public class ReaderRulesTest {

	@Test
	public void nestedBerTlvIsParsedIntoItsTags() {
		// E1 { 9F02 (2-byte tag) = 000000001000, 5A = 4761739001010010 }, then DF8101 with a long-form length (81 02)
		byte[] data = HexUtils.hexToBytes("E1139F02060000000010005A0847617390010100" + "10" + "DF81018102ABCD");
		List<TlvObject> list = TlvParser.parse(data);
		// Only the two top-level tags are in this list; 9F02 and 5A sit inside E1 and are looked
		// up among its children.
		assertEquals(2, list.size());
		TlvObject outer = TlvParser.findTag(list, "E1");
		assertTrue(outer.c);
		assertEquals(2, outer.cv.size());
		assertEquals("000000001000", TlvParser.findTag(outer.cv, "9F02").getValue().toHexString());
		assertEquals("4761739001010010", TlvParser.findTag(outer.cv, "5A").getValue().toHexString());
		TlvObject longForm = TlvParser.findTag(list, "DF8101");
		assertFalse(longForm.c);
		assertEquals("ABCD", longForm.getValue().toHexString());
		// a tag that is not there comes back empty
		assertEquals(0, TlvParser.findTag(list, "9F03").getValue().getLength());
	}

	@Test
	public void tripleDesCbcRoundTripAndChaining() {
		// A 16-byte key, made of two 8-byte halves.
		byte[] key = HexUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
		byte[] plain = HexUtils.hexToBytes("11111111111111111111111111111111");
		byte[] enc = TripleDesCipher.encryptCbc(plain, key);
		// CBC: two equal plain blocks give two different cipher blocks
		assertFalse(HexUtils.toHexString(enc).substring(0, 16).equals(HexUtils.toHexString(enc).substring(16)));
		// Decrypting with the same key gives the plain bytes back. The hex forms below must round
		// trip too, and they are compared after toUpperCase, so hex case does not matter.
		assertArrayEquals(plain, TripleDesCipher.decryptCbc(enc, key));
		assertEquals("11111111111111111111111111111111",
				TripleDesCipher.decryptHex(TripleDesCipher.encryptHex("11111111111111111111111111111111", "0123456789ABCDEFFEDCBA9876543210"), "0123456789ABCDEFFEDCBA9876543210").toUpperCase());
		// a wrong key does not give the text back
		assertFalse(HexUtils.toHexString(TripleDesCipher.decryptCbc(enc, HexUtils.hexToBytes("00112233445566778899AABBCCDDEEFF"))).equals(HexUtils.toHexString(plain)));
	}

	@Test
	public void aesEncryptAgreesWithTheCbcMacOfOneBlock() {
		String key = "000102030405060708090A0B0C0D0E0F";
		String block = "00112233445566778899AABBCCDDEEFF";
		// FIPS-197 appendix C.1
		assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", AesUtil.encryptHex(block, key));
		// For a single block the test expects the CBC-MAC to equal the plain encryption of that
		// block.
		assertEquals(AesUtil.encryptHex(block, key), AesUtil.cbcMacHex(block, key));
	}

	@Test
	public void lrcMakesTheFrameSumTo0x55() {
		// the link's init frame: 55 07 00 3F 00 00 00 01 01 then its LRC
		byte[] body = HexUtils.hexToBytes("5507003F0000000101");
		// As signed Java bytes the body sums to 157 and the LRC 0xB8 is -72, so the total is 85,
		// which is 0x55.
		byte lrc = Checksum.computeLrc(body);
		assertEquals((byte) 0xB8, lrc);
		int sum = lrc;
		for (byte b : body) {
			sum += b;
		}
		// Masking with 0xFF keeps only the low byte, so carries above eight bits do not count.
		assertEquals(0x55, sum & 0xFF);
	}
}
