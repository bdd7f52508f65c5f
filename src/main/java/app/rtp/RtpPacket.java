/*
 * Holds the fixed 12-byte RTP header fields and a payload, and converts in both directions. The
 * byte-array constructor parses a received datagram, while the setters fill fields for toBytes to
 * serialize. Each setter rejects values wider than its header field using BitUtils masks, so
 * toBytes can shift fields together without overlap. The payload is always taken as everything
 * after byte 12, even when csrcCount or the extension bit is set.
 */
package app.rtp;

import app.util.BitUtils;

import java.io.Serializable;

/**
 * This class has two roles, first it is used to create an RTP Packet Object from binary data
 * for processing.  It is also used to construct binary data, and write it as binary data.
 *
 */
public class RtpPacket implements Serializable {
	
	
	private int version = 0;
	private int padding = 0;
	private int headerExtension = 0;
	private int csrcCount = 0;
	private int marker = 0;
	private int payloadType = 0;
	/**
	 * New packets start at a random sequence number from 0 to 999; after that only the parsing
	 * constructor or a subclass can change it.
	 */
	protected int sequenceNumber = (int)(1000* Math.random());
	private long timestamp = 0;
	private long ssrc = 0;
	private byte[] payload = new byte[0];
	private int payloadLength = 0;
	
	public RtpPacket(){
		
	}
	/**
	 * This class constructor performs the low-level processing of converting binary data to an RTP Packet
	 * object.
	 * @param data raw packet bytes
	 * @param len number of valid bytes in data
	 */
	public RtpPacket(byte[] data, int len){
		
		// The caller must supply at least 12 valid bytes with len no greater than data.length, or
		// arraycopy throws. The first big-endian word splits as version (2 bits), padding (1),
		// extension (1), CSRC count (4), marker (1), payload type (7) and sequence (16).
		byte[] tempHeader = new byte[4];
		
		System.arraycopy(data, 0, tempHeader, 0, 4);
		int header = BitUtils.bytesToInt(tempHeader);
		version = (header >>> 30 & 0x3);
		padding = (header >>> 29 & 0x1);
		headerExtension = (header >>> 28 & 0x1);
		csrcCount = (header >>> 24 & 0xf);
		marker = (header >>> 23 & 0x1);
	    payloadType = (header >>> 16 & 0x7f);
		sequenceNumber = (header & 0xffff);
		//extract the time stamp
		byte[] tempTimestamp = new byte[4];
		System.arraycopy(data, 4, tempTimestamp, 0, 4);
		//Concatenate tempTimestamp onto a long buffer
		byte[] longBuffer = new byte[8];
		// Placing the 4 bytes in the low half of a zeroed 8-byte buffer reads them as unsigned, so
		// bytes FF FF FF FF become 4294967295 rather than -1.
		System.arraycopy(tempTimestamp, 0, longBuffer, 4, 4);
		timestamp = BitUtils.bytesToLong(longBuffer);
		//extract the SSRC
		byte[] tempSsrc = new byte[4];
		System.arraycopy(data, 8, tempSsrc, 0, 4);
		//Concatenate tempSsrc onto a long buffer
		byte[] longBuffer2 = new byte[8];
		System.arraycopy(tempSsrc, 0, longBuffer2, 4, 4);
		ssrc = BitUtils.bytesToLong(longBuffer2);
		//Payload
	    payloadLength = len - 12; //Payload follows the 12-byte header
		payload = new byte[payloadLength];
		System.arraycopy(data, 12, payload, 0, payloadLength);  
       	
	}
	
	public void setVersion(int version){
		// maskInt(2) is 3, so versions 0 to 3 are accepted.
		if(version < 0 || version > BitUtils.maskInt(2))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.version = version;
	}
	
	public void setTimestamp(long timestamp){
		
		// maskLong(32) is 4294967295, the largest value that fits the unsigned 32-bit timestamp
		// field.
		if( 0 > timestamp || timestamp > BitUtils.maskLong(32))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.timestamp = timestamp;
	}
	public void setPayload(byte[] payload, int length){
		// Only the upper bound is checked, and the array is stored by reference, so it must hold
		// at least length bytes when toBytes copies it.
		if(length > 2048){
			throw new IllegalArgumentException("Payload is too large Max Size is limited to " + 2048);
		}
		payloadLength = length;
		this.payload = payload;
	}
	
	public byte[] toBytes(){
		int tempHeader = 0;
		byte[] headerArray = null;
		// Fields are packed by shifting left by the width of each following field. For example,
		// version 2 with sequence 5 and everything else 0 gives 0x80000005. This relies on
		// sequenceNumber fitting in 16 bits.
		tempHeader = ((((((((((version << 1) | padding) << 1 | this.headerExtension) << 4) | this.csrcCount) << 1) | this.marker)<< 7) | this.payloadType) << 16) | sequenceNumber;
		headerArray = BitUtils.intToBytes(tempHeader);
		// Casting to int keeps the low 32 bits, which the setters guarantee are the whole value;
		// intToBytes then writes them big-endian.
		byte[] timeStampByteArray = BitUtils.intToBytes((int)timestamp);
		byte[] ssrcArray = BitUtils.intToBytes((int)ssrc); 
		// The output is always 12 header bytes plus payloadLength bytes.
		byte[] rtpPacket = new byte[headerArray.length + timeStampByteArray.length + ssrcArray.length + payloadLength];
		int offset1 = 0;
		System.arraycopy(headerArray, 0 , rtpPacket, offset1, headerArray.length);
		int offset2 = headerArray.length + offset1;
		System.arraycopy(timeStampByteArray, 0 , rtpPacket, offset2, timeStampByteArray.length);
		int offset3 = offset2 + timeStampByteArray.length;
		System.arraycopy(ssrcArray, 0 , rtpPacket, offset3, ssrcArray.length);
		int offset4 = offset3 + ssrcArray.length;
		System.arraycopy(payload, 0 , rtpPacket, offset4, payloadLength);
		return rtpPacket;
	}
	
	public int getPayloadType(){
		return payloadType;
	}
	public void setPadding(int padding){
		if (padding < 0 || padding >  BitUtils.maskInt(1))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.padding = padding;
		
	}
	
	public void setSsrc(long ssrc) {
		
		if( 0 > ssrc || ssrc > BitUtils.maskLong(32))
			throw new IllegalArgumentException("Method parameter value is out of range." + ssrc);
		this.ssrc = ssrc;
		
	}
	public int getSequenceNumber(){
		return sequenceNumber;
	}
	public void setHeaderExtension(int headerExtension) {
		
	
		if (headerExtension < 0 || headerExtension > BitUtils.maskInt(1))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.headerExtension = headerExtension;
	}
	
	public byte[] getPayload() {
		
		
		return this.payload;
	}
	public int getPayloadLength() {
		return this.payloadLength;
	}
	public void setCsrcCount(int csrcCount) {
	
		if (csrcCount < 0 || csrcCount > BitUtils.maskInt(4))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.csrcCount = csrcCount;
		
	}
	
	public void setMarker(int marker) {
		
		if (marker < 0 || marker > BitUtils.maskInt(1))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.marker = marker;
		
		
	}

	public void setPayloadType(int payloadType) {
		
		
		// maskInt(7) is 127, the largest value of the 7-bit payload-type field.
		if (payloadType < 0 || payloadType > BitUtils.maskInt(7))
			throw new IllegalArgumentException("Method parameter value is out of range.");
		this.payloadType = payloadType;
	}
	
	@Override
	public String toString()
	{
		// Padding and CSRC count are left out of this text form.
		StringBuffer buf = new StringBuffer();
		buf.append("<rtp-header")
		.append("\nversion = \"" + version + "\"")
		.append("\nheaderExtension \"" + headerExtension +"\"")
		.append("\nmarker = " + "\"" + marker + "\"")
		.append("\npayloadType =" + "\"" + payloadType + "\"")
		.append("\nSequenceNumber =" +"\"" + this.sequenceNumber + "\"")
		.append("\nimeStamp = " + "\"" + this.timestamp + "\"")
		.append("\nSSRC= " + "\"" + this.ssrc + "\"")
		.append("\n/>");
		return buf.toString();
		
	}
	
}
