/*
 * Plain Java object standing for a .NET tracking type: loading the class registers it with the
 * runtime, and the no-argument constructor activates the .NET instance only when the object is
 * exactly this class.
 */
package tellalia;

public class AndroidPiwikSdk
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("PiwikSdk.AndroidPiwikSdk, PiwikSdk", AndroidPiwikSdk.class, __md_methods);
	}


	public AndroidPiwikSdk ()
	{
		super ();
		if (getClass () == AndroidPiwikSdk.class)
			mono.android.TypeManager.Activate ("PiwikSdk.AndroidPiwikSdk, PiwikSdk", "", this, new java.lang.Object[] {  });
	}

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
