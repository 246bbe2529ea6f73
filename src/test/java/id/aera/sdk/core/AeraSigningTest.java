package id.aera.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import aera.server.AeraBackend;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraQr;
import id.aera.sdk.AeraSdk;
import id.aera.sdk.DeviceCapability;
import id.aera.sdk.R;
import id.aera.sdk.KeyType;
import id.aera.sdk.SignRequest;
import id.aera.sdk.SignType;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.qr.QRData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class AeraSigningTest {
    private static final byte[] NONCE = "nonce-4711".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TEXT = "Pay 100 NOK to Ann".getBytes(StandardCharsets.UTF_8);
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
    public void signsWithTheBaseKey() throws Exception {
        AeraDevice device = AeraDevice.registered();
        for (SignType type : new SignType[]{SignType.SIGN, SignType.AUTH}) {
            device.sdk.startSigning(SignRequest.builder().signType(type).keyType(KeyType.BASE).nonce(NONCE).tobesignedBytes(TEXT).build(), null);
            TlvMap signed = opened(device.result(device.open()));

            byte[] request = signed.findEntry(1).getData();
            TlvMap requestTlv = TlvMap.unpack(request);
            assertArrayEquals(new byte[]{(byte) type.getValue()}, requestTlv.findEntry(1).getData());
            assertArrayEquals(NONCE, requestTlv.findEntry(2).getData());
            assertArrayEquals(TEXT, requestTlv.findEntry(4).getData());
            assertTrue(verifies(SdkKeyHandler.keyStoreAliasBase, request, signed.findEntry(2).getData()));
            assertArrayEquals(new byte[]{(byte) KeyType.BASE.getValue()}, signed.findEntry(3).getData());
            assertArrayEquals(device.sdk.getSdkId().getBytes(StandardCharsets.UTF_8), TlvMap.unpack(signed.findEntry(4).getData()).findEntry(6).getData());
        }
    }

    @Test
    public void signsWithTheLockScreenOrTheFingerprint() throws Exception {
        byte[] request = tlv(SignType.SIGN, NONCE, TEXT);
        AeraDevice device = AeraDevice.registered();
        device.sdk.startSigning(SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).nonce(NONCE).tobesignedBytes(TEXT).build(), null);
        Activity usage = device.open();
        device.confirmLockScreen(usage);
        TlvMap signed = opened(device.result(usage));
        assertArrayEquals(tlv(SignType.SIGN, null, null), signed.findEntry(1).getData());
        assertTrue(verifies(SdkKeyHandler.keyStoreAliasL3, request, signed.findEntry(2).getData()));
        assertArrayEquals(new byte[]{(byte) KeyType.SCA.getValue()}, signed.findEntry(3).getData());
        assertTrue(signed.hasEntry(TagDefs.TAG_SIG_SLS_FLAG));

        // the user cancels the lock screen
        device.sdk.startSigning(SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).nonce(NONCE).tobesignedBytes(TEXT).build(), null);
        usage = device.open();
        Intent confirm = device.nextStarted(usage, KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL);
        shadowOf(usage).receiveResult(confirm, Activity.RESULT_CANCELED, new Intent());
        assertEquals("cancel", device.result(usage));

        device = AeraDevice.registeredWithFingerprint();
        device.sdk.startSigning(SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA_BIO).nonce(NONCE).tobesignedBytes(TEXT).build(), null);
        usage = device.open();
        device.touchSensor();
        signed = opened(device.result(usage));
        assertTrue(verifies(SdkKeyHandler.keyStoreAliasL1Bio, request, signed.findEntry(2).getData()));
        assertArrayEquals(new byte[]{(byte) KeyType.SCA_BIO.getValue()}, signed.findEntry(3).getData());
    }

    @Test
    public void signsWithTheAppPinOfflineAndOnline() throws Exception {
        AeraDevice device = AeraDevice.registeredWithAppPin("2580");
        byte[] pinBlock = PUtil.calcm(PUtil.UUIDasBytes(UUID.fromString(device.sdk.getSdkId())), "2580");
        SignRequest request = SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).nonce(NONCE).tobesignedBytes(TEXT).build();

        // offline: the PIN block is signed into the envelope
        device.sdk.startSigning(request, Map.of(AeraSdk.PARAM_AeraAppPinOffline, "true"));
        Activity pinScreen = device.open();
        AeraDevice.type(pinScreen, "2580");
        TlvMap signed = opened(device.result(pinScreen));
        TlvMap sent = TlvMap.unpack(signed.findEntry(1).getData());
        assertArrayEquals(pinBlock, sent.findEntry(7).getData());
        TlvMap signedRequest = TlvMap.unpack(tlv(SignType.SIGN, NONCE, TEXT));
        signedRequest.addEntry(7, pinBlock);
        assertTrue(verifies(SdkKeyHandler.keyStoreAliasBase, signedRequest.pack(), signed.findEntry(2).getData()));

        // online: the service first answers a wrong PIN with a cooldown, then checks the PIN
        device.sdk.startSigning(request, Map.of(AeraSdk.PARAM_AeraAppPinOnline, "true"));
        pinScreen = device.open();
        server.answerNextPinCheck(NONCE, 1, 30);
        AeraDevice.type(pinScreen, "2581");
        String cooldown = pinScreen.getString(R.string.aera_sdk_pin_cooldown, 30);
        Activity shown = pinScreen;
        AeraDevice.until(() -> AeraDevice.shows(shown, cooldown));
        server.answerNextPinCheck(NONCE, 0, 0);
        AeraDevice.type(pinScreen, "2580");
        sent = TlvMap.unpack(opened(device.result(pinScreen)).findEntry(1).getData());
        assertEquals(256, sent.findEntry(8).getData().length); // the server's signature

        // the service has blocked the app PIN
        device.sdk.startSigning(request, Map.of(AeraSdk.PARAM_AeraAppPinOnline, "true"));
        pinScreen = device.open();
        server.answerNextPinCheck(NONCE, 60047, 0);
        AeraDevice.type(pinScreen, "2580");
        assertEquals("failure:" + AeraErrorCode.APP_PIN_REVOKED, device.result(pinScreen));
        assertFalse(device.sdk.checkDeviceCapability(DeviceCapability.APP_PIN_USABLE));
    }

    @Test
    public void aSigningFailureAfterTheOnlinePinCheckReachesTheApp() throws Exception {
        // the service confirms the app PIN, but the keystore has lost the base key meanwhile
        AeraDevice device = AeraDevice.registeredWithAppPin("2580");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        device.sdk.startSigning(SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).nonce(NONCE).tobesignedBytes(TEXT).build(),
                Map.of(AeraSdk.PARAM_AeraAppPinOnline, "true"));
        Activity pinScreen = device.open();
        server.answerNextPinCheck(NONCE, 0, 0);
        AeraDevice.type(pinScreen, "2580");
        keyStore.deleteEntry(SdkKeyHandler.keyStoreAliasBase);
        assertEquals("failure:" + AeraErrorCode.SIGNING_ERROR, device.result(pinScreen));
    }

    @Test
    public void idSignsWithThePagesToken() throws Exception {
        AeraDevice device = AeraDevice.registered();
        device.sdk.startSigning(SignRequest.builder().signType(SignType.ID_SIGN).keyType(KeyType.BASE).tobesignedBytes(TEXT).build(),
                Map.of(AeraSdk.PARAM_ID_SIGN_URL, AeraDevice.START_URL));
        Activity page = device.open();
        device.pageAnswers(page);
        WebView webView = (WebView) AeraDevice.find(page.getWindow().getDecorView(), view -> view instanceof WebView);
        assertEquals(AeraDevice.START_URL + "&sdk=true", shadowOf(webView).getLastLoadedUrl());
        TlvMap signed = opened(device.result(page));

        byte[] token = Base64.getDecoder().decode(device.token);
        assertArrayEquals(token, TlvMap.unpack(signed.findEntry(1).getData()).findEntry(6).getData());
        TlvMap request = TlvMap.unpack(tlv(SignType.ID_SIGN, null, TEXT));
        request.addEntry(6, token);
        assertTrue(verifies(SdkKeyHandler.keyStoreAliasBase, request.pack(), signed.findEntry(2).getData()));
    }

    @Test
    public void idSignCancelledOrRefusedOnThePageReachesTheApp() {
        AeraDevice device = AeraDevice.registered();
        SignRequest request = SignRequest.builder().signType(SignType.ID_SIGN).keyType(KeyType.BASE).tobesignedBytes(TEXT).build();
        device.sdk.startSigning(request, Map.of(AeraSdk.PARAM_ID_SIGN_URL, AeraDevice.START_URL));
        Activity page = device.open();
        device.pageFails(page, "1000");
        assertEquals("cancel", device.result(page));

        device.sdk.startSigning(request, Map.of(AeraSdk.PARAM_ID_SIGN_URL, AeraDevice.START_URL));
        page = device.open();
        device.pageFails(page, "5005");
        assertEquals("failure:" + AeraErrorCode.BANKID_FAILED, device.result(page));
        assertEquals("AuthError:5005", device.signingError.getTechnicalReason());
    }

    @Test
    public void refusesRequestsOverTheLimitsOrForAnotherKeyOrWithoutALockScreen() {
        AeraDevice device = AeraDevice.registered();
        assertEquals("Parameter [nonce] too long", refused(device, SignRequest.builder().signType(SignType.AUTH).keyType(KeyType.SCA).nonce(new byte[65]).build()));
        assertEquals("getTobesignedBytes [tobesigneddata] too long", refused(device, SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).tobesignedBytes(new byte[1001]).build()));
        assertEquals("Parameter [displayText] too long", refused(device, SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).tobesignedBytes(TEXT).displayText("x".repeat(46)).build()));
        assertEquals(device.host.getString(R.string.aera_sdk_illegal_keytype_reason), refused(device, SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA_BIO).tobesignedBytes(TEXT).build()));
        assertTrue(device.sdk.isInitialized());

        shadowOf(device.host.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        assertEquals("Keyguard not secure", refused(device, SignRequest.builder().signType(SignType.SIGN).keyType(KeyType.SCA).tobesignedBytes(TEXT).build()));
        assertFalse(device.sdk.isInitialized());
    }

    @Test
    public void importsTheServersLifeCyclePackage() throws Exception {
        AeraDevice device = AeraDevice.registered();
        List<Object> results = new ArrayList<>();
        device.sdk.importLCMResponse(server.lcmPackage(), results::add, error -> results.add(error.getCode()));
        assertEquals(CommonUtil.encodeWebSafeBase64(server.issuedRevolvingId()), new KeyValueDataStore(device.host).getRevolvingId());
        device.sdk.importLCMResponse("bm90IGEgcGFja2FnZQ==", results::add, error -> results.add(error.getCode()));
        assertEquals(List.of(0, AeraErrorCode.IMPORT_LCM_ERROR), results);
    }

    @Test
    public void makesAQrCodeOnceRegistered() throws Exception {
        List<Object> results = new ArrayList<>();
        AeraQr qr = AeraFactory.defaultQrInstance(new AeraDevice().host);
        qr.generateQR(Map.of("nin", "01017012345"), null, results::add, error -> results.add(error.getCode()));
        assertEquals(List.of(AeraErrorCode.NOT_INITIALIZED), results);

        AeraDevice device = AeraDevice.registered();
        results.clear();
        AeraFactory.defaultQrInstance(device.host).generateQR(Map.of("nin", "01017012345"), Map.of("amount", "100"), results::add, error -> results.add(error.getCode()));
        QRData data = (QRData) results.get(0);
        String revolvingId = CommonUtil.encodeWebSafeBase64(server.issuedRevolvingId());
        assertEquals(revolvingId, data.getId());
        Matcher url = Pattern.compile("https://sdk\\.example/qr/" + revolvingId + "/([^/]+)/([^/?]+)\\?amount=100").matcher(data.getUrl());
        assertTrue(data.getUrl(), url.matches());

        byte[] payload = CommonUtil.decodeWebSafeBase64(url.group(1));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(server.issuedKey(), "AES"),
                new GCMParameterSpec(64, Arrays.copyOfRange(payload, payload.length - 12, payload.length)));
        TlvMap protectedData = TlvMap.unpack(gcm.doFinal(payload, 0, payload.length - 12));
        assertEquals("nin=01017012345", new String(protectedData.findEntry(-92).getData(), StandardCharsets.UTF_8));
        assertEquals(device.sdk.getSdkId(), new String(protectedData.findEntry(6).getData(), StandardCharsets.UTF_8));
        assertTrue(protectedData.hasEntry(-94)); // an open query follows
        String signedUrl = data.getUrl().replace("/" + url.group(2), "/");
        assertTrue(verifies(SdkKeyHandler.keyStoreAliasBase, signedUrl.getBytes(StandardCharsets.UTF_8), CommonUtil.decodeWebSafeBase64(url.group(2))));
    }

    @Test
    public void opensWhatItSecures() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        MsgEncUtil msgEncUtil = new MsgEncUtil();
        assertArrayEquals(TEXT, msgEncUtil.unsecurePayload(msgEncUtil.securePayload(TEXT, pair.getPublic()), pair.getPrivate()));
    }

    @Test
    public void verifiesTheDeviceWithPlayIntegrity() throws Exception {
        AeraDevice device = AeraDevice.registered();
        List<Object> results = new ArrayList<>();
        device.sdk.requestDeviceVerification(UUID.randomUUID(), results::add, error -> results.add(error.getCode()));
        assertEquals(List.of(AeraErrorCode.INVALID_INPUT_DATA), results);
        assertEquals(DeviceVerificationTask.DV_NOT_CONFIGURED, DPUtil.getDvCode(new KeyValueDataStore(device.host)));

        PlayIntegrity play = new PlayIntegrity();
        AeraSdk sdk = AeraFactory.defaultSdkInstance(device.host, play);
        try {
            server.answerNextDeviceVerification(0);
            results.clear();
            sdk.requestDeviceVerification(UUID.randomUUID(), results::add, error -> results.add(error.getCode()));
            AeraDevice.until(() -> !results.isEmpty());
            assertEquals(List.of(DeviceVerificationTask.DV_DONE), results);
            assertArrayEquals(server.issuedChallenge(), play.nonce);
        } finally {
            SdkImplementation.setDeviceVerification(null);
        }
    }

    @Test
    public void appStartVerifiesTheDeviceAndARevokedSdkIsDeleted() throws Exception {
        AeraDevice device = AeraDevice.registeredWithAppPin("2580");
        List<Integer> results = new ArrayList<>();
        int reports = server.reports.size();
        server.answerNextDeviceVerification(0);
        device.sdk.appStarted(2500, results::add);
        AeraDevice.until(() -> !results.isEmpty());
        assertTrue(server.reports.size() >= reports + 2); // challenge and key attestation
        assertTrue(device.sdk.isInitialized());

        server.answerNextDeviceVerification(42);
        device.sdk.appStarted(2500, results::add);
        AeraDevice.until(() -> results.size() == 2);
        assertEquals(List.of(0, 0), results);
        assertFalse(device.sdk.isInitialized());
    }

    /** Plays Play Integrity: the verdict token for a nonce. */
    static class PlayIntegrity implements id.aera.sdk.DeviceVerification {
        byte[] nonce;

        @Override
        public boolean checkForPlay(Context context) {
            return true;
        }

        @Override
        public void sendPlayIntegrityRequest(Context context, byte[] nonceSourceBytes, Func1<String> onSuccess, Func1<Exception> onFailure) {
            nonce = nonceSourceBytes;
            onSuccess.apply("integrity-token." + Base64.getUrlEncoder().encodeToString(nonceSourceBytes));
        }
    }

    /** Signs and expects a SIGNING_ERROR; gives its technical reason, else its reason. */
    private static String refused(AeraDevice device, SignRequest request) {
        device.sdk.startSigning(request, null);
        assertEquals("failure:" + AeraErrorCode.SIGNING_ERROR, device.result(device.open()));
        String technical = device.signingError.getTechnicalReason();
        return technical == null || technical.isEmpty() ? device.signingError.getReason() : technical;
    }

    /** The request TLV as the SDK builds it: sign type, nonce, to be signed data. */
    static byte[] tlv(SignType type, byte[] nonce, byte[] text) {
        TlvMap tlv = new TlvMap();
        tlv.addEntry(1, type.getValue());
        tlv.addEntry(2, nonce);
        tlv.addEntry(4, text);
        return tlv.pack();
    }

    /** The signed TLV in a "signed:" result, decrypted with the key the server issued at registration. */
    static TlvMap opened(String result) throws Exception {
        assertTrue(result, result.startsWith("signed:"));
        TlvMap envelope = TlvMap.unpack(Base64.getDecoder().decode(result.substring("signed:".length())));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(server.issuedKey(), "AES"), new GCMParameterSpec(128, envelope.findEntry(2).getData()));
        gcm.updateAAD(envelope.findEntry(4).getData());
        return TlvMap.unpack(gcm.doFinal(envelope.findEntry(1).getData()));
    }

    static boolean verifies(String alias, byte[] data, byte[] signature) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(keyStore.getCertificate(alias).getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }
}
