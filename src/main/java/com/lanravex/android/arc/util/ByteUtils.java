/*
 * Static helpers for big-endian reads and writes of shorts and ints in byte arrays,
 * boolean-to-byte conversion, range copies, and hexadecimal encoding and decoding. None of them
 * check bounds beyond normal Java array access.
 */
package com.lanravex.android.arc.util;

public final class ByteUtils {
  
  public static final byte readByte(byte[] buffer, int offset) {
    return buffer[offset];
  }
  
  /**
   * The byte at offset is the most significant, so bytes 00 00 01 02 read as 258. Masking with
   * 0xFF keeps negative bytes from sign-extending.
   */
  public static final int readInt(byte[] buf, int offset) {
    return
        ((buf[offset] & 0xFF) << 24) |
        ((buf[offset + 1] & 0xFF) << 16) |
        ((buf[offset + 2] & 0xFF) << 8) |
        (buf[offset + 3] & 0xFF);
  }
  
  public static byte booleanToByte(boolean v) {
    return (byte) (v ? 1 : 0);
  }
  
  public static boolean byteToBoolean(byte b) {
    // Only exactly 1 maps to true; any other byte, such as 2, reads as false.
    return b == 1 ? true : false;
  }

  
  public static final byte[] copyRange(byte[] buffer, int offset, int size) {
    byte[] copy = new byte[size];
    System.arraycopy(buffer, offset, copy, 0, size);
    return copy;
  }
  
  public static final short readShort(byte[] buf, int offset) {
    return (short)(((buf[offset]&0xFF) << 8) | (buf[offset+1]&0xFF));
  }
  
  public static int hexDigitValue(char ch) {
    if(ch >= '0' && ch <= '9') {
      return ch - 48;
    } else if(ch >= 'A' && ch <= 'F') {
      return ch - 65 + 10;
    } else if(ch >= 'a' && ch <= 'f') {
      return ch - 97 + 10;
    } else {
      throw new IllegalArgumentException("invalid hex digit '" + ch + "'");
    }
  }
  public static byte[] hexToBytes(String hex) {
    int hexLen = hex.length();
    // An odd-length string is read as if it had a leading zero, so "abc" fills two bytes, 0x0A and
    // then 0xBC.
    int bytesLen = (hexLen+1)/2;
    byte[] bytes = new byte[bytesLen];
    int ihex=0, ibytes=0;
    
    if(1 == (hexLen % 2)) {
      bytes[ibytes++] = (byte) hexDigitValue(hex.charAt(ihex++));
    }
    
    while(ihex < hexLen) {
      bytes[ibytes++] = (byte) ((hexDigitValue(hex.charAt(ihex++)) << 4) | hexDigitValue(hex.charAt(ihex++)));
    }
    
    return bytes;
  }
  
  public static String toHexString(byte[] bytes) {
    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for(int i=0; i < bytes.length; i++) {
      // Each byte always yields two lowercase digits: 0x05 becomes "05" where Long.toString alone
      // would give "5".
      if ((bytes[i] & 0xff) < 0x10)
        sb.append("0");
      sb.append(Long.toString(bytes[i] & 0xff, 16));
    }
    return sb.toString();
  }
  
  /**
   * Writes in big-endian order, the mirror of readInt, and returns the same array it was given.
   */
  public static final byte[] writeInt(byte[] buf, int offset, int i) {
    buf[ offset] = (byte)((i >>> 24) & 0xFF);
    buf[ offset + 1] = (byte)((i >>> 16) & 0xFF);
    buf[ offset + 2] = (byte)((i >>> 8) & 0xFF);
    buf[ offset + 3] = (byte)(i & 0xFF);
    return buf;
  }

}
