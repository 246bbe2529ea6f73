package com.ralnoro.mkt.mobile.sdk.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.google.android.gms.location.Geofence;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.loc.GeofencingTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Beacons: entering a geofence that has some scans for them through Robolectric's BluetoothLeScanner. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends GeofencingTestBase {

    private static final String STORE_BEACON = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    @Test
    public void enteringAGeofenceWithBeaconsReportsItsIBeaconsInRangeAndIgnoresOtherAdvertisements() throws Exception {
        server.addGeofence("test.app", "store", 59.905, 10.735, 100);
        server.addBeacon("test.app", "store", STORE_BEACON.toLowerCase(), (short) 1, (short) 2);
        monitorAt(59.905, 10.735);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner air = Shadows.shadowOf(adapter.getBluetoothLeScanner());
        air.addScanResult(advertisement(adapter, 1, iBeacon(STORE_BEACON, 1, 2).array()));
        air.addScanResult(advertisement(adapter, 2, iBeacon(UUID.randomUUID().toString(), 1, 2).array())); // not the store's
        air.addScanResult(advertisement(adapter, 3, iBeacon(STORE_BEACON, 3, 4).putShort(0, (short) 0x1005).array())); // not an iBeacon
        air.addScanResult(advertisement(adapter, 4, ByteBuffer.allocate(25).put(iBeacon(STORE_BEACON, 5, 6).array()).array())); // nor this

        playServices.transition(app, Geofence.GEOFENCE_TRANSITION_ENTER, fix(59.905, 10.735), "store");
        String discovered = "beacon " + STORE_BEACON + " 1 2";
        awaitTrue(() -> callbacks.contains(discovered));
        awaitTrue(() -> air.getActiveScans().isEmpty()); // the scan is over: every advertisement went through it
        awaitTrue(() -> serverEvents("device_enter_beacon").size() == 1);
        MobileEvent event = serverEvents("device_enter_beacon").get(0);
        assertEquals(STORE_BEACON, event.getEventDetail("beacon_uuid"));
        assertEquals("1", event.getEventDetail("beacon_major"));
        assertEquals("2", event.getEventDetail("beacon_minor"));
        assertEquals("store", event.getEventDetail("geofence_id"));
        assertEquals(2, callbacks.size());
        assertTrue(callbacks.contains("entered store"));
    }

    /** iBeacon manufacturer data: indicator 0x0215, proximity UUID, major, minor, measured power. */
    private static ByteBuffer iBeacon(String uuid, int major, int minor) {
        UUID id = UUID.fromString(uuid);
        return ByteBuffer.allocate(23).putShort((short) 0x0215).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).putShort((short) major).putShort((short) minor).put((byte) -59);
    }

    /** An advertisement as received: flags and Apple's (0x004C) manufacturer-specific data. */
    private static ScanResult advertisement(BluetoothAdapter adapter, int device, byte[] appleData) {
        ByteBuffer bytes = ByteBuffer.allocate(3 + 4 + appleData.length);
        bytes.put(new byte[] {2, 0x01, 0x06, (byte) (3 + appleData.length), (byte) 0xFF, 0x4C, 0x00}).put(appleData);
        return new ScanResult(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", device)),
                ScanRecord.parseFromBytes(bytes.array()), -60, System.nanoTime());
    }
}
