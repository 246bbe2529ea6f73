package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * A full-screen layer under a small in-app message that dims the app and takes its touches.
 */
public class ShadeView extends RelativeLayout {

    public ShadeView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.argb(0x40, 0, 0, 0));
    }
}
