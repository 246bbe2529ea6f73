/*
 * Implements only the Aera result interface: its single method notForMe forwards request code,
 * result code and Intent to a native method registered when the class loads, and the no-argument
 * constructor activates the .NET object for exact instances.
 */
package zalbebex;

public class SdkResult
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		id.aera.sdk.AeraSdkResult
{
/** @hide */
	public static final String __md_methods;
	static {
		// The table has one entry, matching the single native method below; its signature
		// (IILandroid/content/Intent;)V must match n_notForMe's parameters.
		__md_methods = 
			"n_notForMe:(IILandroid/content/Intent;)V:GetNotForMe_IILandroid_content_Intent_Handler:ID.Aera.Sdk.IAeraSdkResultInvoker, AeraFramework.Prod.Android\n" +
			"";
		mono.android.Runtime.register ("AeraFramework.SdkResult, AeraFramework.Prod", SdkResult.class, __md_methods);
	}


	public SdkResult ()
	{
		super ();
		if (getClass () == SdkResult.class)
			mono.android.TypeManager.Activate ("AeraFramework.SdkResult, AeraFramework.Prod", "", this, new java.lang.Object[] {  });
	}


	public void notForMe (int requestCode, int resultCode, android.content.Intent intent)
	{
		n_notForMe (requestCode, resultCode, intent);
	}

	private native void n_notForMe (int requestCode, int resultCode, android.content.Intent intent);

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
