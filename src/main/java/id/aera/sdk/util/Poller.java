package id.aera.sdk.util;

import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.core.DPol;

public class Poller {
    public final static long DV_POLT = 259200000L;
    public final static int DV_POLC = 3;
    private static Logger log = LoggerFactory.getLogger(Poller.class);

    public static DPol load(String pPoll) {
        if (pPoll == null) {
            DPol v = new DPol();
            v.setPolC(DV_POLC);
            v.setPolT(DV_POLT);
            v.setLastC(0);
            v.setLastT(0L);
            v.setApp(0);
            v.setAppNoBio(0);
            return v;
        } else {
            return loadBytes(CommonUtil.base64decode(pPoll));
        }
    }

    public static DPol loadBytes(byte[] pPoll) {
        DPol o = new DPol();
        if (pPoll == null) {
            return o;
        }
        TlvMap ll = TlvMap.unpack(pPoll);
        o.setPolT(TlvUtil.getLong(ll.findAndRemoveEntry(1)));
        o.setPolC(TlvUtil.getIntegerFromTwo(ll.findAndRemoveEntry(2)));
        o.setLastT(TlvUtil.getLong(ll.findAndRemoveEntry(3)));
        o.setLastC(TlvUtil.getIntegerFromTwo(ll.findAndRemoveEntry(4)));
        o.setSid(TlvUtil.getString(ll.findAndRemoveEntry(5)));
        if (ll.hasEntry(6))
            o.setApp(TlvUtil.getIntegerFromTwo(ll.findAndRemoveEntry(6)));
        if (ll.hasEntry(7))
            o.setAppNoBio(TlvUtil.getIntegerFromTwo(ll.findAndRemoveEntry(7)));
        return o;
    }

    public static String update(DPol pP) {
        return CommonUtil.base64encode(updateBytes(pP));
    }

    public static byte[] updateBytes(DPol pP) {
        TlvMap m = new TlvMap();
        if (pP.getPolT() != null)
            m.addEntry(1, pP.getPolT());
        if (pP.getPolC() != null)
            m.addEntry(2, TlvUtil.getLengthToTwo(pP.getPolC()));
        if (pP.getLastT() != null)
            m.addEntry(3, pP.getLastT());
        if (pP.getLastC() != null)
            m.addEntry(4, TlvUtil.getLengthToTwo(pP.getLastC()));
        if (pP.getSid() != null)
            m.addEntry(5, pP.getSid());
        m.addEntry(6, TlvUtil.getLengthToTwo(pP.getApp()));
        m.addEntry(7, TlvUtil.getLengthToTwo(pP.getAppNoBio()));
        return m.pack();
    }

    public static boolean doCheck(DPol pP, long pCnt) {
        if (pP == null) {
            return false;
        }
        boolean result = false;
        if (pP.getLastC() != null && pP.getPolC() != null) {
            if (pCnt >= pP.getLastC() + pP.getPolC()) {
                log.debug("doCheck:CNT: " + pCnt + ", " + pP.getLastC());
                result = true;
            }
        }
        if (!result) {
            long t = System.currentTimeMillis();
            if (pP.getLastT() != null && pP.getPolT() != null) {
                if (t > pP.getLastT() + pP.getPolT()) {
                    log.debug("doCheck:TIME");
                    result = true;
                }
            }
        }
        return result;
    }
}
