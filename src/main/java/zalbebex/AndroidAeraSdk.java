/*
 * Listener that receives Aera SDK initialization, signing and result callbacks and hands each to
 * .NET code. Every Aera callback method passes its arguments unchanged to a private native method
 * of the same name with an n_ prefix. The static block lists those native methods in a
 * newline-separated table and registers it with the runtime when the class loads, so the table
 * must name each native method with its exact JNI signature. Construction then activates the
 * matching .NET object.
 */
package zalbebex;

public class AndroidAeraSdk
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		id.aera.sdk.AeraSdkInitializationResult,
		id.aera.sdk.AeraSdkResult,
		id.aera.sdk.AeraSdkSigningResult
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry reads native name, JNI signature, handler getter name and invoker type with
		// assembly, separated by colons; for example the notForMe signature
		// (IILandroid/content/Intent;)V means two ints and an Intent, returning void.
		__md_methods = 
			"n_onInitializationCancel:()V:GetOnInitializationCancelHandler:ID.Aera.Sdk.IAeraSdkInitializationResultInvoker, AeraFramework.Prod.Android\n" +
			"n_onInitializationFailure:(Lid/aera/sdk/AeraError;)V:GetOnInitializationFailure_Lid_aera_sdk_AeraError_Handler:ID.Aera.Sdk.IAeraSdkInitializationResultInvoker, AeraFramework.Prod.Android\n" +
			"n_onInitializationSuccess:(Ljava/lang/String;)V:GetOnInitializationSuccess_Ljava_lang_String_Handler:ID.Aera.Sdk.IAeraSdkInitializationResultInvoker, AeraFramework.Prod.Android\n" +
			"n_notForMe:(IILandroid/content/Intent;)V:GetNotForMe_IILandroid_content_Intent_Handler:ID.Aera.Sdk.IAeraSdkResultInvoker, AeraFramework.Prod.Android\n" +
			"n_onSigningCancel:()V:GetOnSigningCancelHandler:ID.Aera.Sdk.IAeraSdkSigningResultInvoker, AeraFramework.Prod.Android\n" +
			"n_onSigningFailure:(Lid/aera/sdk/AeraError;)V:GetOnSigningFailure_Lid_aera_sdk_AeraError_Handler:ID.Aera.Sdk.IAeraSdkSigningResultInvoker, AeraFramework.Prod.Android\n" +
			"n_onSigningSuccess:(Lid/aera/sdk/SignResult;)V:GetOnSigningSuccess_Lid_aera_sdk_SignResult_Handler:ID.Aera.Sdk.IAeraSdkSigningResultInvoker, AeraFramework.Prod.Android\n" +
			"";
		mono.android.Runtime.register ("AeraFramework.AndroidAeraSdk, AeraFramework.Prod", AndroidAeraSdk.class, __md_methods);
	}


	public AndroidAeraSdk ()
	{
		super ();
		if (getClass () == AndroidAeraSdk.class)
			mono.android.TypeManager.Activate ("AeraFramework.AndroidAeraSdk, AeraFramework.Prod", "", this, new java.lang.Object[] {  });
	}


	public void onInitializationCancel ()
	{
		n_onInitializationCancel ();
	}

	private native void n_onInitializationCancel ();


	public void onInitializationFailure (id.aera.sdk.AeraError error)
	{
		n_onInitializationFailure (error);
	}

	private native void n_onInitializationFailure (id.aera.sdk.AeraError error);


	public void onInitializationSuccess (java.lang.String value)
	{
		n_onInitializationSuccess (value);
	}

	private native void n_onInitializationSuccess (java.lang.String value);


	/**
	 * Forwards the request code, result code and Intent unchanged; no filtering happens on the
	 * Java side.
	 */
	public void notForMe (int requestCode, int resultCode, android.content.Intent intent)
	{
		n_notForMe (requestCode, resultCode, intent);
	}

	private native void n_notForMe (int requestCode, int resultCode, android.content.Intent intent);


	public void onSigningCancel ()
	{
		n_onSigningCancel ();
	}

	private native void n_onSigningCancel ();


	public void onSigningFailure (id.aera.sdk.AeraError error)
	{
		n_onSigningFailure (error);
	}

	private native void n_onSigningFailure (id.aera.sdk.AeraError error);


	public void onSigningSuccess (id.aera.sdk.SignResult result)
	{
		n_onSigningSuccess (result);
	}

	private native void n_onSigningSuccess (id.aera.sdk.SignResult result);

	/**
	 * Starts null and is created on the first add; clearing empties it but keeps the list
	 * allocated.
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
