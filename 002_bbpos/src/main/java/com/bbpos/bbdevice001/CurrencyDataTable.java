package com.bbpos.bbdevice001;

import java.util.Hashtable;

final class CurrencyDataTable {
    static final Hashtable<PosConstants.Currency, byte[]> currencyBytes = new Hashtable<>();

    static {
        currencyBytes.put(PosConstants.Currency.A, new byte[0]);
        currencyBytes.put(PosConstants.Currency.B, new byte[0]);
        currencyBytes.put(PosConstants.Currency.C, new byte[0]);
        currencyBytes.put(PosConstants.Currency.D, new byte[0]);
        currencyBytes.put(PosConstants.Currency.E, new byte[0]);
        currencyBytes.put(PosConstants.Currency.F, new byte[0]);
        currencyBytes.put(PosConstants.Currency.G, new byte[0]);
        currencyBytes.put(PosConstants.Currency.H, new byte[0]);
        currencyBytes.put(PosConstants.Currency.I, new byte[0]);
        currencyBytes.put(PosConstants.Currency.J, new byte[0]);
        currencyBytes.put(PosConstants.Currency.K, new byte[0]);
        currencyBytes.put(PosConstants.Currency.L, new byte[0]);
        currencyBytes.put(PosConstants.Currency.M, new byte[0]);
        currencyBytes.put(PosConstants.Currency.N, new byte[0]);
        currencyBytes.put(PosConstants.Currency.O, new byte[0]);
        currencyBytes.put(PosConstants.Currency.P, new byte[0]);
        currencyBytes.put(PosConstants.Currency.Q, new byte[0]);
        currencyBytes.put(PosConstants.Currency.R, new byte[0]);
        currencyBytes.put(PosConstants.Currency.S, new byte[0]);
        currencyBytes.put(PosConstants.Currency.T, new byte[0]);
        currencyBytes.put(PosConstants.Currency.U, new byte[0]);
        currencyBytes.put(PosConstants.Currency.V, new byte[0]);
        currencyBytes.put(PosConstants.Currency.W, new byte[0]);
        currencyBytes.put(PosConstants.Currency.X, new byte[0]);
        currencyBytes.put(PosConstants.Currency.Y, new byte[0]);
        currencyBytes.put(PosConstants.Currency.Z, new byte[0]);
        currencyBytes.put(PosConstants.Currency.RUPEE, new byte[0]);
        currencyBytes.put(PosConstants.Currency.YEN, new byte[0]);
        currencyBytes.put(PosConstants.Currency.POUND, new byte[0]);
        currencyBytes.put(PosConstants.Currency.EURO, new byte[0]);
        currencyBytes.put(PosConstants.Currency.WON, new byte[0]);
        currencyBytes.put(PosConstants.Currency.DIRHAM, new byte[0]);
        currencyBytes.put(PosConstants.Currency.RIYAL, new byte[0]);
        currencyBytes.put(PosConstants.Currency.RIYAL_2, new byte[0]);
        currencyBytes.put(PosConstants.Currency.DOLLAR, new byte[0]);
        currencyBytes.put(PosConstants.Currency.SPACE, new byte[0]);
        currencyBytes.put(PosConstants.Currency.SLASH_AND_DOT, new byte[0]);
        currencyBytes.put(PosConstants.Currency.DOT, new byte[0]);
        currencyBytes.put(PosConstants.Currency.YUAN, new byte[0]);
        currencyBytes.put(PosConstants.Currency.NEW_SHEKEL, new byte[0]);
    }
}
