/*
 * Sends an encrypted app-PIN payload with the session id to the backend asynchronously, then turns
 * the reply into either signed bytes for onSuccess or a numeric code, with an optional cooldown,
 * for onError. The reply is JSON: "code" must be 0 and "data" must hold base64 that SdkTEE
 * decrypts into a TLV map, whose tag-10 entry must equal the caller's challenge before the PIN
 * response code is read. Local codes are 100 for no code, 101 for missing data or PIN code, 102
 * for any exception while handling, and 103 for a nonce mismatch or a send failure.
 */
package id.aera.sdk.core;

import android.content.Context;

import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONObject;

public class AppPinOnlineCheck {

    /**
     * Logs under AeraServer's logger, so these entries show up with that class's name.
     */
    private static Logger log = LoggerFactory.getLogger(AeraServer.class);

    public void check(final Context context,
               final String sid,
               final byte[] challenge,
               final byte[] encPayload, final Func1<byte[]> onSuccess, final Func2<Integer,Integer> onError) {

        log.debug("ponline:SID:" + sid);

        final TlvMap msg = new TlvMap();

        msg.addEntry(TagDefs.TAG_ACTION_APP_PIN, encPayload);
        msg.addEntry(TagDefs.TAG_REPORT_SID, sid);
        // The sid travels twice, inside the TLV and as the argument ReportUtil uses for sending,
        // and the result arrives later in one of the two callbacks below.
        ReportUtil.submitEncryptedReport(context, sid, msg, new Func1<SendResult>() {
            @Override
            public void apply(SendResult sendResult) {

                log.debug("ponline:sendResult:" + sendResult.getResultStr());
                String responseBodyStr = "";
                byte[] signed = null;
                try {
                  responseBodyStr = sendResult.getResultStr();

                    final JSONObject jObj = new JSONObject(responseBodyStr);
                    if (jObj.has("code")) {
                        final int code = jObj.getInt("code");

                        // A nonzero backend code is passed to onError unchanged, with no cooldown.
                        if(code != 0) {
                           onError.apply(code, null);
                        } else {
                            if (jObj.has("data")) {
                                final byte[] rsp = CommonUtil.base64decode(jObj.getString("data"));

                                SdkTEE tee = new SdkTEE();
                                // Decrypts the backend payload before any TLV parsing, so a
                                // decryption failure ends in the catch below as 102.
                                final byte[] decryptedRsp = tee.unsecurePayloadFromBackend(rsp);
                                final TlvMap retMap = TlvMap.unpack(decryptedRsp);
                                // The nonce entry is taken out of the map before the remaining
                                // entries are read, and it must match the challenge byte for byte.
                                final byte[] nonce = retMap.findAndRemoveEntry(10).getData();
                                if(Arrays.equals(challenge, nonce)) {

                                    if(retMap.hasEntry(TagDefs.TAG_PIN_RESP_CODE)) {
                                        // The server status code arrives as two bytes
                                        byte[] serverStatusCodeData = retMap.findEntry(TagDefs.TAG_PIN_RESP_CODE).getData();

                                        // The two bytes fill the low half of a big-endian int, so
                                        // 0x01 0x2C becomes 00 00 01 2C = 300, and the result is
                                        // always 0..65535; data shorter than two bytes throws and
                                        // is reported as 102.
                                        byte[] serverStatusCodeTmp = new byte[4];
                                        serverStatusCodeTmp[2] = serverStatusCodeData[0];
                                        serverStatusCodeTmp[3] = serverStatusCodeData[1];

                                        final int serverStatusCode = ByteBuffer.wrap(serverStatusCodeTmp).getInt();
                                        final Integer coolDownSeconds;

                                        // The cooldown is only meaningful alongside a nonzero
                                        // status; it stays null when the tag is absent.
                                        if(retMap.hasEntry(TagDefs.TAG_PIN_RESP_SECONDS)) {
                                            coolDownSeconds = TlvUtil.getLengthFromTwo(retMap.findEntry(TagDefs.TAG_PIN_RESP_SECONDS).getData());
                                        } else {
                                            coolDownSeconds = null;
                                        }

                                        if (serverStatusCode == 0) {
                                            // Status 0 is success, and tag 8 carries the signed
                                            // bytes; a missing entry throws here and is reported
                                            // as 102 instead of success.
                                            signed = retMap.findEntry(8).getData();
                                        } else {
                                            onError.apply(serverStatusCode, coolDownSeconds);
                                        }
                                    } else {
                                        // Code 101 here means the decrypted reply lacked a PIN
                                        // response code.
                                        onError.apply(101, null);
                                    }
                                } else {
                                    // A nonce mismatch uses 103, the same code as a send failure,
                                    // so callers cannot tell the two apart.
                                    onError.apply(103, null);
                                }
                            } else {

                                log.info("Protocol error: Ok but with no data: " + responseBodyStr);
                                onError.apply(101, null);
                            }
                        }

                    } else {
                        log.info("Failed with no code: " + responseBodyStr);
                        onError.apply(100, null);
                    }
                } catch (Exception ex) {
                    log.info(
                            "Failed to handle verifyResponse: " + ex
                    );
                    // Invalid JSON, bad base64 and TLV or decryption errors all end up here as
                    // 102.
                    onError.apply(102, null);
                }
                // onSuccess runs after the try block, so an exception thrown by the caller's
                // handler is not turned into a 102 error.
                if (signed != null) {
                    onSuccess.apply(signed);
                }
            }
        }, new Func1<Exception>() {
            @Override
            public void apply(Exception e) {
                log.debug("Sending failed", e);
                // Transport failures carry no cooldown and reuse code 103.
                onError.apply(103, null);
            }
        });
    }
}
