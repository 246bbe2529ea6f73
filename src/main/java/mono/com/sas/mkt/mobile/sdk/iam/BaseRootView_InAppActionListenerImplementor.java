/*
 * Registers an in-app action listener with the mono.android runtime and activates a managed peer
 * when constructed. Both listener methods, action and dismiss, pass their arguments to native
 * methods that the registered table maps to managed handlers. Objects the runtime adds through
 * monodroidAddReference stay in refList until monodroidClearReferences empties it.
 */
package mono.com.sas.mkt.mobile.sdk.iam;

public class BaseRootView_InAppActionListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.ralnoro.mkt.mobile.sdk.iam.BaseRootView.InAppActionListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The table has two newline-ended entries, one per native method. Dismiss takes no
		// arguments, so its signature is ()V.
		__md_methods = 
			"n_onInAppMessageAction:(Lcom/ralnoro/mkt/mobile/sdk/iam/BaseRootView;Ljava/lang/String;Ljava/lang/String;)V:GetOnInAppMessageAction_Lcom_ralnoro_mkt_mobile_sdk_iam_BaseRootView_Ljava_lang_String_Ljava_lang_String_Handler:Com.Sas.Mkt.Mobile.Sdk.Iam.BaseRootView/IInAppActionListenerInvoker, Sas.Android\n" +
			"n_onInAppMessageDismiss:()V:GetOnInAppMessageDismissHandler:Com.Sas.Mkt.Mobile.Sdk.Iam.BaseRootView/IInAppActionListenerInvoker, Sas.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Sas.Mkt.Mobile.Sdk.Iam.BaseRootView+IInAppActionListenerImplementor, Sas.Android", BaseRootView_InAppActionListenerImplementor.class, __md_methods);
	}
	
	
	public BaseRootView_InAppActionListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation with an empty signature and no arguments.
		if (getClass () == BaseRootView_InAppActionListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Sas.Mkt.Mobile.Sdk.Iam.BaseRootView+IInAppActionListenerImplementor, Sas.Android", "", this, new java.lang.Object[] {  });
		}
	}
	
	public void onInAppMessageAction (com.ralnoro.mkt.mobile.sdk.iam.BaseRootView p0, java.lang.String p1, java.lang.String p2)
	{
		n_onInAppMessageAction (p0, p1, p2);
	}
	
	private native void n_onInAppMessageAction (com.ralnoro.mkt.mobile.sdk.iam.BaseRootView p0, java.lang.String p1, java.lang.String p2);
	
	public void onInAppMessageDismiss ()
	{
		n_onInAppMessageDismiss ();
	}
	
	private native void n_onInAppMessageDismiss ();
	
	
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	
	@Override
	public void monodroidClearReferences ()
	{
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
	
	
	private java.util.ArrayList refList;
}
