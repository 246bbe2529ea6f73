/*
 * Builds and sends the SDK's error reports. Each report is a TLV map holding the packed
 * device-information struct, plus a packed error struct under a tag that names the kind of
 * failure. The error struct carries a tracking token, the optional initialization mode, a
 * description and the stack trace of any exception. The outer map is packed, encrypted by
 * MsgEncUtil, Base64-encoded and posted as a one-field JSON object, either asynchronously with
 * callbacks or synchronously. Which report URL is used depends on the production flag.
 */
package id.aera.sdk.core;

import android.content.Context;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.http.SdkBinaryComm;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class ReportUtil {

    public static final int COMPAT_FAIL = 701;
    public static final int UNHAPPY_1 = 703;
    public static final int UNHAPPY_2 = 704;
    public static final int UNHAPPY_3 = 705;
    public static final int UNHAPPY_4 = 706;
    public static final int UNHAPPY_5 = 707;

    static Logger log = LoggerFactory.getLogger(ReportUtil.class);

    private ReportUtil() {

    }

    /**
     * Reports a compatibility failure with aeraError.toString() as the description, so aeraError
     * must not be null. No tracking token is added to the struct or sent, and device info uses the
     * given compatReport. Results are only logged.
     */
    static void submitCompatError(Context ctx, AeraInitializationMode aeraInitializationMode, CompatReport compatReport, AeraError aeraError, Throwable t) {
        TlvMap errorReportStruct = new TlvMap();
        if (aeraInitializationMode != null) {
            errorReportStruct.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
        }
        addMessage(errorReportStruct, 0, aeraError.toString(), t);
        TlvMap tlvMapUnencrypted = SignHelper.getDeviceInfoStruct(ctx, null, compatReport);
        TlvMap tlvMap = new TlvMap();
        tlvMap.addEntry(TagDefs.TAG_REPORT_DEV_INFO, tlvMapUnencrypted.pack());
        tlvMap.addEntry(TagDefs.TAG_ACTION_COMPAT_FAIL, errorReportStruct.pack());
        // The String overload is called directly, so the URL is passed on without the Context
        // overload's null check.
        String reportUrl = getReportUrl(ctx);
        submitEncryptedReport(reportUrl, null, tlvMap, new Func1<SendResult>() {
            @Override
            public void apply(SendResult param) {
                log.debug("submitCompatError:sendResult:" + param.getResultStr());
            }
        }, new Func1<Exception>() {
            @Override
            public void apply(Exception param) {
                log.debug("Sending failed", param);
            }
        });
    }

    /**
     * The three entry points differ only in the action tag; init errors also record the mode and
     * send no usage token.
     */
    static void submitInitError(Context ctx, String initToken, AeraInitializationMode aeraInitializationMode, String description, Exception e) {
        submitError(TagDefs.TAG_ACTION_INIT_FAIL, ctx, initToken, null, description, e, aeraInitializationMode);
    }


    static void submitUsageError(Context context, String trackingToken, String usageToken, String description, Exception e) {
        submitError(TagDefs.TAG_ACTION_USE_FAIL, context, trackingToken, usageToken, description, e, null);
    }

    static void submitDvError(Context context, String trackingToken, String usageToken, String description, Exception e) {
        submitError(TagDefs.TAG_ACTION_DV_FAIL, context, trackingToken, usageToken, description, e, null);
    }

    private static void submitError(int tag, Context context, String trackingToken, String usageToken, final String description, Exception e, AeraInitializationMode aeraInitializationMode) {
        log.debug("Sending errorReport");
        TlvMap errorReportStruct = new TlvMap();
        // A null tracking token becomes a fixed constant, so the struct always has a
        // TAG_REPORT_SID entry and the request always carries a token.
        if (trackingToken == null) {
            trackingToken = "0dc42f71-4c25-4ebf-b3b9-8537d59bf089";
        }
        errorReportStruct.addEntry(TagDefs.TAG_REPORT_SID, trackingToken.getBytes(StandardCharsets.UTF_8));
        if (aeraInitializationMode != null) {
            errorReportStruct.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
        }
        // Error code 0 means no TAG_REPORT_CODE entry is written; every caller in this class
        // passes 0.
        addMessage(errorReportStruct, 0, description, e);
        // Device info includes the usage token, which may be null, and a compat report that
        // SdkImplementation builds for this context.
        TlvMap tlvMapUnencrypted = SignHelper.getDeviceInfoStruct(context, usageToken, SdkImplementation.getCompatReport(context));
        TlvMap tlvMap = new TlvMap();
        tlvMap.addEntry(TagDefs.TAG_REPORT_DEV_INFO, tlvMapUnencrypted.pack());
        tlvMap.addEntry(tag, errorReportStruct.pack());
        // The start time is captured before sending so both callbacks can log the elapsed
        // milliseconds.
        final long start = System.currentTimeMillis();
        String reportUrl = getReportUrl(context);
        submitEncryptedReport(reportUrl, trackingToken, tlvMap, new Func1<SendResult>() {
            @Override
            public void apply(SendResult r) {
                log.debug("DONE IN: " + (System.currentTimeMillis() - start) + " ms. Response: " + r.getResultStr());
            }
        }, new Func1<Exception>() {
            @Override
            public void apply(Exception e) {
                log.debug("Sending failed: " + (System.currentTimeMillis() - start), e);
            }
        });
    }

    /**
     * Adds code, message and stack-trace entries where present. A null struct is a no-op, and any
     * exception while adding is swallowed, keeping whatever entries were already added.
     */
    private static void addMessage(TlvMap errorReportStruct, int errorCode, String description, Throwable e) {
        if (errorReportStruct == null) {
            return;
        }
        try {
            if (errorCode > 0) {
                errorReportStruct.addEntry(TagDefs.TAG_REPORT_CODE, TlvUtil.getLengthToTwo(errorCode));
            }
            if (description != null && Verify.hasLength(description)) {
                errorReportStruct.addEntry(TagDefs.TAG_REPORT_MESSAGE, description.getBytes(StandardCharsets.UTF_8));
            }
            if (e != null) {
                // The full printed stack trace, causes included, is stored as UTF-8 text.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                errorReportStruct.addEntry(TagDefs.TAG_REPORT_EXCEPTION, errors.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the String overload, this checks for a missing report URL and reports it through
     * errorCb instead of posting.
     */
    static void submitEncryptedReport(Context context, String trackingToken, TlvMap tlVs, final Func1<SendResult> successCb, Func1<Exception> errorCb) {
        String reportUrl = getReportUrl(context);
        if (reportUrl == null) {
            errorCb.apply(new Exception("HostURL not set"));
            return;
        }
        submitEncryptedReport(reportUrl, trackingToken, tlVs, successCb, errorCb);
    }

    static void submitEncryptedReport(String reportUrl, String trackingToken, TlvMap tlVs, final Func1<SendResult> successCb, Func1<Exception> errorCb) {
        // A null map sends nothing and calls neither callback.
        if (tlVs == null) {
            return;
        }
        String encReport;
        try {
            byte[] encryptedReport = new MsgEncUtil().securePayload(tlVs.pack());
            encReport = CommonUtil.base64encode(encryptedReport);
        } catch (Exception e) {
            // If encryption or encoding fails, the report field carries this plain error text
            // instead, so a request is still sent.
            encReport = "Failed to create EncryptedReport: " + e.toString();
        }
        // Base64 output contains no quotes or backslashes, so it can be placed in the JSON string
        // unescaped.
        String jsonPayload = "{\"report\":\"" + encReport + "\"}";
        AeraServer2 server = new AeraServer2();
        server.postData(reportUrl, jsonPayload, trackingToken, successCb, errorCb);
    }

    /**
     * Blocking variant: returns the server's SendResult, or null for a null map, and lets
     * exceptions from sendJson reach the caller.
     */
    static SendResult submitEncryptedReportSync(String reportUrl, String trackingToken, TlvMap tlVs) throws Exception {
        if (tlVs == null) {
            return null;
        }
        String encReport;
        try {
            byte[] encryptedReport = new MsgEncUtil().securePayload(tlVs.pack());
            encReport = CommonUtil.base64encode(encryptedReport);
        } catch (Exception e) {
            encReport = "Failed to create EncryptedReport: " + e.toString();
        }
        String jsonPayload = "{\"report\":\"" + encReport + "\"}";
        SdkBinaryComm comm = new SdkBinaryComm();
        return comm.sendJson(reportUrl, jsonPayload, null, trackingToken);
    }

    /**
     * Production builds use a fixed endpoint; other builds read the URL stored under the key "u"
     * in KeyValueDataStore.
     */
    protected static String getReportUrl(Context context) {
        if (SdkImplementation.prod) {
            return "https://api.sdkvendor.example/identitymodule/signatures/sdk/report";
        } else {
            KeyValueDataStore keyValueDataStore = new KeyValueDataStore(context);
            return keyValueDataStore.readString("u");
        }
    }

}
