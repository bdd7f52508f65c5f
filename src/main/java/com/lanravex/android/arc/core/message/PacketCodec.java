/*
 * Builds and reads the fixed headers that frame every relay packet, and reorders GUID text for
 * registration. The writers fill in a header at the front of a byte array after the caller has
 * already placed the payload behind it, and they take the size field from the end position. The
 * parsers check the magic and return only the command and size, ignoring flags and reserved
 * fields. All multi-byte fields use ByteBuffer's default big-endian order, and every access uses
 * an absolute index, so no buffer position moves.
 */
package com.lanravex.android.arc.core.message;

import java.nio.ByteBuffer;

/**
 * Packet headers of the relay connections, big-endian.
 * <p>
 * Short header (10 bytes): magic 'R' 'C' (2), command (1), flags (1), payload size (4), reserved (2).
 * Registration packets use it: the device sends its command (control 0xF0, file 0xF1, media 0xF4)
 * with the reordered 32-character GUID, the relay answers with the same command and a one-byte result.
 * <p>
 * Long header (16 bytes): magic 'R' 'C' (2), reserved (2), command (4), payload size (4), reserved (4).
 * The session's commands and the file transfer information (0x10) use it.
 */
public final class PacketCodec {

	public static final int SHORT_HEADER_SIZE = 10;
	public static final int LONG_HEADER_SIZE = 16;

	private static final short MAGIC = 0x5243;

	/** Registration commands (short header). */
	public static final byte REGISTER_CONTROL = (byte) 0xF0;

	/** Registration result of the relay: 0 accepted. */
	public static final byte RESULT_OK = 0;

	/** File transfer information on a file connection (long header). */
	public static final int FILE_TRANSFER_INFO = 0x10;

	/** Session commands on the control connection (long header). */
	public static final int CHAT = 0x20;
	public static final int FILE_RECEIVE = 0x30;
	public static final int FILE_SEND = 0x31;
	public static final int MEDIA = 0x40;
	public static final int SCREEN_BLOCK = 0x50;
	public static final int PEN = 0x60;
	public static final int PROCESS_LIST = 0x70;
	public static final int DISCONNECT = 0x7F;

	public static class ShortHeader {
		public byte command;
		public int size;

		@Override
		public String toString() {
			return "ShortHeader[command=0x" + Integer.toHexString(command & 0xFF) + ", size=" + size + "]";
		}
	}

	public static class LongHeader {
		public int command;
		public int size;

		@Override
		public String toString() {
			return "LongHeader[command=0x" + Integer.toHexString(command) + ", size=" + size + "]";
		}
	}

	private PacketCodec() {
	}

	/** Writes a short header with command into bytes[0..10); the payload runs from 10 to pos. */
	public static void writeCommand(ByteBuffer buffer, byte[] bytes, int pos, byte command) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putShort(0, MAGIC);
		bb.put(2, command);
		bb.put(3, (byte) 0);
		// The payload size is the end position minus the header size. A registration carrying the
		// 32-byte GUID ends at 42, which gives a size of 32.
		bb.putInt(4, pos - SHORT_HEADER_SIZE);
		bb.putShort(8, (short) 0);
	}

	/** Writes a long header with command into bytes[0..16); the payload runs from 16 to pos. */
	public static void writeHeader(ByteBuffer buffer, byte[] bytes, int pos, int command) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		bb.putShort(0, MAGIC);
		bb.putShort(2, (short) 0);
		bb.putInt(4, command);
		// Same calculation with the 16-byte header: a 4-byte payload ending at 20 gives a size of
		// 4.
		bb.putInt(8, pos - LONG_HEADER_SIZE);
		bb.putInt(12, 0);
	}

	public static ShortHeader parseShortHeader(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Throws IllegalArgumentException before reading anything else when the first two bytes
		// are not the magic, so a misaligned stream fails at once.
		checkMagic(bb.getShort(0));
		ShortHeader header = new ShortHeader();
		// The command is a signed byte, so 0xF0 reads back as -16. It still compares equal to
		// REGISTER_CONTROL, which is stored the same way.
		header.command = bb.get(2);
		header.size = bb.getInt(4);
		return header;
	}

	public static LongHeader parseLongHeader(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		checkMagic(bb.getShort(0));
		LongHeader header = new LongHeader();
		header.command = bb.getInt(4);
		header.size = bb.getInt(8);
		return header;
	}

	private static void checkMagic(short magic) {
		if (magic != MAGIC) {
			throw new IllegalArgumentException("not a relay packet: 0x" + Integer.toHexString(magic & 0xFFFF));
		}
	}

	/**
	 * The 32 hex characters of a GUID in the order of its binary form: the characters of the first
	 * three fields (8, 4 and 4 characters) go in little-endian byte order, the last 16 stay. The
	 * same call turns them back.
	 */
	public static byte[] reorderBytes(byte[] uid) {
		// The clone keeps characters 16 to 31 as they are; only the first 16 are rewritten.
		byte[] out = uid.clone();
		reversePairs(uid, out, 0, 8);
		reversePairs(uid, out, 8, 4);
		reversePairs(uid, out, 12, 4);
		return out;
	}

	/**
	 * Reverses the order of the two-character groups within one field but keeps each pair intact,
	 * so "01234567" becomes "67452301". The length must be even.
	 */
	private static void reversePairs(byte[] in, byte[] out, int offset, int length) {
		for (int i = 0; i < length; i += 2) {
			out[offset + i] = in[offset + length - 2 - i];
			out[offset + i + 1] = in[offset + length - 1 - i];
		}
	}
}
