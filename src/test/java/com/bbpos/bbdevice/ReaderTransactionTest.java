/*
 * Drives BBDeviceController against the reader that ReaderTestSupport connects before each test,
 * and checks the callbacks each request brings back. A test starts a request on controller and
 * acts on the card through reader by swiping, inserting or removing it. It then blocks on await
 * for the named callback and asserts on the arguments it hands back. The EMV helpers build on one
 * another: emvUpToApplication stops at application selection, emvOnlineRequest goes on to the
 * online request, and emvTransaction sends the online result and returns the final result. A test
 * can therefore stop at whichever step it asserts on.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bbpos.standin.reader.CardReaderStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card reads and transactions against the stand-in: check card, EMV, and the entries on the reader's keypad. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTransactionTest extends ReaderTestSupport {

	@Before
	public void connectReader() throws Exception {
		// Runs before every test, so each one starts with a connected reader and may send commands
		// at once.
		connect();
	}

	/**
	 * Every check uses swipe-or-insert mode with the timeout passed through as given. The tests
	 * pick a short timeout where they expect no card, and a long one where they cancel or send a
	 * second request while the reader waits.
	 */
	private Hashtable<String, Object> checkCardData(int timeout) {
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE_OR_INSERT);
		data.put("checkCardTimeout", timeout);
		return data;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void swipedCardComesBackWithItsData() {
		controller.checkCard(checkCardData(5));
		assertEquals(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT, await("onWaitingForCard")[0]);
		// The swipe comes only after onWaitingForCard, so the reader is already waiting when the
		// card arrives.
		reader.swipe(CARD);
		Object[] result = await("onReturnCheckCardResult");
		assertEquals(BBDeviceController.CheckCardResult.MSR, result[0]);
		Hashtable<String, String> data = (Hashtable<String, String>) result[1];
		// The masked PAN keeps the first six and last four digits and puts X in place of the rest.
		assertEquals("476173XXXXXX0010", data.get("maskedPAN"));
		assertEquals("TEST/CARDHOLDER", data.get("cardholderName"));
		assertEquals("2512", data.get("expiryDate"));
		assertEquals(CARD.track2, data.get("track2"));
		assertEquals(CARD.track1, data.get("track1"));
	}

	@Test
	public void insertedNoCardAndCancelledChecks() {
		// The card is in place before checkCard is sent, so the result is INSERTED_CARD rather
		// than a wait for a card.
		reader.insert(CARD);
		controller.checkCard(checkCardData(5));
		assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, await("onReturnCheckCardResult")[0]);
		reader.remove();
		// A timeout of 1 with no card lets the NO_CARD result come back quickly, and that result
		// carries null data.
		controller.checkCard(checkCardData(1));
		Object[] noCard = await("onReturnCheckCardResult");
		assertEquals(BBDeviceController.CheckCardResult.NO_CARD, noCard[0]);
		assertNull(noCard[1]);
		// The long timeout keeps the reader waiting, so cancelCheckCard has a pending check to
		// end.
		controller.checkCard(checkCardData(30));
		await("onWaitingForCard");
		controller.cancelCheckCard();
		assertEquals(true, await("onReturnCancelCheckCardResult")[0]);
	}

	@Test
	public void secondCheckWhileTheReaderWaitsIsRefusedAsBusy() {
		controller.checkCard(checkCardData(30));
		await("onWaitingForCard");
		// The first check is still waiting for a card, so this one is refused as DEVICE_BUSY with
		// a message naming the pending command.
		controller.checkCard(checkCardData(30));
		Object[] error = await("onError");
		assertEquals(BBDeviceController.Error.DEVICE_BUSY, error[0]);
		assertEquals("Device busy with command or waiting for callback: checkCard", error[1]);
	}

	// startEmv with the card inserted, up to the request for an application
	private Object[] emvUpToApplication(String amountText) {
		reader.insert(CARD);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("emvOption", BBDeviceController.EmvOption.START);
		data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
		controller.startEmv(data);
		// The reader asks for the amount before it lists applications, so setAmount answers
		// onRequestSetAmount.
		await("onRequestSetAmount");
		Hashtable<String, Object> amount = new Hashtable<String, Object>();
		// The amount text becomes the 12-digit 9F02 value in the online data; for example, 12.34
		// becomes 000000001234.
		amount.put("amount", amountText);
		amount.put("currencyCode", "840");
		amount.put("transactionType", BBDeviceController.TransactionType.GOODS);
		assertTrue(controller.setAmount(amount));
		return await("onRequestSelectApplication");
	}

	// startEmv up to the online request, the PIN typed on the phone
	private String emvOnlineRequest() {
		assertEquals(new ArrayList<String>(Arrays.asList("VISA CREDIT", "VISA DEBIT")), emvUpToApplication("12.34")[0]);
		// Picks index 1 of the list the reader offered. The PIN source that follows is PHONE, so
		// the PIN goes in through sendPinEntryResult and not through the reader's keypad.
		controller.selectApplication(1);
		await("onRequestTerminalTime");
		controller.sendTerminalTime("251214093000");
		assertEquals(BBDeviceController.PinEntrySource.PHONE, await("onRequestPinEntry")[0]);
		controller.sendPinEntryResult("1234");
		return (String) await("onRequestOnlineProcess")[0];
	}

	// startEmv through to the transaction result, the online result given as 8A
	private Object[] emvTransaction(String onlineResult) {
		String online = emvOnlineRequest();
		// The online request must carry the card's PAN under 5A, the selected application under 4F
		// and the amount under 9F02. Under 9A it must carry the first six digits of the terminal
		// time sent earlier.
		assertTrue(online, online.contains("5A084761739001010010") && online.contains("4F07A0000000032010") && online.contains("9F0206000000001234")
				&& online.contains("9A03251214"));
		// The result goes back as tag 8A with a two-byte length, and the same TLV must appear in
		// the batch data before the transaction result.
		controller.sendOnlineProcessResult("8A02" + onlineResult);
		String batch = (String) await("onReturnBatchData")[0];
		assertTrue(batch.contains("8A02" + onlineResult));
		return await("onReturnTransactionResult");
	}

	@Test
	public void emvTransactionApprovedThenItsReportAndCardData() {
		// With result 3030 the transaction ends APPROVED. The report list then names report 01,
		// whose data holds that same 8A TLV.
		assertEquals(BBDeviceController.TransactionResult.APPROVED, emvTransaction("3030")[0]);
		controller.getEmvReportList();
		assertEquals("01", ((Hashtable<?, ?>) await("onReturnEmvReportList")[0]).get("DF8D02"));
		controller.getEmvReport("01");
		assertTrue(((String) await("onReturnEmvReport")[0]).contains("8A023030"));
		controller.getEmvCardData();
		// The card data is the second callback argument, and it starts with the PAN TLV.
		String cardData = (String) await("onReturnEmvCardDataResult")[1];
		assertTrue(cardData, cardData.startsWith("5A084761739001010010"));
	}

	@Test
	public void emvTransactionDeclinedOnlineIsDeclined() {
		// The only difference from the approved case is the online result 3035, which ends the
		// transaction DECLINED.
		assertEquals(BBDeviceController.TransactionResult.DECLINED, emvTransaction("3035")[0]);
	}

	// The reader refuses an application the card lacks and a PIN no transaction asks for, and goes on answering.
	@Test
	public void invalidAnswersAreRefusedAsInvalidInput() {
		emvUpToApplication("10.00");
		// Only two applications were offered, so index 7 lies outside the list.
		controller.selectApplication(7);
		assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
		// No PIN has been asked for at this point, so a PIN result is refused as well.
		controller.sendPinEntryResult("4321");
		assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
		// A device-info answer after both errors shows the reader still takes commands.
		controller.getDeviceInfo();
		await("onReturnDeviceInfo");
	}

	@Test
	public void pinTypedOnThePhoneGoesOnlineEnciphered() throws Exception {
		// Tag 99 of the online request holds the enciphered PIN block.
		String pinBlock = BBDeviceController.decodeTlv(emvOnlineRequest()).get("99");
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
		// Deciphers with the reader's key in ECB with no padding, since the block is exactly eight
		// bytes.
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(CardReaderStandIn.KEY, "DESede"));
		byte[] block = cipher.doFinal(HexUtil.toBytes(pinBlock));
		// ISO 9564 format 0: the PIN field XOR the PAN's 12 digits before its check digit
		byte[] pan = HexUtil.toBytes("0000173900101001");
		for (int i = 0; i < 8; i++) {
			block[i] ^= pan[i];
		}
		// The clear block reads as format nibble 0, PIN length 4, the PIN 1234 sent earlier, then
		// F fill up to sixteen digits.
		assertEquals("041234FFFFFFFFFF", HexUtil.toHexString(block));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void entriesOnTheReaderKeypad() {
		Hashtable<String, Object> pin = new Hashtable<String, Object>();
		pin.put("pan", "4761739001010010");
		controller.startPinEntry(pin);
		Object[] pinResult = await("onReturnPinEntryResult");
		assertEquals(BBDeviceController.PinEntryResult.ENTERED, pinResult[0]);
		// The enciphered PIN block is 16 hex digits, which is eight bytes.
		assertEquals(16, ((Hashtable<String, String>) pinResult[1]).get("epb").length());

		Hashtable<String, Object> input = new Hashtable<String, Object>();
		input.put("currencyCode", "840");
		input.put("amountInputType", BBDeviceController.AmountInputType.AMOUNT_ONLY);
		controller.enableInputAmount(input);
		assertEquals(true, await("onReturnEnableInputAmountResult")[0]);
		// The entered amount comes back as a 12-digit 9F02 value in the same form as the EMV
		// amount, here 000000001000.
		assertEquals("000000001000", ((Hashtable<String, String>) await("onReturnAmount")[0]).get("9F02"));

		Hashtable<String, Object> accounts = new Hashtable<String, Object>();
		accounts.put("numberOfAccountTypes", 3);
		accounts.put("selectionTimeout", 30);
		controller.enableAccountSelection(accounts);
		assertEquals(true, await("onReturnEnableAccountSelectionResult")[0]);
		Object[] account = await("onReturnAccountSelectionResult");
		assertEquals(BBDeviceController.AccountSelectionResult.SUCCESS, account[0]);
		// Three account types are offered and the reader reports account 1.
		assertEquals(1, account[1]);

		Hashtable<String, Object> prompt = new Hashtable<String, Object>();
		prompt.put("option", BBDeviceController.DisplayPromptOption.DISPLAY_WITH_CONFIRM_BUTTONS);
		prompt.put("promptData", "50617920313233");
		prompt.put("timeout", 30);
		controller.displayPrompt(prompt);
		assertEquals(BBDeviceController.DisplayPromptResult.CONFIRM_BUTTON_PRESSED, await("onReturnDisplayPromptResult")[0]);

		controller.startGetPhoneNumber();
		Object[] phone = await("onReturnPhoneNumber");
		assertEquals(BBDeviceController.PhoneEntryResult.ENTERED, phone[0]);
		assertEquals("85291234567", phone[1]);
	}
}
