/*
 * Makes one tag encoding available to the package through a static final byte array that is
 * assigned once, during class initialisation.
 */
package com.bbpos.bbdevice001;

/**
 * Package-private and final, so it cannot be subclassed and is visible only within
 * com.bbpos.bbdevice001.
 */
final class EmvTagConstants {
   /**
    * Final fixes only the reference: the array contents stay writable, and every caller reads the
    * same shared instance, so writing into it changes the value for all users.
    */
   static final byte[] emvHspGenericCardModifiedTag;

   static {
      // Tag encodings built during initialization; only one of them is kept as a field.
      byte[] tag5A = new byte[]{90};
      byte[] tag5F20 = new byte[]{95, 32};
      byte[] tag5F24 = new byte[]{95, 36};
      byte[] tag5F2A = new byte[]{95, 42};
      byte[] tag5F30 = new byte[]{95, 48};
      byte[] tag5F36 = new byte[]{95, 54};
      // Java byte literals are signed, so the negative entries in these arrays stand for byte
      // values of 0x80 and above.
      byte[] tag9C = new byte[]{-100};
      byte[] tag9F01 = new byte[]{-97, 1};
      byte[] tag9F02 = new byte[]{-97, 2};
      byte[] tag9F03 = new byte[]{-97, 3};
      byte[] tag9F34 = new byte[]{-97, 52};
      byte[] tag9F06 = new byte[]{-97, 6};
      byte[] tag9F22 = new byte[]{-97, 34};
      byte[] tag9F61 = new byte[]{-97, 97};
      byte[] tag9F62 = new byte[]{-97, 98};
      byte[] tagC4 = new byte[]{-60};
      byte[] tagC7 = new byte[]{-57};
      byte[] tagC8 = new byte[]{-56};
      byte[] tagCA = new byte[]{-54};
      byte[] tagCB = new byte[]{-53};
      byte[] tagCD = new byte[]{-51};
      byte[] tagCE = new byte[]{-50};
      byte[] tagD0 = new byte[]{-48};
      byte[] tagD1 = new byte[]{-47};
      byte[] tagD2 = new byte[]{-46};
      byte[] tagD3 = new byte[]{-45};
      byte[] tagD4 = new byte[]{-44};
      byte[] tagD5 = new byte[]{-43};
      byte[] tagD6 = new byte[]{-42};
      byte[] tagD7 = new byte[]{-41};
      byte[] tagD8 = new byte[]{-40};
      byte[] tagD9 = new byte[]{-39};
      byte[] tagDA = new byte[]{-38};
      byte[] tagDB = new byte[]{-37};
      byte[] tagDE = new byte[]{-34};
      byte[] tagDF00 = new byte[]{-33, 0};
      byte[] tagDF01 = new byte[]{-33, 1};
      byte[] tagDF03 = new byte[]{-33, 3};
      byte[] tagDF07 = new byte[]{-33, 7};
      byte[] tagDF0B = new byte[]{-33, 11};
      byte[] tagDF11 = new byte[]{-33, 17};
      byte[] tagDF12 = new byte[]{-33, 18};
      byte[] tagDF35 = new byte[]{-33, 53};
      byte[] tagDF41 = new byte[]{-33, 65};
      byte[] tagDF50 = new byte[]{-33, 80};
      byte[] tagDF51 = new byte[]{-33, 81};
      // Encodings differ in length, with one, two or three bytes, so an array's length is part of
      // the tag it holds.
      byte[] tagDF822D = new byte[]{-33, -126, 45};
      byte[] tagDF8257 = new byte[]{-33, -126, 87};
      byte[] tagDF8279 = new byte[]{-33, -126, 121};
      byte[] tagDF827A = new byte[]{-33, -126, 122};
      byte[] tagDF827B = new byte[]{-33, -126, 123};
      byte[] tagDF821D = new byte[]{-33, -126, 29};
      byte[] tagDF8315 = new byte[]{-33, -125, 21};
      byte[] tagE1 = new byte[]{-31};
      byte[] tagDF826E = new byte[]{-33, -126, 110};
      byte[] tagDF834F = new byte[]{-33, -125, 79};
      byte[] tag9F39 = new byte[]{-97, 57};
      byte[] tagC9 = new byte[]{-55};
      byte[] tagDF8221 = new byte[]{-33, -126, 33};
      byte[] tagDF8718 = new byte[]{-33, -121, 24};
      byte[] tagDF8719 = new byte[]{-33, -121, 25};
      byte[] tagDF871A = new byte[]{-33, -121, 26};
      byte[] tagDF871B = new byte[]{-33, -121, 27};
      byte[] tagDF871C = new byte[]{-33, -121, 28};
      byte[] tagDF871D = new byte[]{-33, -121, 29};
      // The one value that outlives the initializer; it is a single byte, written as a negative
      // literal because it lies above 0x7F.
      emvHspGenericCardModifiedTag = new byte[]{-23};
      byte[] tagDF854B = new byte[]{-33, -123, 75};
      byte[] tagDF854C = new byte[]{-33, -123, 76};
      byte[] tagDF8551 = new byte[]{-33, -123, 81};
   }
}
