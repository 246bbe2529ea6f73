/*
 * Shows a large in-app message as a dialog whose content is a LargeIAMRootView built from the
 * fragment's arguments. The arguments have to carry the push data as JSON and the image path
 * before the view is created. The fragment registers itself as the view's listener and relays
 * actions and dismissals to a second listener supplied through setInAppActionListener. After each
 * relay it closes the dialog.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;

public class LargeMessageFragmentX extends DialogFragment implements BaseRootView.InAppActionListener,
        InAppFragmentInterface {

    private static final String TAG = LargeMessageFragmentX.class.getSimpleName();

    private PushData pushData;
    private BaseRootView.InAppActionListener inAppActionListener;
    private LargeIAMRootView rootLayout;

    /**
     * Resets the root view to 320 by 480 dp in portrait or 480 by 320 dp otherwise, overriding the
     * size given at construction; this runs on every resume once the view exists.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Redo the sizing now that the screen orientation is definitive
        if (rootLayout != null) {

            FrameLayout.LayoutParams layoutParams;

            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = new FrameLayout.LayoutParams(
                        ImageHandler.dipsToPixels(getActivity(), 320), ImageHandler.dipsToPixels(getActivity(), 480));
            }
            else {

                layoutParams = new FrameLayout.LayoutParams(
                        ImageHandler.dipsToPixels(getActivity(), 480), ImageHandler.dipsToPixels(getActivity(), 320));
            }

            rootLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final Dialog dialog = super.onCreateDialog(bundle);
        // Removes the dialog's title bar; window features have to be requested before the dialog's
        // content is set, which DialogFragment does after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Transparent window background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Push data is parsed from the JSON argument only when the field is still empty; later
        // view creations on the same instance reuse the parsed object.
        if (pushData == null) {

            pushData = InternalSingleton.get().getJsonHandler().fromJson(
                    getArguments().getString(InAppFragmentInterface.ARG_PUSH_DATA), PushData.class);
        }

        String imagePath = getArguments().getString(InAppFragmentInterface.ARG_BMP_PARCEL);
        rootLayout = new LargeIAMRootView(getActivity(), pushData, imagePath);
        // The fragment, not the caller's listener, receives the view's events, so it can close the
        // dialog after relaying them.
        rootLayout.setInAppActionListener(this);
        return rootLayout;
    }

    /**
     * Cancelling the dialog, for example with the back button, is reported to the caller's
     * listener as a dismissal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        // Did the user dismiss the alert
        if (inAppActionListener != null) {

            inAppActionListener.onInAppMessageDismiss();
        }

        super.onCancel(dialog);
    }

    @Override
    public void onInAppMessageAction(BaseRootView rootView, String eventValue, String link) {

        // Send to actual listener
        if (inAppActionListener != null) {

            inAppActionListener.onInAppMessageAction(rootView, eventValue, link);
        }

        // Any action closes the dialog, whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onInAppMessageDismiss() {

        // Send to actual listener
        if (inAppActionListener != null) {

            inAppActionListener.onInAppMessageDismiss();
        }

        dismiss();
    }

    @Override
    public void showInAppFragment(FragmentManager fm) {

        show(fm, MM_FRAGMENT_TAG);
    }

    /**
     * Closing the dialog from code also reports a dismiss event first.
     */
    @Override
    public void dismissInAppFragment() {

        // Create dismiss event
        if (inAppActionListener != null) {

            inAppActionListener.onInAppMessageDismiss();
        }

        dismiss();
    }

    @Override
    public void setInAppActionListener(BaseRootView.InAppActionListener inAppActionListener) {
        // The listener is kept only in this field on this instance and is not part of the
        // arguments bundle.
        this.inAppActionListener = inAppActionListener;
    }
}
