package mono.com.sas;

import static org.junit.Assert.assertTrue;

import com.ralnoro.mkt.mobile.sdk.ads.DataTagParser_DataTag;

import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.sas.mkt.mobile.sdk.beacon.BeaconScanListenerImplementor;
import mono.com.sas.mkt.mobile.sdk.iam.BaseRootView_InAppActionListenerImplementor;

import org.junit.Test;

/** The .NET callable wrappers of the collector register their managed types and activate their peers. */
public class WrappersTest {

    @Test
    public void wrappersRegisterAndActivate() {
        Object[] wrappers = {new BeaconScanListenerImplementor(), new BaseRootView_InAppActionListenerImplementor(),
                new DataTagParser_DataTag()};
        assertTrue(Runtime.registered.contains("Com.Sas.Mkt.Mobile.Sdk.Beacon.IBeaconScanListenerImplementor, Sas.Android"));
        assertTrue(Runtime.registered.contains("Com.Sas.Mkt.Mobile.Sdk.Iam.BaseRootView+IInAppActionListenerImplementor, Sas.Android"));
        assertTrue(Runtime.registered.contains("Com.Sas.Mkt.Mobile.Sdk.Ads.DataTagParser+DataTag, Sas.Android"));
        for (Object wrapper : wrappers) {
            assertTrue(TypeManager.activated.contains(wrapper));
        }
    }
}
