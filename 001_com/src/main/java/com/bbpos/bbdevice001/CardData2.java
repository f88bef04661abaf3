/*
 * Turns one raw card-read record from the device into named string fields, then exposes them as a
 * Hashtable. The first byte of the record picks a fixed byte layout. The constructor does all the
 * parsing: a cursor walks the array, and each slice becomes hex text, plain text or a decimal
 * length. Layouts 0x54 and 0x60 use a flag word to decide which fields follow. Layouts 0x60 and
 * 0x65 first decrypt a block with 3DES-CBC and check a trailing LRC; 0x65 then reads TLV tags
 * instead of fixed offsets. A shared pass at the end blanks fields tied to zero-length tracks, and
 * toHashtable only reads the finished fields.
 */
package com.bbpos.bbdevice001;

import java.util.Hashtable;
import java.util.List;

/**
 * Nothing in this class changes the fields after the constructor returns, so toHashtable gives
 * equal contents on every call.
 */
class CardData2
{
    /**
     * Set true only by the 0x60 and 0x65 layouts, when the record is too short, decryption gives
     * nothing, or the LRC does not match. The constructor then returns at once, so the shared
     * cleanup at the end is skipped and later fields keep their empty defaults.
     */
    protected boolean macFailed;
    private String formatId;
    private String maskedPan;
    private String pan;
    private String expiryDate;
    private String cardholderName;
    private String ksn;
    private String serviceCode;
    private String track1Length;
    private String track2Length;
    private String track3Length;
    private String encTracks;
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    /**
     * Only the 0x16 layout fills this, with 26 bytes read as text.
     */
    private String partialTrack;
    private String track1Status, track2Status, track3Status;
    private String dataLength;
    private String encoding;
    /**
     * finalMessage is filled only by layout 0x61, and randomNumber only by 0x41, 0x46 and 0x64.
     */
    private String finalMessage, randomNumber;
    private String encWorkingKey;
    private String mac;
    private String data;
    /**
     * Clear track data as hex, filled only by layout 0x60 when its track data type is 0. When one
     * of these is non-empty, toHashtable reports it in place of the matching encrypted track.
     */
    private String track1, track2, track3;

    /**
     * The record must hold at least one byte, because data[0] is read at once. Every layout copies
     * fixed-size slices with System.arraycopy, so a record shorter than its layout throws
     * IndexOutOfBoundsException partway through, with some fields already set. A first byte that
     * matches no layout leaves every field empty.
     */
    CardData2(byte[] data){
        // Every field starts as an empty string rather than null. Layouts that skip a field still
        // hand toHashtable a value, and the equals calls in the cleanup at the end never meet
        // null.
        this.macFailed = false;
        this.formatId = "";
        this.maskedPan = "";
        this.pan = "";
        this.expiryDate = "";
        this.cardholderName = "";
        this.ksn = "";
        this.serviceCode = "";
        this.track1Length = "";
        this.track2Length = "";
        this.track3Length = "";
        this.encTracks = "";
        this.encTrack1 = "";
        this.encTrack2 = "";
        this.encTrack3 = "";		
        this.partialTrack = "";		
        this.track1Status = "";
        this.track2Status = "";
        this.track3Status = "";
        this.track1 = "";
        this.track2 = "";
        this.track3 = "";
        this.dataLength = "";
        this.encoding = "";
        this.finalMessage = "";
        this.randomNumber = "";
        this.encWorkingKey = "";
        this.mac = "";
        this.data = "";
        // Read cursor into data. Each read moves it by exactly the bytes it used, so the order of
        // the reads below must match the byte order of the layout.
        int index = 0;

        if(data[0] == (byte) 0x16){
            // This layout stores the format byte in decimal, so 0x16 gives "22". The cleanup at
            // the end compares hex ids such as "46", so it never applies to this layout.
            this.formatId = "" + (data[index++] &0xff);
            // PAN length in digits, read as an unsigned byte (0 to 255).
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String beginPan = HexUtils.toHexString(ba);
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String endPan = HexUtils.toHexString(ba);
            // The masked PAN is the first two bytes and the last two bytes as hex, with X filling
            // the gap. For example, panLength 16 with 4 + 4 hex digits adds 8 Xs. When panLength
            // is no more than the digits shown, the loop adds nothing.
            this.maskedPan = beginPan;
            for (int i=0; i<panLength - beginPan.length() - endPan.length(); i++) {
                this.maskedPan = this.maskedPan + "X";
            }
            this.maskedPan = this.maskedPan + endPan;

            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);

            ba = new byte[26];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // Decoded with the platform default charset. The cardholder name is the text before
            // the first '^'. Without a '^' it is all 26 characters, padding included.
            this.partialTrack = new String(ba);
            int dollarPosition = this.partialTrack.indexOf("^");
            if (dollarPosition > -1) {
                this.cardholderName = this.partialTrack.substring(0, dollarPosition);
            }
            else {
                this.cardholderName = this.partialTrack;
            }

            ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // A 10-byte KSN gives 20 hex digits.
            this.ksn = HexUtils.toHexString(ba);

            ba = new byte[64];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // The 64 encrypted bytes are kept together as one hex string, with no split into
            // tracks.
            this.encTracks = HexUtils.toHexString(ba);
        }
        else if (data[0] == (byte) 0x54) {
            // Each bit of trackFlag, from 0x80 down to 0x01, marks one field as present, and the
            // fields are read in that order. An absent field takes no bytes, so every later field
            // moves forward. For example, flags 0xD0 read PAN, expiry and KSN only.
            int trackFlag = 0;
            int panLength = 0;
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            // byte 1 is not used; the track flags are in byte 2
            index++;
            trackFlag = data[index++] & 0xff;
            if ((trackFlag & 0x80) != 0) {
                // The PAN length byte is itself present only when bit 0x80 is set.
                panLength = data[index++] & 0xff;
                byte[] ba = new byte[3];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                String beginPan = HexUtils.toHexString(ba);
                ba = new byte[2];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                String endPan = HexUtils.toHexString(ba);
                this.maskedPan = beginPan;
                // Here the start of the PAN is three bytes. So panLength 16 with 6 + 4 hex digits
                // adds 6 Xs.
                for (int i=0; i<panLength - beginPan.length() - endPan.length(); i++) {
                    this.maskedPan = this.maskedPan + "X";
                }
                this.maskedPan = this.maskedPan + endPan;
            }
            if ((trackFlag & 0x40) != 0) {
                byte[] ba = new byte[2];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.expiryDate = HexUtils.toHexString(ba);
            }
            if ((trackFlag & 0x20) != 0) {
                byte[] ba = new byte[26];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.cardholderName = new String(ba);
            }
            if ((trackFlag & 0x10) != 0) {
                byte[] ba = new byte[10];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.ksn = HexUtils.toHexString(ba);
            }
            if ((trackFlag & 0x08) != 0) {
                byte[] ba = new byte[2];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                // The first of the four hex digits is dropped to leave three, so "0201" becomes
                // "201".
                this.serviceCode = HexUtils.toHexString(ba).substring(1);
            }
            if ((trackFlag & 0x04) != 0) {
                byte[] ba = new byte[64];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.encTrack1 = HexUtils.toHexString(ba);
            }
            if ((trackFlag & 0x02) != 0) {
                // Encrypted track sizes in this layout are 64 bytes for track 1, 24 for track 2
                // and 56 for track 3.
                byte[] ba = new byte[24];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.encTrack2 = HexUtils.toHexString(ba);
            }	
            if ((trackFlag & 0x01) != 0) {
                byte[] ba = new byte[56];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.encTrack3 = HexUtils.toHexString(ba);
            }
        }
        else if (data[0] == (byte) 0x36) {
            // A fixed layout with no flags: masked PAN, expiry, name, KSN, two track lengths, then
            // one combined encrypted block.
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[3];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String beginPan = HexUtils.toHexString(ba);
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String endPan = HexUtils.toHexString(ba);
            this.maskedPan = beginPan;
            for (int i=0; i<panLength - beginPan.length() - endPan.length(); i++) {
                this.maskedPan = this.maskedPan + "X";
            }
            this.maskedPan = this.maskedPan + endPan;
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);
            ba = new byte[26];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.cardholderName = new String(ba);
            ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.ksn = HexUtils.toHexString(ba);
            // A length byte of 0xff stands for an absent track and is stored as 0.
            int track1Length = data[index] == (byte) 0xff? 0 : data[index] & 0xff;
            index += 1;
            int track2Length = data[index] == (byte) 0xff? 0 : data[index] & 0xff;
            index += 1;
            this.track1Length = "" + track1Length;
            this.track2Length = "" + track2Length;
            // Both tracks share one 120-byte encrypted block, whatever their lengths.
            ba = new byte[120];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTracks = HexUtils.toHexString(ba);
        }
        else if (data[0] == (byte) 0x41) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // The full PAN is 10 bytes of hex, cut to panLength digits. For example, panLength 16
            // keeps 16 of the 20 digits. A length above 20 keeps all of them, because leading caps
            // at the string length.
            this.pan = leading(HexUtils.toHexString(ba), panLength);
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);
            ba = new byte[8];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.randomNumber = HexUtils.toHexString(ba);
            ba = new byte[16];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // The KSN is 16 bytes in this layout, against 10 in most others.
            this.ksn = HexUtils.toHexString(ba);
            int track2Length = data[index++] & 0xff;
            int track3Length = data[index++] & 0xff;
            this.track2Length = "" + track2Length;
            this.track3Length = "" + track3Length;
            // Tracks 2 and 3 share one 152-byte encrypted block here.
            ba = new byte[152];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTracks = HexUtils.toHexString(ba);			
        }
        else if (data[0] == (byte) 0x46) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // As in layout 0x41, the PAN is the first panLength digits of 10 bytes of hex.
            this.pan = leading(HexUtils.toHexString(ba), panLength);
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);
            ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.ksn = HexUtils.toHexString(ba);
            int track2Length = data[index++] & 0xff;
            int track3Length = data[index++] & 0xff;
            this.track2Length = "" + track2Length;
            this.track3Length = "" + track3Length;
            ba = new byte[40];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // The 40 bytes are read as characters, not turned into hex, and are cut to ((len + 1)
            // / 2 + 1) * 2 characters. For example, track2Length 20 keeps (10 + 1) * 2 = 22
            // characters, and track2Length 37 keeps (19 + 1) * 2 = 40, which is the whole slice.
            this.encTrack2 = leading(new String(ba), ((track2Length + 1) / 2 + 1) * 2);		
            ba = new byte[108];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // Same idea with two extra units: track3Length 104 keeps (52 + 2) * 2 = 108
            // characters, the whole slice.
            this.encTrack3 = leading(new String(ba), ((track3Length + 1) / 2 + 2) * 2);	
            ba = new byte[8];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.randomNumber = HexUtils.toHexString(ba);
            // The fixed fields end at offset 182 (1+1+10+2+10+2+40+108+8). So the two service-code
            // bytes exist only when the record is longer than that. The first three hex digits are
            // kept.
            if (data.length > 182) {
                ba = new byte[2];
                System.arraycopy(data, index, ba, 0, ba.length);
                index += ba.length;
                this.serviceCode = HexUtils.toHexString(ba).substring(0, 3);
            }
        }
        else if (data[0] == (byte) 0x55) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[10];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.pan = leading(HexUtils.toHexString(ba), panLength);
            // A PAN length of 0 always gives an empty PAN.
            if (panLength == 0) {
                this.pan = "";
            }
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);
            ba = new byte[16];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            // A 16-byte encrypted working key, kept as hex and not used further here.
            this.encWorkingKey = HexUtils.toHexString(ba);
            ba = new byte[16];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.ksn = HexUtils.toHexString(ba);
            int track2Length = data[index++] & 0xff;
            int track3Length = data[index++] & 0xff;
            this.track2Length = "" + track2Length;
            this.track3Length = "" + track3Length;
            ba = new byte[40];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTrack2 = HexUtils.toHexString(ba);

            ba = new byte[104];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTrack3 = HexUtils.toHexString(ba);

            // The fixed fields end at offset 192 (1+1+10+2+16+16+2+40+104). So reading at the
            // absolute offset 192 matches the cursor, and at least 194 bytes are needed.
            if (data.length >= 194) {
                ba = new byte[2];
                System.arraycopy(data, 192, ba, 0, ba.length);
                this.serviceCode = HexUtils.toHexString(ba).substring(0, 3);
            }
        }
        else if (data[0] == (byte)0x60) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int panLength = data[index++] & 0xff;
            // The second byte is stored as dataLength even though the local name says PAN length.
            // Bytes 2 to 4 are then skipped.
            this.dataLength = "" + panLength;
            // the field presence indicator is in bytes 5 and 6
            index = 5;
            // Bytes 5 and 6 hold the flags, and the encrypted block starts at offset 7. The block
            // runs up to, but not including, the last byte of the record, which is why length - 8
            // bytes are copied. With exactly 8 bytes the block is empty.
            if (data.length < 8) {
                this.macFailed = true;
                return;
            }
            int fieldPresenceIndicator = ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
            index += 2;
            byte[] ba = new byte[data.length - 8];
            System.arraycopy(data, index, ba, 0, ba.length);
            // Decrypted with a fixed key given in hex. A null or empty result marks failure before
            // any field is read from it.
            byte[] encryptedData = TripleDesCipher.decryptCbc(ba, HexUtils.hexToBytes("REPLACE_WITH_HEX_KEY"));
            if (encryptedData == null || encryptedData.length == 0) {
                this.macFailed = true;
                return;
            }
            // The last decrypted byte must equal the LRC of all bytes before it. On a mismatch
            // every field after dataLength stays empty.
            byte[] encryptedDataWithoutLrc = new byte[encryptedData.length - 1];
            System.arraycopy(encryptedData, 0, encryptedDataWithoutLrc, 0, encryptedDataWithoutLrc.length);

            // the last decrypted byte is the LRC of the rest
            if (Checksum.computeLrc(encryptedDataWithoutLrc) != encryptedData[encryptedData.length - 1]) {
                this.macFailed = true;
                return;
            }

            // the following offsets are into the decrypted data
            index = 0;
            // Without bit 0x8000, trackDataType stays 0 and encoding stays empty. Then the track 2
            // trimming below matches neither encoding.
            int trackDataType = 0;
            if ((fieldPresenceIndicator & 0x8000) != 0) {
                int dataType = ((encryptedData[index] & 0xff) << 8) | (encryptedData[index + 1] & 0xff);
                index += 2;
                // The track data type is the top three bits of the 16-bit word, so 0x4000 gives 2.
                // Bit 0x10 picks BCD over ASCII.
                trackDataType = dataType >>> 13 & 0x7;
                if ((dataType & 0x10) == 0) {
                    this.encoding = "ASCII";
                }
                else {
                    this.encoding = "BCD";
                }
            }
            if ((fieldPresenceIndicator & 0x4000) != 0) {
                int panLengthDecrypted = encryptedData[index] & 0xff;
                index++;
                ba = new byte[3];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                String beginPan = HexUtils.toHexString(ba);
                // A start that ends in the padding digits "ff" is cut to its first four hex
                // digits.
                if (beginPan.endsWith("ff")) {
                    beginPan = beginPan.substring(0, 4);
                }
                ba = new byte[2];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                String endPan = HexUtils.toHexString(ba);
                this.maskedPan = beginPan;
                for (int i=0; i<panLengthDecrypted - beginPan.length() - endPan.length(); i++) {
                    this.maskedPan = this.maskedPan + "X";
                }
                this.maskedPan = this.maskedPan + endPan;
                // A PAN length of 0 discards the masked PAN built above.
                if (panLengthDecrypted == 0) {
                    this.maskedPan = "";				
                }
            }
            if ((fieldPresenceIndicator & 0x2000) != 0) {
                ba = new byte[2];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                this.expiryDate = HexUtils.toHexString(ba);
            }
            if ((fieldPresenceIndicator & 0x1000) != 0) {
                ba = new byte[26];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                this.cardholderName = new String(ba);
            }
            if ((fieldPresenceIndicator & 0x0800) != 0) {
                ba = new byte[2];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                this.serviceCode = HexUtils.toHexString(ba).substring(0, 3);
            }
            if ((fieldPresenceIndicator & 0x0400) != 0) {
                int ksnLength = encryptedData[index] & 0xff;
                index++;
                // The KSN length is in digits and is read as ceil(len / 2) bytes, capped at what
                // remains. For example, 20 digits reads 10 bytes, and 19 digits also reads 10
                // bytes, then cuts the hex to 19.
                ba = new byte[Math.min((int)Math.ceil(ksnLength / 2.0), Math.max(0, encryptedData.length - index))];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                this.ksn = leading(HexUtils.toHexString(ba), ksnLength);
            }
            if ((fieldPresenceIndicator & 0x0200) != 0) {
                int track1LengthDecrypted = encryptedData[index] & 0xff;
                this.track1Length = "" + (encryptedData[index] & 0xff);
                index++;
                // All 80 bytes are consumed whatever the length byte says. With type 0 the data is
                // clear and keeps len bytes (len * 2 hex digits). Any other type moves the whole
                // 80 bytes to encTrack1.
                ba = new byte[80];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                this.track1 = HexUtils.toHexString(ba);
                if (trackDataType == 0) {
                    if (track1LengthDecrypted <= ba.length) {
                        this.track1 = this.track1.substring(0, track1LengthDecrypted * 2);
                    }
                    this.encTrack1 = "";
                }
                else {
                    this.track1 = "";
                    this.encTrack1 = HexUtils.toHexString(ba);
                }
                index += ba.length;
            }	
            else {
                // An absent track 1 gets length "0", so the shared cleanup blanks encTrack1.
                this.track1Length = "0";
            }
            if ((fieldPresenceIndicator & 0x0100) != 0) {
                int track2LengthDecrypted = encryptedData[index] & 0xff;
                this.track2Length = "" + (encryptedData[index] & 0xff);
                index++;
                // Track 2 takes 48 bytes when the type is 2, otherwise 40. For clear data, an
                // ASCII length counts bytes, so 37 keeps 74 hex digits. A BCD length counts
                // digits, so 37 keeps 37 hex digits.
                ba = new byte[trackDataType == 2? 48 : 40];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                this.track2 = HexUtils.toHexString(ba);
                if (trackDataType == 0) {
                    if (this.encoding.equalsIgnoreCase("ASCII")) {
                        if (track2LengthDecrypted <= ba.length) {
                            this.track2 = this.track2.substring(0, track2LengthDecrypted * 2);
                        }
                    }
                    else if (this.encoding.equalsIgnoreCase("BCD")) {
                        if (track2LengthDecrypted <= ba.length * 2) {
                            this.track2 = this.track2.substring(0, track2LengthDecrypted);
                        }
                    }
                    this.encTrack2 = "";
                }
                else {
                    this.track2 = "";
                    this.encTrack2 = HexUtils.toHexString(ba);
                }
                index += ba.length;
            }
            else {
                this.track2Length = "0";
            }
            if ((fieldPresenceIndicator & 0x0080) != 0) {
                int track3LengthDecrypted = encryptedData[index] & 0xff;
                this.track3Length = "" + (encryptedData[index] & 0xff);
                index++;
                // Track 3 always takes 112 bytes. In the clear case its length is used as a count
                // of hex digits, so it is checked against ba.length * 2.
                ba = new byte[112];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                this.track3 = HexUtils.toHexString(ba);
                if (trackDataType == 0) {
                    if (track3LengthDecrypted <= ba.length * 2) {
                        this.track3 = this.track3.substring(0, track3LengthDecrypted);
                    }
                    this.encTrack3 = "";
                }
                else {
                    this.track3 = "";
                    this.encTrack3 = HexUtils.toHexString(ba);
                }
                index += ba.length;
            }	
            else {
                this.track3Length = "0";
            }
            if ((fieldPresenceIndicator & 0x0040) != 0) {
                // The full PAN comes last, cut to its own length byte in digits. A length of 0
                // gives an empty PAN.
                int panLengthDecrypted = encryptedData[index] & 0xff;
                index++;
                ba = new byte[10];
                System.arraycopy(encryptedData, index, ba, 0, ba.length);
                index += ba.length;
                this.pan = leading(HexUtils.toHexString(ba), panLengthDecrypted);	
                if (panLengthDecrypted == 0) {
                    this.pan = "";
                }
            }
        }
        else if (data[0] == (byte) 0x61) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int dataLength = data[index++] & 0xff;
            // The length byte is capped at the bytes that remain. For example, length 10 with only
            // 6 bytes left copies 6.
            byte[] ba = new byte[Math.min(dataLength, Math.max(0, data.length - index))];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.finalMessage = HexUtils.toHexString(ba);
        }
        else if (data[0] == (byte) 0x64) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            // The layout is like 0x36 at the start, then a random number, a 16-byte KSN, two track
            // lengths and separate encrypted tracks.
            int panLength = data[index++] & 0xff;
            byte[] ba = new byte[3];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String beginPan = HexUtils.toHexString(ba);
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            String endPan = HexUtils.toHexString(ba);
            this.maskedPan = beginPan;
            for (int i=0; i<panLength - beginPan.length() - endPan.length(); i++) {
                this.maskedPan = this.maskedPan + "X";
            }
            this.maskedPan = this.maskedPan + endPan;
            if (panLength == 0) {
                this.maskedPan = "";
            }
            ba = new byte[2];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.expiryDate = HexUtils.toHexString(ba);
            ba = new byte[8];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.randomNumber = HexUtils.toHexString(ba);
            ba = new byte[16];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.ksn = HexUtils.toHexString(ba);
            int track2Length = data[index++] & 0xff;
            int track3Length = data[index++] & 0xff;
            this.track2Length = "" + track2Length;
            this.track3Length = "" + track3Length;
            ba = new byte[24];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTrack2 = HexUtils.toHexString(ba);	
            ba = new byte[56];
            System.arraycopy(data, index, ba, 0, ba.length);
            index += ba.length;
            this.encTrack3 = HexUtils.toHexString(ba);	
            // The fixed fields end at offset 115 (1+1+3+2+2+8+16+2+24+56). An optional service
            // code sits at 115, and an optional full PAN at 117, each read only if the record is
            // long enough.
            if (data.length >= 115 + 2) {
                ba = new byte[2];
                System.arraycopy(data, 115, ba, 0, ba.length);
                this.serviceCode = HexUtils.toHexString(ba).substring(0, 3);
            }
            if (data.length >= 117 + 10) {
                ba = new byte[10];
                System.arraycopy(data, 117, ba, 0, ba.length);
                // The full PAN is cut to the same panLength used for the masked PAN.
                this.pan = leading(HexUtils.toHexString(ba), panLength);
            }
        }
        else if (data[0] == (byte)0x65) {
            this.formatId = "" + HexUtils.byteToHexString(data[index++]);
            int dataLength = data[index++] & 0xff;
            this.dataLength = "" + dataLength;
            // the length of the encrypted block is in bytes 5 and 6
            index = 5;
            if (data.length < index + 2) {
                this.macFailed = true;
                return;
            }
            int fieldPresenceIndicator = ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
            index += 2;
            // The stated block length must fit in the bytes that remain. For example, 0x0040 needs
            // 64 bytes from offset 7.
            if (fieldPresenceIndicator > data.length - index) {
                this.macFailed = true;
                return;
            }
            byte[] ba = new byte[fieldPresenceIndicator];
            System.arraycopy(data, index, ba, 0, fieldPresenceIndicator);
            index += fieldPresenceIndicator;

            byte[] encryptedData = TripleDesCipher.decryptCbc(ba, HexUtils.hexToBytes("REPLACE_WITH_HEX_KEY"));
            if (encryptedData == null || encryptedData.length == 0) {
                this.macFailed = true;
                return;
            }
            byte[] encryptedDataWithoutLrc = new byte[encryptedData.length - 1];
            System.arraycopy(encryptedData, 0, encryptedDataWithoutLrc, 0, encryptedDataWithoutLrc.length);
            // As in layout 0x60, the last decrypted byte must be the LRC of the rest.
            if (Checksum.computeLrc(encryptedDataWithoutLrc) != encryptedData[encryptedData.length - 1]) {
                this.macFailed = true;
                return;
            }

            // The whole decrypted block, LRC byte included, goes to the TLV parser as hex. Each
            // field then comes from its tag's value, and values missing there are replaced with
            // empty strings below.
            String temp = HexUtils.toHexString(encryptedData);
            List tlvList= NfcOperationParser.parse(temp);
            this.maskedPan = NfcOperationParser.findTlvByTag(tlvList, "C4").value;
            this.pan = NfcOperationParser.findTlvByTag(tlvList, "5A").value;
            this.cardholderName = NfcOperationParser.findTlvByTag(tlvList, "5F20").value;
            // leading keeps a null value null, so the null check further down still applies to it.
            this.serviceCode = leading(NfcOperationParser.findTlvByTag(tlvList, "5F30").value, 3);
            this.expiryDate = NfcOperationParser.findTlvByTag(tlvList, "5F24").value;
            this.encTrack1 = NfcOperationParser.findTlvByTag(tlvList, "D0").value;
            this.encTrack2 = NfcOperationParser.findTlvByTag(tlvList, "D1").value;
            this.encTrack3 = NfcOperationParser.findTlvByTag(tlvList, "D2").value;
            this.encTracks = NfcOperationParser.findTlvByTag(tlvList, "DF8257").value;
            this.ksn = NfcOperationParser.findTlvByTag(tlvList, "DF07").value;
            this.mac = NfcOperationParser.findTlvByTag(tlvList, "DF0B").value;
            this.track1Length = NfcOperationParser.findTlvByTag(tlvList, "DF8279").value;
            this.track2Length = NfcOperationParser.findTlvByTag(tlvList, "DF827A").value;
            this.track3Length = NfcOperationParser.findTlvByTag(tlvList, "DF827B").value;
            this.data = NfcOperationParser.findTlvByTag(tlvList, "DF8315").value;
            // TLV lengths are hex text, turned into decimal here, so "25" becomes "37".
            if (this.track1Length != null) {
                this.track1Length = "" + Integer.parseInt(this.track1Length, 16);
            }
            if (this.track2Length != null) {
                this.track2Length = "" + Integer.parseInt(this.track2Length, 16);
            }
            if (this.track3Length != null) {
                this.track3Length = "" + Integer.parseInt(this.track3Length, 16);
            }
            // Masked PAN and PAN arrive as hex-encoded characters and are decoded back to text
            // with the default charset, so "34" becomes "4".
            this.maskedPan = this.maskedPan == null? "" : new String(HexUtils.hexToBytes(this.maskedPan));
            this.pan = this.pan == null? "" : new String(HexUtils.hexToBytes(this.pan));
            this.cardholderName = this.cardholderName == null? "" : this.cardholderName;
            this.serviceCode = this.serviceCode == null? "" : this.serviceCode;
            this.expiryDate = this.expiryDate == null? "" : this.expiryDate;
            this.encTrack1 = this.encTrack1 == null? "" : this.encTrack1;
            this.encTrack2 = this.encTrack2 == null? "" : this.encTrack2;
            this.encTrack3 = this.encTrack3 == null? "" : this.encTrack3;
            this.encTracks = this.encTracks == null? "" : this.encTracks;
            this.ksn = this.ksn == null? "" : this.ksn;
            this.mac = this.mac == null? "" : this.mac;
            this.track1Length = this.track1Length == null? "" : this.track1Length;
            this.track2Length = this.track2Length == null? "" : this.track2Length;
            this.track3Length = this.track3Length == null? "" : this.track3Length;
            this.data = this.data == null? "" : this.data;
        }

        // This runs only for hex format ids 46, 55, 60, 64 and 65, and only when parsing did not
        // return early. In layouts 46, 55 and 64, track1Length stays "" rather than "0". So
        // encTrack1 is never blanked there, and the combined track 1 and track 2 test below is
        // always false.
        if (this.formatId.equals("46") ||
        		this.formatId.equals("55") ||
        		this.formatId.equals("60") ||
        		this.formatId.equals("64") ||
        		this.formatId.equals("65")) {
            if (this.track1Length.equals("0")) {
                this.encTrack1 = "";
            }
            if (this.track2Length.equals("0")) {
                this.encTrack2 = "";
            }
            if (this.track3Length.equals("0")) {
                this.encTrack3 = "";
            }
            // With neither track 1 nor track 2 present, service code and expiry are cleared.
            // Otherwise only the all-zero values "000" and "0000" are cleared.
            if (this.track1Length.equals("0") && this.track2Length.equals("0")) {
                this.serviceCode = "";
                this.expiryDate = "";
            }
            else {
                if (this.serviceCode.equals("000")) {
                    this.serviceCode = "";
                }
                if (this.expiryDate.equals("0000")) {
                    this.expiryDate = "";
                }
            }
        }

    }

    /**
     * Builds a new table on each call, with fixed key names. For each track it holds either the
     * clear "trackN" key or the "encTrackN" key, never both. Hashtable.put throws
     * NullPointerException on a null value, so every field must be non-null when this runs.
     */
    protected Hashtable<String, String> toHashtable() {
        Hashtable<String, String> results = new Hashtable<String, String>();
        results.put("formatID", this.formatId);
        results.put("maskedPAN", this.maskedPan);
        results.put("pan", this.pan);
        results.put("expiryDate", this.expiryDate);
        results.put("cardholderName", this.cardholderName);
        results.put("ksn", this.ksn);
        results.put("serviceCode", this.serviceCode);
        results.put("track1Length", this.track1Length);
        results.put("track2Length", this.track2Length);
        results.put("track3Length", this.track3Length);
        results.put("encTracks", this.encTracks);
        results.put("track1Status", this.track1Status);
        results.put("track2Status", this.track2Status);
        results.put("track3Status", this.track3Status);
        results.put("partialTrack", this.partialTrack);
        results.put("finalMessage", this.finalMessage);
        results.put("randomNumber", this.randomNumber);
        results.put("encWorkingKey", this.encWorkingKey);
        results.put("mac", this.mac);
        results.put("data", this.data);
        if (this.track1 == null || this.track1.equalsIgnoreCase("")) {
            results.put("encTrack1", this.encTrack1);
        }
        else {
            results.put("track1", this.track1);
        }
        if (this.track2 == null || this.track2.equalsIgnoreCase("")) {
            results.put("encTrack2", this.encTrack2);
        }
        else {
            results.put("track2", this.track2);
        }
        if (this.track3 == null || this.track3.equalsIgnoreCase("")) {
            results.put("encTrack3", this.encTrack3);
        }
        else {
            results.put("track3", this.track3);
        }

        String s = "";
        s += "formatID: " + this.formatId + "\n";
        s += "maskedPAN: " + this.maskedPan + "\n";
        s += "PAN: " + this.pan + "\n";
        s += "expiryDate: " + this.expiryDate + "\n";
        s += "cardHolderName: " + this.cardholderName + "\n";
        s += "ksn: " + this.ksn + "\n";
        s += "serviceCode: " + this.serviceCode + "\n";
        s += "track1Length: " + this.track1Length + "\n";
        s += "track2Length: " + this.track2Length + "\n";
        s += "track3Length: " + this.track3Length + "\n";
        s += "encTracks: " + this.encTracks + "\n";
        s += "partialTrack: " + this.partialTrack + "\n";
        s += "track1Status: " + this.track1Status + "\n";
        s += "track2Status: " + this.track2Status + "\n";
        s += "track3Status: " + this.track3Status + "\n";
        s += "finalMessage: " + this.finalMessage + "\n";
        s += "randomNumber: " + this.randomNumber + "\n";
        s += "encWorkingKey: " + this.encWorkingKey + "\n";
        s += "mac: " + this.mac + "\n";
        s += "data: " + this.data + "\n";
        if (this.track1 == null || this.track1.equalsIgnoreCase("")) {
            s += "encTrack1: " + this.encTrack1 + "\n";
        }
        else {
            s += "track1" + this.track1;
        }
        if (this.track2 == null || this.track2.equalsIgnoreCase("")) {
            s += "encTrack2: " + this.encTrack2 + "\n";
        }
        else {
            s += "track2" + this.track2;
        }
        if (this.track3 == null || this.track3.equalsIgnoreCase("")) {
            s += "encTrack3: " + this.encTrack3 + "\n";
        }
        else {
            s += "track3" + this.track3;
        }

        return results;
    }

    /**
     * Returns the first length characters, or the whole string if it is shorter, and passes null
     * through. For example, leading("12345678", 3) gives "123".
     */
    private static String leading(String s, int length) {
        return s == null ? null : s.substring(0, Math.min(length, s.length()));
    }

}
