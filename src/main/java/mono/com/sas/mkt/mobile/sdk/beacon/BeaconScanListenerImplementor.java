/*
 * Registers this listener class and its native method table with the mono.android runtime, and
 * activates a managed peer on construction. newBeaconInRange passes its arguments straight to the
 * native method. refList keeps the objects the runtime adds to it reachable.
 */
package mono.com.sas.mkt.mobile.sdk.beacon;

public class BeaconScanListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry gives the native method name, its JNI signature, and the
		// managed handler and type; the empty string ends the table.
		__md_methods = 
			"n_newBeaconInRange:(Ljava/lang/String;Lcom/ralnoro/mkt/mobile/sdk/beacon/Beacon;)V:GetNewBeaconInRange_Ljava_lang_String_Lcom_ralnoro_mkt_mobile_sdk_beacon_Beacon_Handler:Com.Sas.Mkt.Mobile.Sdk.Beacon.IBeaconScanListenerInvoker, Sas.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Sas.Mkt.Mobile.Sdk.Beacon.IBeaconScanListenerImplementor, Sas.Android", BeaconScanListenerImplementor.class, __md_methods);
	}
	
	
	public BeaconScanListenerImplementor ()
	{
		super ();
		// Activation runs only for an instance of exactly this class, not for a subclass.
		if (getClass () == BeaconScanListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Sas.Mkt.Mobile.Sdk.Beacon.IBeaconScanListenerImplementor, Sas.Android", "", this, new java.lang.Object[] {  });
		}
	}
	
	public void newBeaconInRange (java.lang.String p0, com.ralnoro.mkt.mobile.sdk.beacon.Beacon p1)
	{
		n_newBeaconInRange (p0, p1);
	}
	
	private native void n_newBeaconInRange (java.lang.String p0, com.ralnoro.mkt.mobile.sdk.beacon.Beacon p1);
	
	
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so a peer with none allocates nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
	
	
	private java.util.ArrayList refList;
}
