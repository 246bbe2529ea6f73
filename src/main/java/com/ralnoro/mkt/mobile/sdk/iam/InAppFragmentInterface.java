package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * The basic fragment interface common to all in-app messages.
 */
public interface InAppFragmentInterface {

    public static final String ARG_BMP_PARCEL = "bmp_parcel";
    public static final String ARG_PUSH_DATA = "push_data";

    public static final String MM_FRAGMENT_TAG = "sas.mobile.message.tag";

    /**
     * Shows the message fragment on screen
     *
     * @param fm The fragment manager used to display the fragment.
     */
    public void showInAppFragment(FragmentManager fm);

    /**
     * Remove the message fragment from screen
     */
    public void dismissInAppFragment();

    /**
     * Sets the in-app message arguments.
     *
     * @param args The arguments for the fragment.
     */
    public void setArguments(Bundle args);

    /**
     * Sets the in-app action listener.
     *
     * @param listener The action listener.
     */
    public void setInAppActionListener(BaseRootView.InAppActionListener listener);

}
