/*
 * A full-screen RelativeLayout overlay that hosts a fingerprint bottom sheet and changes the
 * sheet's status text and icon as signing moves along. present attaches the overlay to a parent
 * with match-parent size and remembers that parent; dismiss detaches it and then runs cancelTask
 * if one is set. setupFingerPrintView must run before hideBiometricView or the status setters,
 * because they all read fingerprintSheet. The setters catch and print any exception, so calling
 * them before setup only logs a stack trace.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.aera.sdk.AeraError;
import id.aera.sdk.R;
import id.aera.sdk.util.Verify;

public class BaseView extends RelativeLayout {

    AeraError currentError;
    Runnable retryTask;
    /**
     * Run by dismiss after the view is removed; when null, dismiss only detaches.
     */
    Runnable cancelTask;
    /**
     * Parent passed to present; before present it is null and dismiss skips the removal.
     */
    ViewGroup container;

    View fingerprintSheet;


    TextView errorTitle;
    TextView errorText;
    LinearLayout errorContainer;

    String displayTitle;
    String displayMessage;

    /**
     * Keeps only the title and subtitle; the subtitle later becomes the status text in
     * setTryTextAndImage.
     */
    BaseView(Context context, String title, String subtitle, String negativeButtonText){
        super(context);
        displayTitle = title;
        displayMessage = subtitle;
    }

    public void present(ViewGroup cont){
        container = cont;
        cont.addView(this, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void dismiss(){
        if (container != null) {
            container.removeView(this);
        }
        if (cancelTask != null){
            cancelTask.run();
        }
    }


    /**
     * Calls onDone synchronously on the calling thread and does nothing else.
     */
    void showAllDoneReward(Runnable onDone) {
        onDone.run();
    }

    void setupFingerPrintView(Context context, String title, String subtitle, String retryText) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the sheet can be added below with bottom-aligned params; alpha
        // 0 keeps it invisible until its alpha is raised.
        fingerprintSheet = inflater.inflate(R.layout.view_bottom_sheet, this, false);
        fingerprintSheet.setAlpha(0);

        TextView itemTitle = fingerprintSheet.findViewById(R.id.item_title);
        // The resource default is used whenever Verify.hasLength(title) is false; the subtitle is
        // handled the same way.
        itemTitle.setText(!Verify.hasLength(title) ? context.getString(R.string.biometric_title_auth) : title);

        TextView itemSubtitle = fingerprintSheet.findViewById(R.id.item_subtitle);
        itemSubtitle.setText(!Verify.hasLength(subtitle) ? context.getString(R.string.biometric_subtitle) : subtitle);

        TextView itemStatus = fingerprintSheet.findViewById(R.id.item_status);
        itemStatus.setText(R.string.biometric_status);

        Button button = fingerprintSheet.findViewById(R.id.btn_cancel);
        // retryText is used as given, with no resource fallback.
        button.setText(retryText);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        addView(fingerprintSheet, p);
    }


    void hideBiometricView() {
        // Both calls go to the view's single ViewPropertyAnimator, so the fade and the slide run
        // together. The drop is 35% of the current height, so a 400 px sheet moves down 140 px.
        // fingerprintSheet must already be inflated.
        fingerprintSheet.animate().alpha(0);
        fingerprintSheet.animate().translationY(fingerprintSheet.getHeight() * 0.35f);
    }

    /**
     * Shows displayMessage as the status and swaps in the second fingerprint icon.
     */
    public void setTryTextAndImage() {
        try {
            TextView itemStatus = fingerprintSheet.findViewById(R.id.item_status);
            itemStatus.setText(displayMessage);

            ImageView imgFp = fingerprintSheet.findViewById(R.id.img_fingerprint);
            imgFp.setImageResource(R.drawable.ic_fingerprint_fp2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setSuccessText(Context context) {
        try {
            TextView itemStatus = fingerprintSheet.findViewById(R.id.item_status);
            itemStatus.setText(context.getString(R.string.biometric_status_success));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the failure string resource; the String overload below shows a message from the caller
     * instead, with the same error icon.
     */
    public void setFailedTextAndImage(Context context) {
        try {
            TextView itemStatus = fingerprintSheet.findViewById(R.id.item_status);
            itemStatus.setText(context.getString(R.string.biometric_status_failed));

            ImageView imgFp = fingerprintSheet.findViewById(R.id.img_fingerprint);
            imgFp.setImageResource(R.drawable.ic_fingerprint_err);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setFailedTextAndImage(String message) {
        try {
            TextView itemStatus = fingerprintSheet.findViewById(R.id.item_status);
            itemStatus.setText(message);

            ImageView imgFp = fingerprintSheet.findViewById(R.id.img_fingerprint);
            imgFp.setImageResource(R.drawable.ic_fingerprint_err);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
