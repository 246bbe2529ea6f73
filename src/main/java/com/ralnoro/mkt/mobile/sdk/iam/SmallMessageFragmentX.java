/*
 * Shows a small in-app message as a fragment: onCreateView reads the push-data JSON and image path
 * from the arguments, builds a SmallIAMRootView inside a full-screen clickable shade, and
 * registers itself as that view's listener. Message actions, close clicks and shade taps are
 * passed to an outer listener, and then the fragment removes itself. showInAppFragment stores the
 * back-stack commit id that removeFragment later pops. The removeInProgress flag lets onDetach
 * report a dismiss only when the detach did not come from removeFragment.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class SmallMessageFragmentX extends Fragment implements BaseRootView.InAppActionListener,
        InAppFragmentInterface
{
    private static final String TAG = "SmallMessageFragmentX";

    public static final String ARG_PUSH_DATA = "push_data";
    public static final String ARG_BMP_PARCEL = "bmp_parcel";
    public static final Object TAG_SHADE = SmallMessageFragmentX.class.getName() + ".TAG_SHADE";

    private SmallIAMRootView root;
    private PushData pushData;

    private BaseRootView.InAppActionListener inAppActionListener;

    private boolean removeInProgress = false;
    /**
     * Back-stack id returned by commit in showInAppFragment; it stays 0 until that method runs.
     */
    private int commitId;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState)
    {
        JsonHandler jsonHandler = new JsonHandler();

        //Background shade for touch area on larger screens
        ShadeView shade = new ShadeView(getContext());
        shade.setTag(TAG_SHADE);
        shade.setClickable(true);
        shade.setFocusable(true);
        shade.setFocusableInTouchMode(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        shade.setLayoutParams(layoutParams);

        // Arguments must be set before the view is created, holding ARG_PUSH_DATA as JSON and
        // ARG_BMP_PARCEL as the image path.
        String pushDataJson = getArguments().getString(ARG_PUSH_DATA);
        pushData = jsonHandler.fromJson(pushDataJson, PushData.class);
        String imagePath = getArguments().getString(ARG_BMP_PARCEL);
        root = new SmallIAMRootView(getContext(), pushData, imagePath);
        // With the fragment as listener, the view's message click and close click go through
        // onInAppMessageAction and onInAppMessageDismiss, which also remove the fragment.
        root.setInAppActionListener(this);
        shade.addView(root);

        //Dismiss the message when the shade is touched
        shade.setOnTouchListener(new View.OnTouchListener()
        {
            @Override public boolean onTouch(View v, MotionEvent event)
            {
                SLog.d(TAG, "Shade touch!");
                // Only ACTION_UP dismisses, so one tap dismisses once instead of on down and move
                // as well; returning false leaves the event to the shade's other touch handling.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    dismissInAppFragment();
                }
                return false;
            }
        });

        return shade;
    }

    /**********************************************************************************************/
    //Interface methods
    @Override public void setInAppActionListener(BaseRootView.InAppActionListener listener)
    {
        inAppActionListener = listener;
    }

    @Override public void onInAppMessageAction(BaseRootView view, String event, String link)
    {
        if (inAppActionListener != null)
        {
            inAppActionListener.onInAppMessageAction(view, event, link);
        }
        removeFragment();
    }

    @Override public void onInAppMessageDismiss()
    {
        if (inAppActionListener != null)
        {
            inAppActionListener.onInAppMessageDismiss();
        }
        removeFragment();
    }

    @Override public void showInAppFragment(FragmentManager fragmentManager)
    {
        // Add to the back stack
        commitId = fragmentManager.beginTransaction()
                .add(android.R.id.content, this, MM_FRAGMENT_TAG)
                .addToBackStack("In-App Message")
                .commit();
    }

    @Override public void dismissInAppFragment()
    {
        if (inAppActionListener != null)
        {
            inAppActionListener.onInAppMessageDismiss();
        }
        removeFragment();
    }

    @Override public void onDetach()
    {
        // The flag is true only while removeFragment runs, so a detach from any other cause still
        // reports a dismiss.
        if (!removeInProgress)
        {
            //The app is probably being detached by the 'back button'.
            if (inAppActionListener != null)
            {
                inAppActionListener.onInAppMessageDismiss();
            }
        }
        super.onDetach();
    }

    private void removeFragment()
    {
        // popBackStackImmediate runs the pending transactions synchronously, so the detach it
        // causes sees this flag and skips a second dismiss callback.
        removeInProgress = true;

        Fragment fragment = getFragmentManager().findFragmentByTag(MM_FRAGMENT_TAG);
        if(fragment != null)
        {
            SLog.d(TAG, "Removing fragment.");
            getFragmentManager().beginTransaction().remove(fragment).commit();
            // POP_BACK_STACK_INCLUSIVE also pops the entry with commitId, the one added in
            // showInAppFragment.
            getFragmentManager().popBackStackImmediate(commitId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else
        {
            SLog.w(TAG, "Fragment not found.");
        }

        removeInProgress = false;
    }
}
