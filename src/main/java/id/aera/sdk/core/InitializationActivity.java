/*
 * Runs the SDK's initialization flow as its own screen and passes the outcome back to the
 * launching activity through setResult. onCreate checks the intent and then picks one of three
 * paths: authentication only, authentication followed by signing a prepared payload, or full
 * initialization through SdkImplementation. Each path presents a RegistrationView inside a plain
 * FrameLayout. Steps that run in other activities, the one behind REQUEST_CODE_P_DONE and the
 * device credential screen, return through onActivityResult, which signs the registration,
 * protects its payload and posts it through the same view. Nearly every exit puts a response
 * parcel in a result intent and then calls finish.
 */
package id.aera.sdk.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.R;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.http.RegisterRequest;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class InitializationActivity extends Activity {

    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Created in onCreate once the request is valid; onActivityResult relies on it, so it only
     * works after onCreate got that far.
     */
    private SdkImplementation facade;
    /**
     * Set by whichever path onCreate takes; it stays null when onCreate finishes early, which is
     * why onDestroy checks it.
     */
    private RegistrationView registrationView;
    /**
     * Kept so the biometric fallback error handler in onActivityResult can report the sid and
     * mode.
     */
    private InitializationRequest initRequest;

    @SuppressWarnings("CodeBlock2Expr")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presented registration view is placed into this container.
        FrameLayout container = new FrameLayout(this);
        setContentView(container);

        final Intent intent = getIntent();
        if (intent == null) {
            log.debug("No intent from main, finishing");
            finish();
            return;
        }
        // An error supplied by the launcher short-circuits everything: it is returned at once as
        // an initialization failure, before any facade is built.
        AeraError passedError = intent.getParcelableExtra(SdkConstants.aeraError);
        if (passedError != null) {
            Intent completion = new Intent();
            completion.putExtra(SdkConstants.initializationResponseBundleName,
                    InitializationResponse.failure(passedError));
            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
            finish();
            return;
        }
        // A missing request becomes an INITIALIZATION_ERROR that pairs the localized reason with a
        // fixed diagnostic text.
        InitializationRequest initReq = (InitializationRequest) intent.getSerializableExtra(SdkConstants.initReq);
        if (initReq == null) {
            Intent completion = new Intent();
            String errMsg = getString(R.string.aera_sdk_init_error_reason);
            AeraError error = new AeraError(AeraErrorCode.INITIALIZATION_ERROR, errMsg,
                    null,
                    "Empty initializationRequest");
            completion.putExtra(SdkConstants.initializationResponseBundleName,
                    InitializationResponse.failure(error));
            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
            finish();
            return;
        }
        initRequest = initReq;
        String url = initReq.getInitializationUrl();
        boolean authOnly = initReq.isInitializeAuthOnly();
        boolean idSign = initReq.isInitializeIdSign();
        facade = new SdkImplementation(this);
        log.debug("initializeAuthOnly " + authOnly);

        // authOnly is tested before idSign, so if both flags are set the authentication-only path
        // is taken.
        if (authOnly) {
            registrationView = facade.userAuthenticationOnly(this,
                    url,
                    new OnInitializationSuccess() {
                        @Override
                        public void onSuccess(InitializationResponse result) {
                            // On success the facade's response goes back to the caller unchanged,
                            // with RESULT_OK.
                            Intent completion = new Intent();
                            completion.putExtra(SdkConstants.initializationResponseBundleName, result);
                            setResult(RESULT_OK, completion);
                            finish();
                        }
                    },
                    new Func1<AeraError>() {
                        @Override
                        public void apply(AeraError arg) {
                            Intent completion = new Intent();
                            completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(arg));
                            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                            finish();
                        }
                    });
            registrationView.present(container);
            return;
        } else if (idSign) {
            // The signing request comes from its own extra; if it is absent, the first call on it
            // in onSuccess throws and the catch reports a signing failure.
            SigningRequest signingRequest = (SigningRequest) intent.getSerializableExtra(SdkConstants.signReq);
            registrationView = facade.userAuthenticationOnly(this, url, new OnInitializationSuccess() {
                        @Override
                        public void onSuccess(InitializationResponse result) {
                                try {
                                    // Two TLV maps are built: one holds the bytes that get signed,
                                    // the other the bytes that get sent.
                                    TlvMap tbsSend=TlvMap.unpack(signingRequest.getTbsForSending());
                                    TlvMap tbs=TlvMap.unpack(signingRequest.getTbs());


                                    // The token comes base64-encoded in the response and is
                                    // decoded to raw bytes, then added to both maps so the signed
                                    // and sent content carry the same value.
                                    byte[] token= CommonUtil.base64decode(result.getAuthenticationToken());
                                    // Tag 6 carries the authentication token
                                    tbs.addEntry(TagDefs.TAG_SIGN_ATOKEN, token);
                                    byte[] tbsForSigning = tbs.pack();
                                    tbsSend.addEntry(TagDefs.TAG_SIGN_ATOKEN, token);

                                    byte[] tbsForSending=tbsSend.pack();

                                    // The compat report stored in the request is rebuilt with
                                    // CompatReport.load and passed on with the key type.
                                    String signature = facade.signBase(tbsForSigning, tbsForSending,
                                            CompatReport.load(signingRequest.getCompatReport()),
                                            signingRequest.getKeyType(),
                                            true);

                                    Intent completion = new Intent();
                                    // This path returns a UsageResponse under
                                    // usageResponseBundleName, not an initialization response, so
                                    // the caller must read that key.
                                    completion.putExtra(SdkConstants.usageResponseBundleName, UsageResponse.success(signature));
                                    setResult(RESULT_OK, completion);
                                } catch (Exception e) {
                                    Intent completion = new Intent();
                                    // The exception detail is dropped; the caller only sees the
                                    // fixed "Failed to sign" message.
                                    completion.putExtra(SdkConstants.usageResponseBundleName, UsageResponse.failure(new AeraError(AeraErrorCode.SIGNING_ERROR,"Failed to sign")));
                                    setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                                }
                                // Runs after either outcome, so the activity closes whether or not
                                // signing succeeded.
                                finish();

                            }
                        },
                    new Func1<AeraError>() {
                        @Override
                        public void apply(AeraError arg) {
                            Intent completion = new Intent();
                            // Authentication failures on this path are also returned under the
                            // usage key.
                            completion.putExtra(SdkConstants.usageResponseBundleName, UsageResponse.failure(arg));
                            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                            finish();
                        }
                    });
            registrationView.present(container);
            return;
        }
        // Read outside the try so that both the asynchronous error handler and the catch below can
        // report it.
        AeraInitializationMode aeraInitializationMode = initReq.getAeraInitializationMode();
        try {
            // Exceptions thrown synchronously by initializeSdk go to the catch; failures that
            // happen later arrive through the Func1 handler.
            registrationView = facade.initializeSdk(this,
                    initReq,
                    new OnInitializationSuccess() {
                        @Override
                        public void onSuccess(InitializationResponse result) {
                            Intent completion = new Intent();
                            completion.putExtra(SdkConstants.initializationResponseBundleName, result);
                            setResult(RESULT_OK, completion);
                            finish();
                        }
                    },
                    new Func1<AeraError>() {
                        @Override
                        public void apply(AeraError arg) {
                            // Asynchronous failures are reported through ReportUtil with the
                            // request's sid and mode before the result is set.
                            ReportUtil.submitInitError(InitializationActivity.this, initReq.getSid(), aeraInitializationMode, arg.toString(), null);
                            Intent completion = new Intent();
                            completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(arg));
                            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                            finish();
                        }
                    });
        } catch (Exception e) {
            // The label "InitializationActivity:failsafe" separates synchronous exceptions from
            // callback errors in reports; the caller gets the exception message.
            ReportUtil.submitInitError(this, initReq.getSid(), aeraInitializationMode, "InitializationActivity:failsafe", e);
            Intent completion = new Intent();
            AeraError error = new AeraError(AeraErrorCode.INITIALIZATION_ERROR, e.getMessage());
            completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(error));
            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
            finish();
            return;
        }
        registrationView.present(container);
        // Override cancel btn functionality
        final boolean enableFallback = AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode);
        // Looked up after present, so the search runs once the registration view is in the content
        // container.
        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enableFallback) {
                    log.debug("Cancel, allow fallback, invoke ConfirmDeviceCredentialIntent");
                    // The credential screen's result returns to onActivityResult under
                    // REQUEST_CODE_SIGN_L3_CANCEL and takes the device-credential branch there.
                    kickConfirm();
                } else {
                    log.debug("Cancel, do not allow fallback");
                    // The view is dismissed before the activity finishes with RESULT_CANCELED and
                    // an intent without extras.
                    registrationView.dismiss();
                    Intent completion = new Intent();
                    setResult(Activity.RESULT_CANCELED, completion);
                    finish();
                }
            }

        });

    }


    private void kickConfirm() {
        String title = getString(R.string.biometric_title_registration);
        String reason = getString(R.string.biometric_subtitle_registration);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The system credential screen shows the registration title and subtitle strings.
        Intent i = keyguard.createConfirmDeviceCredentialIntent(title, reason);
        startActivityForResult(i, SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
    }


    @Override
    public void onBackPressed() {
        // User wants to dismiss...no returning signature.
        Intent completion = new Intent();
        // Set before super, which finishes the activity, so the caller sees RESULT_CANCELED with
        // no response parcel.
        setResult(Activity.RESULT_CANCELED, completion);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (registrationView != null) {
            // Runs on every destroy, including after a normal finish, so the registration view
            // never outlives the activity.
            registrationView.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult:[requestCode: " + requestCode + "][resultCode: " + resultCode + "]");
        RegisterRequest registerRequest;

        // Checked first, so a cancelled child activity with any request code cancels the whole
        // initialization, and the branches below never see a cancel.
        if (resultCode == Activity.RESULT_CANCELED) {
            final Intent completion = new Intent();
            setResult(Activity.RESULT_CANCELED, completion);
            finish();
            return;
        }

        if (requestCode == SdkConstants.REQUEST_CODE_P_DONE) {
            log.debug("INIT ACT REQUEST_CODE_P_DONE [resultCode: " + resultCode + "]");
            // An error from this step is turned into INITIALIZATION_SIGNING_ERROR with the
            // localized signing reason.
            if (resultCode == SdkConstants.RESULT_CODE_ERROR) {
                MARKER.mark("PIN DONE FAILED FIX");
                log.debug("PIN DONE FAILED FIX");
                Intent completion = new Intent();
                completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(
                        new AeraError(AeraErrorCode.INITIALIZATION_SIGNING_ERROR, getString(R.string.aera_sdk_signing_error_reason))));
                setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                finish();
                return;
            } else if (resultCode == SdkConstants.RESULT_CODE_FALLBACK_TO_B) {
                // The biometric fallback continues asynchronously; this method returns without a
                // result, and the callbacks set it and finish later.
                facade.initializationBioFallback(
                        new OnInitializationSuccess() {
                            @Override
                            public void onSuccess(InitializationResponse input) {
                                Intent completion = new Intent();
                                completion.putExtra(SdkConstants.initializationResponseBundleName, input);
                                setResult(RESULT_OK, completion);
                                finish();
                            }
                        },
                        new Func1<AeraError>() {
                            @Override
                            public void apply(AeraError error) {
                                ReportUtil.submitInitError(InitializationActivity.this, initRequest.getSid(), initRequest.getAeraInitializationMode(), error.toString(), null);
                                Intent completion = new Intent();
                                completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(error));
                                setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                                finish();
                            }
                        }
                );
                return;
            } else {
                // Reached only when the result is not cancel, error or fallback; the boolean
                // defaults to true when the extra is absent.
                boolean biometry = data.getBooleanExtra("AB", true);
                byte[] signature = data.getByteArrayExtra("PB");
                registerRequest = facade.signRegistrationAfterAP(signature, biometry);
            }
        } else {
            // Any other request code, including the one started by kickConfirm, goes here; a null
            // request returns without setting a result or finishing, unlike the branch above,
            // which falls through to the null check below.
            registerRequest = facade.signRegistrationAfterDeviceCredentialIntent();
            if (registerRequest == null) {
                return;
            }
        }

        // Only the signRegistrationAfterAP path can reach this check with null; it is reported as
        // a signing error.
        if (registerRequest == null) {
            Intent completion = new Intent();
            completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(
                    new AeraError(AeraErrorCode.INITIALIZATION_SIGNING_ERROR, getString(R.string.aera_sdk_signing_error_reason))));
            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
            finish();
            return;
        }

        byte[] protectedPayload;
        try {
            MsgEncUtil msgEncUtil = new MsgEncUtil();
            // The payload is protected before it is sent; any failure is returned as
            // INITIALIZATION_SECURE_REQUEST_ERROR carrying the exception message.
            protectedPayload = msgEncUtil.securePayload(registerRequest.getPayload());
        } catch (Exception e) {
            log.debug("Failed to protect msg", e);
            Intent completion = new Intent();
            completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(
                    new AeraError(AeraErrorCode.INITIALIZATION_SECURE_REQUEST_ERROR, e.getMessage(), null)));
            setResult(SdkConstants.RESULT_CODE_ERROR, completion);
            finish();
            return;
        }
        // The request's payload is replaced, so the posted request carries only the protected
        // bytes.
        registerRequest.setPayload(protectedPayload);

        // Posting goes through the registration view created in onCreate, and the result is
        // delivered by the callbacks below.
        facade.postTLVAfterDeviceCredentialIntent(registrationView,
                registerRequest,
                new OnInitializationSuccess() {
                    @Override
                    public void onSuccess(InitializationResponse result) {
                        Intent completion = new Intent();
                        completion.putExtra(SdkConstants.initializationResponseBundleName, result);
                        setResult(RESULT_OK, completion);
                        finish();
                    }
                },
                new Func1<AeraError>() {
                    @Override
                    public void apply(AeraError arg) {
                        Intent completion = new Intent();
                        completion.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(arg));
                        setResult(SdkConstants.RESULT_CODE_ERROR, completion);
                        finish();
                    }
                });

    }
}
