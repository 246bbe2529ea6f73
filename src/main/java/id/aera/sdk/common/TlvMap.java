/*
 * Collects TLV records keyed by tag and converts them to and from a byte array. pack writes each
 * entry in insertion order as a one-byte tag, a two-byte big-endian length and the value. unpack
 * reads that layout back through addEntry, so a repeated tag keeps its last value.
 */
package id.aera.sdk.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TlvMap {

  /**
   * LinkedHashMap means a repeated tag replaces the entry but keeps its first position, and that
   * position fixes the pack order.
   */
  private Map<Integer, TlvEntry> map = new LinkedHashMap<>();


  /**
   * Add TlvObject
   */
  public void addEntry(TlvEntry object) {
    if (object == null) {
      return;
    }
    map.put(object.getTag(), object);
  }

  /**
   * Add Entry
   */
  public void addEntry(int tag, int data) {
    // Only the low byte is kept, so 300 is stored as 0x2C.
    map.put(tag, TlvEntry.of(tag, new byte[]{(byte) data}));
  }

  /**
   * Add Entry
   */
  public void addEntry(int tag, long data) {
    map.put(tag, TlvEntry.of(tag, TlvUtil.longToBytes(data)));
  }

  /**
   * Add Entry
   */
  public void addEntry(int tag, byte data) {
    map.put(tag, TlvEntry.of(tag, new byte[]{data}));
  }

  /**
   * Add Entry
   */
  public void addEntry(int tag, byte[] data) {
    if (data == null) {
      return;
    }
    map.put(tag, TlvEntry.of(tag, data));
  }

  /**
   * Add Entry
   */
  public void addEntry(int tag, String data) {
    if (data == null) {
      return;
    }
    map.put(tag, TlvEntry.of(tag, data.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Has Entry
   */
  public boolean hasEntry(int tag) {
    return map.get(tag) != null;
  }

  /**
   * Search Entry
   */
  public TlvEntry findEntry(int tag) {
    return map.get(tag);
  }

  /**
   * Search and delete Entry
   */
  public TlvEntry findAndRemoveEntry(int tag) {
    return map.remove(tag);
  }

  /**
   * Pack as TLV
   */
  public byte[] pack() {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      for (Map.Entry<Integer, TlvEntry> entry : map.entrySet()) {
        TlvEntry tlvObject = entry.getValue();

        // write(int) emits only the tag's low eight bits; tag 5 with "AB" packs to 05 00 02 41 42.
        baos.write(tlvObject.getTag());
        baos.write(TlvUtil.getLengthToTwo(tlvObject.getLength()));
        baos.write(tlvObject.getData());
      }

    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }

    return baos.toByteArray();
  }

  /**
   * Unpack
   */
  public static TlvMap unpack(byte[] data) {

    TlvMap object = new TlvMap();

		// index counts the bytes consumed; for 05 00 02 41 42 it reaches 5 after one entry and the
		// loop ends.
		int index = 0;
    byte[] tag = new byte[1];
    byte[] length = new byte[2];

    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    while (index < data.length) {
      TlvEntry tlvObject = new TlvEntry();
      readFully(bais, tag);
			tlvObject.setTag(tag[0]);
			index += 1;

      readFully(bais, length);
			// getLength returns a signed short, so the mask turns FF FF into 65535 rather than -1.
			tlvObject.setLength(TlvUtil.getLength(length, 2) & 0xFFFF);
			index += 2;

      byte[] value = new byte[tlvObject.getLength()];
      readFully(bais, value);
      tlvObject.setData(value);
			index += value.length;

      object.addEntry(tlvObject);
    }
    return object;
  }

  private static void readFully(ByteArrayInputStream bais, byte[] buffer) {
    // The length test is needed because a zero-length read at end of stream returns -1, so a final
    // empty value would otherwise look truncated.
    if (buffer.length > 0 && bais.read(buffer, 0, buffer.length) != buffer.length) {
      throw new IllegalArgumentException("Truncated TLV data");
    }
  }

  /**
   * Retrieve KeySet
   */
  public Set<Integer> getKeySet() {
    return map.keySet();
  }
}
