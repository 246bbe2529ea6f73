package id.aera.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import aera.server.AeraBackend;
import device.keystore.AndroidKeyStoreStandIn;
import id.aera.sdk.AeraError;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.AeraSdk;
import id.aera.sdk.AeraSdkAuthResult;
import id.aera.sdk.AeraSdkInitializationResult;
import id.aera.sdk.AeraSdkSigningResult;
import id.aera.sdk.R;
import id.aera.sdk.SignResult;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A new device with a secure lock screen and a host activity holding the Aera SDK; the test plays the
 * host app, the start page and the user. Needs the Aera server stand-in (aera.server.AeraBackend) running.
 */
public class AeraDevice {
    public static final String START_URL = "https://www.sdkhost.example/view/start?sid=6f1c2a70";
    /** The start page's authentication token (base64, as the page gives it). */
    public final String token = Base64.getEncoder().encodeToString(("token-" + System.nanoTime()).getBytes());
    public final Activity host;
    public final AeraSdk sdk;
    /** The error of the last signing failure that result() handed on. */
    public AeraError signingError;
    private int requestCode;

    public AeraDevice() {
        AndroidKeyStoreStandIn.install();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        sdk = AeraFactory.defaultSdkInstance(host);
    }

    private static AeraBackend server;

    /**
     * The Aera server stand-in, started on first use. Call it inside the sandbox once Robolectric has set up
     * TLS (from @Before or a test; started from @BeforeClass the server's TLS fails); stop it in @AfterClass.
     */
    public static AeraBackend server() throws Exception {
        if (server == null) {
            server = AeraBackend.start();
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A device registered with RequireSecureLockScreenAuthentication. */
    public static AeraDevice registered() {
        AeraDevice device = new AeraDevice();
        device.sdk.startInitialization(AeraInitializationMode.RequireSecureLockScreenAuthentication, START_URL, null);
        Activity sdkActivity = device.open();
        device.pageAnswers(sdkActivity);
        device.confirmLockScreen(sdkActivity);
        assertEquals("success:" + device.token, device.result(sdkActivity));
        return device;
    }

    /** A device registered with RequireBiometricOrAppPinAuthentication and this app PIN, kept by the service. */
    public static AeraDevice registeredWithAppPin(String pin) throws Exception {
        AeraDevice device = new AeraDevice();
        server().answerNextRegistrationWithAppPin();
        device.sdk.startInitialization(AeraInitializationMode.RequireBiometricOrAppPinAuthentication, START_URL, Map.of("AeraVerify", "true"));
        Activity sdkActivity = device.open();
        device.pageAnswers(sdkActivity);
        device.choosePin(sdkActivity, pin);
        assertEquals("success:" + device.token, device.result(sdkActivity));
        return device;
    }

    /** A device with an enrolled finger registered with DualModeAuthentication. */
    public static AeraDevice registeredWithFingerprint() {
        AeraDevice device = new AeraDevice().withFingerprint();
        device.sdk.startInitialization(AeraInitializationMode.DualModeAuthentication, START_URL, null);
        Activity sdkActivity = device.open();
        device.pageAnswers(sdkActivity);
        device.touchSensor();
        assertEquals("success:" + device.token, device.result(sdkActivity));
        return device;
    }

    /** Gives the device a fingerprint sensor with an enrolled finger. */
    public AeraDevice withFingerprint() {
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(host.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ((ShadowBiometricManager) Shadow.extract(host.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        return this;
    }

    /** Waits for the SDK's biometric prompt, and the user's finger is recognized. */
    public void touchSensor() {
        until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /** Waits for the SDK's PIN screen; the user chooses this PIN on its keyboard, enters it again, and the result goes back. */
    public void choosePin(Activity sdkActivity, String pin) {
        Intent intent = nextStarted(sdkActivity, PActivity.class.getName());
        Activity pinScreen = Robolectric.buildActivity(PActivity.class, intent).setup().get();
        type(pinScreen, pin + pin);
        assertTrue(pinScreen.isFinishing());
        shadowOf(sdkActivity).receiveResult(intent, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
    }

    /** Types these digits on the PIN screen's keyboard. */
    public static void type(Activity pinScreen, String digits) {
        int[] keys = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2, R.id.t9_key_3, R.id.t9_key_4,
                R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7, R.id.t9_key_8, R.id.t9_key_9};
        for (char digit : digits.toCharArray()) {
            pinScreen.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** Opens the SDK activity the host was asked to start. */
    public Activity open() {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no SDK activity started", started);
        requestCode = started.requestCode;
        return (Activity) Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
    }

    /** The start page reports the user authenticated. */
    public void pageAnswers(Activity sdkActivity) {
        page(sdkActivity, "handler", "handleAuthenticationResponse",
                Base64.getEncoder().encodeToString(new byte[32]), token, "c2Vzc2lvbi0x+/");
    }

    /** The start page reports an error, e.g. "1000" for the user's cancel. */
    public void pageFails(Activity sdkActivity, String message) {
        page(sdkActivity, "errHandler", "handleAuthenticationError", message);
    }

    private void page(Activity sdkActivity, String name, String method, String... args) {
        if (requestCode == SdkConstants.INITIALIZATION_REQUEST_CODE) { // the user takes a while on the page, the SDK makes its early keys meanwhile
            until(() -> sdk.getSdkId() != null);
        }
        WebView webView = (WebView) find(sdkActivity.getWindow().getDecorView(), view -> view instanceof WebView);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        Object jsInterface = shadowOf(webView).getJavascriptInterface(name);
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method m = jsInterface.getClass().getMethod(method, types);
            m.setAccessible(true);
            m.invoke(jsInterface, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the lock-screen confirmation the SDK activity asks for, and the user confirms. */
    public void confirmLockScreen(Activity sdkActivity) {
        Intent confirm = nextStarted(sdkActivity, KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL);
        shadowOf(sdkActivity).receiveResult(confirm, Activity.RESULT_OK, new Intent());
    }

    /** Waits for the SDK activity to ask for an activity with this action (or component class name). */
    public Intent nextStarted(Activity sdkActivity, String actionOrClass) {
        Intent[] found = new Intent[1];
        until(() -> {
            Intent next = shadowOf(sdkActivity).peekNextStartedActivity();
            if (next != null && (actionOrClass.equals(next.getAction())
                    || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName()))) {
                found[0] = shadowOf(sdkActivity).getNextStartedActivity();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits for the SDK activity to finish and hands its result to the SDK as the host's onActivityResult
     * would; gives "success:token", "signed:signature", "failure:CODE" or "cancel".
     */
    public String result(Activity sdkActivity) {
        until(sdkActivity::isFinishing);
        ShadowActivity shadow = shadowOf(sdkActivity);
        Outcome outcome = new Outcome();
        sdk.handleResponseIntent(requestCode, shadow.getResultCode(), shadow.getResultIntent(), outcome);
        signingError = outcome.error;
        return outcome.value;
    }

    /** Runs the main looper (with its clock) until the condition holds, while background work goes on. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a text view of the activity shows this text. */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), view -> view instanceof TextView && text.contentEquals(((TextView) view).getText())) != null;
    }

    /** The first view of this tree that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The host app's callback. */
    static class Outcome implements AeraSdkInitializationResult, AeraSdkAuthResult, AeraSdkSigningResult {
        String value;
        AeraError error;

        @Override public void onInitializationSuccess(String token) { value = "success:" + token; }
        @Override public void onInitializationFailure(AeraError error) { value = "failure:" + error.getCode(); }
        @Override public void onInitializationCancel() { value = "cancel"; }
        @Override public void onUserAuthSuccess(String token) { value = "success:" + token; }
        @Override public void onUserAuthFailure(AeraError error) { value = "failure:" + error.getCode(); }
        @Override public void onUserAuthCancel() { value = "cancel"; }
        @Override public void onSigningSuccess(SignResult result) { value = "signed:" + result.getSignature(); }
        @Override public void onSigningFailure(AeraError error) { value = "failure:" + error.getCode(); this.error = error; }
        @Override public void onSigningCancel() { value = "cancel"; }
        @Override public void notForMe(int requestCode, int resultCode, Intent data) { value = "notForMe"; }
    }
}
