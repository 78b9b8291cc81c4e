package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DerCodec {
	/**
	 * Wraps the whole of both arrays.
	 */
	public static byte[] wrapWithOid(byte[] mech, byte[] body)
		throws IOException {
		return wrapWithOid(mech, 0, mech.length, body, 0, body.length);
	}

	public static byte[] wrapWithOid(
		byte[] mech,
		int mechStart,
		int mechLen,
		byte[] body,
		int bodyStart,
		int bodyLen)
		throws IOException {
		ByteString gssResponse = new ByteString(75 + 75);

		// extensionToken DER
		gssResponse.appendByte(96); // DER magic number

		// token length: it counts everything after itself, so a 9-byte oid and 20-byte body give
		// 2+9+20 = 31. Up to 127 it is one byte; above, 0x80 plus the count of the length bytes
		// that follow, high byte first (200 gives 0x81 0xC8).
		int length = 2 + mechLen + bodyLen;
		int octets = 0;
		if (length > 127)
			for (int rest = length; rest != 0; rest >>>= 8)
				octets++;
		if (octets > 0)
			gssResponse.appendByte(0x80 | octets);
		for (int i = octets - 1; i > 0; i--)
			gssResponse.appendByte(length >>> (8 * i));
		gssResponse.appendByte(length);

		// report the mech id
		gssResponse.appendByte(6); // oid id
		// The oid size is written as a single short-form byte.
		gssResponse.appendByte(mechLen); // size
		gssResponse.append5(mech, mechStart, mechLen);

		// The body follows the oid directly.
		gssResponse.append5(body, bodyStart, bodyLen);

		return gssResponse.toByteArray();
	}

	/**
	 * Returns the bytes that follow the header and the oid.
	 */
	public static byte[] unwrapOid(byte[] mech, byte[] blob)
		throws IOException {
		// OK, first get the mech id back
		int index = 0;

		checkAvailable(blob, index, 2);

		if (blob[index++] != (byte) 96) {
			throw new IOException("Bad magic number");
		}

		byte len = blob[index++];
		// In long form, the low 7 bits give how many length octets follow.
		if (len < 0) { // long form
			int octets = len & 0x7F;
			checkAvailable(blob, index, octets);
			len = 0;
			for (int i = 0; i < octets; i++)
				len = (byte) ((len << 8) + (0xFF & blob[index++]));
		}

		checkAvailable(blob, index, 2);

		if (blob[index++] != (byte) 6) {
			throw new IOException("Bad OID magic number");
		}

		int size = blob[index++];

		if (size < 0) {
			int octets = size & 0x7f;
			checkAvailable(blob, index, octets);
			size = 0;
			for (int i = 0; i < octets; i++)
				size = (size << 8) + (0xFF & blob[index++]);
		}

		// The oid must be present in full before it is skipped.
		checkAvailable(blob, index, size);

		index += size;
		return new ByteString(blob, index, blob.length - index).toByteArray();
	}

	/**
	 * Layout: 4, 1, a two-byte oid length (high byte 0), the oid, three zero bytes, one length
	 * byte, then the text. A 6-byte oid and "abc" give 8+6+3 = 17 bytes.
	 */
	public static byte[] encodeString(byte[] headeroid, String body)
		throws UnsupportedEncodingException {
		byte[] bytes = body.getBytes("utf-8");
		byte[] data = new byte[(9 - 1) + headeroid.length + bytes.length];

		data[0] = 4;
		data[1] = 1;

		// high and low byte of the oid length
		data[2] = 0;
		data[3] = (byte) headeroid.length;

		// followed by the oid
		System.arraycopy(headeroid, 0, data, 4, headeroid.length);

		// skip three bytes after the oid
		int index = 4 + headeroid.length + 3;

		data[index++] = (byte) bytes.length;
		System.arraycopy(bytes, 0, data, index, bytes.length);
		return data;
	}

	/**
	 * Reads the layout written by encodeString.
	 */
	public static ByteString decodeString(byte[] gssToken) throws IOException {
		int index = 0;

		checkAvailable(gssToken, index, 4);

		if ((gssToken[index++] != 4) || (gssToken[index++] != 1)) {
			throw new IOException("Bad magic number");
		}

		// now get the length of the oid
		int len =
			(0xFF
				& (char) gssToken[index++]) * 256
				+ (0xFF & (char) gssToken[index++]);

		// skip the oid and the three bytes after it
		checkAvailable(gssToken, index, len + 3 + 1);
		// The check above covers the oid, the three skipped bytes and the length byte.
		index += len + 3;

		len = 0xff & (char) gssToken[index++];

		checkAvailable(gssToken, index, len);

		return new ByteString(gssToken, index, len);
	}

	/**
	 * Returns the oid bytes from offset 6, i.e. without the oid's first two bytes. An oid length
	 * under 2 throws "Truncated token".
	 */
	public static byte[] decodeBytes(byte[] gssToken) throws IOException {
		int index = 0;

		checkAvailable(gssToken, index, 4);

		if ((gssToken[index++] != 4) || (gssToken[index++] != 1)) {
			throw new IOException("Bad magic number");
		}

		int len =
			(0xFF
				& (char) gssToken[index++]) * 256
				+ (0xFF & (char) gssToken[index++]);

		// the oid without its first two bytes
		checkAvailable(gssToken, 6, len - 2);

		return new ByteString(gssToken, 6, len - 2).toByteArray();
	}

	/**
	 * Comparing against data.length - index avoids overflowing index + count.
	 */
	private static void checkAvailable(byte[] data, int index, int count)
		throws IOException {
		if (count < 0 || index < 0 || count > data.length - index) {
			throw new IOException("Truncated token");
		}
	}
}
