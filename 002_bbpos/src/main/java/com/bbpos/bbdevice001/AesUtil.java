/*
 * Hex-string and byte-array helpers around AES in ECB mode without padding. encryptHex and
 * cbcMacHex decode their hex inputs with hexToBytes, call encrypt or cbcMac, and re-encode the
 * result with bytesToHex. A failure to set up the cipher or to process data makes the byte methods
 * return null instead of throwing.
 */
package com.bbpos.bbdevice001;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/** internal use
 */
final class AesUtil {

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so 0x0A becomes "0a" and the
     * output is twice the input length.
     */
    private static String bytesToHex(byte[] bytes) {
        String hs="";

        for (int n=0; n<bytes.length; n++) {
            hs=hs+Integer.toString((bytes[n] >> 4) & 0xf, 16);
            hs=hs+Integer.toString(bytes[n] & 0xf, 16);
        }

        return hs;
    }

    /**
     * Expects an even-length string; each pair of characters becomes one byte, so "0aff" gives
     * {0x0A, 0xFF}.
     */
    private static byte[] hexToBytes(String hexString) {
        byte b[]=new byte[hexString.length()/2];

        for (int i=0; i<hexString.length(); i+=2)
            b[i/2]=(byte)Integer.parseInt(hexString.substring(i,i+2), 16);

        return b;
    }

    /** encrypt method (AES/ECB, hex in and out)
     */
    public static String encryptHex(String msgString, String keyString) {
        byte[] m= AesUtil.encrypt(AesUtil.hexToBytes(msgString), AesUtil.hexToBytes(keyString));
        return AesUtil.bytesToHex(m);
    }

    /**
     * No padding is added, so msg must be whole 16-byte blocks and key a valid AES key length;
     * otherwise the caught exception yields null.
     */
    public static byte[] encrypt(byte[] msg, byte[] key) {
        SecretKeySpec jkey= new SecretKeySpec(key, "AES");
        Cipher c= null;

        try {
            c= Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        try {
            c.init(Cipher.ENCRYPT_MODE, jkey);
        } catch (InvalidKeyException e) {
            return null;
        }

        byte[] encryptedData= null;
        try {
            encryptedData = c.doFinal(msg);
        } catch (BadPaddingException e) {
            return null;
        } catch (IllegalBlockSizeException e) {
            return null;
        }

        return encryptedData;
    }

    static String cbcMacHex(String msgString, String keyString) {
        return AesUtil.bytesToHex(AesUtil.cbcMac(AesUtil.hexToBytes(msgString), AesUtil.hexToBytes(keyString)));
    }

    /**
     * msg must be a multiple of 16 bytes, or the block read runs past the end of the array and
     * throws.
     */
    static byte[] cbcMac(byte[] msg, byte[] key) {

        byte[] v= msg;
        int block= 0;
        byte[] tempBlock= new byte[16];
        // r starts as sixteen zero bytes, acting as an all-zero starting vector, and afterwards
        // holds the previous block's ciphertext for chaining.
        byte[] r= new byte[16];
        SecretKeySpec k= new SecretKeySpec(key, "AES");
        Cipher c;

        try {
            c= Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, k);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Every chained ciphertext block is kept, so the result is as long as msg and its last 16
        // bytes are the CBC-MAC.
        byte[] tempOut= new byte[v.length];
        for (block=0; block<v.length; block+=16) {

            for (int x=0; x<16; x++)
                tempBlock[x]= (byte)(v[block+x] ^ r[x]);

            try {
                r= c.doFinal(tempBlock);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            for (int i=0; i<16; i++)
                tempOut[block+i]=r[i];
        }

        return tempOut;
    }

}
