/*
 * Java peer through which Xamarin.Android code implements Lottie's LottieTaskIdleListener. Loading
 * the class registers its native method with the Mono runtime, and the constructor activates the
 * matching managed object. onIdleChanged then hands each boolean straight to n_onIdleChanged.
 */
package mono.com.airbnb.lottie;

public class LottieTaskIdleListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.airbnb.lottie.LottieTaskIdleListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onIdleChanged:(Z)V:GetOnIdleChanged_ZHandler:Com.Airbnb.Lottie.ILottieTaskIdleListenerInvoker, LottieView.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Airbnb.Lottie.ILottieTaskIdleListenerImplementor, LottieView.Android", LottieTaskIdleListenerImplementor.class, __md_methods);
	}


	public LottieTaskIdleListenerImplementor ()
	{
		super ();
		// The class check skips activation for subclasses, which also run through this
		// constructor.
		if (getClass () == LottieTaskIdleListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Airbnb.Lottie.ILottieTaskIdleListenerImplementor, LottieView.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onIdleChanged (boolean p0)
	{
		n_onIdleChanged (p0);
	}

	private native void n_onIdleChanged (boolean p0);

	private java.util.ArrayList refList;

	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only when the first reference is added; clearing empties it but
		// keeps the list.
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
