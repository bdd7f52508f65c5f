/*
 * Big-endian conversions between ints, longs and byte arrays through ByteBuffer, plus lookup of
 * low-bit masks computed once.
 */
package app.util;

import java.nio.ByteBuffer;

public class BitUtils {

	private static long[] masks = new long[64];
	static 
	{
		// masks[n] has the low n bits set, so masks[4] is 15; masks[0] stays 0.
		for (int i = 1; i < 64; i++) {
			masks[i] = (1L << i) - 1L;
		}
	}
	public static int bytesToInt(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		return buf.getInt();
		
	}
	public static byte[] intToBytes(int i) {
		ByteBuffer buf = ByteBuffer.allocate(4); 
		buf.putInt(i);
		return buf.array();
	}
	public static int maskInt(int n) {
		if (n >= 32) {
			throw new RuntimeException("Number of bits exceeds Java int.");
		}
		return (int)masks[n];
	}
	/**
	 * Reads the first 8 bytes; a shorter array throws BufferUnderflowException.
	 */
	public static long bytesToLong(byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		return buf.getLong();
	}
	public static long maskLong(int bits) {

		if (bits >= 64) {
			throw new RuntimeException("Number of bits exceeds Java long.");
		}
		return masks[bits];
		
		
	}
}
