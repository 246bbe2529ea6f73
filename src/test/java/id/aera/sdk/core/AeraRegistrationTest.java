package id.aera.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import aera.server.AeraBackend;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.DeviceCapability;
import id.aera.sdk.R;
import id.aera.sdk.common.CommonUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AeraRegistrationTest {
    private static AeraBackend server;

    @Before
    public void startServer() throws Exception {
        server = AeraDevice.server();
    }

    @AfterClass
    public static void stopServer() {
        AeraDevice.stopServer();
    }

    @Test
    public void registersWithTheLockScreen() throws Exception {
        AeraDevice device = AeraDevice.registered();

        assertTrue(device.sdk.isInitialized());
        assertEquals(0, device.sdk.isInitializedWithReporting());
        UUID.fromString(device.sdk.getSdkId());
        assertEquals(AeraInitializationMode.RequireSecureLockScreenAuthentication, device.sdk.getInitializationMode());
        // the server's reply was imported
        assertEquals(CommonUtil.encodeWebSafeBase64(server.issuedRevolvingId()), new KeyValueDataStore(device.host).getRevolvingId());
        assertArrayEquals(server.issuedKey(), keyStore().getKey(SdkKeyHandler.keyStoreAliasSymmetric, null).getEncoded());
    }

    @Test
    public void registersWithTheFingerprint() throws Exception {
        AeraDevice device = AeraDevice.registeredWithFingerprint();
        assertEquals(AeraInitializationMode.DualModeAuthentication, device.sdk.getInitializationMode());
        assertTrue(device.sdk.checkDeviceCapability(DeviceCapability.BIOMETRIC_USABLE));
        // the fingerprint key is unlocked by the fingerprint
        PrivateKey fingerprintKey = (PrivateKey) keyStore().getKey(SdkKeyHandler.keyStoreAliasL1Bio, null);
        KeyInfo keyInfo = KeyFactory.getInstance("EC", "AndroidKeyStore").getKeySpec(fingerprintKey, KeyInfo.class);
        assertEquals(KeyProperties.AUTH_BIOMETRIC_STRONG, keyInfo.getUserAuthenticationType());
        // without its lock-screen key the SDK is no longer initialized
        keyStore().deleteEntry(SdkKeyHandler.keyStoreAliasL3);
        assertFalse(device.sdk.isInitialized());
    }

    @Test
    public void biometricRegistrationNeedsTheDeviceVerified() throws Exception {
        AeraDevice device = new AeraDevice().withFingerprint();
        AeraFactory.defaultSdkInstance(device.host, new AeraSigningTest.PlayIntegrity());
        try {
            // the service does not verify the device: the registration is refused
            assertEquals("failure:" + AeraErrorCode.INITIALIZATION_ERROR, registerVerified(device, DeviceVerificationTask.DV_BE_FAILED, 9));
            // the user tries again; the service asks for a second verification, which passes
            assertEquals("success:" + device.token, registerVerified(device, DeviceVerificationTask.DV_DONE, 41, 0));
        } finally {
            SdkImplementation.setDeviceVerification(null);
        }
    }

    /** Registers with RequireBiometricAuthentication while the service gives these verdicts, which end in this DV code. */
    private static String registerVerified(AeraDevice device, int dvCode, int... verdicts) {
        for (int verdict : verdicts) {
            server.answerNextDeviceVerification(verdict);
        }
        device.sdk.startInitialization(AeraInitializationMode.RequireBiometricAuthentication, AeraDevice.START_URL, Map.of("AeraVerify", "false"));
        Activity sdkActivity = device.open();
        // the page answers once the verification has ended and its result has reached the SDK
        AeraDevice.until(() -> DPUtil.getDvCode(new KeyValueDataStore(device.host)) == dvCode
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        device.pageAnswers(sdkActivity);
        if (dvCode == DeviceVerificationTask.DV_DONE) {
            device.touchSensor();
        }
        return device.result(sdkActivity);
    }

    @Test
    public void registersWithAnAppPin() throws Exception {
        AeraDevice device = AeraDevice.registeredWithAppPin("2580");
        assertEquals(AeraInitializationMode.RequireBiometricOrAppPinAuthentication, device.sdk.getInitializationMode());
        assertTrue(device.sdk.isInitialized());
        assertTrue(device.sdk.checkDeviceCapability(DeviceCapability.APP_PIN_USABLE));
    }

    @Test
    public void pinScreenRefusesAnEasyPinAndADifferentRepeat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PActivity.class)
                .putExtra("initReq", new InitializationRequest())
                .putExtra("sdkId", UUID.randomUUID().toString());
        Activity pinScreen = Robolectric.buildActivity(PActivity.class, intent).setup().get();

        AeraDevice.type(pinScreen, "1234");
        assertTrue(AeraDevice.shows(pinScreen, pinScreen.getString(R.string.aera_sdk_pin_too_easy_error)));
        AeraDevice.type(pinScreen, "25802581");
        assertTrue(AeraDevice.shows(pinScreen, pinScreen.getString(R.string.aera_sdk_pin_repeat_not_alike_error)));
        assertFalse(pinScreen.isFinishing());
        AeraDevice.type(pinScreen, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(pinScreen).getResultCode());
    }

    @Test
    public void registrationErrors() throws Exception {
        // a start URL on another host
        AeraDevice device = new AeraDevice();
        device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, "https://www.example.com/view/start?sid=1", null);
        assertEquals("failure:" + AeraErrorCode.INVALID_START_URL, device.result(device.open()));
        // and one without TLS
        String plainStartUrl = AeraDevice.START_URL.replace("https:", "http:");
        device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, plainStartUrl, null);
        assertEquals("failure:" + AeraErrorCode.INVALID_START_URL, device.result(device.open()));
        device.sdk.startUserAuthentication(plainStartUrl, null);
        assertEquals("failure:" + AeraErrorCode.INVALID_START_URL, device.result(device.open()));

        // the user cancels on the page
        device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, AeraDevice.START_URL, null);
        Activity sdkActivity = device.open();
        device.pageFails(sdkActivity, "1000");
        assertEquals("cancel", device.result(sdkActivity));
        assertFalse(device.sdk.isInitialized());

        // the server blocks this SDK version
        server.answerNextRegistrationWith("60060");
        device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, AeraDevice.START_URL, null);
        sdkActivity = device.open();
        device.pageAnswers(sdkActivity);
        device.confirmLockScreen(sdkActivity);
        assertEquals("failure:" + AeraErrorCode.SDK_VERSION_BLOCKED, device.result(sdkActivity));
        assertFalse(device.sdk.isInitialized());

        // the server can not be reached: the SDK shows a network error
        AeraDevice.stopServer();
        try {
            device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, AeraDevice.START_URL, null);
            sdkActivity = device.open();
            device.pageAnswers(sdkActivity);
            device.confirmLockScreen(sdkActivity);
            String networkError = sdkActivity.getString(R.string.aera_sdk_network_error_reason);
            Activity shown = sdkActivity;
            AeraDevice.until(() -> AeraDevice.shows(shown, networkError));
        } finally {
            server = AeraDevice.server();
        }
    }

    @Test
    public void authenticatesTheUser() {
        AeraDevice device = new AeraDevice();
        device.sdk.startUserAuthentication(AeraDevice.START_URL, null);
        Activity sdkActivity = device.open();
        device.pageAnswers(sdkActivity);
        assertEquals("success:" + device.token, device.result(sdkActivity));
    }

    @Test
    public void deleteSdkRemovesTheRegistration() throws Exception {
        AeraDevice device = AeraDevice.registered();
        List<String> keys = List.of(SdkKeyHandler.keyStoreAliasBase, SdkKeyHandler.keyStoreAliasL3, SdkKeyHandler.keyStoreAliasBackchannel);
        assertTrue(Collections.list(keyStore().aliases()).containsAll(keys));
        server.reports.clear();

        device.sdk.deleteSdk();
        assertFalse(device.sdk.isInitialized());
        assertNull(device.sdk.getSdkId());
        for (String alias : keys) {
            assertFalse(alias, keyStore().containsAlias(alias));
        }
        AeraDevice.until(() -> server.reports.stream().anyMatch(report -> report.startsWith("api.sdkvendor.example {\"report\":")));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }
}
