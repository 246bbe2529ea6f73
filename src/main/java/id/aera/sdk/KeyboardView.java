/*
 * A FrameLayout that inflates the keyboard layout into itself from each of its three constructors,
 * so a view created in code, from XML, or from XML with a style attribute gets the same children.
 */
package id.aera.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class KeyboardView extends FrameLayout {

    public KeyboardView(Context context) {
        super(context);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Because this view is passed as the root, the inflated layout is attached straight away
        // as this view's children.
        inflate(getContext(), R.layout.keyboard, this);
    }

    /**
     * The return type is inferred at each call site, so asking for the wrong view type fails with
     * a ClassCastException there.
     */
    protected <T extends View> T $(int id) {
        return super.findViewById(id);
    }

}
