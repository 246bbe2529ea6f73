package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Performs iBeacon advertisement parsing.
 */

public class BeaconParser {

    private final String TAG = BeaconParser.class.getSimpleName();

    /**
     * The IBeacon format requires check bytes to follow the Bluetooth Apple Company Identifier "4C 00"
     */
    public static final short BEACON_INDICATOR = (short) 0x0215;
    public static final short COMPANY_ID_APPLE = (short) 0x4C;

    public BeaconParser() {}

    /**
     * Determine if the manufacturer data is a byte length equal to the appropriate array format
    and if the manufacturer data matches the beacon pattern.
     *
     * @return Beacon  An abstraction from a Beacon.
     */
    public Beacon parse(byte[] scanRecordBytes) {
        Beacon beacon = null;
        if (scanRecordBytes != null && scanRecordBytes.length >= 2) {

            ByteBuffer byteBuffer = ByteBuffer.wrap(scanRecordBytes);

            if (BEACON_INDICATOR == byteBuffer.getShort(0)) {
                if (scanRecordBytes.length == 23) {
                    long msb = byteBuffer.getLong(2);
                    long lsb = byteBuffer.getLong(10);
                    UUID uuid = new UUID(msb, lsb);
                    short major = byteBuffer.getShort(18);
                    short minor = byteBuffer.getShort(20);
                    float range = byteBuffer.get(22);
                    beacon = new Beacon(uuid.toString().toUpperCase(), major, minor, range);
                } else {
                    SLog.d(TAG, "Unexpected beacon data length: " + scanRecordBytes.length);
                }
            } else {
                SLog.w(TAG, "BTLE data is non-beacon");
            }
        }
        return beacon;
    }
}
