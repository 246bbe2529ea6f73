/*
 * Static helpers for the TLV code. The readers turn an entry's bytes into a string or number and
 * return null when the entry or its bytes are missing or the wrong size. Big-endian converters
 * move between numbers and byte arrays. A certificate chain is packed into TLV bytes, with each
 * certificate's encoding tagged by its position.
 */
package id.aera.sdk.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class TlvUtil {

	public static String getString(TlvEntry entry) {
		if (entry == null) {
			return null;
		}
		byte[] data = entry.getData();
		if (data == null || data.length < 1) {
			return null;
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	public static Long getLong(TlvEntry entry) {
		if (entry == null) {
			return null;
		}
		byte[] data = entry.getData();
		if (data == null || data.length < 2) {
			return null;
		}
		return bytesToLong(data);
	}

	public static Integer getUnsignedIntegerFromOne(TlvEntry entry) {
		if (entry == null) {
			return null;
		}
		byte[] data = entry.getData();
		if (data == null || data.length != 1) {
			return null;
		}
		// This is an unsigned read, so byte 0xFF gives 255.
		return data[0] & 0xFF;
	}

	public static Integer getIntegerFromTwo(TlvEntry entry) {
		if (entry == null) {
			return null;
		}
		byte[] data = entry.getData();
		if (data == null || data.length != 2) {
			return null;
		}
		return getLengthFromTwo(data);
	}

	/**
	 * Get Length From Two
	 */
	public static int getLengthFromTwo(byte[] data) {
		// Reads the first two bytes big-endian as unsigned, so 01 2C gives 300 and FF FF gives
		// 65535.
		return ByteBuffer.wrap(data).getShort() & 0xFFFF;
	}

	/**
	 * Reads a length field of the given size in bytes
	 */
	public static int getLength(byte[] data, int length) {
		if (length == 2) {
			// The result is signed: FF FF gives -1, so callers that need a length must mask it.
			return ByteBuffer.wrap(data).getShort();
		} else {
			// any other size is read as four bytes
			return ByteBuffer.wrap(data).getInt();
		}
	}

	/**
	 * Concat Arrays
	 */
	public static byte[] concatArrays(byte[] ...inputs) {
		int len = 0;
		for (byte[] d : inputs){
			len += d.length;
		}
		ByteBuffer bb = ByteBuffer.allocate(len);
		for (byte[] d : inputs) {
			bb.put(d);
		}
		return bb.array();
	}

	public static byte[] convertToTlv(Certificate[] certChain) {

		// Each element must be an X509Certificate, or the cast throws ClassCastException.
		X509Certificate[] certificates = new X509Certificate[certChain.length];
		for (int i = 0; i < certChain.length; i++) {
			certificates[i] = (X509Certificate) certChain[i];
		}

		return convertToTlv(certificates);
	}

	/**
	 * Convert to TLV
	 */
	public static byte[] convertToTlv(X509Certificate[] certificates) {

		TlvMap tlvMap = new TlvMap();
		try {
			for (int i = 0; i < certificates.length; i++) {
				// The tag is the chain position, 0 for the first certificate.
				tlvMap.addEntry(TlvEntry.of(i, certificates[i].getEncoded()));
			}
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
		return tlvMap.pack();
	}

	/**
	 * LoadCertificate
	 */
	public static X509Certificate loadCertificate(byte[] data) throws CertificateException {

		InputStream is = new ByteArrayInputStream(data);

		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
	}

	/**
	 * LongToBytes
	 */
	public static byte[] longToBytes(long input) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// The absolute put leaves position at 0; the bytes are big-endian, so 1 becomes seven zero
		// bytes then 01.
		buffer.putLong(0, input);

		return buffer.array();
	}

	/**
	 * Bytes to Long
	 */
	public static long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(bytes, 0, bytes.length);
		((Buffer) buffer).flip();//need flip 
		return buffer.getLong();
	}

	public static byte[] getLengthToFour(int length) {
		byte[] output = new byte[4];
		output[0] = 0;
		output[1] = 0;
		// Only the low 16 bits are written, so 300 gives 00 00 01 2C.
		output[2] = (byte) ((length >> 8) & 0xFF);
		output[3] = (byte) (length & 0xFF);
		return output;
	}

	public static byte[] getLengthToTwo(int length) {
		byte[] output = new byte[2];
		// The high byte comes first, so 300 gives 01 2C.
		output[0] = (byte) ((length >> 8) & 0xFF);
		output[1] = (byte) (length & 0xFF);
		return output;
	}
}
