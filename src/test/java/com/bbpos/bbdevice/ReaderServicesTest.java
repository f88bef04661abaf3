/*
 * Exercises the controller's services one group per test, over a Bluetooth link to
 * CardReaderStandIn. The groups are PIN and data encryption with session keys, ICC power and
 * APDUs, CAPK storage, terminal settings and AIDs, NFC and VAS reads, barcode, LED, standby and
 * power, and printing. connectReader connects before every test, so each test starts on a live
 * link. The inherited await then pulls callbacks by name, in the order the reader sent them.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's other services against the stand-in: keys, ICC, CAPKs, settings, NFC, barcode, LED and power, printing. */
@RunWith(RobolectricTestRunner.class)
public class ReaderServicesTest extends ReaderTestSupport {

	@Before
	public void connectReader() throws Exception {
		connect();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void encryptPinAndDataAndInjectSessionKey() {
		Hashtable<String, Object> pin = new Hashtable<String, Object>();
		pin.put("pin", "1234");
		pin.put("pan", "4761739001010010");
		controller.encryptPin(pin);
		Object[] pinResult = await("onReturnEncryptPinResult");
		assertEquals(true, pinResult[0]);
		Hashtable<String, String> pinData = (Hashtable<String, String>) pinResult[1];
		// 16 hex digits is an 8-byte PIN block, and the KSN is 20 hex digits, which is 10 bytes.
		assertEquals(16, pinData.get("epb").length());
		assertEquals(20, pinData.get("ksn").length());

		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("data", "0011223344556677");
		controller.encryptDataWithSettings(data);
		Object[] dataResult = await("onReturnEncryptDataResult");
		assertEquals(true, dataResult[0]);
		String enciphered = ((Hashtable<String, String>) dataResult[1]).get("DF1E");
		// Eight bytes go in and eight come out: the result keeps the input's 16-digit length but
		// differs from it.
		assertEquals(16, enciphered.length());
		assertTrue(!enciphered.equals("0011223344556677"));

		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("index", "01");
		// The session key is 16 bytes written as 32 hex digits, with a 3-byte check value.
		key.put("encSK", "00112233445566778899AABBCCDDEEFF");
		key.put("kcv", "112233");
		controller.injectSessionKey(key);
		assertEquals(true, await("onReturnInjectSessionKeyResult")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void iccPowerOnApduAndPowerOff() {
		// The card goes into the slot before powerOnIcc, which then reports success, the ATR, and
		// the ATR's length in bytes.
		reader.insert(CARD);
		controller.powerOnIcc(new Hashtable<String, Object>());
		Object[] on = await("onReturnPowerOnIccResult");
		assertEquals(true, on[0]);
		assertEquals(CARD.atr, on[2]);
		// The length is half the number of hex digits in the ATR.
		assertEquals(CARD.atr.length() / 2, on[3]);
		Hashtable<String, Object> apdu = new Hashtable<String, Object>();
		// This is a select command naming the card's first AID, and a 9000 status word at the end
		// of the response means success.
		apdu.put("apdu", "00A4040007A000000003101000");
		controller.sendApdu(apdu);
		String response = (String) ((Hashtable<String, Object>) await("onReturnApduResult")[1]).get("apdu");
		assertTrue(response, response.endsWith("9000"));
		controller.powerOffIcc();
		assertEquals(true, await("onReturnPowerOffIccResult")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void capkUpdateListDetailFindAndRemove() throws Exception {
		CAPK capk = new CAPK();
		capk.location = "01";
		capk.rid = "A000000003";
		capk.index = "99";
		capk.exponent = "03";
		// The modulus is 16 bytes, written as 32 hex digits.
		capk.modulus = "AB12CD34EF56AB12CD34EF56AB12CD34";
		capk.size = "0080";
		// The checksum is SHA-1 over the RID, index, modulus and exponent, joined as hex and
		// hashed as bytes by sha1 below.
		capk.checksum = sha1(capk.rid + capk.index + capk.modulus + capk.exponent);
		controller.updateCAPK(capk);
		assertEquals(true, await("onReturnUpdateCAPKResult")[0]);
		controller.getCAPKList();
		List<CAPK> list = (List<CAPK>) await("onReturnCAPKList")[0];
		assertEquals(1, list.size());
		// The listed key carries its modulus back unchanged.
		assertEquals(capk.modulus, list.get(0).modulus);
		// Detail is looked up by location, and find is looked up by RID and index; both lead to
		// the same slot, 01.
		controller.getCAPKDetail("01");
		assertEquals("99", ((CAPK) await("onReturnCAPKDetail")[0]).index);
		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("rid", "A000000003");
		key.put("index", "99");
		controller.findCAPKLocation(key);
		assertEquals("01", await("onReturnCAPKLocation")[0]);
		controller.removeCAPK(key);
		assertEquals(true, await("onReturnRemoveCAPKResult")[0]);
		// Removal keeps slot 01 in the reader's table, with DF824B set to zeros, rather than
		// dropping the slot.
		assertEquals("0000000000", reader.capks.get("01").get("DF824B"));
	}

	/**
	 * Decodes the hex two digits at a time, digests the bytes with SHA-1 and returns 40 upper-case
	 * hex digits. A trailing odd digit is dropped, and a pair that is not hex throws
	 * NumberFormatException.
	 */
	private static String sha1(String hex) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		String text = "";
		for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
			text += String.format("%02X", b & 0xff);
		}
		return text;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void terminalSettingAndAidUpdatedAndRead() {
		// The setting is one TLV: tag 9F1A, length 02, value 0840. Reading tag 9F1A gives back the
		// value alone.
		controller.updateTerminalSetting("9F1A020840");
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, await("onReturnUpdateTerminalSettingResult")[0]);
		controller.readTerminalSetting("9F1A");
		Hashtable<String, Object> setting = (Hashtable<String, Object>) await("onReturnReadTerminalSettingResult")[0];
		assertEquals("0840", setting.get("9F1A"));

		Hashtable<String, String> aid = new Hashtable<String, String>();
		aid.put("appIndex", "01");
		aid.put("aid", "A0000000031010");
		aid.put("appVersion", "0096");
		controller.updateAID(aid);
		// The result maps each tag to its status: aid is written as tag 9F06 and appVersion as
		// 9F09, as the read below confirms.
		Hashtable<String, ?> statuses = (Hashtable<String, ?>) await("onReturnUpdateAIDResult")[0];
		assertEquals(BBDeviceController.TerminalSettingStatus.SUCCESS, statuses.get("9F06"));
		controller.readAID("01");
		Hashtable<String, Object> read = (Hashtable<String, Object>) await("onReturnReadAIDResult")[0];
		assertEquals("A0000000031010", read.get("9F06"));
		assertEquals("0096", read.get("9F09"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nfcDetectionAndDataExchange() {
		// The card is tapped before detection starts, so a card is in the field when
		// startNfcDetection runs.
		reader.tap(CARD);
		Hashtable<String, Object> detect = new Hashtable<String, Object>();
		detect.put("nfcCardDetectionTimeout", 10);
		controller.startNfcDetection(detect);
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, await("onReturnNfcDetectCardResult")[0]);
		Hashtable<String, Object> exchange = new Hashtable<String, Object>();
		exchange.put("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST);
		controller.nfcDataExchange(exchange);
		Object[] read = await("onReturnNfcDataExchangeResult");
		// The first NDEF record is compared with the reader's own record, under DF8358.
		assertEquals(reader.ndefRecord, ((Hashtable<String, String>) read[1]).get("DF8358"));
		Hashtable<String, Object> stop = new Hashtable<String, Object>();
		stop.put("nfcCardRemovalTimeout", 10);
		controller.stopNfcDetection(stop);
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_REMOVED, await("onReturnNfcDetectCardResult")[0]);
	}

	/**
	 * Builds one FULL-mode config per merchant ID and passes them to startNfcDetection. The answer
	 * comes through onReturnVasResult, not the card-detect callback.
	 */
	private Object[] vasRead(String... merchantIds) {
		List<VASMerchantConfig> configs = new ArrayList<VASMerchantConfig>();
		for (String merchantId : merchantIds) {
			VASMerchantConfig config = new VASMerchantConfig();
			config.protocolMode = BBDeviceController.VASProtocolMode.FULL;
			config.merchantID = merchantId;
			configs.add(config);
		}
		Hashtable<String, Object> detect = new Hashtable<String, Object>();
		detect.put("vasMerchantConfigs", configs);
		controller.startNfcDetection(detect);
		return await("onReturnVasResult");
	}

	@Test
	public void vasReadGivesThePassHeldForTheMerchantOrNone() {
		reader.vasPasses.put("0A1B2C3D", "3132333435");
		// Only the first merchant has a pass, so the result names that merchant under DF8611, with
		// the pass under DF8D0D.
		Object[] held = vasRead("0A1B2C3D", "0E0F1011");
		assertEquals(BBDeviceController.VASResult.SUCCESS, held[0]);
		assertEquals("0A1B2C3D", ((Hashtable<?, ?>) held[1]).get("DF8611"));
		assertEquals("3132333435", ((Hashtable<?, ?>) held[1]).get("DF8D0D"));
		Object[] unknown = vasRead("0E0F1011");
		assertEquals(BBDeviceController.VASResult.VAS_DATA_NOT_FOUND, unknown[0]);
		// With no pass held, the data table is still present, only without DF8D0D.
		assertNull(((Hashtable<?, ?>) unknown[1]).get("DF8D0D"));
	}

	@Test
	public void barcodeLedPowerDownAndStandby() {
		controller.startBarcodeReader();
		await("onBarcodeReaderConnected");
		// getBarcode returns true, and the barcode itself follows in onReturnBarcode.
		assertTrue(controller.getBarcode());
		assertEquals(reader.barcode, await("onReturnBarcode")[0]);
		controller.stopBarcodeReader();
		await("onBarcodeReaderDisconnected");

		Hashtable<String, Object> led = new Hashtable<String, Object>();
		led.put("mode", BBDeviceController.LEDMode.ON);
		// LED settings are nested: the outer table holds the duration and an inner table for the
		// LED under ledIndex1.
		Hashtable<String, Object> leds = new Hashtable<String, Object>();
		leds.put("duration", 3);
		leds.put("ledIndex1", led);
		controller.controlLED(leds);
		assertEquals(true, await("onReturnControlLEDResult")[0]);
		controller.enterStandbyMode();
		await("onEnterStandbyMode");
		controller.powerDown();
		await("onPowerDown");
	}

	@Test
	public void printingThroughTheReader() {
		// Two pieces of print data are requested, with indexes 0 and 1, and once the second is
		// sent the result is SUCCESS.
		controller.startPrint(2, 30);
		assertEquals(0, await("onRequestPrintData")[0]);
		controller.sendPrintData(new byte[700]);
		assertEquals(1, await("onRequestPrintData")[0]);
		controller.sendPrintData(new byte[100]);
		assertEquals(BBDeviceController.PrintResult.SUCCESS, await("onReturnPrintResult")[0]);
	}
}
