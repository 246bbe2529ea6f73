/*
 * Runs one device-verification round on a background thread and reports the result on the main
 * thread. It first fetches a challenge from the server, then attests the device over that
 * challenge, either with a Play Integrity token from the injected id.aera.sdk.DeviceVerification
 * or with a hardware-backed key from SdkTEE. It submits the attestation back and turns the
 * server's JSON reply into a result code for onResult. getChallenge must run before
 * requestDeviceVerification in a round, because it fills certHash, which the verification request
 * then carries. A static timestamp shared by all instances throttles how often rounds may start,
 * and a successful reply updates DPol timing and polling state.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Poller;
import id.aera.sdk.util.Verify;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance drives one round: makeCall queues work on the instance's own single-thread
 * executor, so network calls and key generation stay off the caller's thread, and every outcome is
 * posted back through myHandler.
 */
public class DeviceVerification {

    /**
     * Server codes read from the "code" field. In a challenge reply, 1 and 5 end the round, 3
     * means Play only with no key-attestation fallback, and 4 forces key attestation. In a
     * verification reply, handleR treats 6 as success without a DPol update, 41 as retry and 42 as
     * revoked.
     */
    static final int CODE_OK = 0;
    static final int CODE_FAILED = 1;
    static final int CODE_PLAY_OR_FORGET_IT = 3;
    static final int CODE_KATT_OR_FORGET_IT = 4;
    static final int CODE_FORGET_IT = 5;
    static final int CODE_OK_DO_NOT_UPDATE_STATE = 6;
    static final int CODE_FAILED_DO_RETRY = 41;
    static final int CODE_FAILED_SDK_REVOKED = 42;

    private final Context context;
    /**
     * One worker thread, so makeCall work from this instance runs in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String baseUrl;
    private final String sdkId;
    private final DPol dPol;
    private final DataStore dataStore;
    private final String initUrlSid;
    private final Func1<Integer> onResult;
    private final CompatReport compatReport;
    /**
     * Bound to the main looper, so onResult is always invoked on the main thread, whichever thread
     * produced the result.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final id.aera.sdk.DeviceVerification deviceVerification;
    /**
     * Set by the first error callback of the first Play request so a repeated failure for that
     * attempt cannot start a second retry chain; it is never reset.
     */
    private boolean onErrReceived = false;
    private final AeraInitializationMode aeraInitializationMode;
    /**
     * When non-null, sent as TAG_REPORT_SN_FORCE_UUID in every verification request.
     */
    private final UUID forceUID;
    private final boolean hasPlay;
    /**
     * Sent as TAG_REPORT_REQ_CODE in each challenge request; this class keeps it at 1.
     */
    private int rc = 1;
    /**
     * SHA-256 of the server certificate seen by getChallenge; it starts null and is added to
     * verification requests only once set.
     */
    private byte[] certHash = null;
    /**
     * Static, so the throttle spans all instances; 0 means no call recorded.
     */
    private final static AtomicLong lastCallMillis = new AtomicLong(0);

    private static final Logger log = LoggerFactory.getLogger(DeviceVerification.class);


    public DeviceVerification(Context context, DPol dPol, DataStore dataStore, String baseUrl, String sdkId, id.aera.sdk.DeviceVerification deviceVerification,
                              CompatReport compatReport, AeraInitializationMode aeraInitializationMode, UUID forceUID,
                              byte[] certHash, boolean hasPlay,
                              Func1<Integer> onResult) {
        this.context = context;
        this.dPol = dPol;
        this.dataStore = dataStore;
        this.baseUrl = baseUrl;
        this.sdkId = sdkId;
        this.deviceVerification = deviceVerification;
        this.compatReport = compatReport;
        this.aeraInitializationMode = aeraInitializationMode;
        this.forceUID = forceUID;
        this.onResult = onResult;
        // The sid is captured once here for challenge requests and error reports, while
        // requestDeviceVerification rereads dPol.getSid() on each call.
        this.initUrlSid = dPol.getSid();
        this.hasPlay = hasPlay;
    }


    /**
     * Atomically swaps in the current time and allows a call when none was recorded or the last
     * was more than 15000 ms ago. The swap happens even when refused, so refusals restart the
     * window: previous 10000, now 22000 gives a diff of 12000 and false, and a call at 30000 then
     * sees 8000 and is refused too.
     */
    protected static boolean tryStartCall() {
        long now = System.currentTimeMillis();
        long previousMillis = lastCallMillis.getAndSet(now);
        if (previousMillis == 0) {
            log.debug("C2:0:true");
            return true;
        }
        long diff = now - previousMillis;
        if (diff > 15000) {
            log.debug("C2:" + diff + ":true");
            return true;
        }
        log.debug("C2:" + diff + ":false");
        return false;
    }


    /**
     * Resetting to 0 makes the next tryStartCall succeed immediately.
     */
    protected static void clearLastCall() {
        log.debug("C2:clear");
        lastCallMillis.set(0);
    }


    /**
     * Returns at once; the executor fetches a challenge and picks a path from its code and
     * hasPlay. Example: code 0 without Play gives kAttOnGErr true, so only key attestation runs.
     * Code 3 without Play still tries Play, because the key-only branch needs kAttOnGErr or code
     * 4.
     */
    public void makeCall() {
        executor.execute(() -> {
            Object[] res;
            final int code;
            final byte[] challenge;
            try {
                res = getChallenge(rc, hasPlay);
                code = (int) res[0];
                challenge = (byte[]) res[1];
            } catch (Exception e) {
                log.debug("Failed to get challenge", e);
                ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:ChallFailed", e);
                myHandler.post(() -> onResult.apply(CODE_FORGET_IT));
                return;
            }
            log.debug("Code: " + code);
            // Codes 1 and 5, or a reply without "data", end the round with DV_NOT_DONE; every
            // other code proceeds.
            if (code != CODE_FAILED && code != CODE_FORGET_IT && challenge != null) {
                // Only challenge code 3 forbids falling back to key attestation after Play errors.
                final boolean kAttOnGErr = (code != CODE_PLAY_OR_FORGET_IT);
                // Shared by all Play attempts, so the timing each one reports includes earlier
                // attempts and the sleeps between them.
                final long startGoogle = System.currentTimeMillis();
                if ((!hasPlay && kAttOnGErr) || code == CODE_KATT_OR_FORGET_IT) {
                    log.debug("Doing KAtt only");
                    doKAtt(challenge, null);
                } else {
                    deviceVerification.sendPlayIntegrityRequest(context, challenge,
                            new Func1<String>() {
                                @Override
                                public void apply(String googleResponse) {
                                    handleGResp(googleResponse, challenge, startGoogle, 1);
                                }
                            },
                            new Func1<Exception>() {
                                @Override
                                public void apply(Exception err) {
                                    log.debug("DV API call failure", err);
                                    if (onErrReceived) {
                                        log.debug("onErr already received");
                                        return;
                                    }
                                    onErrReceived = true;
                                    String errMsg = err.toString();
                                    // Only these two messages, matched as substrings of
                                    // err.toString(), count as retryable; any other error goes
                                    // straight to key attestation or the noKAtt report.
                                    if (errMsg.contains("Network error: unable to obtain integrity details") ||
                                            errMsg.contains("There is a transient error on the calling device")) {
                                        log.info("Making second google call");

                                        // Shorter wait for network errors, longer for transient device errors
                                        try {
                                            long delay = errMsg.contains("Network error: unable to obtain integrity details") ? 200 : 4000;
                                            // Sleeps on the thread that delivered the error
                                            // callback; an interrupt only cuts the wait short, and
                                            // the retry still runs.
                                            Thread.sleep(delay);
                                        } catch (InterruptedException ignored) {
                                        }

                                        // The second attempt reuses the same challenge and reports
                                        // attempt number 2 to handleGResp.
                                        deviceVerification.sendPlayIntegrityRequest(context, challenge,
                                                new Func1<String>() {
                                                    @Override
                                                    public void apply(String googleResponse) {
                                                        handleGResp(googleResponse, challenge, startGoogle, 2);
                                                    }
                                                },
                                                new Func1<Exception>() {
                                                    @Override
                                                    public void apply(Exception err) {
                                                        log.debug("Second DV API call failure", err);
                                                        String errMsg = err.toString();
                                                        // A third attempt is made only if the second error
                                                        // is also one of the two retryable messages, with
                                                        // longer waits of 500 or 5000 ms.
                                                        if (errMsg.contains("Network error: unable to obtain integrity details") ||
                                                                errMsg.contains("There is a transient error on the calling device")) {
                                                            log.info("Making third google call");
                                                            try {
                                                                long delay = errMsg.contains("Network error: unable to obtain integrity details") ? 500 : 5000;
                                                                Thread.sleep(delay);
                                                            } catch (InterruptedException ignored) {
                                                            }

                                                            deviceVerification.sendPlayIntegrityRequest(context, challenge,
                                                                    new Func1<String>() {
                                                                        @Override
                                                                        public void apply(String googleResponse) {
                                                                            handleGResp(googleResponse, challenge, startGoogle, 3);
                                                                        }
                                                                    },
                                                                    new Func1<Exception>() {
                                                                        @Override
                                                                        public void apply(Exception err) {
                                                                            log.debug("Last DV API call failure", err);
                                                                            if (kAttOnGErr) {
                                                                                // The errMsg forwarded here is the second failure's
                                                                                // text, captured from the enclosing callback, not
                                                                                // the third failure's.
                                                                                doKAtt(challenge, errMsg);
                                                                            } else {
                                                                                ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:PlayFailed:3:noKAtt", err);
                                                                                // Play-only rounds that fail post code 6 rather than
                                                                                // a failure code, after reporting the error.
                                                                                myHandler.post(() -> onResult.apply(CODE_OK_DO_NOT_UPDATE_STATE));
                                                                            }
                                                                        }
                                                                    });
                                                        } else if (kAttOnGErr) {
                                                            doKAtt(challenge, errMsg);
                                                        } else {
                                                            ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:PlayFailed:2:noKAtt", err);
                                                            myHandler.post(() -> onResult.apply(CODE_OK_DO_NOT_UPDATE_STATE));
                                                        }
                                                    }
                                                });
                                    } else if (kAttOnGErr) {
                                        doKAtt(challenge, errMsg);
                                    } else {
                                        // modern dV hard error, submit and forget it
                                        ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:PlayFailed:1:noKAtt", err);
                                        myHandler.post(() -> onResult.apply(CODE_OK_DO_NOT_UPDATE_STATE));
                                    }
                                }
                            });
                }
            } else {
                log.debug("Code " + code + ", not doing anything");
                // DV_NOT_DONE tells the caller no attestation was attempted in this round.
                myHandler.post(() -> onResult.apply(DeviceVerificationTask.DV_NOT_DONE));
            }
        });
    }

    /**
     * Submits the Play token with the challenge it was issued for. If handleR yields 4, a fresh
     * challenge is fetched and key attestation runs on it with "AeraCode:4" as the last-try
     * message; any other result is posted unchanged.
     */
    private void handleGResp(final String googleResponse, final byte[] challenge, final long startGoogle, int recursionCount) {
        try {
            // A null token or one shorter than 10 characters throws here, which the outer catch
            // turns into DV_FAILED.
            log.debug("From Google: " + googleResponse.substring(0, 10));
            String serverResponse = requestDeviceVerification(challenge, null, googleResponse, forceUID, startGoogle, null);
            final int pres = handleR(serverResponse);
            if (pres == CODE_KATT_OR_FORGET_IT) {
                try {
                    // The new challenge's code is not checked; its data goes straight to doKAtt,
                    // and doKAtt's own catch handles a null challenge.
                    Object[] res = getChallenge(rc, hasPlay);
                    int codeNested = (int) res[0];
                    doKAtt((byte[]) res[1], "AeraCode:" + pres);
                } catch (Exception err) {
                    ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:PlayFailed:KAttFailed", err);
                    myHandler.post(() -> onResult.apply(DeviceVerificationTask.DV_FAILED));
                }
            } else {
                myHandler.post(() -> onResult.apply(pres));
            }
        } catch (Exception err) {
            log.debug("DV verification failure: " + err.toString());
            myHandler.post(() -> onResult.apply(DeviceVerificationTask.DV_FAILED));
        }
    }

    /**
     * Generates an SdkTEE key bound to the sdkId bytes and the challenge, with the start time as
     * the first argument, and collects attestation data into rV. It then submits rV through the
     * key-attestation path of requestDeviceVerification. google, when non-null, is an earlier
     * failure text forwarded as the last-try message.
     */
    private void doKAtt(byte[] challenge, String google) {
        final long startKAtt = System.currentTimeMillis();
        try {
            TlvMap rV = new TlvMap();
            new SdkTEE().generateL3SignKey(String.valueOf(startKAtt), rV, sdkId.getBytes(StandardCharsets.UTF_8), challenge, 1);
            String pRes = requestDeviceVerification(challenge, rV, null, forceUID, startKAtt, google);
            final int result = handleR(pRes);
            myHandler.post(() -> onResult.apply(result));
        } catch (SdkUncheckedException err) {
            log.debug("doKAtt failed", err);
            ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:KAttFailed", err);
            myHandler.post(() -> onResult.apply(DeviceVerificationTask.DV_FAILED));
        } catch (Exception err) {
            log.debug("doKAtt failed", err);
            ReportUtil.submitDvError(context, initUrlSid, sdkId, "DV:KAttFailed", err);
            myHandler.post(() -> onResult.apply(DeviceVerificationTask.DV_FAILED));
        }
    }


    /**
     * Returns a two-element array: element 0 is the int code, or CODE_FAILED when the reply has no
     * "code"; element 1 is the base64-decoded "data", or null when absent. A send that fails
     * twice, or unparsable JSON, throws to the caller.
     */
    private Object[] getChallenge(int rcode, boolean hasGoogle) throws Exception {
        int code;
        log.debug("Starting modern DV ...");
        TlvMap chal = new TlvMap();
        if (Verify.hasLength(initUrlSid))
            chal.addEntry(TagDefs.TAG_REPORT_SID, initUrlSid.getBytes(StandardCharsets.UTF_8));
        if (Verify.hasLength(sdkId))
            chal.addEntry(TagDefs.TAG_REPORT_SDKID, sdkId.getBytes(StandardCharsets.UTF_8));
        if (aeraInitializationMode != null) {
            chal.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
        }
        // The cast selects the long overload of addEntry, matching how requestDeviceVerification
        // adds the same counter.
        chal.addEntry(TagDefs.TAG_REPORT_TRANS_COUNTER, (long) dPol.getLastC());
        chal.addEntry(TagDefs.TAG_REPORT_REQ_CODE, rcode);
        chal.addEntry(TagDefs.TAG_REPORT_HAS_PLAY, hasGoogle ? 1 : 0);

        // The check-in map is packed as one entry inside an outer map that also carries the packed
        // device info.
        TlvMap chal2 = new TlvMap();
        TlvMap ti = SignHelper.getDeviceInfoStruct(context, sdkId, compatReport);
        chal2.addEntry(TagDefs.TAG_REPORT_DEV_INFO, ti.pack());
        chal2.addEntry(TagDefs.TAG_ACTION_CHECK_IN, chal.pack());

        SendResult sendResult;
        try {
            sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, initUrlSid, chal2);
        } catch (Exception err) {
            log.debug("Chall failed first", err);
            try {
                // The same outer map is resent once with a retry count of 1 added; a second
                // failure propagates to makeCall.
                chal2.addEntry(TagDefs.TAG_REPORT_RETRY_CNT, 1);
                sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, initUrlSid, chal2);
            } catch (Exception err2) {
                log.debug("Chall failed second", err2);
                throw err2;
            }
        }
        Certificate certificate = sendResult.getServerCertificate();
        // A hashing or storage failure is only logged, leaving certHash as it was, so verification
        // requests then go out without the hash.
        if (certificate != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA256");
                md.update(certificate.getEncoded());
                certHash = md.digest();
                String certHashStr = CommonUtil.base64encode(certHash);
                // The hash is also persisted, base64-encoded, under DataStore.CH.
                dataStore.write(DataStore.CH, certHashStr);
            } catch (Exception e) {
                log.debug("CertHash failed", e);
            }
        }

        JSONObject o;
        try {
            o = new JSONObject(sendResult.getResultStr());
            log.debug("sendResult.getResultStr()" + sendResult.getResultStr());
            if (!o.has("code")) {
                return new Object[]{CODE_FAILED, null};
            } else {
                code = o.getInt("code");
            }
            if (!o.has("data")) {
                log.debug("Chall:NoData");
                return new Object[]{code, null};
            } else {
                byte[] chbytes = CommonUtil.base64decode(o.getString("data"));
                return new Object[]{code, chbytes};
            }
        } catch (Exception e) {
            log.debug("Failed", e);
            throw e;
        }
    }

    /**
     * rV takes precedence: when non-null, the request is a key-attestation verify even if google
     * is set. Otherwise, a non-null google sends the token as a JWT verify, and if both are null
     * an SdkUncheckedException is thrown. Returns the server's raw reply for handleR.
     */
    public String requestDeviceVerification(byte[] ch, TlvMap rV, String google, UUID keyId, long startDV, String lastTry) throws Exception {
        String sid = dPol.getSid();
        // The counter is read fresh from dPol, so it reflects any change since the challenge was
        // sent.
        long lastdv = dPol.getLastC();
        TlvMap tlvRequest = new TlvMap();
        tlvRequest.addEntry(TagDefs.TAG_REPORT_SN_NONCE, ch);
        if (keyId != null) {
            tlvRequest.addEntry(TagDefs.TAG_REPORT_SN_FORCE_UUID, keyId.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (Verify.hasLength(sid)) {
            tlvRequest.addEntry(TagDefs.TAG_REPORT_SID, sid.getBytes(StandardCharsets.UTF_8));
        }
        if (Verify.hasLength(sdkId)) {
            tlvRequest.addEntry(TagDefs.TAG_REPORT_SDKID, sdkId.getBytes(StandardCharsets.UTF_8));
        }
        tlvRequest.addEntry(TagDefs.TAG_REPORT_TRANS_COUNTER, lastdv);
        long nowstamp = System.currentTimeMillis();
        // Elapsed milliseconds since the attempt began, e.g. start 1000 and now 3500 sends 2500.
        tlvRequest.addEntry(TagDefs.TAG_REPORT_DV_TIMING, nowstamp - startDV);
        if (Verify.hasLength(lastTry)) {
            // 如果太长就后面就去掉
            if (lastTry.length() > 200) {
                lastTry = lastTry.substring(0, 200);
            }
            // Truncation counts UTF-16 characters, so the encoded UTF-8 bytes can exceed 200.
            tlvRequest.addEntry(TagDefs.TAG_REPORT_MESSAGE, lastTry.getBytes(StandardCharsets.UTF_8));
        }
        TlvMap req = new TlvMap();
        if (rV != null) {
            tlvRequest.addEntry(TagDefs.TAG_REPORT_KA, rV.pack());
            req.addEntry(TagDefs.TAG_ACTION_KA_VERIFY, tlvRequest.pack());
        } else if (google != null) {
            tlvRequest.addEntry(TagDefs.TAG_REPORT_SN_JWT, google.getBytes(StandardCharsets.UTF_8));
            req.addEntry(TagDefs.TAG_ACTION_SN_VERIFY, tlvRequest.pack());
        } else {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.DV_REQUEST_ERROR, "Missing k or g"));
        }
        TlvMap ti = SignHelper.getDeviceInfoStruct(context, sdkId, this.compatReport);
        req.addEntry(TagDefs.TAG_REPORT_DEV_INFO, ti.pack());
        // Present only after getChallenge has hashed a server certificate in this instance.
        if (this.certHash != null && this.certHash.length > 0) {
            req.addEntry(TagDefs.TAG_CERTIFICATE_HASH, this.certHash);
        }
        SendResult sendResult;
        try {
            sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, sid, req);
        } catch (Exception err) {
            log.debug("Verify failed first", err);
            // One resend with a retry count on the outer map; a second failure propagates to the
            // caller's catch.
            req.addEntry(TagDefs.TAG_REPORT_RETRY_CNT, 1);
            sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, sid, req);
        }
        return sendResult.getResultStr();
    }

    /**
     * Starts at DV_FAILED, which is returned for a missing code, any unlisted code or unparsable
     * JSON. Codes 0 and 6 return the "pres" field, or 1 when absent: {"code":6} returns 1 with no
     * state change. 41 maps to DV_RETRY_PLEASE and 42 to DV_BE_REVOKED.
     */
    private int handleR(String res) {
        JSONObject o;
        int pres = DeviceVerificationTask.DV_FAILED;
        try {
            log.debug("DV response: " + res);
            o = new JSONObject(res);
            if (o.has("code")) {
                int code = o.getInt("code");
                if (code == CODE_OK || code == CODE_OK_DO_NOT_UPDATE_STATE) {
                    if (o.has("pres")) {
                        pres = o.getInt("pres");
                    } else {
                        pres = 1;
                    }
                    if (code == CODE_OK) {
                        log.debug("DV OK, marking last done now: " + pres);
                        // Only code 0 records the time of the last verification and applies the
                        // server's polling values.
                        this.dPol.setLastT(System.currentTimeMillis());
                        handleDvResponse(dPol, o);
                    } else {
                        log.debug("DV OK, but not updating internal state. Result: " + pres);
                    }
                } else if (code == CODE_FAILED_DO_RETRY) {
                    log.debug("DV RetryPlease");
                    pres = DeviceVerificationTask.DV_RETRY_PLEASE;
                } else if (code == CODE_FAILED_SDK_REVOKED) {
                    pres = DeviceVerificationTask.DV_BE_REVOKED;
                } else {
                    log.debug("DV NOK: " + code);
                }
            }
        } catch (JSONException e) {
            log.debug("R jsonEx: " + e.toString());
        }
        return pres;
    }

    /**
     * Copies the optional "poc" (int) and "pot" (long) into DPol, then lets Poller.update derive a
     * temps string, which is saved when non-null. Any exception, including one from saving, is
     * logged and yields false; handleR ignores the return value.
     */
    private boolean handleDvResponse(DPol dPol, JSONObject data) {
        try {
            if (data.has("poc")) {
                int newPc = data.getInt("poc");
                dPol.setPolC(newPc);
            }
            if (data.has("pot")) {
                long newPt = data.getLong("pot");
                dPol.setPolT(newPt);
            }
            String temps = Poller.update(dPol);
            if (temps != null) {
                dataStore.saveTemps(temps);
            }
            return true;
        } catch (Exception e) {
            log.debug("handleSNResponse failed: " + e.toString());
            return false;
        }
    }
}
