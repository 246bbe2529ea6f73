/*
 * Sends an encrypted friction-less report with no sid: device info built without an sdkId or
 * compatibility report, plus an empty TLV packed under TAG_ACTION_FRICTION_LESS. On a successful
 * send it logs the server reply and gives onSuccess the fixed string "HELLO" in place of the reply
 * body; a send failure's exception goes straight to onError.
 */
package id.aera.sdk.core;

import android.content.Context;

import id.aera.sdk.common.TlvMap;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.util.Map;

public class FrictionlessCheck {

    private static Logger log = LoggerFactory.getLogger(AeraServer.class);

    public void checkFriction(final Context context,
                      final String baseUrl,
                      final byte[] image,
                      final byte[] touchEvents,
                      final String json,
                      final Map<String,String> params, final Func1<String> onSuccess, final Func1<Exception> onError) {

        // Nothing is added to this map before it is packed, so the action entry carries an empty
        // structure.
        final TlvMap frictionlessTlv = new TlvMap();

        final TlvMap frictionServerStruct = SignHelper.getDeviceInfoStruct(context, null, null);

        final TlvMap frictionStruct = new TlvMap();
        frictionStruct.addEntry(TagDefs.TAG_REPORT_DEV_INFO, frictionServerStruct.pack());
        frictionStruct.addEntry(TagDefs.TAG_ACTION_FRICTION_LESS, frictionlessTlv.pack());

        ReportUtil.submitEncryptedReport(context, null, frictionStruct, new Func1<SendResult>() {
            @Override
            public void apply(SendResult sendResult) {
                log.debug("FrictionlessCheck:sendResult:" + sendResult.getResultStr());
                // The reply body only reaches the log, and callers always receive "HELLO".
                onSuccess.apply("HELLO");
            }
        }, new Func1<Exception>() {
            @Override
            public void apply(Exception e) {
                log.debug("Sending failed", e);
                onError.apply(e);
            }
        });
    }

}
