package id.aera.sdk.core;

import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class DPUtil {

    private static final Logger log = LoggerFactory.getLogger(DPUtil.class);

    public static boolean ready(final DataStore dataStore) {
        int code = getDvCode(dataStore);
        // Only codes 21 to 29 count as not ready; every other code, including the special DV_
        // constants, counts as ready.
        if (code <= 20 || code >= 30) { //codes 21-29 mean not ready
            return true;
        }
        return false;
    }

    /**
     * returns the dv code from dataStore with having a validity on it
     * this part is not synchronized, so concurrent reads/writes of the code are not guarded
     */
    public static int getDvCode(final DataStore dataStore) {
        Object[] rawData = dataStore.getDvCode();

        //nothing saved
        if(rawData[0] == null || rawData[1] == null) {
            return DeviceVerificationTask.DV_NOT_SET;
        }

        int savedCode = (int) rawData[0];
        // This code skips the age check and never expires.
        if(DeviceVerificationTask.DV_NOT_DONE_POLICY == savedCode) return DeviceVerificationTask.DV_NOT_DONE_POLICY;

        //check 2. item for time, old codes should be rejected
        long now = System.currentTimeMillis();
        long savedTime = ((long) rawData[1]);
        // The limit is 120000 ms: a code saved 121000 ms ago yields DV_TOO_OLD. A saved time in
        // the future gives a negative difference and counts as fresh.
        if( now - savedTime > 1000 * 60 * 2) {
            log.debug("T: "+now + ", saved: " + rawData[1] + ", diff" +(now - (long) rawData[1])
                    +", code: "+(int) rawData[0]);
            return DeviceVerificationTask.DV_TOO_OLD;
        } else {
            return (int) rawData[0];
        }
    }

}
