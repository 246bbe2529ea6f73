/*
 * Java peer through which Xamarin.Android code implements Lottie's
 * BaseKeyframeAnimation.AnimationListener. The static block registers n_onValueChanged with the
 * Mono runtime when the class loads, and construction activates the managed implementor. Every
 * onValueChanged call is then forwarded to native code.
 */
package mono.com.airbnb.lottie.animation.keyframe;

public class BaseKeyframeAnimation_AnimationListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation.AnimationListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onValueChanged:()V:GetOnValueChangedHandler:Com.Airbnb.Lottie.Animation.Keyframe.BaseKeyframeAnimation/IAnimationListenerInvoker, LottieView.Android\n" +
			"";
		// In the managed type name, '+' separates a nested type from its outer class, where the
		// Java class name uses an underscore instead.
		mono.android.Runtime.register ("Com.Airbnb.Lottie.Animation.Keyframe.BaseKeyframeAnimation+IAnimationListenerImplementor, LottieView.Android", BaseKeyframeAnimation_AnimationListenerImplementor.class, __md_methods);
	}


	public BaseKeyframeAnimation_AnimationListenerImplementor ()
	{
		super ();
		if (getClass () == BaseKeyframeAnimation_AnimationListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Airbnb.Lottie.Animation.Keyframe.BaseKeyframeAnimation+IAnimationListenerImplementor, LottieView.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onValueChanged ()
	{
		n_onValueChanged ();
	}

	private native void n_onValueChanged ();

	/**
	 * Objects added here stay reachable from the Java side until monodroidClearReferences empties
	 * the list.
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
