/*
 * Runs device verification on an AsyncTask background thread and records progress and outcome
 * codes in DataStore. When a DeviceVerification is configured and Play is available, it fetches a
 * challenge from the backend and passes it to sendPlayIntegrityRequest, and handleGResp sends the
 * returned token back through requestDeviceVerification, setting the shared result and updating
 * the policy on success. When verification cannot run, a pre-init report carrying that status is
 * sent instead. onPostExecute passes a returned exception to onError or posts result to onSuccess;
 * if the Play callbacks have not yet run, result can still be PROC.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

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
import java.util.UUID;

import org.json.JSONObject;

public class DeviceVerificationTask extends AsyncTask<String, Integer, Exception> {

    /**
     * Status codes written through writeDvCode and to SNR, and passed to onSuccess; 10 and 11 are
     * shared by DV_NOT_DONE/PRE_REG_OK and DV_FAILED/PRE_REG_ERR, so a stored 10 or 11 must be
     * read with the path that wrote it.
     */
    static final int DV_DONE = 1;
    public static final int DV_NOT_CONFIGURED =2;
    private static final int DV_NO_PLAY = 3;
    private static final int DV_PLAY_CHECK_FAILED = 4;
    static final int DV_CHALL_ERR = 5;
    static final int DV_GOOGLE_ERR = 6;
    private static final int DV_VERIFY_ERR = 7;
    public static final int DV_NOT_DONE_POLICY = 8;
    public static final int DV_BE_FAILED = 9;
    public static final int DV_NOT_DONE = 10;

    public static final int DV_FAILED = 11;

    public static final int DV_BE_REVOKED = 42;
    private static final int INITIAL = 0;
    private static final int PRE_REG_OK = 10;
    private static final int PRE_REG_ERR = 11;

    public static final int DV_NOT_READY = 32;
    public static final int DV_TOO_OLD = 31;

    public static final int DV_NOT_SET = 30;

    /**
     * Set when the backend answers with CODE_FAILED_DO_RETRY.
     */
    public static final int DV_RETRY_PLEASE = 20;

    /**
     * Progress markers written before each network step: W_C and R_C before the first and retried
     * challenge send, W_G before the Play request, and W_V and R_V before the first and retried
     * verify send.
     */
    private static final int PROC = 19;
    private static final int W_C = 21;
    private static final int R_C = 22;
    private static final int W_G = 23;
    private static final int R_G = 24;
    private static final int W_V = 25;
    private static final int R_V = 26;


    private final DataStore dataStore;
    private final id.aera.sdk.DeviceVerification deviceVerification;

    private final Func1<Integer> onSuccess;
    private final Func1<AeraError> onError;

    private final CompatReport compatReport;
    private final String  initUrlSid;
    private final DPol dPol;
    private final Context context;
    private final String baseUrl;
    private final String sdkId;

    private final AeraInitializationMode aeraInitializationMode;

    private final UUID forceUID;

    /**
     * Matched by substring against an exception's toString to decide whether a failed Play request
     * is retried and how long to wait.
     */
    protected static final String NETWORK_ERROR_MESSAGE =  "Network error: unable to obtain integrity details";
    protected static final String TRANSIENT_ERROR_MESSAGE =  "There is a transient error on the calling device";

    /**
     * Starts at INITIAL (0); written by doInBackground and by the Play callbacks through
     * handleGResp, and read when onSuccess runs.
     */
    Integer result = INITIAL;

    private final Logger log = LoggerFactory.getLogger(getClass());

    public DeviceVerificationTask(final Context context,
                                 final DPol dPol,
                                  DataStore dataStore,
                                  final String baseUrl,
                                  final String sdkId,
                                  id.aera.sdk.DeviceVerification deviceVerification,
                                  final CompatReport compatReport, AeraInitializationMode aeraInitializationMode,
                                  UUID forceUID, Func1<Integer> onSuccess, Func1<AeraError> onError) {
        super();
        this.context = context;
        this.dPol = dPol;
        this.dataStore = dataStore;
        this.baseUrl = baseUrl;
        this.sdkId = sdkId;
        this.deviceVerification = deviceVerification;
        this.compatReport = compatReport;
        this.aeraInitializationMode = aeraInitializationMode;
        this.forceUID = forceUID;
        this.onSuccess = onSuccess;
        this.onError = onError;
        // The sid is fixed here for the challenge and pre-init reports, while
        // requestDeviceVerification reads dPol.getSid() again at verify time.
        this.initUrlSid = dPol.getSid();
    }



    /**
     * Returns the exception that should reach onError, or null so onSuccess gets the current
     * result.
     */
    @Override
    protected Exception doInBackground(final String... params) {
        long start = System.currentTimeMillis();
        final String urlBase = baseUrl;
        boolean needToDo = true;
        // Without a DeviceVerification the status is 2 and is not written through writeDvCode
        // here, unlike the Play-check outcomes 3 and 4 below.
        if(deviceVerification == null) {
            result = DV_NOT_CONFIGURED;
            needToDo = false;
        } else {

            try {
                if (deviceVerification.checkForPlay(context)) {
                    needToDo = true;
                } else {
                    result = DV_NO_PLAY;
                    needToDo = false;
                    dataStore.writeDvCode(result);
                }

            } catch (Exception e) {
                result = DV_PLAY_CHECK_FAILED;
                needToDo = false;
                dataStore.writeDvCode(result);
            }
        }

        // needToDo is false only when result is 2, 3 or 4, so with no sid those cases return here,
        // skip the pre-init report, and onSuccess receives that status.
        if(!Verify.hasLength(initUrlSid)) {
            // Without a sid only an untouched result goes on to the DV run
            if(result != INITIAL) return null;
        }

        // Reached only when checkForPlay returned true.
        if (needToDo) {
            log.debug("Starting DV ...");
            TlvMap payload = new TlvMap();

            if (Verify.hasLength(initUrlSid)) {
                payload.addEntry(TagDefs.TAG_REPORT_SID, initUrlSid.getBytes(StandardCharsets.UTF_8));
            }

            if (Verify.hasLength(sdkId)) {
                payload.addEntry(TagDefs.TAG_REPORT_SDKID, sdkId.getBytes(StandardCharsets.UTF_8));
            }

            if(aeraInitializationMode != null){
                payload.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
            }

            TlvMap preInitStruct = new TlvMap();
            // The challenge request pairs device info built with the sdkId and the packed payload
            // under TAG_ACTION_SN_CHALL.
            preInitStruct.addEntry(TagDefs.TAG_REPORT_DEV_INFO, SignHelper.getDeviceInfoStruct(context, sdkId, compatReport).pack());
            preInitStruct.addEntry(TagDefs.TAG_ACTION_SN_CHALL, payload.pack());

            SendResult sendResult;
            try {
                // Tries once more after a failed send, adding a retry count of 1 and marking R_C;
                // if both fail, DV_CHALL_ERR and the exception text are stored and the exception
                // goes to onError.
                dataStore.writeDvCode(W_C);
                sendResult = ReportUtil.submitEncryptedReportSync(urlBase, initUrlSid, preInitStruct);
            } catch (Exception e) {
                log.debug("Chall failed first", e);
                try {
                    preInitStruct.addEntry(TagDefs.TAG_REPORT_RETRY_CNT, 1);
                    dataStore.writeDvCode(R_C);
                    sendResult = ReportUtil.submitEncryptedReportSync(urlBase, initUrlSid, preInitStruct);
                } catch (Exception e1) {
                    log.debug("Chall failed second", e1);
                    result = DV_CHALL_ERR;
                    dataStore.write(DataStore.SNR, "" + result);
                    dataStore.write(DataStore.SNM, e1.toString());
                    dataStore.writeDvCode(result);
                    return e1;
                }

            }


            try {

                // Stores a base64 SHA-256 hash of the server certificate under CH, but only when a
                // certificate is present.
                if (sendResult.getServerCertificate() != null) {
                    final MessageDigest md = MessageDigest.getInstance("SHA256");
                    md.update(sendResult.getServerCertificate().getEncoded());
                    String digestEncoded;
                    digestEncoded = CommonUtil.base64encode(md.digest());
                    dataStore.write(DataStore.CH, digestEncoded);
                }

                final JSONObject jObj = new JSONObject(sendResult.getResultStr());
                log.debug("sendResult.getResultStr()" + sendResult.getResultStr());
                // "data" holds the base64 challenge; without it the task stores DV_CHALL_ERR with
                // "NoChallengeFromServer" and returns null, so onSuccess receives 5.
                if (jObj.has("data")) {

                    final byte[] challenge = CommonUtil.base64decode(jObj.getString("data"));

                    // PROC stays in result until a Play callback overwrites it.
                    result = PROC;
                    try {
                        dataStore.writeDvCode(W_G);
                        final long startGoogle = System.currentTimeMillis();
                        // Up to three Play attempts share one challenge and one startGoogle, so
                        // the reported timing covers every attempt and wait; a retry happens only
                        // when the error text names a network or transient error, and the last
                        // failure reports PlayFailed:n through submitDvError and stores
                        // DV_GOOGLE_ERR.
                        deviceVerification.sendPlayIntegrityRequest(context, challenge, new Func1<String>() {
                            @Override
                            public void apply(String resp) {

                                handleGResp(resp, challenge, startGoogle, 1);

                            }
                        }, new Func1<Exception>() {
                            @Override
                            public void apply(Exception e) {
                                log.debug("DV API call failure", e);
                                final String msg = e.toString();

                                if(msg.contains(NETWORK_ERROR_MESSAGE) || msg.contains(TRANSIENT_ERROR_MESSAGE)){
                                    log.info("Making second google call");
                                    try {
                                        // Waits 200 ms after a network error and 4000 ms after a
                                        // transient one; if both texts appear, the shorter network
                                        // wait wins, and the sleep runs on whichever thread
                                        // delivers the failure.
                                        Thread.sleep(msg.contains(NETWORK_ERROR_MESSAGE) ? 200: 4000);
                                    } catch (InterruptedException ex) {

                                    }
                                    deviceVerification.sendPlayIntegrityRequest(context, challenge, new Func1<String>() {
                                        @Override
                                        public void apply(String resp) {

                                            handleGResp(resp, challenge, startGoogle, 2);

                                        }
                                    }, new Func1<Exception>() {
                                        @Override
                                        public void apply(Exception e) {
                                            log.debug("Second DV API call failure", e);
                                            final String msg = e.toString();
                                            if(msg.contains(NETWORK_ERROR_MESSAGE) || msg.contains(TRANSIENT_ERROR_MESSAGE)) {
                                                log.info("Making third google call");
                                                try {
                                                    // The second wait is longer, 500 ms or 5000 ms.
                                                    Thread.sleep(msg.contains(NETWORK_ERROR_MESSAGE) ? 500: 5000);
                                                } catch (InterruptedException ex) {

                                                }
                                                deviceVerification.sendPlayIntegrityRequest(context, challenge, new Func1<String>() {
                                                    @Override
                                                    public void apply(String resp) {

                                                        handleGResp(resp, challenge, startGoogle, 3);

                                                    }
                                                }, new Func1<Exception>() {
                                                    @Override
                                                    public void apply(Exception e) {
                                                        log.debug("Last DV API call failure", e);
                                                        ReportUtil.submitDvError(context, initUrlSid,
                                                                sdkId, "DVTask:PlayFailed:3", e);

                                                        result = DV_GOOGLE_ERR;
                                                        dataStore.write(DataStore.SNR, "" + result);
                                                        dataStore.write(DataStore.SNM, e.toString());

                                                        dataStore.writeDvCode(result);
                                                    }
                                                });
                                            }  else {
                                                ReportUtil.submitDvError(context, initUrlSid,
                                                        sdkId, "DVTask:PlayFailed:2", e);

                                                result = DV_GOOGLE_ERR;

                                                dataStore.write(DataStore.SNR, "" + result);
                                                dataStore.write(DataStore.SNM, e.toString());

                                                dataStore.writeDvCode(result);
                                            }
                                        }
                                    });
                                } else {
                                    ReportUtil.submitDvError(context, initUrlSid,
                                            sdkId, "DVTask:PlayFailed:1", e);

                                    result = DV_GOOGLE_ERR;


                                    dataStore.write(DataStore.SNR, "" + result);
                                    dataStore.write(DataStore.SNM, e.toString());

                                    dataStore.writeDvCode(result);
                                }
                            }
                        });
                    } catch (Exception e) {

                        // A synchronous throw from sendPlayIntegrityRequest goes straight to
                        // onError, without any DV_GOOGLE_ERR being stored.
                        return e;
                    } finally {
                        // Measured from the start of doInBackground, and it logs result as it
                        // stands at this point, which is PROC unless a callback has already run.
                        log.debug("DV done in: " + (System.currentTimeMillis() - start) + "ms. Result: " + result);
                    }

                } else { // no data

                    result = DV_CHALL_ERR;
                    dataStore.write(DataStore.SNR, "" + result);
                    dataStore.write(DataStore.SNM, "NoChallengeFromServer");
                    dataStore.writeDvCode(result);
                }
            } catch (Exception original) {
                // Invalid JSON or a digest failure after the challenge send is stored as
                // DV_CHALL_ERR, and the exception goes to onError.
                log.debug("Failed", original);

                result = DV_CHALL_ERR;

                dataStore.write(DataStore.SNR, "" + result);
                dataStore.write(DataStore.SNM, original.toString());
                dataStore.writeDvCode(result);
                return original;
            }

            // The Play outcome arrives later through the callbacks; this null sends the current
            // result to onSuccess.
            return null;
        }

        // Pre-init report, reached only with a sid present and a status of 2, 3 or 4 in result.
        TlvMap preInitStruct = new TlvMap();

        if(Verify.hasLength(initUrlSid)) {
            preInitStruct.addEntry(TagDefs.TAG_REPORT_SID, initUrlSid.getBytes(StandardCharsets.UTF_8));
        }

        // The status is sent before result is replaced by PRE_REG_OK or PRE_REG_ERR, and SNM keeps
        // it as SN_STATUS_n.
        preInitStruct.addEntry(TagDefs.TAG_REPORT_SN_STATUS, result);

        if(aeraInitializationMode != null){
            preInitStruct.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
        }

        if(sdkId != null){
            preInitStruct.addEntry(TagDefs.TAG_REPORT_SDKID, sdkId);
        }

        TlvMap outer = new TlvMap();


        // Unlike the challenge request, device info here is built without the sdkId.
        outer.addEntry(TagDefs.TAG_REPORT_DEV_INFO, SignHelper.getDeviceInfoStruct(context, null, compatReport).pack());
        outer.addEntry(TagDefs.TAG_ACTION_PRE_INIT, preInitStruct.pack());

        dataStore.write(DataStore.SNM, "SN_STATUS_" + result);
        try {
            SendResult sendResult = ReportUtil.submitEncryptedReportSync(urlBase, initUrlSid, outer);
            log.debug("preInit:sendResult:" + sendResult.getResultStr());
            final MessageDigest md = MessageDigest.getInstance("SHA256");
            // Unlike the challenge path, there is no null check here, so a missing certificate
            // throws and the outcome becomes PRE_REG_ERR.
            md.update(sendResult.getServerCertificate().getEncoded());
            String digestEncoded = CommonUtil.base64encode(md.digest());
            dataStore.write(DataStore.CH, digestEncoded);
            // onSuccess then receives 10 or 11 in place of the 2/3/4 status that was reported.
            result = PRE_REG_OK;
        } catch (Exception e) {
            log.debug("Failed", e);
            result = PRE_REG_ERR;
        }
        dataStore.write(DataStore.SNR, result + "");

        dataStore.writeDvCode(result);

        return null;
    }

    /**
     * Sends the Play token back for verification and maps the backend reply to result, saving it
     * to SNR and through writeDvCode; any exception, including one from substring on a token
     * shorter than 10 characters, becomes DV_VERIFY_ERR.
     */
    private void handleGResp(String resp, byte[] challenge, long startGoogle, int googleAttemptNo) {
        try {
            log.debug("From Google: " + resp.substring(0, 10));
            final String DVResponse = requestDeviceVerification(baseUrl, dPol, sdkId, challenge, resp, forceUID, startGoogle);
            log.debug("DV response: " + DVResponse);

            final JSONObject jObj = new JSONObject(DVResponse);
            // With no "code" in the reply, result keeps its earlier value, usually PROC, and that
            // value is stored.
            if (jObj.has("code")) {
                int responseCode = jObj.getInt("code");
                // Success gives DV_DONE unless "pres" supplies another value, records the time of
                // this run in lastT, and applies policy updates.
                if (responseCode == DeviceVerification.CODE_OK) {
                    result = DV_DONE;
                    if (jObj.has("pres")) {
                        result = jObj.getInt("pres");
                    }
                    log.debug("DV OK, marking last done now: " + result);
                    dPol.setLastT(System.currentTimeMillis());
                    handleDvResponse(dPol, jObj);


                } else if(responseCode > 40) {
                    // Codes above 40 are kept: the retry code maps to DV_RETRY_PLEASE (20), and
                    // others are stored as-is, so 42 reads as DV_BE_REVOKED.
                    if(responseCode == DeviceVerification.CODE_FAILED_DO_RETRY) {
                        log.debug("DV RetryPlease");
                        result = DV_RETRY_PLEASE;
                    } else {
                        log.debug("DV ResponseCode: " + responseCode);
                        result = responseCode;
                    }


                } else {
                    // Any other non-OK code at or below 40 collapses to DV_BE_FAILED (9).
                    log.debug("DV NOK: " + responseCode);
                    result = DV_BE_FAILED;
                }
            }

            dataStore.write(DataStore.SNR, "" + result);

            dataStore.writeDvCode(result);

        } catch (Exception e) {
            log.debug("DV verification failure: " + e.toString());

            result = DV_VERIFY_ERR;

            dataStore.write(DataStore.SNR, "" + result);
            dataStore.write(DataStore.SNM, e.toString());

            dataStore.writeDvCode(result);

        }
    }


    @Override
    protected void onPreExecute() {

    }


    /**
     * Builds the SN_VERIFY TLV with the nonce, an optional forced UUID, the token, the sid and
     * sdkId when set, the counter, and the elapsed milliseconds since startDV, and sends it with
     * one retry; a second failure propagates to handleGResp.
     */
    private String requestDeviceVerification(final String baseUrl,
                                             final DPol pol,
                                             final String sdkId,
                                             byte[] challenge,
                                             String token,
                                             UUID uid,
                                             long startDV) throws Exception {


        final String sid = pol.getSid();

        // The counter passes through intValue before being widened to long, so only its int value
        // is sent.
        final long lastC = pol.getLastC().intValue();

        final TlvMap payload = new TlvMap();
        payload.addEntry(TagDefs.TAG_REPORT_SN_NONCE, challenge);
        if (uid != null)
            payload.addEntry(TagDefs.TAG_REPORT_SN_FORCE_UUID, uid.toString().getBytes(StandardCharsets.UTF_8));
        payload.addEntry(TagDefs.TAG_REPORT_SN_JWT, token.getBytes(StandardCharsets.UTF_8));
        if (Verify.hasLength(sid))
            payload.addEntry(TagDefs.TAG_REPORT_SID, sid.getBytes(StandardCharsets.UTF_8));
        if (Verify.hasLength(sdkId))
            payload.addEntry(TagDefs.TAG_REPORT_SDKID, sdkId.getBytes(StandardCharsets.UTF_8));
        payload.addEntry(TagDefs.TAG_REPORT_TRANS_COUNTER, lastC);
        payload.addEntry(TagDefs.TAG_REPORT_DV_TIMING, System.currentTimeMillis() - startDV);

        final TlvMap tlvMap = new TlvMap();
        tlvMap.addEntry(TagDefs.TAG_ACTION_SN_VERIFY, payload.pack());

        SendResult sendResult;
        try {
            dataStore.writeDvCode(W_V);
            sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, sid, tlvMap);

        }  catch (Exception e) {
            log.debug("Verify failed first", e);
            // The retry flag goes into the outer map, next to the packed verify payload.
            tlvMap.addEntry(TagDefs.TAG_REPORT_RETRY_CNT, 1);
            dataStore.writeDvCode(R_V);
            sendResult = ReportUtil.submitEncryptedReportSync(baseUrl, sid, tlvMap);
        }


        return sendResult.getResultStr();
    }

    /**
     * Copies poc and pot from a successful reply into the policy, then saves Poller.update's
     * output when it is not null; failures are logged and do not change result.
     */
    private boolean handleDvResponse(final DPol pol, final JSONObject jObj) {
        try {
            if (jObj.has("poc")) {
                final int polc = jObj.getInt("poc");
                pol.setPolC(polc);
            }
            if (jObj.has("pot")) {
                final long polt = jObj.getLong("pot");
                pol.setPolT(polt);
            }
            String temps = Poller.update(pol);
            if (temps != null) {
                dataStore.saveTemps(temps);
            }
            return true;
        } catch (Exception e) {
            log.debug("handleSNResponse failed: " + e.toString());
            return false;
        }
    }

    /**
     * Runs on the UI thread; an SdkUncheckedException passes its own error code, and any other
     * exception is wrapped as DV_REQUEST_ERROR.
     */
    @Override
    protected void onPostExecute(Exception e) {
        log.debug("onPostExecute:result: " + result);
        if (e != null) {
            if (e instanceof SdkUncheckedException) {
                onError.apply(((SdkUncheckedException) e).getCode());
            } else {
                onError.apply(new AeraError(
                        AeraErrorCode.DV_REQUEST_ERROR,
                        e.toString()
                ));
            }
        }
        else {
            // Posting defers onSuccess to a later turn of the current looper, and result is read
            // only when the Runnable runs, so a callback that finishes before then is reflected.
            new Handler().post(new Runnable() {
                public void run() {
                    onSuccess.apply(result);
                  }
            });
        }
    }
}
