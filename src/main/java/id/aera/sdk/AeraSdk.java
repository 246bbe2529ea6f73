package id.aera.sdk;

import android.content.Intent;

import id.aera.sdk.core.Func1;

import java.util.Map;
import java.util.UUID;

public interface AeraSdk {

    String PARAM_AeraAppPinAllowUserSkip = "AeraAppPinAllowUserSkip";
    String PARAM_AeraAppPinSkipBio = "AeraAppPinSkipBio";
    String PARAM_AeraAppPinSkipAppPin = "AeraAppPinSkipAppPin";

    String PARAM_AeraAppPinOffline = "AeraAppPinOffline";
    String PARAM_AeraAppPinOnline = "AeraAppPinOnline";

    String PARAM_VERIFICATION_MODE = "AeraVerify";

    String PARAM_Variant = "AeraVariant";

    String PARAM_SAMSUNG_FINGERPRINT_FEATURE_DISABLE = "samsungFingerprintFeatureDisable";

    String PARAM_PREF_BIO_MODE_GOTO_SLS = "prefBioModeGotoSls";

    String PARAM_ID_SIGN_URL								= "idSignUrl";

    /**
     * Start initializing Aera SDK with given {@link AeraInitializationMode}.
     *
     * @param initializationMode {@link AeraInitializationMode} parameter determining which
     *                           authentication mode the client app prefers
     * @param sdkID when initializing or reactivating, ID of new SDK instance
     * @param initParams initialization parameters
     */
    void startInitialization(AeraInitializationMode initializationMode, String sdkID, Map<String, String> initParams);

    /**
     * Start authenticating the user.
     *
     * @param signingText signing text to display to the user
     * @param signingParams authentication parameters
     */
    void startUserAuthentication(String signingText, Map<String, String> signingParams);

    void startSigning(SignRequest request, Map<String, String> signingParams);

    void requestDeviceVerification(UUID providerID, Func1<Integer> onSuccess, Func1<AeraError> onFailure);

    void importLCMResponse(String scaSignature, Func1<Integer> onSuccess, Func1<AeraError> onFailure);

    void handleResponseIntent(int requestCode, int resultCode, Intent data, AeraSdkResult callback);

    boolean isInitialized();

    int isInitializedWithReporting();

    void appStarted(int remainPendingActions, Func1<Integer> onFailure);

    /**
     * Retrieve string format SDK ID of current active instance
     *
     * @return active SDK instance ID
     */
    String getSdkId();

    /**
     * Get SDK initialization mode
     *
     * @return SDK authentication mode
     */
    AeraInitializationMode getInitializationMode();

    void deleteSdk();

    boolean checkDeviceCapability(DeviceCapability deviceCapability);

    void checkCompatibility(AeraInitializationMode initializationMode, Runnable onSuccess, Func1<AeraError> onFailure);

    void checkCompatibility(AeraInitializationMode initializationMode, CompatibilityCheckMode checkMode, Runnable onSuccess, Func1<AeraError> onFailure);

    String version();
}
