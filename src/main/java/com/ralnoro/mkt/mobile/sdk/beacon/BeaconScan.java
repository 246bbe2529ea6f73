/*
 * Runs one timed Bluetooth LE scan per call to run and reports beacons whose UUID is in the
 * watched list. The constructor builds a filter that keeps only Apple manufacturer data whose
 * first two bytes equal BeaconParser.BEACON_INDICATOR. run starts the scan, sleeps SCAN_TIME_MS,
 * stops the scan, and then drops entries not seen within BEACON_TIMEOUT. Scan callbacks parse each
 * record with BeaconParser and keep watched matches in beaconMap, which persists between runs and
 * so decides whether a sighting is new. The listener hears about a beacon once per stay in range;
 * after it times out, the next sighting notifies again.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class BeaconScan implements Runnable {

    private final String TAG = BeaconScan.class.getSimpleName();

    private static final byte MASK_ENABLE = 0x01;
    /**
     * Read from configuration with a default of 10000 ms, which is how long each run holds its
     * thread.
     */
    private final int SCAN_TIME_MS = InternalSingleton.get().getIntegerConfigurationOption("beacon.scan.time.ms", 10000);
    /**
     * Minutes are converted to milliseconds as a long; the default of 2 gives 120000 ms.
     */
    private final long BEACON_TIMEOUT = InternalSingleton.get().getIntegerConfigurationOption("beacon.timeout.minutes", 2) * 60000l;

    private BluetoothLeScanner bluetoothLeScanner;
    private List<ScanFilter> filters;
    private ScanSettings scanSettings;
    private ScanCallback callback;
    private BeaconParser beaconParser;
    /**
     * Upper-cased UUIDs of the watched beacons; BeaconParser also upper-cases the UUID it builds,
     * so matching ignores case.
     */
    private Set<String> listenFor;
    /**
     * Collects every parsed beacon, watched or not; entries are never removed here.
     */
    protected Set<Beacon> beacons;
    protected String fenceId;
    /**
     * Watched beacons currently in range, each mapped to the wall-clock time in ms when it was
     * last seen.
     */
    private Map<Beacon, AtomicLong> beaconMap;
    private BeaconScanListener listener;

    public BeaconScan(List<SimpleBeacon> simpleBeacons, String id, BeaconScanListener listener) {

        beaconParser = new BeaconParser();
        filters = new ArrayList<>();

        // The same callback instance is passed to startScan and stopScan, which needs it to stop
        // the scan.
        callback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                try {
                    processScanResult(result);
                } catch (Exception e) {
                    SLog.e(TAG, "Error processing scan result: " + e.getMessage());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                try {
                    // An exception from one result stops processing of the rest of this batch and
                    // is only logged.
                    for (ScanResult r : results) {
                        processScanResult(r);
                    }
                } catch (Exception e) {
                    SLog.e(TAG, "Error processing scan result: " + e.getMessage());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                SLog.e(TAG, "BTLE Scan failed: " + errorCode);
            }
        };

        SLog.d(TAG, "BeaconScan created for " + simpleBeacons.size() + " beacons.");

        this.fenceId = id;

        this.listener = listener;

        this.listenFor = new HashSet<>();
        for (SimpleBeacon b : simpleBeacons) {
            listenFor.add(b.getBeaconUUID().toUpperCase());
        }

        // 23 bytes matches the only length BeaconParser accepts; putShort writes the indicator
        // big-endian into bytes 0 and 1 and leaves the rest zero.
        final ByteBuffer manufacturerDataTemplate = ByteBuffer.allocate(23);
        manufacturerDataTemplate.putShort(BeaconParser.BEACON_INDICATOR);

        ByteBuffer mask = ByteBuffer.allocate(23);
        // Only the first two bytes are compared; the zero mask bytes make the filter ignore UUID,
        // major, minor and power.
        mask.put(0, MASK_ENABLE);
        mask.put(1, MASK_ENABLE);

        filters.add(new ScanFilter.Builder()
                .setManufacturerData(BeaconParser.COMPANY_ID_APPLE, manufacturerDataTemplate.array(), mask.array())
                .build());

        // Uses default settings, so only the manufacturer-data filter narrows the results.
        scanSettings = new ScanSettings.Builder()
                .build();

        beaconMap = new HashMap<>();
        beacons = new HashSet<>();
    }

    public void run() {

        try {
            if (!startScan()) {
                SLog.e(TAG, "Failed to start LE scan.");
            } else {
                SLog.d(TAG, "Scanning for LE bluetooth devices...");
            }

            // Blocks the calling thread for the whole scan window.
            SystemClock.sleep(SCAN_TIME_MS);

            // Expiry runs only after the scan stops, so beacons seen in this window already have
            // fresh timestamps.
            stopScan();

            // remove expired beacons

            long now = System.currentTimeMillis();

            Iterator<Map.Entry<Beacon, AtomicLong>> it = beaconMap.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Beacon, AtomicLong> entry = it.next();
                // With the default timeout, a beacon last seen at 1000 ms is removed in a pass at
                // 121001 ms or later, because the gap must exceed 120000.
                if (now - entry.getValue().get() > BEACON_TIMEOUT) {
                    SLog.d(TAG, "Timing out beacon " + entry.getKey());
                    // Once the entry is removed, the next sighting counts as new and calls
                    // newBeaconInRange again.
                    it.remove();
                }
            }

        } catch (SecurityException se) {
            // The platform throws this, for example, when the app lacks Bluetooth scan permission;
            // the scan is abandoned and expiry is skipped for this run.
            SLog.e(TAG, "Unable to scan for beacons: " + se.getMessage());
        } catch (Exception e) {
            // catch-all to ensure exceptions inside the Runnable don't bring down the whole app
            SLog.e(e, TAG, "Unexpected error is BTLE scan: " + e.getMessage());
        }
    }

    protected boolean startScan() {
        getScanner().startScan(filters, scanSettings, callback);
        // Returns true whenever startScan did not throw, so the failure log in run is reached only
        // if an override returns false.
        return true;
    }

    protected boolean stopScan() {
        getScanner().stopScan(callback);
        return true;
    }

    /**
     * The scanner is looked up lazily and cached; it stays null while no Bluetooth manager or
     * adapter is available, and is looked up again on the next call.
     */
    private BluetoothLeScanner getScanner() {
        if (bluetoothLeScanner == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) InternalSingleton.get().getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
            }
        }
        return bluetoothLeScanner;
    }

    private void processScanResult(ScanResult result) {

        ScanRecord record = result.getScanRecord();

        if (record != null) {

            SLog.d(TAG, "Detected " + record.getDeviceName() + " " + record.getAdvertiseFlags());

            // Only the Apple company id's manufacturer data is parsed, and records without it are
            // skipped.
            byte[] scanRecordBytes = record.getManufacturerSpecificData(BeaconParser.COMPANY_ID_APPLE);

            if (scanRecordBytes != null) {

                Beacon beacon = beaconParser.parse(scanRecordBytes);

                if (beacon != null) {

                    SLog.d(TAG, "Found beacon: " + beacon.getUUID() + " " + beacon.getMajor() + " " +
                            beacon.getMinor() + " " + beacon.getRange());

                    long now = System.currentTimeMillis();

                    // Beacons outside the watched list are still added to beacons below but never
                    // notify the listener.
                    if (listenFor.contains(beacon.getUUID())) {

                        AtomicLong time = beaconMap.get(beacon);

                        // The first sighting since the last expiry notifies the listener, and
                        // later ones only refresh the timestamp.
                        if (time == null) {
                            SLog.d(TAG, "Notifying new beacon in range.");
                            beaconMap.put(beacon, new AtomicLong(now));
                            listener.newBeaconInRange(fenceId, beacon);
                        } else {
                            SLog.d(TAG, "Disregarding beacon already in range.");
                            time.set(now);
                        }
                    }

                    beacons.add(beacon);
                }
            }
        }
    }

}
