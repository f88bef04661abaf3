/*
 * Provides Triple-DES in CBC mode with an all-zero IV, built by hand over a cached DESede ECB
 * cipher with no padding, plus key expansion, optional padding and hex-string wrappers. Encryption
 * and decryption each keep one static Cipher and a copy of its last key under separate locks, so a
 * cipher is re-keyed only when a call passes a different key.
 */
package com.bbpos.bbdevice001;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class TripleDesCipher {
   static Cipher encryptCipher;
   static byte[] encryptKey;
   /**
    * Held while encryptCipher and encryptKey are checked, re-keyed and used, so one thread cannot
    * re-key the shared cipher in the middle of another's encryption.
    */
   private static final Object encryptLock;
   static Cipher decryptCipher;
   static byte[] decryptKey;
   private static final Object decryptLock;

   static {
      byte[] defaultKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      encryptLock = new Object();
      decryptLock = new Object();
   }

   // Builds a 16-byte key from an 8-byte one: the key followed by its bitwise complement.
   static byte[] expandTo16Bytes(byte[] input) {
      byte[] temp = new byte[16];
      // Any input that is not exactly 8 bytes long yields 16 zero bytes.
      if(input.length == 8) {
         for(int i = 0; i < 8; ++i) {
            temp[i] = input[i];
            temp[i + 8] = (byte)(~input[i]);
         }
      }

      return temp;
   }

   static String expandHexKey(String key) {
      return HexUtils.toHexString(expandTo16Bytes(HexUtils.hexToBytes(key)));
   }

   /**
    * Widens the key to the 24 bytes DESede needs: an 8-byte K gives K K K, a 16-byte K1 K2 gives
    * K1 K2 K1, 24 bytes are copied as they are, and any other length gives all zeros.
    */
   private static byte[] expandTo24Bytes(byte[] input) {
      byte[] temp = new byte[24];
      if(input.length == 8) {
         for(int i = 0; i < 8; ++i) {
            temp[i] = input[i];
            temp[i + 8] = input[i];
            temp[i + 16] = input[i];
         }
      } else if(input.length == 16) {
         for(int i = 0; i < 8; ++i) {
            temp[i] = input[i];
            temp[i + 8] = input[i + 8];
            temp[i + 16] = input[i];
         }
      } else if(input.length == 24) {
         for(int i = 0; i < 24; ++i) {
            temp[i] = input[i];
         }
      }

      return temp;
   }

   private static String bytesToHex(byte[] in) {
      String result = "";

      for(int i = 0; i < in.length; ++i) {
         // Masking each nibble with 15 drops sign extension, so byte -1 gives "ff" and 10 gives
         // "0a".
         result = result + Integer.toString(in[i] >> 4 & 15, 16);
         result = result + Integer.toString(in[i] & 15, 16);
      }

      return result;
   }

   private static byte[] hexToBytes(String str) {
      byte[] result = new byte[str.length() / 2];

      for(int i = 0; i < str.length(); i += 2) {
         // An odd-length string makes the last substring run past the end and throw
         // StringIndexOutOfBoundsException.
         result[i / 2] = (byte)Integer.parseInt(str.substring(i, i + 2), 16);
      }

      return result;
   }

   static byte[] encryptPadded(byte[] block, byte[] key) {
      // The pad count is always 1 to 8: 5 input bytes get three bytes of value 3, while 16 bytes
      // get a full extra block of eight 8s.
      byte plength = (byte)(8 - block.length % 8);
      byte[] padded = new byte[block.length + plength];
      System.arraycopy(block, 0, padded, 0, block.length);

      for(int i = 0; i < plength; ++i) {
         padded[padded.length - 1 - i] = plength;
      }

      return encryptCbc(padded, key);
   }

   static String encryptHex(String block, String key) {
      return bytesToHex(encryptCbc(hexToBytes(block), hexToBytes(key)));
   }

   static String decryptHex(String block, String key) {
      return bytesToHex(decryptCbc(hexToBytes(block), hexToBytes(key)));
   }

   // CBC encryption with a zero IV, built on the ECB cipher.
   static byte[] encryptCbc(byte[] input, byte[] key) {
      synchronized(encryptLock) {
         try {
            if(encryptCipher == null) {
               encryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
            }

            // Re-initialises only when the key changes; cloning keeps the cached key from
            // following later edits to the caller's array. Mode 1 is Cipher.ENCRYPT_MODE.
            if(!Arrays.equals(key, encryptKey)) {
               SecretKeySpec newKey = new SecretKeySpec(expandTo24Bytes(key), "DESede");
               encryptKey = (byte[])key.clone();
               encryptCipher.init(1, newKey);
            }

            byte[] result = new byte[input.length];
            byte[] xord = new byte[8];
            // enc starts as zeros and acts as the IV for the first block, then carries each
            // ciphertext block into the next XOR.
            byte[] enc = new byte[8];

            // Input length must be a multiple of 8; a partial last block indexes past the array,
            // and the exception is caught below, so the method returns null.
            for(int i = 0; i < input.length; i += 8) {
               int j;
               for(j = 0; j < 8; ++j) {
                  xord[j] = (byte)(input[i + j] ^ enc[j]);
               }

               enc = encryptCipher.doFinal(xord);

               for(j = 0; j < 8; ++j) {
                  result[i + j] = enc[j];
               }
            }

            return result;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   // CBC decryption with a zero IV, built on the ECB cipher.
   static byte[] decryptCbc(byte[] input, byte[] key) {
      synchronized(decryptLock) {
         try {
            if(decryptCipher == null) {
               decryptCipher = Cipher.getInstance("DESede/ECB/NoPadding");
            }

            if(!Arrays.equals(key, decryptKey)) {
               SecretKeySpec newKey = new SecretKeySpec(expandTo24Bytes(key), "DESede");
               decryptKey = (byte[])key.clone();
               decryptCipher.init(2, newKey);
            }

            // The whole input is ECB-decrypted in one call; a length that is not a multiple of 8
            // raises IllegalBlockSizeException, so the method returns null.
            byte[] result = decryptCipher.doFinal(input);

            // Starts at 8 because XOR with the zero IV leaves the first block unchanged; each
            // later byte is XORed with the ciphertext byte one block earlier.
            for(int i = 8; i < result.length; ++i) {
               result[i] ^= input[i - 8];
            }

            return result;
         } catch (NoSuchPaddingException e) {
            return null;
         } catch (NoSuchAlgorithmException e) {
            return null;
         } catch (InvalidKeyException e) {
            return null;
         } catch (BadPaddingException e) {
            return null;
         } catch (IllegalBlockSizeException e) {
            return null;
         }
      }
   }
}
