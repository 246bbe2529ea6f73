/*
 * Callback activity that registers its .NET type under an assembly-qualified name when the class
 * loads and activates the matching .NET instance on construction; the reference methods keep added
 * objects reachable until cleared.
 */
package obrivio;

public class WebAuthenticationCallbackActivity
	extends crc6468b6408a11370c2f.WebAuthenticatorCallbackActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("ObmevoApp.WebAuthenticationCallbackActivity, ObmevoApp", WebAuthenticationCallbackActivity.class, __md_methods);
	}


	public WebAuthenticationCallbackActivity ()
	{
		super ();
		// Only an exact instance activates here; for a subclass the comparison is false and this
		// constructor skips activation.
		if (getClass () == WebAuthenticationCallbackActivity.class)
			mono.android.TypeManager.Activate ("ObmevoApp.WebAuthenticationCallbackActivity, ObmevoApp", "", this, new java.lang.Object[] {  });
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
