/*
 * Queues a USB request after first writing the buffer and length into the superclass's private
 * mBuffer and mLength fields by reflection; any reflection failure is rethrown unchecked, then the
 * normal queue call runs.
 */
package com.bbpos.bbdevice001;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

final class BufferedUsbRequest extends UsbRequest {
   @Override
   public boolean queue(ByteBuffer buffer, int length) {
      try {
         Field mBuffer = UsbRequest.class.getDeclaredField("mBuffer");
         Field mLength = UsbRequest.class.getDeclaredField("mLength");
         mBuffer.setAccessible(true);
         mLength.setAccessible(true);
         mBuffer.set(this, buffer);
         mLength.set(this, length);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }

      return super.queue(buffer, length);
   }
}
