/*
 * Java peer for a managed device-verification type: each public call passes straight to a native
 * method that the Mono runtime binds to managed code. The static block registers those bindings
 * when the class loads, the constructor activates the managed counterpart, and the reference list
 * keeps Java objects reachable for the managed side.
 */
package zalbebex;

public class IntegrityDeviceVerification
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		id.aera.sdk.DeviceVerification
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives a native method name, its JNI signature, a handler
		// name and the managed invoker type; register uses this text to bind the n_ methods.
		__md_methods = 
			"n_checkForPlay:(Landroid/content/Context;)Z:GetCheckForPlay_Landroid_content_Context_Handler:ID.Aera.Sdk.IDeviceVerificationInvoker, AeraFramework.Prod.Android\n" +
			"n_sendPlayIntegrityRequest:(Landroid/content/Context;[BLid/aera/sdk/core/Func1;Lid/aera/sdk/core/Func1;)V:GetSendPlayIntegrityRequest_Landroid_content_Context_arrayBLid_aera_sdk_core_Func1_Lid_aera_sdk_core_Func1_Handler:ID.Aera.Sdk.IDeviceVerificationInvoker, AeraFramework.Prod.Android\n" +
			"";
		mono.android.Runtime.register ("AeraFramework.IntegrityDeviceVerification, AeraFramework.Prod", IntegrityDeviceVerification.class, __md_methods);
	}


	public IntegrityDeviceVerification ()
	{
		super ();
		// The class check skips activation when a subclass is being constructed.
		if (getClass () == IntegrityDeviceVerification.class)
			mono.android.TypeManager.Activate ("AeraFramework.IntegrityDeviceVerification, AeraFramework.Prod", "", this, new java.lang.Object[] {  });
	}


	public boolean checkForPlay (android.content.Context context)
	{
		return n_checkForPlay (context);
	}

	private native boolean n_checkForPlay (android.content.Context context);


	public void sendPlayIntegrityRequest (android.content.Context context, byte[] nonceSourceBytes, id.aera.sdk.core.Func1 onSuccess, id.aera.sdk.core.Func1 onFailure)
	{
		n_sendPlayIntegrityRequest (context, nonceSourceBytes, onSuccess, onFailure);
	}

	private native void n_sendPlayIntegrityRequest (android.content.Context context, byte[] nonceSourceBytes, id.aera.sdk.core.Func1 onSuccess, id.aera.sdk.core.Func1 onFailure);

	/**
	 * Created on the first add and emptied, not discarded, by clear; while objects sit here they
	 * stay strongly reachable from Java.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
