package com.galrerex.starterclock;

/**
 * The 48-byte SNTP packet (RFC 4330): a client request, or the transmit timestamp of a reply.
 * Timestamps are seconds since 1900.
 */
public class NtpMessage {
	public double transmitTimestamp;

	/** A client request: version 3, mode 3. */
	public NtpMessage(){}

	/** A server's reply. */
	public NtpMessage(byte[] array){
		long whole = 0, fraction = 0;
		for(int i = 0; i < 4; i++){
			whole = whole << 8 | (array[40+i] & 0xff);
			fraction = fraction << 8 | (array[44+i] & 0xff);
		}
		transmitTimestamp = whole + fraction / 4294967296.0;
	}

	public byte[] toByteArray(){
		byte[] p = new byte[48];
		p[0] = 3 << 3 | 3;
		return p;
	}

	/** Writes seconds as a 32-bit whole part and a 32-bit fraction, big-endian. */
	public static void encodeTimestamp(byte[] array, int offset, double seconds){
		long whole = (long) seconds;
		long fraction = (long) ((seconds - whole) * 4294967296.0);
		for(int i = 0; i < 4; i++){
			array[offset+i] = (byte) (whole >>> (24 - 8*i));
			array[offset+4+i] = (byte) (fraction >>> (24 - 8*i));
		}
	}
}
