/*
 * Java-side peer of a managed .NET type. The static block registers the class with the Mono
 * runtime, the constructor activates the managed counterpart, and refList holds strong references
 * to Java objects so they stay reachable until cleared.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

public class DataTagParser_DataTag
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Sas.Mkt.Mobile.Sdk.Ads.DataTagParser+DataTag, Sas.Android", DataTagParser_DataTag.class, __md_methods);
	}


	public DataTagParser_DataTag ()
	{
		super ();
		// Activation runs only when the instance is exactly this class, so a subclass instance
		// skips it here.
		if (getClass () == DataTagParser_DataTag.class)
			mono.android.TypeManager.Activate ("Com.Sas.Mkt.Mobile.Sdk.Ads.DataTagParser+DataTag, Sas.Android", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference.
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
