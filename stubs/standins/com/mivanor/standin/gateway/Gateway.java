// Gateway stand-in: the payment gateway's books and answers (merchants, sessions, card/cash/cheque sales, voids, OTPs, BINs) for the SDK's requests; GatewayServer carries them.
package com.mivanor.standin.gateway;

import com.mivanor.common.codec.binary.base64.Base64Codec;
import com.mivanor.wisepad.sdk.manager.cipher.impl.ScrambleCipher;
import com.mivanor.wisepad.sdk.util.CipherHelper;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps merchants, their sessions and every transaction in memory and answers each request from
 * them. Payloads are opened and sealed with the SDK's own ciphers: header fields with the prefix
 * cipher, bodies with the scramble cipher keyed by the session token (by the password at login).
 */
public class Gateway {

	/** A merchant account. */
	public static class Merchant {
		public final String id, referenceId, name, mid, tid, mobile, address;
		String password;
		int invoiceNo = 0;

		Merchant(String id, String password, String referenceId, String name, String mid, String tid, String mobile, String address) {
			this.id = id;
			this.password = password;
			this.referenceId = referenceId;
			this.name = name;
			this.mid = mid;
			this.tid = tid;
			this.mobile = mobile;
			this.address = address;
		}

		boolean owns(String headerId) {
			return id.equals(headerId) || referenceId.equals(headerId);
		}
	}

	/** One login: its token keys the payloads; an OTP checked on it allows one void. */
	static class Session {
		final String token;
		final Merchant merchant;
		String otp = "";
		boolean otpChecked = false;

		Session(String token, Merchant merchant) {
			this.token = token;
			this.merchant = merchant;
		}
	}

	/** A recorded sale (card, cash or cheque). */
	public static class Txn {
		public Merchant merchant;
		public String kind = "SALE"; // SALE, SALE_WITH_CASH, EMI, PREAUTH, CASH, CHEQUE
		public String date, voidDate = "", amount, baseAmount = "0.00", tip = "0.00", cash = "0.00";
		public String first6 = "", last4 = "", scheme = "", holder = "", expiry = "";
		public String stan = "", rrn = "", authCode = "", voucher = "", invoice = "", merchantInvoice = "";
		public String notes = "", mobile = "", email = "", clientId = "", chequeDate = "", chequeNo = "";
		public String emiMonths = "", emiRate = "", emiMonthly = "", emiTotal = "";
		public String tvr = "", tsi = "", certif = "";
		public byte[] signature = null;
		public int receiptsSent = 0;
		public boolean voided = false;
		/** Reversed when the card refused the sale after the gateway approved it. */
		public boolean reversed = false;

		boolean isCard() {
			return !kind.equals("CASH") && !kind.equals("CHEQUE");
		}

		String status() {
			return voided ? "Voided" : "Approved";
		}
	}

	/** An EMI plan of an issuer: months and yearly interest rate. */
	private static final int[] EMI_MONTHS = {3, 6, 9, 12};
	private static final double[] EMI_RATES = {13.0, 14.0, 15.0, 15.0};

	private final Map<String, Merchant> merchants = new HashMap<String, Merchant>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final List<Txn> txns = new ArrayList<Txn>();
	/** Issuers by BIN: card type and bank code (EMI is offered on credit cards). */
	private final Map<String, String[]> issuers = new HashMap<String, String[]>();
	private final Map<String, String> smsOutbox = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();
	private int stanNo = 0, voucherNo = 0, rrnNo = 0;

	public Gateway() {
		issuer("476173", "DEBIT", "GBK");
		issuer("411111", "CREDIT", "GBK");
		issuer("552233", "CREDIT", "NBK");
		issuer("371449", "CREDIT", "AXB");
		issuer("607432", "DEBIT", "NBK");
	}

	public synchronized void issuer(String bin, String cardType, String bankCode) {
		issuers.put(bin, new String[] {cardType, bankCode});
	}

	/** Opens an account; MID/TID are numbered by the gateway. */
	public synchronized Merchant addMerchant(String id, String password, String mobile) {
		int n = merchants.size() + 1;
		Merchant m = new Merchant(id, password, "REF" + id, "Merchant " + id, String.format("%015d", 4100 + n), String.format("%08d", 7700 + n), mobile, n + " Market Road");
		merchants.put(id, m);
		return m;
	}

	/** The last SMS the gateway sent to a mobile number (the OTPs go there). */
	public synchronized String lastSms(String mobile) {
		return smsOutbox.get(mobile);
	}

	public synchronized List<Txn> transactions() {
		return new ArrayList<Txn>(txns);
	}

	// ---------------------------------------------------------------- WebSocket TxHandler

	/** Answers one TxHandler request; image is the signature of a wm48 frame, else null. */
	public synchronized String onFrame(String request, byte[] image) {
		try {
			Element d = xml(request);
			String act = d.getAttribute("act");
			Map<String, String> head = fields(child(d, "a"));
			Map<String, String> body = fields(child(d, "b"));
			String headerId = open(head.get("b"));
			if (act.equals("wm24")) {
				return login(headerId, body.get("c"));
			}
			Session s = sessions.get(open(head.get("d")));
			if (s == null) {
				return "false|session expired, please login again";
			}
			if (!s.merchant.owns(headerId)) {
				return "false|invalid merchant id";
			}
			Map<String, String> zz;
			try {
				zz = fields(xml(unseal(body.get("c"), s.token)));
			} catch (Exception e) {
				return "false|data decryption error";
			}
			if (act.equals("wm45")) {
				image = Base64Codec.decode(head.get("e").getBytes("UTF-8"));
			}
			return seal(answerFrame(act, s, zz, image), s.token);
		} catch (Exception e) {
			return "false|invalid request";
		}
	}

	private String answerFrame(String act, Session s, Map<String, String> z, byte[] image) {
		Merchant m = s.merchant;
		switch (act) {
			case "wm7": case "wm54":
				return cardSale(m, z, act.equals("wm54"), false);
			case "wm8": case "wm55":
				return cardSale(m, z, act.equals("wm55"), true);
			case "wm48":
				return cardReceipt(m, z, image);
			case "wm4":
				return cashSale(m, z);
			case "wm45": {
				Txn t = find(m, "CASH|CHEQUE", null, null, null, z.get("c"));
				if (t == null || !t.invoice.equals(z.get("b"))) {
					return "<zz><ErrMsg>transaction not found</ErrMsg></zz>";
				}
				t.signature = image;
				return "<zz><a>true</a></zz>";
			}
			case "wm146": case "wm17": {
				Txn t = lookup(m, z.get("d"), z.get("c"), z.get("b"), z.get("e"));
				if (t == null) {
					return "<zz><ErrMsg>record not found</ErrMsg></zz>";
				}
				return "<zz>" + tags("a", t.date, "b", t.last4, "c", t.amount, "f", t.stan, "g", t.voucher, "h", t.authCode, "i", t.rrn) + "</zz>";
			}
			case "wm77":
				return emiPlans(z.get("b"), z.get("c"));
			case "wm51": case "wm147": case "wm57": {
				if (act.equals("wm147") && !s.otpChecked) {
					return "<zz><a>false</a><c>OTP not verified</c></zz>";
				}
				Txn t = find(m, act.equals("wm57") ? "PREAUTH" : "SALE|SALE_WITH_CASH|EMI", z.get("c"), z.get("d"), z.get("e"), z.get("f"));
				if (t == null) {
					return "<zz><ErrMsg>transaction not found</ErrMsg></zz>";
				}
				if (t.voided) {
					return "<zz><a>false</a><c>transaction already voided</c></zz>";
				}
				s.otpChecked = false;
				t.voided = true;
				t.voidDate = now();
				if (act.equals("wm57")) {
					return "<zz>" + tags("a", "true", "f", t.voidDate) + "<g>" + esc("<mt2>" + receipt(t) + "</mt2>") + "</g>" + tags("h", t.scheme) + "</zz>";
				}
				return "<zz>" + tags("a", "true", "g", t.voidDate, "i", t.scheme) + "</zz>";
			}
			case "wm18": {
				StringBuilder rows = new StringBuilder();
				for (Txn t : txns) {
					if (t.merchant == m && t.kind.equals("CASH") && !t.voided && sameDay(t.date, z.get("f")) && sameAmount(t.amount, z.get("c")) && clientOk(t, z.get("d"))) {
						rows.append("<zz>").append(tags("a", t.date, "b", t.amount, "c", t.notes, "d", t.invoice, "e", t.voucher)).append("</zz>");
					}
				}
				return "<d>" + (rows.length() > 0 ? rows : "<zz><ErrMsg>record not found</ErrMsg></zz>") + "</d>";
			}
			case "wm52": {
				// auto reversal: the sale by its STAN, amount and last four digits
				Txn t = find(m, "SALE|SALE_WITH_CASH|EMI|PREAUTH", z.get("c"), z.get("d"), z.get("e"), null);
				if (t == null || t.reversed) {
					return "<zz><a>false</a><c>transaction not found</c></zz>";
				}
				t.reversed = true;
				return "<zz><a>true</a><c>transaction reversed</c></zz>";
			}
			case "wm53": {
				Txn t = find(m, "CASH|CHEQUE", z.get("c"), null, null, z.get("d"));
				if (t == null || !sameDay(t.date, z.get("b"))) {
					return "<zz><ErrMsg>transaction not found</ErrMsg></zz>";
				}
				if (t.voided) {
					return "<zz><a>false</a><c>transaction already voided</c></zz>";
				}
				t.voided = true;
				t.voidDate = now();
				return "<zz>" + tags("a", "true", "f", t.voidDate) + "</zz>";
			}
			default:
				return "<zz><ErrMsg>unknown request " + act + "</ErrMsg></zz>";
		}
	}

	private String login(String id, String sealed) throws Exception {
		Merchant m = merchants.get(id);
		Map<String, String> zz = null;
		if (m != null) {
			try {
				zz = fields(xml(unseal(sealed, m.password)));
			} catch (Exception e) {
				zz = null;
			}
		}
		if (zz == null || !m.password.equals(zz.get("a"))) {
			return "false|invalid merchant id or password";
		}
		Session s = newSession(m);
		return seal("<zz>" + tags("a", "true", "b", "false", "c", m.name, "e", m.referenceId, "f", "false", "g", "true", "h", "true", "i", "INR",
				"j", s.token, "k", "true", "l", "false", "m", "true", "n", "true", "r", "true", "s", m.name, "t", m.mid, "u", m.tid,
				"v", m.address, "ag", "false") + "</zz>", m.password);
	}

	private Session newSession(Merchant m) {
		Session s = new Session(code(16, "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"), m);
		sessions.put(s.token, s);
		return s;
	}

	/** Swipe (wm7/wm54) and chip (wm8/wm55) sales: the same card data, at other tags. */
	private String cardSale(Merchant m, Map<String, String> z, boolean preauth, boolean chip) {
		Txn t = new Txn();
		t.merchantInvoice = val(z, chip ? "b" : "c");
		t.holder = val(z, chip ? "c" : "d");
		t.last4 = val(z, chip ? "d" : "e").split("\\|")[0];
		t.expiry = val(z, chip ? "e" : "f");
		t.amount = val(z, chip ? "f" : "i");
		t.mobile = val(z, chip ? "g" : "j");
		t.email = val(z, chip ? "h" : "k");
		t.notes = val(z, chip ? "i" : "l");
		t.baseAmount = val(z, chip ? "k" : "n");
		t.tip = val(z, chip ? "l" : "o");
		t.clientId = val(z, chip ? "ar" : "aq");
		String bin = val(z, chip ? "j" : "m").replaceAll("[^0-9].*$", "");
		t.first6 = bin.length() > 6 ? bin.substring(0, 6) : bin;
		t.scheme = scheme(t.first6);
		if (amount(t.amount) <= 0) {
			return "<zz><a>false</a><c>invalid amount</c></zz>";
		}
		if (!t.last4.matches("[0-9]{4}") || t.scheme.length() == 0) {
			return "<zz><a>false</a><c>card not supported</c></zz>";
		}
		String cashFlag = val(z, chip ? "v" : "t");
		if (cashFlag.equals("Y")) {
			t.kind = "SALE_WITH_CASH";
			t.cash = val(z, chip ? "u" : "s");
		}
		String months = val(z, chip ? "ab" : "z");
		if (months.length() > 0) {
			String bank = val(z, chip ? "ad" : "ac");
			int plan = emiPlan(t.first6, bank, months);
			if (plan < 0) {
				return "<zz><a>false</a><c>EMI plan not available for this card</c></zz>";
			}
			t.kind = "EMI";
			t.emiMonths = months;
			t.emiRate = String.format(Locale.US, "%.2f", EMI_RATES[plan]);
			double monthly = Math.round(emi(amount(t.amount), EMI_RATES[plan], EMI_MONTHS[plan]) * 100) / 100.0;
			t.emiMonthly = money(monthly);
			t.emiTotal = money(monthly * EMI_MONTHS[plan]);
		}
		if (preauth) {
			t.kind = "PREAUTH";
		}
		record(m, t);
		if (chip) {
			return "<zz>" + tags("a", "true", "b", "00", "d", t.stan, "e", t.rrn, "f", t.authCode, "g", t.date, "i", t.expiry, "j", t.scheme,
					"k", "8A023030", "q", "true", "r", m.mid, "s", m.tid, "t", "000001", "u", t.voucher) + "<p>\n" + receipt(t) + "</p></zz>";
		}
		return "<zz>" + tags("a", "true", "b", "00", "d", t.stan, "e", t.rrn, "f", t.authCode, "g", t.date, "m", m.mid, "n", m.tid, "o", "000001",
				"p", t.voucher, "q", t.scheme) + "<l>\n" + receipt(t) + "</l></zz>";
	}

	private String cardReceipt(Merchant m, Map<String, String> z, byte[] image) {
		Txn t = find(m, "SALE|SALE_WITH_CASH|EMI|PREAUTH", z.get("c"), z.get("b"), z.get("d"), null);
		if (t == null) {
			return "<zz><b>n</b><e>transaction not found</e></zz>";
		}
		t.signature = image;
		t.tvr = val(z, "g");
		t.tsi = val(z, "h");
		t.certif = val(z, "k");
		return "<zz><a>true</a><b>y</b></zz>";
	}

	private String cashSale(Merchant m, Map<String, String> z) {
		Txn t = new Txn();
		t.kind = "Cheque".equals(z.get("g")) ? "CHEQUE" : "CASH";
		t.merchantInvoice = val(z, "b");
		t.mobile = val(z, "c");
		t.email = val(z, "d");
		t.amount = val(z, "e");
		t.baseAmount = t.amount;
		t.notes = val(z, "f");
		t.chequeDate = val(z, "h");
		t.chequeNo = val(z, "i");
		t.clientId = val(z, "w");
		if (amount(t.amount) <= 0) {
			return "<zz><ErrMsg>invalid amount</ErrMsg></zz>";
		}
		if (t.kind.equals("CHEQUE") && t.chequeNo.length() == 0) {
			return "<zz><ErrMsg>cheque number is missing</ErrMsg></zz>";
		}
		record(m, t);
		return "<zz>" + tags("a", t.invoice, "b", m.mid, "c", m.tid, "d", t.voucher, "e", t.date, "f", "") + "<g>"
				+ tags("MERCHANTNAME", m.name, "MERCHANTADDRESS", m.address, "DATETIME", t.date, "MID", m.mid, "TID", m.tid,
						"INVOICENO", t.invoice, "REFNO", t.merchantInvoice, "VOUCHERNO", t.voucher, "TXTYPE", t.kind, "CURRENCY", "INR",
						"TOTALAMOUNT", t.amount, "CHEQUEDATE", t.chequeDate, "CHEQUENO", t.chequeNo) + "</g></zz>";
	}

	private void record(Merchant m, Txn t) {
		t.merchant = m;
		t.date = now();
		t.stan = String.format("%06d", ++stanNo);
		t.voucher = String.format("%06d", ++voucherNo);
		t.invoice = String.format("%06d", ++m.invoiceNo);
		if (t.isCard()) {
			t.rrn = new SimpleDateFormat("yyDDDHH", Locale.US).format(new Date()) + String.format("%05d", ++rrnNo);
			do {
				t.authCode = code(6, "0123456789");
			} while (find(null, null, null, null, null, null, t.authCode) != null);
		}
		txns.add(t);
	}

	private String receipt(Txn t) {
		Merchant m = t.merchant;
		String r = tags("BANKNAME", bank(t.first6), "MERCHANTNAME", m.name, "MERCHANTADDRESS", m.address, "DATETIME", t.date,
				"MID", m.mid, "TID", m.tid, "BATCHNO", "000001", "INVOICENO", t.invoice, "REFNO", t.merchantInvoice, "SALETYPE", t.kind,
				"CARDNO", masked(t), "TXTYPE", t.kind, "CARDTYPE", t.scheme, "EXPDT", t.expiry, "CARDHOLDERNAME", t.holder, "CURRENCY", "INR",
				"CASHAMOUNT", t.cash, "BASEAMOUNT", t.baseAmount, "TIPAMOUNT", t.tip, "TOTALAMOUNT", t.amount, "AUTHCODE", t.authCode,
				"RRNO", t.rrn, "STAN", t.stan, "FirstDigitsOfCard", t.first6);
		if (t.kind.equals("EMI")) {
			r += tags("EMI_PM_Amount", t.emiMonthly, "Total_Pay_Amount", t.emiTotal, "NoOfEMI", t.emiMonths, "ApplInttRate", t.emiRate);
		}
		return r;
	}

	private String emiPlans(String first6, String amountText) {
		String[] issuer = issuers.get(first6);
		double amount = amount(amountText);
		if (issuer == null || !issuer[0].equals("CREDIT") || amount <= 0) {
			return "<de><zz><ErrMsg>record not found</ErrMsg></zz></de>";
		}
		StringBuilder plans = new StringBuilder("<de>");
		for (int i = 0; i < EMI_MONTHS.length; i++) {
			plans.append("<zz>").append(tags("EMIBankCode", issuer[1], "EMI_Month", "" + EMI_MONTHS[i], "EMI_Rate", String.format(Locale.US, "%.2f", EMI_RATES[i]),
					"EMI_Amt", money(emi(amount, EMI_RATES[i], EMI_MONTHS[i])), "Cash_Back_Rate", "0.00", "Cash_Back_Amt", "0.00")).append("</zz>");
		}
		return plans + "</de>";
	}

	/** Index of the plan, or -1 when the card's issuer offers none for that bank and term. */
	private int emiPlan(String first6, String bank, String months) {
		String[] issuer = issuers.get(first6);
		if (issuer == null || !issuer[0].equals("CREDIT") || !issuer[1].equals(bank)) {
			return -1;
		}
		for (int i = 0; i < EMI_MONTHS.length; i++) {
			if (("" + EMI_MONTHS[i]).equals(months)) {
				return i;
			}
		}
		return -1;
	}

	private static double emi(double principal, double yearlyRate, int months) {
		double r = yearlyRate / 1200.0;
		double f = Math.pow(1 + r, months);
		return principal * r * f / (f - 1);
	}

	// ---------------------------------------------------------------- SOAP ws1.asmx

	/** Answers one ws1.asmx SOAP 1.2 post with the envelope the SDK reads. */
	public synchronized String onSoap(String envelope) {
		String act = "wm0";
		String result;
		try {
			Element call = null;
			for (Node n = child(xml(envelope), "soap12:Body").getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					call = (Element) n;
					break;
				}
			}
			act = call.getNodeName();
			Element de = xml(child(call, "p1").getTextContent());
			Map<String, String> mt1 = fields(child(de, "mt1"));
			Session s = sessions.get(open(mt1.get("t3")));
			if (s == null) {
				result = "false|session expired, please login again";
			} else if (!s.merchant.owns(open(mt1.get("t1")))) {
				result = "false|invalid merchant id";
			} else {
				Map<String, String> mt3;
				try {
					mt3 = fields(xml(unseal(fields(child(de, "mt2")).get("t1"), s.token)));
				} catch (Exception e) {
					mt3 = null;
				}
				result = mt3 == null ? "false|data decryption error" : seal(answerSoap(act, s, mt3), s.token);
			}
		} catch (Exception e) {
			result = "false|invalid request";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><"
				+ act + "Response xmlns=\"MSWIPEGATEWAY\"><" + act + "Result>" + esc(result) + "</" + act + "Result></" + act + "Response></soap:Body></soap:Envelope>";
	}

	private String answerSoap(String act, Session s, Map<String, String> q) {
		Merchant m = s.merchant;
		switch (act) {
			case "wm5": {
				if (!m.password.equals(q.get("t3"))) {
					return "<de><t1>false</t1><t2>current password is incorrect</t2></de>";
				}
				if (val(q, "t2").length() < 6) {
					return "<de><t1>false</t1><t2>new password must have at least 6 characters</t2></de>";
				}
				m.password = q.get("t2");
				sessions.remove(s.token);
				return "<de>" + tags("t1", "true", "t2", "password changed successfully", "t3", newSession(m).token) + "</de>";
			}
			case "wm32": {
				Txn last = null;
				for (Txn t : txns) {
					if (t.merchant == m && t.isCard() && clientOk(t, q.get("t2"))) {
						last = t;
					}
				}
				if (last == null) {
					return "<de><ErrMsg>record not found</ErrMsg></de>";
				}
				return "<de>" + tags("t1", last.date, "t2", last.holder, "t3", last.last4, "t4", last.amount, "t5", last.kind, "t6", last.notes, "t7", last.voucher,
						"t8", last.authCode, "t9", last.rrn, "t10", last.stan, "t11", last.status(), "t12", last.status(), "t13", m.mid, "t14", m.tid,
						"t15", "000001", "t16", "", "t17", last.invoice, "t18", last.scheme) + "</de>";
			}
			case "wm33": {
				StringBuilder rows = new StringBuilder();
				for (Txn t : txns) {
					if (t.merchant == m && t.isCard() && clientOk(t, q.get("t4"))) {
						rows.append("<mt1>").append(tags("t1", t.date, "t2", t.last4, "t3", t.amount, "t4", t.kind, "t5", t.notes, "t6", t.merchantInvoice,
								"t7", t.stan, "t8", t.voucher, "t9", t.authCode, "t10", t.rrn, "t11", t.status(), "t12", t.status())).append("</mt1>");
					}
				}
				return "<de>" + (rows.length() > 0 ? rows : "<ErrMsg>record not found</ErrMsg>") + "</de>";
			}
			case "wm34": {
				String kind = "Cheque".equals(q.get("t4")) ? "CHEQUE" : "CASH";
				StringBuilder rows = new StringBuilder();
				for (Txn t : txns) {
					if (t.merchant == m && t.kind.equals(kind) && clientOk(t, q.get("t5"))) {
						rows.append("<mt1>").append(tags("t1", t.date, "t2", t.amount, "t3", t.voided ? kind + " VOID" : kind, "t4", t.merchantInvoice,
								"t5", t.voucher, "t6", t.chequeDate, "t7", t.chequeNo)).append("</mt1>");
					}
				}
				return "<de>" + (rows.length() > 0 ? rows : "<ErrMsg>record not found</ErrMsg>") + "</de>";
			}
			case "wm36":
				return summary(m, "SALE|SALE_WITH_CASH|EMI", q.get("t2"), q.get("t3"));
			case "wm37":
				return summary(m, "Cheque".equals(q.get("t3")) ? "CHEQUE" : "CASH", q.get("t2"), q.get("t4"));
			case "wm39": {
				Txn t = find(m, "SALE|SALE_WITH_CASH|EMI|PREAUTH", q.get("t2"), q.get("t3"), q.get("t4"), null);
				if (t == null) {
					return "<de><ErrMsg>transaction not found</ErrMsg></de>";
				}
				t.receiptsSent++;
				return "<de><t1>true</t1><t2>receipt sent</t2></de>";
			}
			case "wm56": {
				StringBuilder rows = new StringBuilder();
				for (Txn t : txns) {
					if (t.merchant == m && t.kind.equals("PREAUTH") && !t.voided && t.last4.equals(q.get("t2")) && sameAmount(t.amount, q.get("t3")) && sameDay(t.date, q.get("t4"))) {
						rows.append("<mt1>").append(tags("t1", t.date, "t2", t.last4, "t3", t.amount, "t4", t.notes, "t5", t.merchantInvoice, "t6", t.stan,
								"t7", t.voucher, "t8", t.authCode, "t9", t.rrn, "t10", t.invoice)).append("</mt1>");
					}
				}
				return "<de>" + (rows.length() > 0 ? rows : "<ErrMsg>record not found</ErrMsg>") + "</de>";
			}
			case "wm148":
				s.otp = code(6, "0123456789");
				s.otpChecked = false;
				smsOutbox.put(m.mobile, s.otp);
				return "<mt1><t1>True</t1><t2>OTP sent to the registered mobile number</t2></mt1>";
			case "wm149":
				if (s.otp.length() == 0 || !s.otp.equals(q.get("t2")) || !m.owns(val(q, "t1"))) {
					return "<mt1><t1>False</t1><t2>invalid OTP</t2></mt1>";
				}
				s.otp = "";
				s.otpChecked = true;
				return "<mt1><t1>True</t1><t2>OTP verified</t2></mt1>";
			default:
				return "<de><ErrMsg>unknown request " + act + "</ErrMsg></de>";
		}
	}

	/** Sales of the day: t2/t3 amount and count kept, t4/t5 voided, t6 net total, t7 sales and voids. */
	private String summary(Merchant m, String kinds, String day, String clientId) {
		double sales = 0, voids = 0;
		int saleCount = 0, voidCount = 0;
		for (Txn t : txns) {
			if (t.merchant == m && t.kind.matches(kinds) && sameDay(t.date, day) && clientOk(t, clientId)) {
				if (t.voided) {
					voids += amount(t.amount);
					voidCount++;
				} else {
					sales += amount(t.amount);
					saleCount++;
				}
			}
		}
		if (saleCount + voidCount == 0) {
			return "<de><ErrMsg>no data found</ErrMsg></de>";
		}
		return "<de>" + tags("t1", day, "t2", money(sales), "t3", "" + saleCount, "t4", money(voids), "t5", "" + voidCount, "t6", money(sales),
				"t7", "" + (saleCount + voidCount)) + "</de>";
	}

	// ---------------------------------------------------------------- JSON APIs

	/** getbindata: the scheme follows the BIN's leading digits; type and bank come from the issuers known. */
	public synchronized String onBinData(String json) {
		try {
			String bin = new JSONObject(json).getString("firstsixdigit");
			String scheme = bin.matches("[0-9]{6}") ? scheme(bin) : "";
			if (scheme.length() == 0) {
				return new JSONObject().put("status", "false").put("status_message", "card BIN not found").toString();
			}
			String[] issuer = issuers.get(bin);
			return new JSONObject().put("status", "true").put("card_type", issuer == null ? "UNKNOWN" : issuer[0]).put("card_scheme", scheme).toString();
		} catch (Exception e) {
			return "{\"status\":\"false\",\"status_message\":\"invalid request\"}";
		}
	}

	/** MswipeCardSaleVerificationApi: a card sale looked up by the merchant's own invoice number. */
	public synchronized String onVerification(String userId, String password, String json) {
		try {
			JSONObject q = new JSONObject(json);
			Merchant m = merchants.get(userId);
			if (m == null || !m.password.equals(password) || !m.referenceId.equals(q.optString("client_code"))) {
				return new JSONObject().put("status", "false").put("ErrMsg", "invalid credentials").toString();
			}
			Txn found = null;
			for (Txn t : txns) {
				if (t.merchant == m && t.isCard() && t.merchantInvoice.equals(q.optString("mer_invoiceno"))) {
					found = t;
				}
			}
			if (found == null) {
				return new JSONObject().put("status", "false").put("ErrMsg", "invoice not found").toString();
			}
			JSONObject v = new JSONObject().put("InvoiceNO", found.invoice).put("ReferenceNo", found.merchantInvoice).put("TxnDate", found.date)
					.put("Amount", found.amount).put("ResponseMsg", found.status()).put("Merchant", m.name).put("CardHolder", found.holder)
					.put("TransactionNo", found.voucher).put("AuthCode", found.authCode).put("RRNO", found.rrn).put("CardHolderMobile", found.mobile)
					.put("MerchantMobile", m.mobile).put("DummyBatchNo", "000001").put("Card_Last_Digits", found.last4);
			return new JSONObject().put("status", "true").put("VerificationData", v).toString();
		} catch (Exception e) {
			return "{\"status\":\"false\",\"ErrMsg\":\"invalid request\"}";
		}
	}

	// ---------------------------------------------------------------- records

	/** The sale a details request names: its day, amount, last four digits (and client id when given). */
	private Txn lookup(Merchant m, String day, String amount, String last4, String clientId) {
		Txn found = null;
		for (Txn t : txns) {
			if (t.merchant == m && t.kind.matches("SALE|SALE_WITH_CASH|EMI") && !t.voided && sameDay(t.date, day) && sameAmount(t.amount, amount)
					&& t.last4.equals(last4) && clientOk(t, clientId)) {
				found = t;
			}
		}
		return found;
	}

	/** A transaction of the merchant by the fields given (null = any). */
	private Txn find(Merchant m, String kinds, String amount, String last4, String stan, String voucher) {
		return find(m, kinds, amount, last4, stan, voucher, null);
	}

	private Txn find(Merchant m, String kinds, String amount, String last4, String stan, String voucher, String authCode) {
		for (Txn t : txns) {
			if ((m == null || t.merchant == m) && (kinds == null || t.kind.matches(kinds)) && (amount == null || sameAmount(t.amount, amount))
					&& (last4 == null || t.last4.equals(last4)) && (stan == null || t.stan.equals(stan)) && (voucher == null || t.voucher.equals(voucher))
					&& (authCode == null || t.authCode.equals(authCode))) {
				return t;
			}
		}
		return null;
	}

	private static boolean clientOk(Txn t, String clientId) {
		return clientId == null || clientId.length() == 0 || clientId.equals(t.clientId);
	}

	/**
	 * Dates are "dd/MM/yyyy HH:mm:ss"; a request may name the day alone, that way or as the SDK's
	 * void screen writes today ("2026-3-5", year-month-day unpadded).
	 */
	private static boolean sameDay(String date, String day) {
		if (day != null && day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			String[] ymd = day.split("-");
			day = String.format(Locale.US, "%02d/%02d/%s", Integer.parseInt(ymd[2]), Integer.parseInt(ymd[1]), ymd[0]);
		}
		return day != null && day.length() >= 10 && date.startsWith(day.substring(0, 10));
	}

	private static boolean sameAmount(String a, String b) {
		return Math.abs(amount(a) - amount(b)) < 0.005;
	}

	private static double amount(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static String now() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
	}

	/** Card scheme by the BIN ranges of the networks. */
	static String scheme(String bin) {
		if (bin.matches("3[47].*")) return "AMEX";
		if (bin.matches("4.*")) return "VISA";
		if (bin.matches("5[1-5].*") || bin.matches("2[2-7].*")) return "MASTERCARD";
		if (bin.matches("(60|65|81|82|508).*")) return "RUPAY";
		if (bin.matches("3(0|6|8).*")) return "DINERS";
		return "";
	}

	private String bank(String bin) {
		String[] issuer = issuers.get(bin);
		return issuer == null ? "" : issuer[1];
	}

	private static String masked(Txn t) {
		String start = t.first6.length() > 6 ? t.first6.substring(0, 6) : t.first6;
		StringBuilder s = new StringBuilder(start);
		while (s.length() < 12) {
			s.append('X');
		}
		return s + t.last4;
	}

	private String code(int length, String alphabet) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++) {
			s.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return s.toString();
	}

	// ---------------------------------------------------------------- ciphers and XML

	/** A header field: the SDK's prefix cipher. */
	static String open(String text) throws Exception {
		return SdkUtils.decrypt(text);
	}

	/** A body sealed by ScrambleCipher with the first six characters of key. */
	static String unseal(String text, String key) throws Exception {
		byte[] in = new byte[text.length()];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) text.charAt(i);
		}
		byte[] k = new byte[6];
		for (int i = 0; i < 6; i++) {
			k[i] = (byte) key.charAt(i);
		}
		return new String(ScrambleCipher.unpack(in, k), "ISO-8859-1");
	}

	/**
	 * ScrambleCipher.encode with the key given rather than read from AppState.invoiceNo (the gateway
	 * holds one key per client): an 18-byte salt with the key's six characters put in at a random
	 * place keys the body; the salt itself travels sealed with a page key; a digit header says where.
	 */
	static String seal(String text, String key) throws Exception {
		Random random = new Random();
		byte[] salt = Arrays.copyOf(CipherHelper.randomKey(), 18);
		int at = random.nextInt(salt.length - 7);
		byte[] full = new byte[24];
		System.arraycopy(salt, 0, full, 0, at);
		for (int i = 0; i < 6; i++) {
			full[at + i] = (byte) key.charAt(i);
		}
		System.arraycopy(salt, at, full, at + 6, salt.length - at);
		int page = random.nextInt(99);
		String wrapped = new String(Base64Codec.encode(ScrambleCipher.crypt(Base64Codec.encode(salt), page, 1)), "ISO-8859-1");
		byte[] plain = new byte[text.length()];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) text.charAt(i);
		}
		String body = new String(Base64Codec.encode(new CipherHelper(full).encrypt(plain)), "ISO-8859-1");
		int split = Math.max(1, random.nextInt(body.length() - 4));
		String head = two(page) + two(at) + two(wrapped.length()) + two(body.length() - split);
		head += two(head.length() - 2);
		StringBuilder nibbles = new StringBuilder();
		for (char c : head.toCharArray()) {
			nibbles.append(c >>> 4).append(c & 0xf);
		}
		return body.substring(0, body.length() - split) + wrapped + body.substring(body.length() - split) + nibbles + two(nibbles.length());
	}

	private static String two(int n) {
		return n > 9 ? "" + n : "0" + n;
	}

	static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	static Element child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/** The text of each child element, by name. */
	static Map<String, String> fields(Element e) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				map.put(n.getNodeName(), n.getTextContent());
			}
		}
		return map;
	}

	private static String val(Map<String, String> map, String key) {
		String v = map.get(key);
		return v == null ? "" : v.trim();
	}

	/** name, value pairs as elements, values escaped. */
	private static String tags(String... pairs) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			s.append('<').append(pairs[i]).append('>').append(esc(pairs[i + 1])).append("</").append(pairs[i]).append('>');
		}
		return s.toString();
	}

	static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
