package id.aera.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import device.keystore.AndroidKeyStoreStandIn;
import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.AeraSdk;
import id.aera.sdk.BuildConfig;
import id.aera.sdk.CompatibilityCheckMode;
import id.aera.sdk.DeviceCapability;
import id.aera.sdk.R;
import id.aera.sdk.common.CompatReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AeraSdkTest {
    private Activity activity;
    private AeraSdk sdk;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        sdk = AeraFactory.defaultSdkInstance(activity);
    }

    private void device(boolean secureLockScreen, boolean fingerprintSensor, int fingerprints) {
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secureLockScreen);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, fingerprintSensor);
        ShadowFingerprintManager fingerprintManager = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprintManager.setIsHardwareDetected(fingerprintSensor);
        fingerprintManager.setDefaultFingerprints(fingerprints);
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(fingerprints > 0);
    }

    /** The outcomes of both compatibility checks: "ok" or the error code. */
    private List<Object> compatibility(AeraInitializationMode mode) {
        List<Object> results = new ArrayList<>();
        sdk.checkCompatibility(mode, () -> results.add("ok"), error -> results.add(error.getCode()));
        sdk.checkCompatibility(mode, CompatibilityCheckMode.NORMAL_WITH_KEYGEN, () -> results.add("ok"), error -> results.add(error.getCode()));
        return results;
    }

    @Test
    public void versionIsTheSdkVersion() {
        assertEquals(BuildConfig.SDK_VERSION_NAME, sdk.version());
    }

    @Test
    public void compatibilityNeedsASecureLockScreen() {
        device(true, false, 0);
        assertEquals(List.of("ok", "ok"), compatibility(AeraInitializationMode.RequireSecureLockScreenAuthentication));

        device(false, false, 0);
        List<AeraError> errors = new ArrayList<>();
        sdk.checkCompatibility(AeraInitializationMode.RequireSecureLockScreenAuthentication, () -> errors.add(null), errors::add);
        assertEquals(AeraErrorCode.DEVICE_NOT_SECURE, errors.get(0).getCode());
        assertEquals(activity.getString(R.string.aera_sdk_device_not_secure_reason), errors.get(0).getReason());
        assertEquals(List.of(AeraErrorCode.DEVICE_NOT_SECURE, AeraErrorCode.DEVICE_NOT_SECURE),
                compatibility(AeraInitializationMode.PreferBiometricAuthentication));
    }

    @Test
    public void biometricModesNeedAnEnrolledFingerprint() {
        device(true, false, 0);
        assertEquals(Collections.nCopies(2, AeraErrorCode.BIOMETRIC_NOT_SUPPORTED), compatibility(AeraInitializationMode.RequireBiometricAuthentication));
        device(true, true, 0);
        assertEquals(Collections.nCopies(2, AeraErrorCode.BIOMETRIC_NOT_ENROLLED), compatibility(AeraInitializationMode.DualModeAuthentication));
        // the key generation check of the biometric modes makes a hardware backed L1 key
        device(true, true, 1);
        assertEquals(List.of("ok", "ok"), compatibility(AeraInitializationMode.RequireBiometricAuthentication));
        // the app PIN mode needs no fingerprint
        device(true, false, 0);
        assertEquals(List.of("ok", "ok"), compatibility(AeraInitializationMode.RequireBiometricOrAppPinAuthentication));
    }

    @Test
    public void initializationFailureWithoutAnErrorIsReported() {
        AeraDevice.Outcome outcome = new AeraDevice.Outcome();
        sdk.handleResponseIntent(SdkConstants.INITIALIZATION_REQUEST_CODE, SdkConstants.RESULT_CODE_ERROR, new Intent(), outcome);
        assertEquals("failure:" + AeraErrorCode.INITIALIZATION_ERROR, outcome.value);
    }

    @Test
    public void deviceCapabilityFollowsTheDevice() {
        device(true, true, 1);
        assertTrue(sdk.checkDeviceCapability(DeviceCapability.BIOMETRIC_HW));
        // nothing is usable before the SDK is initialized
        assertFalse(sdk.checkDeviceCapability(DeviceCapability.BIOMETRIC_USABLE));
        assertFalse(sdk.checkDeviceCapability(DeviceCapability.APP_PIN_USABLE));

        device(true, false, 0);
        assertFalse(sdk.checkDeviceCapability(DeviceCapability.BIOMETRIC_HW));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertTrue(sdk.checkDeviceCapability(DeviceCapability.BIOMETRIC_HW));
    }

    @Test
    public void freshDeviceIsNotInitialized() {
        assertFalse(sdk.isInitialized());
        assertEquals(1002, sdk.isInitializedWithReporting());
        assertNull(sdk.getSdkId());
        sdk.deleteSdk();
        assertFalse(sdk.isInitialized());
    }

    @Test
    public void sdkDataIsEncryptedUnderTheDataStoreKey() throws Exception {
        new AeraCryptoImpl(activity).genEarlyKeys(new CompatReport(), "init".getBytes(), new byte[0]);
        new KeyValueDataStore(activity).initSdk("sdk-1", AeraInitializationMode.RequireSecureLockScreenAuthentication, new CompatReport());
        assertEquals("sdk-1", sdk.getSdkId());
        assertNotEquals("sdk-1", prefs().getString("AI", null));

        // data whose keystore key is gone (a restored backup) can not be read, and is reported as such
        prefs().edit().putString("TM", prefs().getString("AI", null)).commit();
        keyStore().deleteEntry(SdkKeyHandler.keyStoreAliasInternal);
        assertNull(sdk.getSdkId());
        assertEquals(1003, sdk.isInitializedWithReporting());
    }

    @Test
    public void deleteSdkRemovesTheSdkKeysAndData() throws Exception {
        for (String alias : new String[]{SdkKeyHandler.keyStoreAliasBase, SdkKeyHandler.keyStoreAliasL3, "other"}) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
            generator.generateKeyPair();
        }
        new KeyValueDataStore(activity).initSdk("sdk-1", AeraInitializationMode.RequireSecureLockScreenAuthentication, new CompatReport());

        sdk.deleteSdk();
        assertEquals(List.of("other"), Collections.list(keyStore().aliases()));
        assertEquals(-999, new KeyValueDataStore(activity).getInitializationMode());
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("DSTORE", Context.MODE_PRIVATE);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
