/*
 * Single-argument function callback from the Aera SDK core whose apply call is forwarded to a
 * native method bound to .NET code through the registration made when the class loads.
 */
package zalbebex;

public class ErrorFunc
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		id.aera.sdk.core.Func1
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_apply:(Ljava/lang/Object;)V:GetApply_Ljava_lang_Object_Handler:ID.Aera.Sdk.Core.IFunc1Invoker, AeraFramework.Prod.Android\n" +
			"";
		mono.android.Runtime.register ("AeraFramework.ErrorFunc, AeraFramework.Prod", ErrorFunc.class, __md_methods);
	}


	public ErrorFunc ()
	{
		super ();
		if (getClass () == ErrorFunc.class)
			mono.android.TypeManager.Activate ("AeraFramework.ErrorFunc, AeraFramework.Prod", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The value arrives as a plain Object with no cast or check, so any type, or null, is passed
	 * to the native side as is.
	 */
	public void apply (java.lang.Object value)
	{
		n_apply (value);
	}

	private native void n_apply (java.lang.Object value);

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
