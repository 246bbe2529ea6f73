package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;

/**
 * The root layout for an in-app message. This is the top-most view
 * and acts as the holder for the other views.
 */
public class BaseRootView extends LinearLayout {

    /**
     * Null until a listener is set; subclasses must check for null before calling it.
     */
    protected InAppActionListener inAppActionListener;

    /**
     * Constructs the view.
     * @param context The context.
     * @param pushData The message data.
     * @param imagePath The image to show.
     */
    public BaseRootView(Context context, PushData pushData, String imagePath) {
        // Only the context reaches LinearLayout; LargeIAMRootView builds its own children from the
        // message data and image path.
        super(context);
    }

    /**
     * Sets the action listener for the view.
     * @param inAppActionListener The action listener.
     */
    public void setInAppActionListener(InAppActionListener inAppActionListener) {
        // Passing null is allowed and silences action reports from subclasses.
        this.inAppActionListener = inAppActionListener;
    }

    /**
     * Receives the actions and dismissals of an in-app message.
     */
    public interface InAppActionListener {

        /**
         * An action was performed in the in-app message.
         * @param rootView The view.
         * @param eventValue The value of the event that was sent.
         * @param link The link of the action.
         */
        public void onInAppMessageAction(BaseRootView rootView, String eventValue, String link);

        /**
         * The in-app message was dismissed.
         */
        public void onInAppMessageDismiss();

    }

}
