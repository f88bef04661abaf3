/*
 * Builds a lookup table, once when the class loads, from each listed
 * DeviceCallback.CurrencyCharacter constant to a byte array, which other code in the package reads
 * through the static field. The static initializer runs before the field can first be reached, so
 * readers find the table already filled, and nothing in this class writes to it later.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;

final class CurrencyDataTable {
    /**
     * Hashtable synchronizes each get and put and throws NullPointerException on a null key or
     * value, so every entry needs a non-null array; a constant that was never put here returns
     * null from get. The field is final, but the table and its arrays can still be changed, and
     * any change through one reference is seen by every reader.
     */
    static final Hashtable<DeviceCallback.CurrencyCharacter, byte[]> currencyBytes = new Hashtable<>();

    static {
        // Each put allocates its own array, so no two keys share an instance; adding a currency
        // means one more put here, and putting an existing key again replaces its earlier array.
        currencyBytes.put(DeviceCallback.CurrencyCharacter.A, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.B, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.C, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.D, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.E, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.F, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.G, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.H, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.I, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.J, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.K, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.L, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.M, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.N, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.O, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.P, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.Q, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.R, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.S, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.T, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.U, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.V, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.W, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.X, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.Y, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.Z, new byte[0]);
        // The named symbols follow the letter entries; the order of the puts has no effect on
        // lookups, since Hashtable keeps no insertion order.
        currencyBytes.put(DeviceCallback.CurrencyCharacter.RUPEE, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.YEN, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.POUND, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.EURO, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.WON, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.DIRHAM, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.RIYAL, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.RIYAL_2, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.DOLLAR, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.SPACE, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.SLASH_AND_DOT, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.DOT, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.YUAN, new byte[0]);
        currencyBytes.put(DeviceCallback.CurrencyCharacter.NEW_SHEKEL, new byte[0]);
    }
}
