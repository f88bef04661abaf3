/*
 * Holds only constant byte arrays and cannot be instantiated. The first byte puts each code in one
 * of three families and the second numbers it within its family from 0x01. Each constant is one
 * shared, mutable array, so callers must pass it on as it is and never write into it.
 */
package com.bbpos.bbdevice001;

/**
 * The two-byte codes that open every frame (see {@link Command}). A reply carries the code of the
 * command it answers; a frame the reader sends on its own (a request to the host) carries one of
 * the 0x82 codes. The values are this project's own, not taken from any reader documentation:
 * 0x80 codes manage the reader, 0x81 codes drive a transaction and 0x82 codes are the reader's
 * requests. 820E is left free: CardCommandSender names it as the reader's enable-PIN-entry request
 * in its busy message.
 */
final class CommandCode {

	// Reader management
	static final byte[] INIT_DEVICE = {(byte) 0x80, 0x01};
	/**
	 * A parsed reply holds a new two-byte array (see Command's frame constructor), so matching it
	 * against these constants needs a byte comparison such as Arrays.equals; == between the arrays
	 * never holds.
	 */
	static final byte[] POLL = {(byte) 0x80, 0x02};
	static final byte[] GET_DEVICE_INFO = {(byte) 0x80, 0x03};
	static final byte[] GET_BATTERY_STATUS = {(byte) 0x80, 0x04};
	static final byte[] RESET_DEVICE = {(byte) 0x80, 0x05};
	static final byte[] POWER_DOWN = {(byte) 0x80, 0x06};
	static final byte[] ENTER_STANDBY = {(byte) 0x80, 0x07};
	static final byte[] CANCEL = {(byte) 0x80, 0x08};
	static final byte[] CUSTOM_COMMAND = {(byte) 0x80, 0x09};
	static final byte[] TERMINAL_SETTING = {(byte) 0x80, 0x0A};
	static final byte[] READ_TAG = {(byte) 0x80, 0x0B};
	static final byte[] SEND_DATA = {(byte) 0x80, 0x0C};
	static final byte[] SET_GPRS_SETTINGS = {(byte) 0x80, 0x0D};
	static final byte[] CONTROL_LED = {(byte) 0x80, 0x0E};
	static final byte[] LOAD_KEY_BUNDLE = {(byte) 0x80, 0x0F};
	static final byte[] INJECT_SESSION_KEY = {(byte) 0x80, 0x10};
	static final byte[] INJECT_ENCRYPTED_KEYS = {(byte) 0x80, 0x11};
	static final byte[] SET_PRINT_PARAMS = {(byte) 0x80, 0x12};
	static final byte[] SEND_IMAGE_BLOCK = {(byte) 0x80, 0x13};
	static final byte[] SET_NFC_TIMEOUT = {(byte) 0x80, 0x14};
	static final byte[] INTEGRITY_CHECK = {(byte) 0x80, 0x15};
	static final byte[] INJECT_MASTER_KEY = {(byte) 0x80, 0x16};
	/**
	 * KEY_EXCHANGE is the last management code; 0x80 0x18 and above are not assigned here.
	 */
	static final byte[] KEY_EXCHANGE = {(byte) 0x80, 0x17};

	// Transaction
	static final byte[] CHECK_CARD = {(byte) 0x81, 0x01};
	static final byte[] START_EMV = {(byte) 0x81, 0x02};
	static final byte[] SET_AMOUNT = {(byte) 0x81, 0x03};
	static final byte[] SELECT_APPLICATION = {(byte) 0x81, 0x04};
	static final byte[] ONLINE_PROCESS_RESULT = {(byte) 0x81, 0x05};
	static final byte[] FINAL_CONFIRM = {(byte) 0x81, 0x06};
	static final byte[] TERMINAL_TIME = {(byte) 0x81, 0x07};
	static final byte[] PIN_ENTRY = {(byte) 0x81, 0x08};
	static final byte[] START_PIN_ENTRY = {(byte) 0x81, 0x09};
	static final byte[] PIN_ENTRY_RESULT = {(byte) 0x81, 0x0A};
	static final byte[] BYPASS_PIN_ENTRY = {(byte) 0x81, 0x0B};
	static final byte[] ENCRYPT_PIN = {(byte) 0x81, 0x0C};
	static final byte[] ENCRYPT_DATA_WITH_SETTINGS = {(byte) 0x81, 0x0D};
	static final byte[] GET_EMV_CARD_DATA = {(byte) 0x81, 0x0E};
	static final byte[] GET_EMV_REPORT = {(byte) 0x81, 0x0F};
	static final byte[] GET_EMV_REPORT_LIST = {(byte) 0x81, 0x10};
	static final byte[] GET_EMV_CONFIG = {(byte) 0x81, 0x11};
	static final byte[] POWER_ON_ICC = {(byte) 0x81, 0x12};
	static final byte[] POWER_OFF_ICC = {(byte) 0x81, 0x13};
	static final byte[] SEND_APDU = {(byte) 0x81, 0x14};
	static final byte[] START_NFC_DETECTION = {(byte) 0x81, 0x15};
	static final byte[] NFC_DATA_EXCHANGE = {(byte) 0x81, 0x16};
	static final byte[] GET_PHONE_NUMBER = {(byte) 0x81, 0x17};
	static final byte[] DISPLAY_PROMPT = {(byte) 0x81, 0x18};
	static final byte[] CANCEL_DISPLAY_PROMPT = {(byte) 0x81, 0x19};
	static final byte[] ENABLE_ACCOUNT_SELECTION = {(byte) 0x81, 0x1A};
	static final byte[] DISABLE_ACCOUNT_SELECTION = {(byte) 0x81, 0x1B};
	static final byte[] ENABLE_INPUT_AMOUNT = {(byte) 0x81, 0x1C};
	static final byte[] DISABLE_INPUT_AMOUNT = {(byte) 0x81, 0x1D};
	static final byte[] LOAD_CAPK = {(byte) 0x81, 0x1E};
	static final byte[] GET_CAPK_LIST = {(byte) 0x81, 0x1F};
	static final byte[] GET_CAPK_DETAIL = {(byte) 0x81, 0x20};
	static final byte[] FIND_CAPK_LOCATION = {(byte) 0x81, 0x21};
	/**
	 * The transaction family runs without gaps from 0x01 to 0x22.
	 */
	static final byte[] READ_BARCODE = {(byte) 0x81, 0x22};

	// Requests the reader sends to the host
	static final byte[] WAITING_FOR_CARD = {(byte) 0x82, 0x01};
	static final byte[] REQUEST_SET_AMOUNT = {(byte) 0x82, 0x02};
	static final byte[] REQUEST_SELECT_APPLICATION = {(byte) 0x82, 0x03};
	static final byte[] REQUEST_PIN_ENTRY = {(byte) 0x82, 0x04};
	static final byte[] REQUEST_FINAL_CONFIRM = {(byte) 0x82, 0x05};
	static final byte[] REQUEST_ONLINE_PROCESS = {(byte) 0x82, 0x06};
	static final byte[] REQUEST_TERMINAL_TIME = {(byte) 0x82, 0x07};
	/**
	 * The reader's requests run without gaps from 0x01 to 0x08.
	 */
	static final byte[] REQUEST_PRINT_DATA = {(byte) 0x82, 0x08};

	/**
	 * Private, so the class serves only as a namespace for the constants.
	 */
	private CommandCode() {
	}
}
