package id.aera.sdk.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.aera.sdk.AeraError;
import id.aera.sdk.R;

/**
 * The biometric sheet shown while signing: {@link RegistrationView} without the web view.
 */
public class UsageView extends BaseView {

    UsageView(Context ctx, String title, String subtitle, String negativeButtonText) {
        super(ctx, title, subtitle, negativeButtonText);
        setupErrorViews(ctx);
        setupFingerPrintView(ctx, title, subtitle, negativeButtonText);
    }

    void startTask(final Runnable task, final Runnable cancelTask) {
        currentError = null;
        this.cancelTask = cancelTask;
        retryTask = task;
        task.run();
    }

    void showBiometricView() {
        errorContainer.animate().alpha(0);
        fingerprintSheet.animate().alpha(1);
        fingerprintSheet.animate().translationY(0);
    }

    void showError(AeraError aeraError) {
        currentError = aeraError;
        errorContainer.setVisibility(VISIBLE);
        errorContainer.animate().alpha(1);
        errorTitle.setText(aeraError.getReason());
        errorText.setText(aeraError.getSuggestion());
        hideBiometricView();
    }

    private void setupErrorViews(Context ctx) {
        errorContainer = new LinearLayout(ctx);
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorContainer.setAlpha(0);
        errorTitle = new TextView(ctx);
        errorText = new TextView(ctx);
        Button retryBtn = new Button(ctx);
        retryBtn.setText(R.string.aera_sdk_retry_button);
        retryBtn.setOnClickListener(v -> {
            if (currentError != null && retryTask != null) {
                retryTask.run();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        errorContainer.addView(retryBtn, params);
        errorContainer.addView(errorTitle, params);
        errorContainer.addView(errorText, params);
        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(errorContainer, rel);
    }
}
