/*
 * Each constant marks one stage of a card read, from ready through card wait and PIN entry to
 * setting the amount and cancelling.
 */
package com.mivanor.wisepad.sdk.device;

// The step a card transaction on the WisePad is at; the card screen words its messages by it.
public enum WisePadTransactionState {
	WisePadTransactionState_Ready,
	WisePadTransactionState_WaitingForCard,
	WisePadTransactionState_Pin_Entry_Request,
	WisePadTransactionState_Pin_Entry_Results,
	WisePadTransactionState_ICC_SetAmount,
	WisePadTransactionState_CheckCard,
	WisePadTransactionState_CancelCheckCard
}
