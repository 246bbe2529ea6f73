/*
 * Runs one signing request for the caller and returns the outcome through setResult and finish.
 * onCreate first short-circuits: a missing intent, an error already passed in, or a ready
 * signature ends the activity at once. Otherwise it reads the SigningRequest into fields. For SCA
 * keys it may open the system device credential screen, whose answer onActivityResult signs with
 * the keystore key. All other cases go to a biometric view whose callbacks, like the cancel
 * button, end in a success, error, cancel or PIN-fallback result. Both signing paths pack the same
 * TLV structure, and each adds one to the transaction counter in the shared DataStore.
 */
package id.aera.sdk.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.security.keystore.UserNotAuthenticatedException;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.KeyType;
import id.aera.sdk.R;
import id.aera.sdk.SignType;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.LevelUtil;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Poller;
import id.aera.sdk.util.Verify;

import java.security.Signature;
import java.security.UnrecoverableKeyException;

public class UsageActivity extends Activity {
    /**
     * The first array is the data actually signed; the second is what goes into the packed result
     * under TAG_INNER_REALTBS, so the two may differ.
     */
    private byte[] tbsTlvMapBytes, tbsTlvMapBytesForSending;
    private String sdkId;
    private KeyType keyType;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private UsageView usageView = null;
    private DataStore dataStore;
    /**
     * Set by the cancel button and by onSigningCancelled so that a second cancellation only logs
     * and does not call setResult and finish again.
     */
    private boolean isAlreadyCancelled = false;
    /**
     * Loaded from the request in onCreate and packed into the device info of every signed result,
     * on both the biometric and the credential path.
     */
    private CompatReport compatReport=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout usageContentView = new FrameLayout(this);
        setContentView(usageContentView);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Intent usageActivityIntentFromMain = getIntent();

        // Finishing without setResult leaves the platform default, so the caller sees
        // RESULT_CANCELED with no data.
        if (usageActivityIntentFromMain == null) {
            log.debug("No intent from main, finishing");
            finish();
            return;
        }

        //check if error
        AeraError errorFromMain = usageActivityIntentFromMain
                .getParcelableExtra(SdkConstants.aeraError);
        // An error prepared by the caller is returned unchanged, before any key or prompt is
        // touched.
        if (errorFromMain != null) {
            Intent usageActivityIntentBackToMain = new Intent();
            usageActivityIntentBackToMain.putExtra(
                    SdkConstants.usageResponseBundleName,
                    UsageResponse.failure(errorFromMain));
            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
            finish();
            return;
        }

        //check if directly success
        String baseSignature = usageActivityIntentFromMain.getStringExtra(SdkConstants.baseSignature);
        // A non-empty signature in the intent is returned as success directly; no signing or
        // counter update happens.
        if (Verify.hasLength(baseSignature)) {
            Intent usageActivityIntentBackToMain = new Intent();
            usageActivityIntentBackToMain.putExtra(
                    SdkConstants.usageResponseBundleName,
                    UsageResponse.success(baseSignature));
            setResult(Activity.RESULT_OK, usageActivityIntentBackToMain);
            finish();
            return;
        }


        SdkImplementation sdkImplementation = new SdkImplementation(this);
        AeraCrypto aeraCrypto = new AeraCryptoImpl(this);
        // dataStore has to exist before the null check below, because submitUsageError is given
        // getSessionId(), which reads dataStore.
        dataStore = new KeyValueDataStore(this);
        //get data from intent
        final SigningRequest signingRequest = (SigningRequest) usageActivityIntentFromMain
                .getSerializableExtra(SdkConstants.signReq);

        //signingRequest cannot be null
        if (signingRequest == null) {
            ReportUtil.submitUsageError(this, getSessionId(),sdkId,"Empty signingRequest", null);
            Intent usageActivityIntentBackToMain = new Intent();
            AeraError usageErrorForOldSdk = new AeraError(
                    AeraErrorCode.SIGNING_ERROR,
                    getString(R.string.aera_sdk_signing_error_reason), null,
                    "Empty signingRequest");
            usageActivityIntentBackToMain.putExtra(
                    SdkConstants.usageResponseBundleName,
                    UsageResponse.failure(usageErrorForOldSdk));

            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
            finish();
            return;
        }
        //plug compat report
        compatReport= CompatReport.load(signingRequest.getCompatReport());

        keyType = signingRequest.getKeyType();
        sdkId = signingRequest.getSdkId();
        tbsTlvMapBytes = signingRequest.getTbs();
        tbsTlvMapBytesForSending = signingRequest.getTbsForSending();
        SignType signType = signingRequest.getSignType();

        // The same title is reused by every device credential prompt this activity opens,
        // including the fallback ones.
        String promptTitle = SignType.AUTH.equals(signType) ? getString(R.string.biometric_title_auth) : getString(R.string.biometric_title_sign);

        if (KeyType.SCA.equals(keyType)) {
            // check if user prefer to force enter sls
            Boolean prefBioModeGotoSls=signingRequest.isPrefBioModeGotoSls();
            boolean bioModeToSls=false;
            // With no stated preference the default depends on the API level, e.g. null on level
            // 28 or higher gives true and null below it gives false; an explicit preference always
            // overrides, so false stays false on any level.
            if (prefBioModeGotoSls==null&&LevelUtil.isLevel28OrHigher()){ //default sls
                bioModeToSls=true;
            }
            if (prefBioModeGotoSls!=null){
                bioModeToSls=prefBioModeGotoSls;
            }

            // skip the device credential prompt after an earlier user-auth error
            boolean umErr=dataStore.getUAErr();
            // The flag is saved as true in onActivityResult when a credential-backed signature
            // fails with UserNotAuthenticatedException, so later SCA requests go to the biometric
            // view instead.
            if (!umErr){
                if (bioModeToSls){
                    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                    // The answer arrives in onActivityResult under REQUEST_CODE_SIGN_L3_MAIN,
                    // which signs there with the keystore key.
                    Intent intent = km.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText());
                    startActivityForResult(intent, SdkConstants.REQUEST_CODE_SIGN_L3_MAIN);
                    // Returning here skips the biometric view and the cancel button entirely; the
                    // activity only waits for the credential result.
                    return;
                }
            }
        }


        //biometric invoked
        UsageView usageView = sdkImplementation.sign(
                aeraCrypto,
                signingRequest,
                tbsTlvMapBytes,
                promptTitle,
                new UsageCallback() { //UsageCallback is an interface with abstract methods that must be implemented here.
                    // Every callback below ends the activity, except a BIOMETRIC_ERROR_CANCELED
                    // error and a fallback that opens the credential screen, which waits for
                    // onActivityResult. The local usageView shadows the field and is copied into
                    // it afterwards.
                    @Override
                    public void onSigningFailed(
                            AeraError errorForBiometricsDismiss) {
                        log.debug("onSigningFailed: " + errorForBiometricsDismiss.toString());
                        // With PIN fallback allowed the caller gets RESULT_CODE_FALLBACK_TO_P and
                        // an intent with no extras instead of the error.
                        if (signingRequest.isEnableFallbackPin()){
                            log.debug("onSigningFailed with fallback to AppPIN");
                            Intent usageActivityIntentBackToMain = new Intent();
                            setResult(SdkConstants.RESULT_CODE_FALLBACK_TO_P, usageActivityIntentBackToMain);
                            finish();
                        }
                        else {
                            Intent usageActivityIntentBackToMain = new Intent();
                            usageActivityIntentBackToMain.putExtra(
                                    SdkConstants.usageResponseBundleName,
                                    UsageResponse
                                            .failure(errorForBiometricsDismiss));
                            setResult(SdkConstants.RESULT_CODE_ERROR, usageActivityIntentBackToMain);
                            finish();
                        }
                    }

                    @Override
                    public void onSigningCancelled() {
                        // Only the first cancellation sets the result and finishes; later calls,
                        // including ones after the cancel button already set the flag, are only
                        // logged.
                        if (isAlreadyCancelled){
                            log.debug("onSigningCancelled isAlreadyCancelled");
                        }
                        else {
                            isAlreadyCancelled=true;
                            Intent usageActivityIntentBackToMain = new Intent();
                            log.debug("onSigningCancelled");
                            setResult(Activity.RESULT_CANCELED, usageActivityIntentBackToMain);
                            finish();
                        }
                    }

                    @Override
                    public void onSigningSuccessful(SigningResult signingResult) {
                        Intent usageActivityIntentBackToMain = new Intent();
                        byte[] signatureBytes = signingResult
                                .getSignatureBytes();

                        // The device info is built only now, at success time, from sdkId and the
                        // compat report loaded in onCreate.
                        TlvMap deviceInfoTlvMap = SignHelper
                                .getDeviceInfoStruct(UsageActivity.this,
                                        sdkId, compatReport);
                        TlvMap signedData = new TlvMap();
                        // Unlike the credential path, this map has no TAG_SIG_SLS_FLAG entry,
                        // which is how the two sources of a signature differ in the packed data.
                        signedData.addEntry(TagDefs.TAG_INNER_REALTBS,
                                tbsTlvMapBytesForSending);
                        signedData.addEntry(TagDefs.TAG_INNER_SIG,
                                signatureBytes);
                        signedData
                                .addEntry(TagDefs.TAG_INNER_SIG_KEYTYPE,
                                        keyType.getValue());
                        signedData.addEntry(TagDefs.TAG_INNER_SIG_INFO,
                                deviceInfoTlvMap.pack());
                        // incrementTC advances the stored counter, so every successful signature
                        // consumes one value, e.g. two signings in a row pack two consecutive
                        // values.
                        signedData.addEntry(TagDefs.TAG_INNER_SIG_TRANS_COUNTER, dataStore.incrementTC());
                        signedData.addEntry(TagDefs.TAG_INNER_SIG_DV_STAT, DPUtil.getDvCode(dataStore));

                        // The packed map is turned into the returned string by
                        // createSignedAndEncryptedTLVBytes with the sdkId; a thrown exception is
                        // only logged.
                        byte[] infoBytes = signedData.pack();
                        String signedAndEncryptedString = null;
                        try {
                            signedAndEncryptedString = KeyUtil
                                    .createSignedAndEncryptedTLVBytes(sdkId,
                                            infoBytes);
                        } catch (Exception e) {
                            log.debug(
                                    "Failed to create signedAndEncrypted",e);
                        }

                        usageActivityIntentBackToMain.putExtra(
                                SdkConstants.usageResponseBundleName,
                                UsageResponse
                                        .success(signedAndEncryptedString));
                        setResult(Activity.RESULT_OK,
                                usageActivityIntentBackToMain);
                        finish();
                    }

                    //callback to terminate the usage // just proxy to main
                    @Override
                    public void onAuthenticationError(int biometricCode, String error) {

                        log.debug("onAuthenticationError: "+biometricCode+" "+error);
                        // cancelled by the user
                        if (biometricCode==BiometricPrompt.BIOMETRIC_ERROR_CANCELED){
                            if (isAlreadyCancelled){
                                log.debug("isAlreadyCancelled:true");
                            }
                            return;
                        }

                        // The detail text joins the BPUErr prefix with the numeric biometric code,
                        // so each code from the biometric stack can be told apart by the caller.
                        Intent usageActivityIntentBackToMain = new Intent();
                        usageActivityIntentBackToMain.putExtra(
                                SdkConstants.usageResponseBundleName,
                                UsageResponse
                                        .failure(new AeraError(
                                                        AeraErrorCode.SIGNING_ERROR,
                                                        error, null,
                                                        SdkConstants.BPUErr+biometricCode
                                                )
                                        )
                        );
                        setResult(SdkConstants.RESULT_CODE_ERROR,
                                usageActivityIntentBackToMain);
                        finish();
                    }

                    @Override
                    public void onSigningFallback() {
                        Intent usageActivityIntentBackToMain = new Intent();

                        // Fallback to the device credential screen takes priority over PIN
                        // fallback; only when it is off is PIN fallback considered, and with
                        // neither the result is a plain cancel.
                        if (signingRequest.isEnableFallback()){
                            log.debug("onSigningFallback with fallback to sls");
                            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                            Intent intent = km.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText());
                            // REQUEST_CODE_SIGN_L3_CANCEL leads to the same signing in
                            // onActivityResult as the main request code.
                            startActivityForResult(intent, SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
                        }
                        else {
                            if (signingRequest.isEnableFallbackPin()){
                                log.debug("onSigningFallback with fallback to AppPIN");
                                Intent usageActivityIntentBackToMain2 = new Intent();
                                setResult(SdkConstants.RESULT_CODE_FALLBACK_TO_P, usageActivityIntentBackToMain2);
                                finish();
                            }
                            else {
                                log.debug("onSigningCancelled");
                                setResult(Activity.RESULT_CANCELED, usageActivityIntentBackToMain);
                                finish();
                            }
                        }

                    }
                });
        // Kept in the field so onDestroy can dismiss the view; when sign returns null nothing is
        // shown and the view is not dismissed later.
        this.usageView = usageView;
        if (usageView != null) {
            usageView.present(usageContentView);
        }

        // The button is looked up only after present, since it is searched for in the content view
        // that present filled.
        Button cancelBiometricsButton = findViewById(R.id.btn_cancel);
        if (cancelBiometricsButton != null) {
            cancelBiometricsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The crypto operation is cancelled and the flag set before dismiss, so any
                    // onSigningCancelled that follows only logs instead of finishing a second
                    // time.
                    aeraCrypto.cancel();
                    isAlreadyCancelled=true;
                    usageView.dismiss();
                    // Same order of choices as onSigningFallback: credential screen first, then
                    // PIN fallback, then a plain cancel.
                    if (signingRequest.isEnableFallback()){
                        log.debug("Cancel, allow fallback, invoke ConfirmDeviceCredentialIntent");
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        Intent intent = km.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText());
                        startActivityForResult(intent, SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
                    }
                    else {
                        if (signingRequest.isEnableFallbackPin()){
                            log.debug("Cancel, allow fallback to AppPIN");
                            Intent usageActivityIntentBackToMain2 = new Intent();
                            setResult(SdkConstants.RESULT_CODE_FALLBACK_TO_P, usageActivityIntentBackToMain2);
                            finish();
                        }
                        else {
                            log.debug("Cancel, do not allow fallback");
                            Intent cancelIntent = new Intent();
                            setResult(Activity.RESULT_CANCELED, cancelIntent);
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        log.debug("onBackPressed");
        // The result is set before super.onBackPressed, which finishes the activity, so the caller
        // always gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //remove the biometrics popup window
        if (null != usageView) {
            // Dismissing here also covers finishes that bypass the callbacks, such as the back
            // button or a finish after a credential prompt.
            usageView.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.debug("onActivityResult:[requestCode: "+requestCode+"][resultCode: "+resultCode+"]");

        // Any cancel from the credential screen, whatever request code it came with, becomes a
        // cancel for the caller.
        if (resultCode == Activity.RESULT_CANCELED){
            log.debug("Cancelled");
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        Intent usageActivityIntentBackToMain = new Intent();

        // only the device credential prompts of this activity are handled
        switch (requestCode) {
            case SdkConstants.REQUEST_CODE_SIGN_L3_MAIN:
            case SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL: {
                break;
            }
            default: {
                Intent errorIntent = new Intent();
                errorIntent.putExtra(SdkConstants.usageResponseBundleName,
                        UsageResponse.failure(new AeraError(AeraErrorCode.SIGNING_ERROR,
                                "Unknown operation")));
                setResult(SdkConstants.RESULT_CODE_ERROR, errorIntent);
                finish();
                return;
            }
        }


        // Signing relies on tbsTlvMapBytes, keyType, sdkId, dataStore and compatReport set in
        // onCreate before the credential screen was opened.
        try {
            SdkTEE sdkTEE = new SdkTEE();
            // The key under keyStoreAliasL3 is used with SHA256withECDSA; sign succeeds only if
            // the credential just confirmed still satisfies the key, otherwise
            // UserNotAuthenticatedException is thrown.
            Signature signature = sdkTEE.getSCASignature(SdkKeyHandler.keyStoreAliasL3, "SHA256withECDSA");
            // The signed bytes are tbsTlvMapBytes, while the packed map below carries
            // tbsTlvMapBytesForSending, as in the biometric success callback.
            signature.update(tbsTlvMapBytes);
            byte[] signatureBytes = signature.sign();
            log.debug("DID L3 SCA SIGNING: " + signatureBytes.length + " bytes");

            TlvMap deviceInfoTlvMap = SignHelper.getDeviceInfoStruct(UsageActivity.this,
                    sdkId, compatReport);

            TlvMap signedData = new TlvMap();
            signedData.addEntry(TagDefs.TAG_INNER_REALTBS,
                    tbsTlvMapBytesForSending);
            signedData.addEntry(TagDefs.TAG_INNER_SIG, signatureBytes);
            signedData.addEntry(TagDefs.TAG_INNER_SIG_KEYTYPE, keyType.getValue());
            signedData.addEntry(TagDefs.TAG_INNER_SIG_INFO, deviceInfoTlvMap.pack());

            signedData.addEntry(TagDefs.TAG_INNER_SIG_TRANS_COUNTER, dataStore.incrementTC());
            // This flag, set to 1, marks a signature made after device credential confirmation;
            // the biometric path omits it.
            signedData.addEntry(TagDefs.TAG_SIG_SLS_FLAG, (byte) 1);
            signedData.addEntry(TagDefs.TAG_INNER_SIG_DV_STAT, DPUtil.getDvCode(dataStore));

            byte[] infoBytes = signedData.pack();

            String signedAndEncryptedString = KeyUtil
                    .createSignedAndEncryptedTLVBytes(sdkId, infoBytes);
            usageActivityIntentBackToMain.putExtra(
                    SdkConstants.usageResponseBundleName,
                    UsageResponse.success(signedAndEncryptedString));
            setResult(Activity.RESULT_OK, usageActivityIntentBackToMain);

        } catch (UnrecoverableKeyException e) {
            log.debug("Failed to L3 sign",e);
            // When the key cannot be recovered it is unusable for all later calls, so for SCA keys
            // the SDK data is deleted and the error suggests initializing again.
            if (KeyType.SCA.equals(keyType)) {
                // the key is permanently unusable, so the sdk has to be initialized again
                SdkImplementation sdkImplementation = new SdkImplementation(this);
                sdkImplementation.deleteSdk();
            }
            usageActivityIntentBackToMain
                    .putExtra(
                            SdkConstants.usageResponseBundleName,
                            UsageResponse
                                    .failure(new AeraError(
                                            AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED,
                                            getString(R.string.aera_sdk_signing_permanent_error_reason),
                                            getString(R.string.initialize_sdk_suggestion),
                                            "Failed to L3 sign: " + e.getMessage())));
            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
        } catch (UserNotAuthenticatedException e) {
            log.debug("Failed to L3 sign",e);
            ReportUtil.submitUsageError(this, getSessionId(),sdkId,"signAfterDeviceCredentialIntent:failed:UADoinFlip", e);
            // Both flags are stored so the next SCA request skips the device credential prompt and
            // uses the biometric view instead.
            dataStore.saveUAErr(true);
            dataStore.saveFPrompt(true);
            usageActivityIntentBackToMain
                    .putExtra(
                            SdkConstants.usageResponseBundleName,
                            UsageResponse
                                    .failure(new AeraError(
                                            AeraErrorCode.SIGNING_ERROR,
                                            getString(R.string.aera_sdk_signing_error_reason),
                                            getString(R.string.aera_sdk_try_again_suggestion),
                                            "Failed to L3 sign: " + e.getMessage())));
            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
        } catch (SdkUncheckedException e){
            log.debug("Failed to L3 sign",e);
            usageActivityIntentBackToMain
                    .putExtra(
                            SdkConstants.usageResponseBundleName,
                            UsageResponse
                                    .failure(e.getCode()));
            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
        } catch (Exception e) {
            log.debug("Failed to L3 sign",e);
            usageActivityIntentBackToMain
                    .putExtra(
                            SdkConstants.usageResponseBundleName,
                            UsageResponse
                                    .failure(new AeraError(
                                            AeraErrorCode.SIGNING_ERROR,
                                            getString(R.string.aera_sdk_signing_error_reason),
                                            getString(R.string.aera_sdk_try_again_suggestion),
                                            "Failed to L3 sign: " + e.getMessage())));
            setResult(SdkConstants.RESULT_CODE_ERROR,
                    usageActivityIntentBackToMain);
        }
        // The activity ends after every outcome above, with the result set in whichever branch
        // ran.
        finish();
    }

    private String getSessionId(){
        // With no stored value a fixed session id is reported; otherwise the stored text is parsed
        // by Poller.load and its sid is used.
        String tempS=dataStore.getTemps();
        if (tempS==null){
            return "0dc42f71-4c25-4ebf-b3b9-8537d59bf089";
        }
        else {
            DPol poller = Poller.load(tempS);
            return poller.getSid();
        }
    }
}
