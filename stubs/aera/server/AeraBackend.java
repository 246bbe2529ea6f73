// Stand-in for the Aera backend, a sign-in service that can't be had here: an HTTPS server on this
// machine's port 443 that answers what the Aera SDK sends. The JVM's settings point the SDK's hosts
// (api.sdkhost.example, api.sdkvendor.example) at it: a hosts file (-Djdk.net.hosts.file) and a trust
// store holding its certificate (-Djavax.net.ssl.trustStore); its key store is aera.server.keystore.
package aera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;

public final class AeraBackend {
    /** The device's back-channel key alias: registration replies are encrypted to it. */
    private static final String BACKCHANNEL_ALIAS = "sdkcore_msg";

    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    /** Reports in the order they arrived, each as the host it was sent to, a space and its body ({"report": …}). */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile String nextRegistrationError;
    private volatile boolean nextRegistrationAppPin;
    private volatile byte[] issuedRevolvingId;
    private volatile byte[] issuedKey;
    private volatile byte[] issuedChallenge;
    /** Answers for the next reports, in order; other reports are answered "{}". */
    private final Queue<String> nextReportAnswers = new ConcurrentLinkedQueue<>();
    private final PrivateKey serverKey;

    private AeraBackend() throws Exception {
        char[] password = System.getProperty("aera.server.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("aera.server.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        serverKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/identitymodule/authentications/aid", this::register);
        server.createContext("/identitymodule/signatures/sdk/report", this::report);
    }

    /** Starts the stand-in on port 443; stop it when done. */
    public static AeraBackend start() throws Exception {
        AeraBackend backend = new AeraBackend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The next registration is answered with this bare error code (e.g. "60060") instead of keys. */
    public void answerNextRegistrationWith(String errorCode) {
        nextRegistrationError = errorCode;
    }

    /**
     * The next registration is told that the service keeps the user's app PIN (tag -86 = 1). The request is
     * encrypted to the vendor's key, so the stand-in can't see the PIN block itself.
     */
    public void answerNextRegistrationWithAppPin() {
        nextRegistrationAppPin = true;
    }

    /** The revolving id issued at the last registration or in the last life-cycle package. */
    public byte[] issuedRevolvingId() {
        return issuedRevolvingId;
    }

    /** The AES key issued at the last registration. */
    public byte[] issuedKey() {
        return issuedKey;
    }

    /**
     * The next report is taken as the app PIN check of this challenge (the nonce being signed; the request is
     * encrypted to the vendor's key, so the stand-in is told it) and answered with this status: 0 the PIN is
     * right, 1 it is wrong (try again after cooldown seconds when above 0), else the service's error code.
     * The reply carries the challenge, the status and, for 0, the server's signature over the challenge.
     */
    public void answerNextPinCheck(byte[] challenge, int status, int cooldown) throws Exception {
        TlvMap reply = new TlvMap();
        reply.addEntry(10, challenge);
        reply.addEntry(1, TlvUtil.getLengthToTwo(status));
        if (cooldown > 0) {
            reply.addEntry(2, TlvUtil.getLengthToTwo(cooldown));
        }
        if (status == 0) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(serverKey);
            signature.update(challenge);
            reply.addEntry(8, signature.sign());
        }
        nextReportAnswers.add("{\"code\":0,\"data\":\"" + Base64.getEncoder().encodeToString(encryptToDevice(reply.pack())) + "\"}");
    }

    /**
     * The next two reports are taken as a device verification: the challenge request is answered with a fresh
     * challenge, the verdict request (Play Integrity's token or a key attestation) with this code
     * (0: verified, 41: try again, 42: the SDK is revoked).
     */
    public void answerNextDeviceVerification(int verdict) {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        issuedChallenge = challenge;
        nextReportAnswers.add("{\"code\":0,\"data\":\"" + Base64.getEncoder().encodeToString(challenge) + "\"}");
        nextReportAnswers.add("{\"code\":" + verdict + "}");
    }

    /** A life-cycle package for the registered device: a fresh revolving id, encrypted to the device (base64). */
    public String lcmPackage() throws Exception {
        byte[] revolvingId = new byte[16];
        random.nextBytes(revolvingId);
        TlvMap lcm = new TlvMap();
        lcm.addEntry(-96, revolvingId);
        String lcmPackage = Base64.getEncoder().encodeToString(encryptToDevice(lcm.pack()));
        issuedRevolvingId = revolvingId;
        return lcmPackage;
    }

    /** The challenge issued for the last device verification. */
    public byte[] issuedChallenge() {
        return issuedChallenge;
    }

    private void register(HttpExchange exchange) throws IOException {
        read(exchange);
        String error = nextRegistrationError;
        nextRegistrationError = null;
        if (error != null) {
            answer(exchange, 200, error);
            return;
        }
        try {
            byte[] revolvingId = new byte[16];
            byte[] key = new byte[32];
            random.nextBytes(revolvingId);
            random.nextBytes(key);
            TlvMap reply = new TlvMap();
            reply.addEntry(-96, revolvingId);
            reply.addEntry(-95, key);
            if (nextRegistrationAppPin) {
                reply.addEntry(-86, TlvUtil.getLengthToTwo(1));
                nextRegistrationAppPin = false;
            }
            String body = Base64.getEncoder().encodeToString(encryptToDevice(reply.pack()));
            issuedRevolvingId = revolvingId;
            issuedKey = key;
            answer(exchange, 200, body);
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        reports.add(exchange.getRequestHeaders().getFirst("Host") + " " + read(exchange));
        String next = nextReportAnswers.poll();
        answer(exchange, 200, next != null ? next : "{}");
    }

    /** The SDK's back-channel format: {1: AES-GCM data, 2: IV, 3: AES key wrapped with RSA-OAEP (SHA-1)}. */
    private byte[] encryptToDevice(byte[] payload) throws Exception {
        KeyStore deviceKeys = KeyStore.getInstance("AndroidKeyStore");
        deviceKeys.load(null);
        PublicKey devicePublic = deviceKeys.getCertificate(BACKCHANNEL_ALIAS).getPublicKey();

        byte[] aesKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, devicePublic,
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));

        TlvMap envelope = new TlvMap();
        envelope.addEntry(1, gcm.doFinal(payload));
        envelope.addEntry(2, iv);
        envelope.addEntry(3, rsa.doFinal(aesKey));
        return envelope.pack();
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
