/*
 * Serializable holder for a bank sale count and a bank sale amount, both kept as strings that
 * default to empty. Nothing here parses, checks or totals them.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BankSummaryDetailsResponseData extends MSDataStore implements Serializable {
	public String getBankSaleCount() {
		return bankSaleCount;
	}
	public void setBankSaleCount(String bankSaleCount) {
		this.bankSaleCount = bankSaleCount;
	}
	public String getBankSaleAmount() {
		return bankSaleAmount;
	}
	public void setBankSaleAmount(String bankSaleAmount) {
		this.bankSaleAmount = bankSaleAmount;
	}

	private String bankSaleAmount = "";
	private String bankSaleCount = "";
}
