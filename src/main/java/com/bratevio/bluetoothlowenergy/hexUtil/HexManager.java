/*
 * Static helpers for byte-level work: converting between bytes and uppercase hex text, reversing
 * arrays in place, packing ints into 4-byte arrays, and reading ints, shorts and longs back in
 * either byte order. There is also AES block encryption with zero padding. The methods are
 * independent of each other, and none keeps state beyond the constant digit table.
 */
package com.bratevio.bluetoothlowenergy.hexUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HexManager {

    public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToString(byte[] bytes) {
        if(bytes == null)
            return null;
        // Two characters per byte, high nibble first: byte 0x3C becomes "3C".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops sign extension, so byte -1 becomes 255, both nibbles index 15, and the
            // text is "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String byteToString(byte b) {

            char[] hexChars = new char[2];
            int v = b & 0xFF;
            hexChars[0] = hexArray[v >>> 4];
            hexChars[1] = hexArray[v & 0x0F];
            return new String(hexChars);

    }

    /**
     * Accepts an optional lowercase "0x" prefix, so "0x1A2B" yields {0x1A, 0x2B}. A trailing odd
     * digit is ignored because the loop needs a full pair, and a non-hex pair makes Integer.decode
     * throw NumberFormatException.
     */
    public static byte[] hexStringToByteArray(String s) {
        if(s.startsWith("0x"))
            s = s.substring(2);
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            String digits =s.substring(i, i+2);
            data[i / 2] = (Integer.decode("0x"+digits)).byteValue();
        }
        return data;

    }

    /**
     * Reverses in place and returns the same array, so the caller's array is changed as well.
     */
    public static byte[] invertArray(byte[] bytes){
        int n = bytes.length;
        for(int i=0;i<n/2;i++){
            byte t = bytes[i];
            bytes[i] = bytes[n-i-1];
            bytes[n-i-1] = t;
        }
        return bytes;
    }

    /**
     * The same in-place reversal, applied to strings.
     */
    public static String[] invertStringArray(String[] stringArray){
        int n = stringArray.length;
        for(int i=0;i<n/2;i++){
            String t = stringArray[i];
            stringArray[i] = stringArray[n-i-1];
            stringArray[n-i-1] = t;
        }
        return stringArray;
    }


    public static byte[] integerToLittleEndianByteArray(int intValue){
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(intValue).array();
    }

    public static byte[] integerToBigEndianByteArray(int intValue){
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(intValue).array();
    }

    /**
     * Reads the first four bytes; fewer than four makes ByteBuffer throw BufferUnderflowException.
     */
    public static int littleEndianByteArrayToInt(byte[] bArray){
        return ByteBuffer.wrap(bArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int bigEndianByteArrayToInt(byte[] bArray){
        return ByteBuffer.wrap(bArray).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static short littleEndianByteArrayToShort(byte[] bArray){
        // The input is copied into eight zeroed bytes, so shorter arrays still decode and missing
        // high bytes count as zero. More than eight bytes overrun this buffer and throw. Only the
        // first two bytes form the short: {0x34, 0x12} gives 0x1234.
        byte[] b = {0,0,0,0,0,0,0,0};
        for(int i =0; i<bArray.length;i++){
            b[i] = bArray[i];
        }
        ByteBuffer bf = ByteBuffer.wrap(b);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getShort();
    }

    public static long littleEndianByteArrayToLong(byte[] bArray){
        // The same zero-filled copy, read as a little-endian long: {0x01} gives 1.
        byte[] b = {0,0,0,0,0,0,0,0};
        for(int i =0; i<bArray.length;i++){
            b[i] = bArray[i];
        }
        ByteBuffer bf = ByteBuffer.wrap(b);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getLong();
    }

    public static byte[] aesEncrypt(byte[] keyBytes, byte[] clear) throws Exception{
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] dataToEnc = clear;
        // NoPadding requires whole 16-byte blocks, so input is extended with zero bytes to the
        // next multiple: 20 bytes become 32. Input that is already a multiple is passed on
        // unchanged.
        if(clear.length % cipher.getBlockSize() != 0)
            dataToEnc = Arrays.copyOf(clear, cipher.getBlockSize() - ( clear.length % cipher.getBlockSize()) + clear.length);

        return cipher.doFinal(dataToEnc);
    }

    public static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) throws Exception{
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encrypted);

        // Trailing zero bytes are stripped to undo the padding added above, so a plaintext that
        // itself ends in zero bytes also loses them.
        int i = decrypted.length - 1;
        while(i >= 0 && decrypted[i] == 0)
            --i;

        return Arrays.copyOf(decrypted, i+1);
    }

}
