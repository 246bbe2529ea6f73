/*
 * View wrapper over a Lottie Android view: class loading registers its .NET type, and construction
 * forwards the context and SDK callback both to the Java superclass and to the .NET counterpart's
 * activation.
 */
package priterio;

public class LottieAnimationWrapper
	extends no.obmevo.lottieviewandroid.LottieViewAndroid
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("LottieView.Platforms.Android.LottieAnimationWrapper, LottieView", LottieAnimationWrapper.class, __md_methods);
	}


	public LottieAnimationWrapper (android.content.Context context, no.obmevo.lottieviewandroid.LottieSdkCallback callback)
	{
		super (context, callback);
		// The second string lists the .NET parameter types, colon-separated, in the same order as
		// the argument array: context first, then callback.
		if (getClass () == LottieAnimationWrapper.class)
			mono.android.TypeManager.Activate ("LottieView.Platforms.Android.LottieAnimationWrapper, LottieView", "Android.Content.Context, Mono.Android:NO.Obmevo.Lottieviewandroid.ILottieSdkCallback, LottieView.Android", this, new java.lang.Object[] { context, callback });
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
