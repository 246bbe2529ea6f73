/*
 * Holds one tag-length-value record, with an int tag, a byte count and the value bytes, filled by
 * the of factory or by the setters in any order.
 */
package id.aera.sdk.common;

public class TlvEntry {

	private int tag;
	private int length;
	private byte[] data;

	/**
	 * Creates an entry whose length is taken from the data
	 */
	public static TlvEntry of(int tag, byte[] data) {
		TlvEntry tlvObject = new TlvEntry();
		tlvObject.setTag(tag);
		// A null data array fails here with NullPointerException.
		tlvObject.setLength(data.length);
		tlvObject.setData(data);
		return tlvObject;
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

	public int getTag() {
		return tag;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
