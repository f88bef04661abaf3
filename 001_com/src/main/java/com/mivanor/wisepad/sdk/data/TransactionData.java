/*
 * Holds one transaction's amounts, identifiers and notes as public fields and flattens them into
 * an Android Parcel so the object can be passed between components. writeToParcel and the
 * CREATOR's createFromParcel must handle the same fields in the same order, because a Parcel
 * carries no field names, only a sequence of values. Booleans travel as ints. Fields left out of
 * that sequence, such as the sale fields and those marked below, are not carried and come back on
 * the receiving side holding their declared defaults.
 */
package com.mivanor.wisepad.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionData  implements Parcelable {
	public String Aomnt  = "0.00";
	public String AmntWithOutComm  = "0.00";
	public String Commission  = "0.00";
	public String SupportAmnt  = "0.00";
	public String CommissionOld  = "";
	public String Trans_ID  = "";
	public String CommTrans_ID  = "";
	public String Description  = "";
	public boolean ServiceTrans  = false;
	public String Cgrp7Code  = "";
	public String Cgrp7Name  = "";
	/**
	 * Cgrp7Name and NegativeTransactionGroup are not in the parcel sequence either, so after
	 * unparceling they hold empty strings.
	 */
	public String NegativeTransactionGroup  = "";
	public String MaxMBA  = "0.00";
	public String MaxMBAUsed  = "0.00";
	// not written to or read from the parcel
	public String OtherAmount  = "";
	public String Remarks  = "0.00";
	public String TransactionRemarks  = "";
	public String Shift  = "";
	public String Info  = "";
	public String Details  = "";
	public String Reference  = "";
	public String Comments  = "";
	public String Notes  = "";
	public String Tag  = "";
	public String Label  = "";
	public boolean Flag  = false;
	public String Extra  = "";
	public String Misc  = "";
	public String Custom  = "";
	// Sale fields the cash and void screens fill in; not written to the parcel.
	public String amount = "0.00";
	public String surchargeAmount = "0.00";
	public String cashbackAmount = "0.00";
	public String merchantId = "";
	public String authCode = "";
	public String terminalId = "";
	public String referenceNumber = "";
	public String statusMessage = "";
	public String transactionTime = "";
	public String cardType = "";
	public boolean reversed = false;

	@Override
	public int describeContents() {
		// No file descriptors are written into the parcel, so no special content flags are
		// reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Aomnt);
		dest.writeString(AmntWithOutComm);
		dest.writeString(Commission);
		dest.writeString(SupportAmnt);
		dest.writeString(CommissionOld);
		dest.writeString(Trans_ID);
		dest.writeString(CommTrans_ID);
		dest.writeString(Description);
		// Written as 1 or 0; the reader treats any nonzero int as true.
		dest.writeInt(ServiceTrans ? 1 : 0);
		dest.writeString(Cgrp7Code);
		dest.writeString(MaxMBA);
		dest.writeString(MaxMBAUsed);
		dest.writeString(Remarks);
		dest.writeString(TransactionRemarks);
		dest.writeString(Shift);
		dest.writeString(Info);
		dest.writeString(Details);
		dest.writeString(Reference);
		dest.writeString(Comments);
		dest.writeString(Notes);
		dest.writeString(Tag);
		dest.writeString(Label);
		dest.writeInt(Flag ? 1 : 0);
		dest.writeString(Extra);
		dest.writeString(Misc);
		dest.writeString(Custom);
	}

	public static final Parcelable.Creator<TransactionData> CREATOR =
			new Parcelable.Creator<TransactionData>()
			{

				@Override
				public TransactionData createFromParcel(Parcel source) {
					// Starting from the no-arg constructor lets every field not read below keep
					// its declared default.
					TransactionData data = new TransactionData();

					// Reads must mirror writeToParcel one for one: dropping or adding a single
					// read shifts every later field. For example, skipping Commission would put
					// SupportAmnt's value into Commission.
					data.Aomnt = source.readString();
					data.AmntWithOutComm = source.readString();
					data.Commission = source.readString();
					data.SupportAmnt = source.readString();
					data.CommissionOld = source.readString();
					data.Trans_ID = source.readString();
					data.CommTrans_ID = source.readString();
					data.Description = source.readString();
					data.ServiceTrans = source.readInt()!=0;
					data.Cgrp7Code=source.readString();
					data.MaxMBA=source.readString();
					data.MaxMBAUsed=source.readString();
					data.Remarks=source.readString();
					data.TransactionRemarks=source.readString();
					data.Shift=source.readString();
					data.Info=source.readString();
					data.Details=source.readString();
					data.Reference=source.readString();
					data.Comments=source.readString();
					data.Notes=source.readString();
					data.Tag=source.readString();
					data.Label=source.readString();
					data.Flag = source.readInt()!=0;
					data.Extra=source.readString();
					data.Misc=source.readString();
					data.Custom=source.readString();

					return data;
				}

				@Override
				public TransactionData[] newArray(int size) {
					// Returns an array of the requested length with every slot null, as the
					// Creator contract expects.
					return new TransactionData[size];
				}

			};
	public TransactionData() {}
}
