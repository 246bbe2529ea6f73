/*
 * Stores a DPol as a base64 string wrapping a TLV-packed byte array, and decides from a DPol
 * whether a count or time threshold has been reached. load and update only add the base64 step
 * around loadBytes and updateBytes, which map fields to tags 1 to 7. doCheck reads the stored
 * limits and the last recorded count and time.
 */
package id.aera.sdk.util;

import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.core.DPol;

public class Poller {
    /**
     * Default time window in milliseconds, added to lastT in doCheck; 259200000 ms is 72 hours.
     */
    public final static long DV_POLT = 259200000L;
    public final static int DV_POLC = 3;
    private static Logger log = LoggerFactory.getLogger(Poller.class);

    /**
     * A null string yields a DPol with default limits and zeroed counters; otherwise the string is
     * base64-decoded and parsed by loadBytes.
     */
    public static DPol load(String temps) {
        if (temps == null) {
            DPol dPol = new DPol();
            dPol.setPolC(DV_POLC);
            dPol.setPolT(DV_POLT);
            dPol.setLastC(0);
            dPol.setLastT(0L);
            dPol.setApp(0);
            dPol.setAppNoBio(0);
            return dPol;
        } else {
            return loadBytes(CommonUtil.base64decode(temps));
        }
    }

    /**
     * Null data returns a DPol with no setter called. Tags 1 to 5 are read without a presence
     * check, while tags 6 and 7 are read only when present.
     */
    public static DPol loadBytes(byte[] data) {
        DPol dPol = new DPol();
        if (data == null) {
            return dPol;
        }
        TlvMap tlvMap = TlvMap.unpack(data);
        dPol.setPolT(TlvUtil.getLong(tlvMap.findAndRemoveEntry(1)));
        dPol.setPolC(TlvUtil.getIntegerFromTwo(tlvMap.findAndRemoveEntry(2)));
        dPol.setLastT(TlvUtil.getLong(tlvMap.findAndRemoveEntry(3)));
        dPol.setLastC(TlvUtil.getIntegerFromTwo(tlvMap.findAndRemoveEntry(4)));
        dPol.setSid(TlvUtil.getString(tlvMap.findAndRemoveEntry(5)));
        if (tlvMap.hasEntry(6))
            dPol.setApp(TlvUtil.getIntegerFromTwo(tlvMap.findAndRemoveEntry(6)));
        if (tlvMap.hasEntry(7))
            dPol.setAppNoBio(TlvUtil.getIntegerFromTwo(tlvMap.findAndRemoveEntry(7)));
        return dPol;
    }

    public static String update(DPol dPol) {
        return CommonUtil.base64encode(updateBytes(dPol));
    }

    /**
     * Fields that are null are left out, so loadBytes sees no entry for them. Tags 6 and 7 are
     * always written.
     */
    public static byte[] updateBytes(DPol dPol) {
        TlvMap tlvMap = new TlvMap();
        if (dPol.getPolT() != null)
            tlvMap.addEntry(1, dPol.getPolT());
        if (dPol.getPolC() != null)
            tlvMap.addEntry(2, TlvUtil.getLengthToTwo(dPol.getPolC()));
        if (dPol.getLastT() != null)
            tlvMap.addEntry(3, dPol.getLastT());
        if (dPol.getLastC() != null)
            tlvMap.addEntry(4, TlvUtil.getLengthToTwo(dPol.getLastC()));
        if (dPol.getSid() != null)
            tlvMap.addEntry(5, dPol.getSid());
        tlvMap.addEntry(6, TlvUtil.getLengthToTwo(dPol.getApp()));
        tlvMap.addEntry(7, TlvUtil.getLengthToTwo(dPol.getAppNoBio()));
        return tlvMap.pack();
    }

    /**
     * The count check comes first: with lastC 10 and polC 3, a transactionCount of 13 or more
     * returns true. The time check runs only when the count check did not fire. It needs the
     * current time to be strictly greater than lastT plus polT.
     */
    public static boolean doCheck(DPol dPol, long transactionCount) {
        if (dPol == null) {
            return false;
        }
        boolean result = false;
        if (dPol.getLastC() != null && dPol.getPolC() != null) {
            if (transactionCount >= dPol.getLastC() + dPol.getPolC()) {
                log.debug("doCheck:CNT: " + transactionCount + ", " + dPol.getLastC());
                result = true;
            }
        }
        if (!result) {
            long t = System.currentTimeMillis();
            if (dPol.getLastT() != null && dPol.getPolT() != null) {
                if (t > dPol.getLastT() + dPol.getPolT()) {
                    log.debug("doCheck:TIME");
                    result = true;
                }
            }
        }
        return result;
    }
}
