package id.aera.sdk.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.security.KeyStoreException;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.AeraInitializeResult;
import id.aera.sdk.AeraSdk;
import id.aera.sdk.AeraSdkAuthResult;
import id.aera.sdk.AeraSdkInitializationResult;
import id.aera.sdk.AeraSdkQrResult;
import id.aera.sdk.AeraSdkResult;
import id.aera.sdk.AeraSdkSigningResult;
import id.aera.sdk.BuildConfig;
import id.aera.sdk.CompatibilityCheckMode;
import id.aera.sdk.DeviceCapability;
import id.aera.sdk.KeyType;
import id.aera.sdk.R;
import id.aera.sdk.SignRequest;
import id.aera.sdk.SignResult;
import id.aera.sdk.SignType;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.HexUtil;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvEntry;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.http.RegisterRequest;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.LevelUtil;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Poller;
import id.aera.sdk.util.Tuple2;
import id.aera.sdk.util.Verify;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

class SdkImplementation implements AeraSdk {
    /**
     * Build flag that turns on start-URL host checks and the fixed production endpoints in
     * initializeSdk; other builds derive endpoints from the init URL instead.
     */
    final static boolean prod = BuildConfig.PROD_FLAG;

	/**
	 * Static so the device-verification callbacks and the registration callback share it.
	 * initializeSdk resets it to true, only checkCode clears it, and it is read when the web
	 * authentication result arrives.
	 */
	private final static AtomicBoolean deviceVerifyOk = new AtomicBoolean(true);
	/**
	 * Set from PARAM_VERIFICATION_MODE in startInitialization; when true, a failed device
	 * verification does not stop registration. Being static, it keeps its value for later
	 * instances until set again.
	 */
	private final static AtomicBoolean aeraVerify = new AtomicBoolean(false);

    /**
     * Process-wide handler set through setDeviceVerification. requestDeviceVerificationInt fails
     * with INVALID_INPUT_DATA while it is null, and appStarted passes whether it is set as the
     * startup flag.
     */
    private static id.aera.sdk.DeviceVerification deviceVerification;

    private final DataStore dataStore;
    private final Activity context;

    /**
     * Sid taken from the init URL query. It is used in error reports and in the stored poll
     * policy, and getSessionId prefers it over the stored value.
     */
    private String initUrlSid;
    /**
     * Mode of the registration in progress, kept for error reports and for the recovery key
     * generation in signRegistrationAfterAP.
     */
    private AeraInitializationMode aeraInitMode;
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Registration post endpoint chosen in initializeSdk and reused by every later post step,
     * including the ones started from activity results.
     */
    private String postEndpoint;
    /**
     * Registration TLV produced by early key generation, with entries added along the flow.
     * importInitializationResponse sets it to null, and the authentication handler treats null as
     * key generation not finished.
     */
    private TlvMap tlvMap = null;
    /**
     * Data to be signed for registration, as returned by genKeys. Each signing path signs these
     * bytes and adds the signature to tlvMap.
     */
    private byte[] tbs = null;
    /**
     * Web-safe form of the session identifier from the authentication result, sent with each
     * registration post.
     */
    private String sessionKeyWebSafe;
    /**
     * Saved by prepareSignRegistration together with currentCompatReport, so
     * initializationBioFallback can resume signing after an activity result.
     */
    private RegistrationView registrationViewIns = null;
    private CompatReport currentCompatReport = null;
    /**
     * Null means no preference; in PreferBiometricAuthentication mode signRegistration then uses
     * the lock screen on API 28 or higher. kick forces it to false.
     */
    private Boolean prefBioModeUseSls = null;
    /**
     * App-pin flags from the init request. initializeSdk rejects pDisable combined with pEnforce,
     * and pDisable combined with bDisable.
     */
    private boolean pDisable = false;
    private boolean pEnforce = false;
    /**
     * Only true in RequireBiometricOrAppPinAuthentication mode, or after signRegistrationAfterAP
     * is told biometrics were not used. It is stored as appNoBio in the poll policy.
     */
    private boolean bDisable = false;

    /**
     * Usage intent saved when signing starts at the app-pin activity. handleResponseIntent
     * relaunches it with SCA_BIO when the result asks to fall back to biometrics.
     */
    private Intent fallbIntent = null;
    /**
     * App-pin intent saved by startSigning, relaunched with SCA when a result asks to fall back to
     * the pin.
     */
    private Intent appPIntent = null;

    /**
     * Parsed from the init request after startInitialization checked the 0 to 100 range; added to
     * the TLV only when set.
     */
    private Integer variant = null;

    /**
     * Requires a non-null activity. The data store is built on it, so each instance reads the
     * persisted SDK state for that context.
     */
    SdkImplementation(Activity context) {
        Verify.notNull(context, "activity");
        this.context = context;
		dataStore = new KeyValueDataStore(context);
    }

    @Override
    public void appStarted(int sleep, Func1<Integer> onResult) {
        // First check. Result 0 means initialized and starts a startup device verification at
        // once; any other result is checked again after a delay.
        Tuple2<Integer, Exception> res = isInitializedInternal();
        int usageResult = res.getFirst();
        MARKER.mark("1002");
		if (usageResult == 0) {
			// handleRespDir reports 0 to the caller whatever the verification code is.
			requestDeviceVerificationAlt(null, deviceVerification != null, integer -> handleRespDir(integer, onResult));
		} else {
            // Clamps the delay to the open range 2000 to 5000 ms: 1000 or 6000 becomes 2500, while
            // 3000 stays 3000.
            if (sleep <= 2000 || sleep >= 5000) {
                sleep = 2500;
            }
            Activity activity = context;
            int finSleep = sleep;

            // The no-argument Handler binds to the calling thread's looper, so appStarted must be
            // called from a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Tuple2<Integer, Exception> inner = isInitializedInternal();
                    int usageResult = inner.getFirst();
                    if (usageResult == 0) {
                        requestDeviceVerificationAlt(null, deviceVerification != null, integer -> handleRespDir(integer, onResult));
                    } else {
                        // 1002 is the plain not-yet-initialized state (no temps stored) and is not
                        // reported; other codes are reported together with the delay used.
                        if (usageResult != 1002) {
                            ReportUtil.submitUsageError(activity, getSessionId(), getSdkId(), "appStarted:isInit:sleep" + finSleep + ":result:" + usageResult, inner.getSecond());
                        }
                        // The non-zero code is handed to the caller so it can tell why the SDK is
                        // not usable.
                        onResult.apply(usageResult);
                    }
                }
            }, sleep);
        }
    }

    /**
     * A revoked result from the backend wipes the SDK data before the caller gets 0.
     */
    private void handleRespDir(int integer, Func1<Integer> onResult) {
        log.debug("handleRespDir usage result: " + integer);
        if (integer == DeviceVerificationTask.DV_BE_REVOKED) {
            deleteSdk(integer, null);
        }
        onResult.apply(0);
    }

    @Override
    public boolean isInitialized() {
        // True only when every stored piece is present and the key check returns 0.
        return isInitializedInternal().getFirst() == 0;
    }

    @Override
    public int isInitializedWithReporting() {
        Tuple2<Integer, Exception> res = isInitializedInternal();
        int usageResult = res.getFirst();
        MARKER.mark("1002");
        // Same 1002 exclusion as appStarted: only unexpected states are reported.
        if (usageResult != 0 && usageResult != 1002) {
            ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "isInitialized:result:" + usageResult, res.getSecond());
        }
        return usageResult;
    }

    /**
     * Returns a code with an optional cause, checking in this order and stopping at the first
     * failure: 1000 no context, 1001 no data store, 1002 no temps, 1003 temps read failed, 1004 no
     * registration compat report. After that comes the key handler's own result, where 0 means
     * ready.
     */
    private Tuple2<Integer, Exception> isInitializedInternal() {
		log.debug("isInitialized");

        if (context == null) {
            log.debug("isInitialized:context:null");
            return new Tuple2<>(1000);
        }

        DataStore contextDataStore = this.dataStore;
		if (contextDataStore == null) {
			log.debug("isInitialized:null");
			return new Tuple2<>(1001);
		}

		try {
            // The throwing read lets a storage failure surface as code 1003 together with its
            // exception.
            String temps = contextDataStore.getTempsThrow();
			if (temps == null) {
				return new Tuple2<>(1002);
			}
        } catch (Exception ex) {
            log.debug("isInitialized:ds:err:" + ex.toString());
            return new Tuple2<>(1003, ex);
        }

		// a missing registration compat report means the stored data is incomplete
        long regCR = contextDataStore.getRegisterCompatReport();
        if (regCR < 0) {
            log.debug("isInitialized:missing:data");
            return new Tuple2<>(1004);
        }

		// Key presence is the last check. Its tuple is returned unchanged, so its codes pass
		// straight through to callers.
		final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(contextDataStore);
		Tuple2<Integer, Exception> keyRes = sdkKeyHandler.keysPresent();
		log.debug("isInitialized:result:" + keyRes.getFirst());
		return keyRes;
    }

    @Override
    public boolean checkDeviceCapability(DeviceCapability capability) {
        // BIOMETRIC_HW looks only at the current hardware report, while the other two capabilities
        // check stored registration state and keys. Any other capability returns false.
        if (DeviceCapability.BIOMETRIC_USABLE.equals(capability)) {
        	return checkDeviceCapabilityBiometric();
		} else if (DeviceCapability.APP_PIN_USABLE.equals(capability)) {
			return checkDeviceCapabilityAppPIN();
		} else if (DeviceCapability.BIOMETRIC_HW.equals(capability)) {
            CompatReport compatReport = getCompatReport();
            log.debug("CompatReport: " + compatReport.toString());
			return compatReport.isHasFeatureFingerprint() || compatReport.isHasFeatureFace();
        }
        return false;
    }

	private boolean checkDeviceCapabilityAppPIN() {
		// An app pin counts only for devices registered in RequireBiometricOrAppPinAuthentication
		// mode.
		final int initializationMode = dataStore.getInitializationMode();
		final AeraInitializationMode aeraInitializationMode = AeraInitializationMode.getEnum(initializationMode);
		if (!AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode)) {
			return false;
		}

		boolean hasApp = false;
		String temps = dataStore.getTemps();
		if (temps != null) {
			// The poll policy stored in temps records whether an app pin was set up at
			// registration (app equals 1).
			DPol dPol = Poller.load(temps);
			hasApp = dPol.getApp() == 1;
		}
		if (!hasApp) {
			log.debug("checkDeviceCapabilityAppPIN:hasApp:" + hasApp);
			return false;
		}

		int usageResult;
		final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
		long regCR = dataStore.getRegisterCompatReport();
		CompatReport report = CompatReport.load(regCR);
		// Keys are checked against the compat report stored at registration, not the current
		// device state.
		Tuple2<Integer, Exception> tuple2 = sdkKeyHandler.keysPresent(report, aeraInitializationMode, temps);
		usageResult = tuple2.getFirst();
		log.debug("checkDeviceCapabilityAppPIN:res:" + usageResult);
		return usageResult == 0;
	}

	private boolean checkDeviceCapabilityBiometric() {
		String temps;
		try {
			// A storage read failure is reported and treated as no biometric capability.
			temps = dataStore.getTempsThrow();
		} catch (Exception ex) {
			log.debug("isInitialized:ds:err:" + ex.toString());
			ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "checkForBio:result:temps", ex);
			return false;
		}
        if (temps == null) {
            return false;
        }

		long regCR = dataStore.getRegisterCompatReport();
		final int initializationMode = dataStore.getInitializationMode();
		final AeraInitializationMode aeraInitializationMode = AeraInitializationMode.getEnum(initializationMode);

		final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
        CompatReport report = CompatReport.load(regCR);
        int keysPresentForBio = sdkKeyHandler.keysPresentForBio(report, aeraInitializationMode, temps);
		log.debug("checkDeviceCapabilityBiometric:keysForBio: " + keysPresentForBio);
		// Results 0, 3 and 7 are not reported; any other value is sent as a usage error. Only 0
		// counts as biometric usable.
		if (keysPresentForBio != 0 && keysPresentForBio != 3 && keysPresentForBio != 7) {
			ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "checkForBio:result:" + keysPresentForBio, null);
		}
		return keysPresentForBio == 0;
    }

    @Override
	public void deleteSdk() {
		// Status 1 is positive, so a delete through the public API is always reported.
		deleteSdk(1, null);
    }

    /**
     * A positive status is reported together with the cause; initialization paths pass -1 to wipe
     * without reporting. The key handler wipes the data in both cases.
     */
    public void deleteSdk(int status, Exception cause) {
		DeviceVerification.clearLastCall();
		if (status > 0) {
			ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "deleteSdk:" + status, cause);
		}
		final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
		sdkKeyHandler.deleteSdkData();
    }

    @Override
	public void checkCompatibility(AeraInitializationMode aeraInitializationMode, CompatibilityCheckMode compatibilityCheckMode, Runnable onCompatible, Func1<AeraError> onNotCompatible) {
		// onNotCompatible itself must be non-null. A null context or onCompatible is reported
		// through it instead of throwing.
		Verify.notNull(onNotCompatible, "onNotCompatible");
		if (Verify.isAnyNull(context, onCompatible)) {
			onNotCompatible.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Input parameter can not be null"));
			return;
		}

		// The basic check runs first. Only when it passes and the mode is NORMAL_WITH_KEYGEN does
		// a crypto test with real key generation follow; otherwise onCompatible runs directly.
		checkCompatibility(aeraInitializationMode, new Runnable() {
			@Override
			public void run() {
				if (CompatibilityCheckMode.NORMAL_WITH_KEYGEN.equals(compatibilityCheckMode)) {
					InitCompat initCompat = new InitCompat();
					initCompat.compatibilityTestCrypto(context, aeraInitializationMode, getCompatReport(), compatibilityCheckMode, onCompatible, new Func1<AeraError>() {
						@Override
						public void apply(AeraError aeraError) {
							onNotCompatible.apply(aeraError);
						}
					});
				} else {
					onCompatible.run();
				}
			}
		}, new Func1<AeraError>() {
			@Override
			public void apply(AeraError aeraError) {
				onNotCompatible.apply(aeraError);
			}
		});
	}

	private CompatReport getCompatReport() {
		return getCompatReport(context);
	}

	@Override
	public void checkCompatibility(AeraInitializationMode aeraInitializationMode, Runnable onCompatible, Func1<AeraError> onNotCompatible) {
		// Both callbacks are required, and a null mode is reported as INVALID_INPUT_DATA.
		Verify.notNull(onCompatible, "onCompatible");
		Verify.notNull(onNotCompatible, "onNotCompatible");
		if (aeraInitializationMode == null) {
			onNotCompatible.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "aeraInitializationMode cannot be null"));
			return;
		}

		try {
			// disablePin is false here, so RequireBiometricOrAppPinAuthentication skips the
			// biometric checks and needs only a secure keyguard.
			checkCompatibilityThrow(aeraInitializationMode, false);
			onCompatible.run();

		} catch (SdkUncheckedException e) {
			onNotCompatible.apply(e.getCode());
		}
	}
	/**
	 * Returns a fresh compat report when the device suits the mode, otherwise throws
	 * SdkUncheckedException carrying a user-facing AeraError. A secure keyguard is required for
	 * every mode.
	 */
	public CompatReport checkCompatibilityThrow(AeraInitializationMode aeraInitializationMode, boolean disablePin) throws SdkUncheckedException {
		CompatReport compatReport = getCompatReport();
		log.debug("CompatReport: " + compatReport.toString());
		if (!compatReport.isKeyguardSecure()) {
			throw new SdkUncheckedException(new AeraError(AeraErrorCode.DEVICE_NOT_SECURE,
					context.getString(R.string.aera_sdk_device_not_secure_reason),
					context.getString(R.string.aera_sdk_device_not_secure_suggestion)));
		}

		// Because && binds tighter than ||, the biometric checks always run for RequireBiometric
		// and DualMode, and run for RequireBiometricOrAppPin only when disablePin is true.
		if (AeraInitializationMode.RequireBiometricAuthentication.equals(aeraInitializationMode) || AeraInitializationMode.DualModeAuthentication.equals(aeraInitializationMode) || AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode) && disablePin) {

			// On models that pass hasModelApprovedFace, face hardware plus a positive
			// canAuthenticate is enough, and fingerprint is not checked.
			if (hasModelApprovedFace()) {
				if (compatReport.isL29canAuthenticate() && compatReport.isHasFeatureFace()) {
					return compatReport;
				} else {
					throw new SdkUncheckedException(new AeraError(AeraErrorCode.BIOMETRIC_NOT_SUPPORTED,
							context.getString(R.string.aera_sdk_biometric_face_not_enrolled_reason),
							context.getString(R.string.aera_sdk_biometric_face_not_enrolled_suggestion)));
				}
			} else {

				// On other models fingerprint is required. Missing hardware gives
				// BIOMETRIC_NOT_SUPPORTED, and hardware without an enrolled finger gives
				// BIOMETRIC_NOT_ENROLLED.
				if (!compatReport.isHasFeatureFingerprint()) {
					throw new SdkUncheckedException(new AeraError(AeraErrorCode.BIOMETRIC_NOT_SUPPORTED,
							context.getString(R.string.aera_sdk_biometric_not_supported_reason),
							context.getString(R.string.aera_sdk_biometric_not_supported_suggestion)));
				} else if (!compatReport.isHasFingerprintEnrolled()) {

					throw new SdkUncheckedException(new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED,
							context.getString(R.string.aera_sdk_biometric_not_enrolled_reason),
							context.getString(R.string.aera_sdk_biometric_not_enrolled_suggestion)));
				} else if (LevelUtil.isLevel29OrHigher() && !compatReport.isL29canAuthenticate() && compatReport.isHasFeatureFingerprint() && compatReport.isHasFingerprintEnrolled()) {
					// On API 29 or higher the platform check must also pass. Enrolled fingerprints
					// that the platform still refuses are reported as not enrolled.
					throw new SdkUncheckedException(new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED,
							context.getString(R.string.aera_sdk_biometric_not_enrolled_reason),
							context.getString(R.string.aera_sdk_biometric_not_enrolled_suggestion)));
				}
			}
		}

		// Modes outside the condition above pass with only the keyguard check.
		return compatReport;
	}

	/**
	 * Builds a new report from the device on each call; nothing is cached. Level1Configured is the
	 * derived flag the rest of the code uses to choose biometric-bound keys over the device
	 * credential screen.
	 */
	static CompatReport getCompatReport(Context context) {
		CompatReport compatReport = new CompatReport();
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		// KeyguardManager.isDeviceSecure is an API 23 call.
		compatReport.setKeyguardSecure(keyguardManager.isDeviceSecure());

		try {
			final boolean hwSupported = BiometricUtils.isHardwareSupported(context);
			compatReport.setHasFeatureFingerprint(hwSupported);
			final boolean hasEnrolledFingerprints = BiometricUtils.hasEnrolledFingerprints(context);
			compatReport.setHasFingerprintEnrolled(hasEnrolledFingerprints);
		} catch (Throwable err) {
			// If a biometric helper fails, the report is returned as filled so far: keyguard set,
			// and the remaining flags as the new report left them, without the Level1 derivation
			// below.
			return compatReport;
		}

        PackageManager packageManager = context.getPackageManager();

        // Face and iris features are only queried on API 29 or higher.
        if (LevelUtil.isLevel29OrHigher()) {
			compatReport.setHasFeatureFace(packageManager.hasSystemFeature(PackageManager.FEATURE_FACE));
			compatReport.setHasFeatureIris(packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS));
        }
        // API 29 uses canAuthenticate and API 30 or higher uses canAuthenticateR. Below 29 the
        // flag is left as the new report set it.
        if (LevelUtil.isLevel29OrHigher() && !LevelUtil.isLevel30OrHigher()) {
            compatReport.setL29canAuthenticate(BiometricHelper.canAuthenticate(context));
		} else if (LevelUtil.isLevel30OrHigher()) {
			compatReport.setL29canAuthenticate(BiometricHelper.canAuthenticateR(context));
		}

		// Level1 derivation: fingerprint hardware with enrollment sets it; on API 29 or higher a
		// failed platform check clears it again; an approved face model with face hardware and a
		// passing check sets it regardless. For example, API 30 with an enrolled fingerprint,
		// canAuthenticateR false and no face model goes true, then false.
		if (compatReport.isHasFeatureFingerprint() && compatReport.isHasFingerprintEnrolled()) {
			compatReport.setLevel1Configured(true);
		}
		if (LevelUtil.isLevel29OrHigher() && compatReport.isHasFeatureFingerprint() && compatReport.isHasFingerprintEnrolled() && !compatReport.isL29canAuthenticate()) {
			compatReport.setLevel1Configured(false);
		}
		if (hasModelApprovedFace() && compatReport.isHasFeatureFace() && compatReport.isL29canAuthenticate()) {
			compatReport.setLevel1Configured(true);
		}
        return compatReport;
    }

    @Override
    public void startUserAuthentication(final String initUrl, Map<String, String> paramsMap) {
        // Errors are delivered by launching InitializationActivity with the error extra, so they
        // come back through handleResponseIntent under USERAUTH_REQUEST_CODE.
        if (context == null || !Verify.hasLength(initUrl)) {
            kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.BANKID_FAILED,
                    context.getString(R.string.aera_sdk_auth_error_reason), null, "Parameter [initializeUrl] can not be null"), SdkConstants.USERAUTH_REQUEST_CODE);
            return;
        }
        log.info("startUserAuthentication");

        String initUrlWithSdk;
        try {
			URL url = new URL(initUrl);
			// Production builds accept only URLs that isAeraStartUrl approves.
			if (prod) {
				if (!isAeraStartUrl(url)) {
					kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null), SdkConstants.USERAUTH_REQUEST_CODE);
					return;
				}
			}
			// sdk=true is added with ? when the URL has no query and with & otherwise; for example
			// a URL ending in ?sid=abc ends in ?sid=abc&sdk=true afterwards.
			initUrlWithSdk = initUrl + (url.getQuery() == null ? "?sdk=true" : "&sdk=true");
        } catch (MalformedURLException ex) {
			kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null), SdkConstants.USERAUTH_REQUEST_CODE);
        	return;
        }
		log.debug("in: " + initUrlWithSdk);

		InitializationRequest initializationRequest = new InitializationRequest();
        initializationRequest.setInitializationUrl(initUrlWithSdk);
        // Auth-only requests carry no mode, sid or app-pin flags, unlike startInitialization.
        initializationRequest.setInitializeAuthOnly(Boolean.TRUE);
		Intent intent = new Intent(context, InitializationActivity.class);
		intent.putExtra(SdkConstants.initReq, initializationRequest);
		context.startActivityForResult(intent, SdkConstants.USERAUTH_REQUEST_CODE);
    }

    /**
     * Loads the authentication page without early key generation. When it succeeds, the done
     * animation is shown before the token is passed on; no keys or SDK data are created.
     */
    RegistrationView userAuthenticationOnly(Activity activity, final String bankidendpoint, final OnInitializationSuccess onSuccess, final Func1<AeraError> onError) {
        final RegistrationView registrationView = new RegistrationView(activity, "", "", "", true);

        loadBankID(registrationView, bankidendpoint, null, new Func1<BidResult>() {

            @Override
            public void apply(final BidResult bidResult) {
                log.debug("InitializeAuthOnly");
                registrationView.showAllDoneReward(new Runnable() {
                    @Override
                    public void run() {
                        InitializationResponse initializationResponse = InitializationResponse.success(bidResult.getAuthenticationToken());
                        onSuccess.onSuccess(initializationResponse);
                    }
                });
            }
        }, onError);

        return registrationView;
    }

	@Override
    public void startInitialization(AeraInitializationMode aeraInitializationMode, String initializeUrl, Map<String, String> paramsMap) {
        // Input errors come back through InitializationActivity under INITIALIZATION_REQUEST_CODE,
        // like every other failure in this method.
        if (Verify.isAnyNull(context, aeraInitializationMode) || !Verify.hasLength(initializeUrl)) {
            kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INITIALIZATION_ERROR,
                    context.getString(R.string.aera_sdk_init_error_reason), null, "Invalid input parameter"), SdkConstants.INITIALIZATION_REQUEST_CODE);
            return;
        }

		String sid;
		try {
			final URL url = new URL(initializeUrl);
			if (prod) {
				if (!isAeraStartUrl(url)) {
					kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null), SdkConstants.INITIALIZATION_REQUEST_CODE);
					return;
				}
			}
			// The catch maps any failure here, including URL parsing, to INVALID_START_URL.
			sid = getSidFromInitUrlString(initializeUrl);
		} catch (Exception ex) {
			kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null), SdkConstants.INITIALIZATION_REQUEST_CODE);
			return;
		}
		log.info("startInitialization");

		InitializationRequest initializationRequest = new InitializationRequest();
		initializationRequest.setInitializationUrl(initializeUrl);
		initializationRequest.setSid(sid);
		initializationRequest.setAeraInitializationMode(aeraInitializationMode);
		initializationRequest.setAppHandlingRegisterSdkMessage(false);
		if (paramsMap != null) {
			// Set only when the parameter is present, so an absent value keeps the null that lets
			// signRegistration choose by API level.
			if (paramsMap.get(PARAM_PREF_BIO_MODE_GOTO_SLS) != null) {
				initializationRequest.setPrefBioModeGotoSls(Boolean.parseBoolean(paramsMap.get(PARAM_PREF_BIO_MODE_GOTO_SLS)));
			}
			// Boolean.parseBoolean(null) is false, so an absent flag reads as false.
			initializationRequest.setDisableLegacyFingerprintPrompt(Boolean.parseBoolean(paramsMap.get(PARAM_SAMSUNG_FINGERPRINT_FEATURE_DISABLE)));
			initializationRequest.setPDisable(Boolean.parseBoolean(paramsMap.get(PARAM_AeraAppPinSkipAppPin)));
			// Pin enforcement is the inverse of the allow-skip flag, but is forced off when the
			// pin is disabled. For example, a map with no pin parameters gives pDisable false and
			// pEnforce true.
			if (initializationRequest.isPDisable()) {
				initializationRequest.setPEnforce(false);
			} else {
				initializationRequest.setPEnforce(!Boolean.parseBoolean(paramsMap.get(PARAM_AeraAppPinAllowUserSkip)));
			}

			initializationRequest.setBDisable(Boolean.parseBoolean(paramsMap.get(PARAM_AeraAppPinSkipBio)));
			if (paramsMap.get(PARAM_Variant) != null) {
			
				try {
					// Variant must parse as an integer from 0 to 100 inclusive. Anything else,
					// such as "101" or "abc", aborts with INVALID_INPUT_DATA before any activity
					// starts.
					Integer variant = Integer.valueOf(paramsMap.get(PARAM_Variant));
					if (variant < 0 || variant > 100) {
						throw new IllegalArgumentException("Variant value illegal");
					}
					initializationRequest.setVariant(String.valueOf(variant));
				} catch (Exception ex) {
					kickError(context, InitializationActivity.class, new AeraError(AeraErrorCode.INVALID_INPUT_DATA,
						context.getString(R.string.aera_sdk_invalid_variant_reason), null), SdkConstants.INITIALIZATION_REQUEST_CODE);
					return;
				}
			}
			if (paramsMap.get(PARAM_VERIFICATION_MODE) != null) {
				// Static flag, so it stays in effect for later instances until set again.
				aeraVerify.set(Boolean.parseBoolean(paramsMap.get(PARAM_VERIFICATION_MODE)));
			}
		}
		Intent intent = new Intent(context, InitializationActivity.class);
		intent.putExtra(SdkConstants.initReq, initializationRequest);
		context.startActivityForResult(intent, SdkConstants.INITIALIZATION_REQUEST_CODE);
    }

    /**
     * Drives one registration and returns its view at once; results arrive later through onSuccess
     * or onError. Input errors call onError and still return the view.
     */
    RegistrationView initializeSdk(Activity activity, final InitializationRequest initializationRequest, final OnInitializationSuccess onSuccess, final Func1<AeraError> onError) {
        // Prefer-biometric registrations label the prompt's negative button as a fallback, all
        // others as cancel.
        final String negativeButtonText = context.getString((AeraInitializationMode.PreferBiometricAuthentication.equals(initializationRequest.getAeraInitializationMode())) ? R.string.biometric_negative_button_fallback_text : R.string.biometric_negative_button_cancel_text);
       	final RegistrationView registrationView = new RegistrationView(activity,
                context.getString(R.string.biometric_title_registration),
                context.getString(R.string.biometric_subtitle_registration),
                negativeButtonText, false);

        final String initializationUrl = initializationRequest.getInitializationUrl();
        final AeraInitializationMode aeraInitializationMode = initializationRequest.getAeraInitializationMode();
        // Request values are copied into fields because the later activity-result steps read them
        // from this instance.
        this.aeraInitMode = aeraInitializationMode;

        this.initUrlSid = initializationRequest.getSid();
        this.prefBioModeUseSls = initializationRequest.isPrefBioModeGotoSls();
        this.pDisable = initializationRequest.isPDisable();
        this.pEnforce = initializationRequest.isPEnforce();
		// bDisable takes effect only in RequireBiometricOrAppPinAuthentication mode.
		this.bDisable = AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode) && initializationRequest.isBDisable();
		// Contradictory pin settings are rejected: pin disabled but enforced, or pin and
		// biometrics both skipped.
		if (this.pDisable && this.pEnforce) {
			onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, context.getString(R.string.aera_sdk_contact_support_error_suggestion), "Invalid input parameters"));
			return registrationView;
		} else if (this.pDisable && this.bDisable) {
			onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, context.getString(R.string.aera_sdk_contact_support_error_suggestion), "Invalid input parameters"));
			return registrationView;
		}
		if (initializationRequest.getVariant() != null) {
			// Range checked in startInitialization; it arrives here as a string.
			variant = Integer.valueOf(initializationRequest.getVariant());
		}
        String initUrlWithSdk;
        final String postUrl;
        final String reportUrl;
		try {
			URL url = new URL(initializationUrl);
			if (prod) {
				if (!isAeraStartUrl(url)) {
					onError.apply(new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null));
					return registrationView;
				}
			}
			// Production uses fixed endpoints. Other builds pick them by path markers in the init
			// URL, tested in order: dev, test, staging, an authentications path, and otherwise a
			// demo path on the URL's own host.
			if (prod) {
	            postUrl = "https://api.sdkhost.example/identitymodule/authentications/aid";
	            reportUrl = "https://api.sdkhost.example/identitymodule/signatures/sdk/report";
			} else {
				if (initializationUrl.contains("/view/dev/")) {
	                postUrl = "https://api-dev.sdkhost.example/identitymodule/authentications/aid";
	                reportUrl = "https://api-dev.sdkhost.example/identitymodule/signatures/sdk/report";
				} else if (initializationUrl.contains("/view/test/")) {
	                postUrl = "https://api-test.sdkhost.example/identitymodule/authentications/aid";
	                reportUrl = "https://api-test.sdkhost.example/identitymodule/signatures/sdk/report";
				} else if (initializationUrl.contains("/view/staging/")) {
	                postUrl = "https://api-staging.sdkhost.example/identitymodule/authentications/aid";
	                reportUrl = "https://api-staging.sdkhost.example/identitymodule/signatures/sdk/report";
				} else if (initializationUrl.contains("/aid/authentications")) {
					// Takes the text between the api- prefix (12 characters including the scheme)
					// and the host suffix as the environment name, so a host beginning api-qa.
					// yields qa.
					String data = initializationUrl.substring(initializationUrl.indexOf("https://api-") + 12, initializationUrl.indexOf(".sdkhost.example"));
	                postUrl = "https://api-" + data + ".sdkhost.example/aid/authentications/aid";
	                reportUrl = "https://api-" + data + ".sdkhost.example/aid/signatures/sdk/report";
				} else {
					String host = url.getHost();
					// Port 4443 is kept in the host; any other port is dropped.
					if (url.getPort() == 4443) {
						host = host + ":" + url.getPort();
					}
	                postUrl = "https://" + host + "/demo-merchant/sdk/" + "authentications/aid";
	                reportUrl = "https://" + host + "/demo-merchant/sdk/" + "report";
				}
				// The report URL is stored under key "u" only in non-production builds.
				dataStore.write("u", reportUrl);
			}
            initUrlWithSdk = initializationUrl + (url.getQuery() == null ? "?sdk=true" : "&sdk=true");
        } catch (MalformedURLException e1) {
			onError.apply(new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason), null));
			return registrationView;
        }
        // The previous SDK id is read before deleteSdk wipes the data, so the new registration can
        // send it as TAG_OLD_SDK_ID.
        final String previousSdkId = dataStore.getSdkId();
        // Status -1 wipes without reporting.
        deleteSdk(-1, null);
        postEndpoint = postUrl;

		final CompatReport registerCompatReport;
        try {
			// Passing pDisable as disablePin makes app-pin mode with the pin switched off go
			// through the biometric checks.
			registerCompatReport = checkCompatibilityThrow(aeraInitializationMode, pDisable);
        } catch (SdkUncheckedException ex) {
        	log.debug("checkCompatibilityThrow:" + aeraInitializationMode, ex);
        	onError.apply(ex.getCode());
        	return registrationView;
        }

		// Lock-screen-only mode has Level1 cleared on the report used for key generation and
		// storage, which sends signRegistration to the device credential screen.
		if (AeraInitializationMode.RequireSecureLockScreenAuthentication.equals(aeraInitializationMode)) {
			registerCompatReport.setLevel1Configured(false);
		}

		// A new random UUID becomes the SDK id, and its bytes serve as both key id arguments.
		String sdkId = genInstallationUUID();
		byte[] keyId = sdkId.getBytes();
		AeraCrypto aeraCrypto = new AeraCryptoImpl(context);

		// Early key generation is started by loadBankID and runs alongside the web authentication.
		// On success it sets tlvMap, which the authentication handler requires, and stores the SDK
		// id, mode, compat report and prompt flag.
		KeyGenTask earlyKeyGenTask = new KeyGenTask(aeraCrypto, registerCompatReport, keyId, keyId, new Func1<TlvMap>() {
			@Override
			public void apply(TlvMap uaTlvMap) {
				log.debug("Early gen done");
				tlvMap = uaTlvMap;
				dataStore.initSdk(sdkId, aeraInitializationMode, registerCompatReport);
				dataStore.writeLong(DataStore.LastCompatReport, registerCompatReport.getAsLong());
				dataStore.saveFPrompt(initializationRequest.isDisableLegacyFingerprintPrompt());

				try {
					// The old id is added only when one existed; an encoding failure leaves it
					// out.
					if (Verify.hasLength(previousSdkId)) {
						// previous sdk id
						tlvMap.addEntry(TagDefs.TAG_OLD_SDK_ID, previousSdkId.getBytes(SdkConstants.CHAR_ENC));
					}
				} catch (UnsupportedEncodingException ignore) {
				}
			}
		}, new Func1<Exception>() {
			@Override
			public void apply(Exception ex) {
				log.debug("Early gen failed: " + ex.toString(), ex);
				onError.apply(new AeraError(AeraErrorCode.KEYGEN_INITIAL_ERROR, context.getString(R.string.aera_sdk_init_import_response_failed_reason), context.getString(R.string.aera_sdk_try_again_suggestion)));
			}
		});

		// Sid from the URL with sdk=true added. A URL without a sid parameter skips device
		// verification entirely, which leaves deviceVerifyOk true.
		final String sid = getSidFromInitUrlString(initUrlWithSdk);
		final DPol dPol = new DPol();
		dPol.setSid(sid);
		dPol.setLastC(0);

		final Activity finContext = context;
		// Reset before each registration because the flag is static.
		deviceVerifyOk.set(true);
		if (sid != null) {
			final DeviceVerificationTask dt = new DeviceVerificationTask(finContext, dPol, dataStore, reportUrl, null, deviceVerification, registerCompatReport, aeraInitializationMode, null, new Func1<Integer>() {
				@Override
				public void apply(Integer integer) {
					log.info("deviceVerification:resultCode: " + integer);
					// DV_RETRY_PLEASE gets exactly one retry with the same inputs, and checkCode
					// judges the retry's result with no further retry.
					if (integer == DeviceVerificationTask.DV_RETRY_PLEASE) {
						log.debug("deviceVerification:retry");
						final DeviceVerificationTask dt2 = new DeviceVerificationTask(finContext, dPol, dataStore, reportUrl, null, deviceVerification, registerCompatReport, aeraInitializationMode, null, new Func1<Integer>() {
							@Override
							public void apply(Integer integer) {
								log.info("deviceVerification:retry:resultCode: " + integer);
								checkCode(aeraInitializationMode, integer);
							}
						}, new Func1<AeraError>() {
							@Override
							public void apply(AeraError aeraError) {
								log.info("deviceVerification:retry:failed: " + aeraError);
								log.info("deviceVerification:retry:aeraInitializationMode: " + aeraInitializationMode);
								checkCode(aeraInitializationMode, null);
							}
						});
						dt2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						return;
					}
					checkCode(aeraInitializationMode, integer);
				}
			}, new Func1<AeraError>() {
				@Override
				public void apply(AeraError aeraError) {
					log.info("deviceVerification:failed: " + aeraError);
					// A failed verification is judged as null, which fails the biometric-required
					// modes in checkCode.
					checkCode(aeraInitializationMode, null);
				}
			});
			dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		// Runs after the web authentication succeeds. The token is stored first because the later
		// key steps read it back from the store.
		Func1<BidResult> onBankIdEvent = new Func1<BidResult>() {

			@Override
			public void apply(BidResult bidResult) {
				dataStore.write(DataStore.AuthenticationToken, bidResult.getAuthenticationToken());
				sessionKeyWebSafe = CommonUtil.toWebSafe(bidResult.getSessionIdentifier());

				// Stops when verification failed, unless verification mode is on. A verification
				// still running at this point has not cleared the flag, so it does not block.
				if (!deviceVerifyOk.get() && !aeraVerify.get()) {
					log.debug("DV failure is not good for business");
					onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_ERROR, context.getString(R.string.aera_sdk_init_error_reason), context.getString(R.string.aera_sdk_try_again_suggestion), "c1_fail"));
					return;
				}

				// There is no waiting: early key generation must already have finished.
				if (tlvMap == null) {
					log.debug("Failure, early gen not done in time");
					onError.apply(new AeraError(AeraErrorCode.KEYGEN_INITIAL_ERROR, context.getString(R.string.aera_sdk_init_import_response_failed_reason), context.getString(R.string.aera_sdk_try_again_suggestion), "Early_gen_notfin"));
					return;
				}

				// Skip and variant flags are added to the same map that createSigningKeys and the
				// signing steps extend next.
				if (bDisable) { // biometric disabled
					tlvMap.addEntry(TagDefs.TAG_MODEL_BSKIP, 1);
				}

				if (pDisable) { //App pin disable
					tlvMap.addEntry(TagDefs.TAG_MODEL_PSKIP, 1);
				}

				if (variant != null) {
					tlvMap.addEntry(TagDefs.TAG_VARIANT, variant.intValue()); //variant requested
				}

				// Chain: create keys, sign, encrypt the payload with MsgEncUtil, post, import the
				// response, then show the done screen and report the auth token.
				createSigningKeys(registrationView, aeraInitializationMode, registerCompatReport, sdkId, bidResult, tlvMap, new Func1<RegisterRequest>() {
					@Override
					public void apply(RegisterRequest registerRequest) {
						MsgEncUtil msgEncUtil = new MsgEncUtil();
						byte[] encPayload;
						try {
							// An encryption failure ends the flow with
							// INITIALIZATION_SECURE_REQUEST_ERROR, and the unencrypted payload is
							// not posted.
							encPayload = msgEncUtil.securePayload(registerRequest.getPayload());
							log.debug("PL [len=" + encPayload.length + "]");
						} catch (Exception ex) {
							log.debug("Failed to protect msg", ex);
							onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_SECURE_REQUEST_ERROR, ex.getMessage(), null));
							return;
						}
						registerRequest.setPayload(encPayload);
						postTLV(registrationView, registerRequest, postEndpoint, sessionKeyWebSafe, new Func1<SendResult>() {
							@Override
							public void apply(SendResult sendResult) {
								importInitializationResponse(sendResult, new Func1<AeraInitializeResult>() {
									@Override
									public void apply(final AeraInitializeResult aeraInitializeResult) {
										registrationView.showAllDoneReward(new Runnable() {
											@Override
											public void run() {
												InitializationResponse initializationResponse = InitializationResponse.success(aeraInitializeResult.getAuthToken());
												onSuccess.onSuccess(initializationResponse);
											}
										});
									}
								}, onError);
							}
						}, onError);
					}
				}, onError);
			}
		};

		// Starts loading the web page and the early key generation together.
		loadBankID(registrationView, initUrlWithSdk, earlyKeyGenTask, onBankIdEvent, onError);

        return registrationView;
    }

	/**
	 * Shows a loading task, loads the URL in the authentication provider and shows the web view
	 * once it has loaded. Only SSL, initialization, user-cancel and BANKID_FAILED errors end the
	 * flow; other errors are shown in the view.
	 */
	private void loadBankID(final RegistrationView registrationView, final String bankidendpoint, final KeyGenTask earlyKeyGenTask, final Func1<BidResult> onBankIdEvent, final Func1<AeraError> onError) {
		registrationView.startTask(registrationView.getContext().getString(R.string.aera_sdk_load_bankid), new Runnable() {
			@Override
			public void run() {
				registrationView.authenticationProvider().loadUrl(bankidendpoint, new Runnable() {
					@Override
					public void run() {

						registrationView.showAuthenticationWebView();

					}
				}, new Func1<AeraError>() {
					@Override
					public void apply(AeraError aeraError) {
						if (AeraErrorCode.NETWORK_SSL_ERROR.equals(aeraError.getCode()) || AeraErrorCode.INITIALIZATION_ERROR.equals(aeraError.getCode()) || AeraErrorCode.USER_CANCELLED.equals(aeraError.getCode()) || AeraErrorCode.BANKID_FAILED.equals(aeraError.getCode())) {
							onError.apply(aeraError);
						} else {
							registrationView.showError(aeraError);
						}
					}
				}, onBankIdEvent);
			}
		});

		// executeOnExecutor throws IllegalStateException for a task that has already run, and that
		// case is ignored.
		if (earlyKeyGenTask != null) {
			try {
				earlyKeyGenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (IllegalStateException stateException) {
				//already executed
			}
		}
	}

	/**
	 * Generates the registration keys from the authentication result and passes the returned
	 * to-be-signed bytes to prepareSignRegistration. An SdkUncheckedException keeps its own
	 * AeraError; any other exception becomes KEYGEN_ERROR.
	 */
	private void createSigningKeys(final RegistrationView registrationView, final AeraInitializationMode aeraInitializationMode, final CompatReport registerCompatReport, final String sdkId, final BidResult bidResult, final TlvMap tlvMap, final Func1<RegisterRequest> onSuccess, final Func1<AeraError> onError) {
		final Context context = registrationView.getContext();
		final AeraCrypto aeraCrypto = new AeraCryptoImpl(context);

		registrationView.startTask(context.getString(R.string.aera_sdk_create_signing_keys), new Runnable() {
			@Override
			public void run() {
				aeraCrypto.genKeys(aeraInitializationMode, registerCompatReport, bidResult, sdkId, tlvMap, new Func1<byte[]>() {
					@Override
					public void apply(byte[] uaTbs) {
						registrationView.hideLoadingState();
						prepareSignRegistration(registrationView, aeraInitializationMode, registerCompatReport, tlvMap, uaTbs, onSuccess, onError);
					}
				}, new Func1<Exception>() {
					@Override
					public void apply(Exception ex) {
						log.debug("Keygen failed", ex);
						if (ex instanceof SdkUncheckedException) {
							SdkUncheckedException sdkUncheckedException = (SdkUncheckedException) ex;
							onError.apply(sdkUncheckedException.getCode());
							return;
						}
						onError.apply(new AeraError(AeraErrorCode.KEYGEN_ERROR, ex.getMessage()));
					}
				});
			}
		});
	}

	/**
	 * Adds device and app details to the TLV and saves the signing state in fields. It then either
	 * launches the app-pin activity or signs directly.
	 */
	private void prepareSignRegistration(final RegistrationView registrationViewIns, final AeraInitializationMode aeraInitializationMode, final CompatReport registerCompatReport, final TlvMap tlvMap, final byte[] uaTbs, final Func1<RegisterRequest> onSuccess, final Func1<AeraError> onError) {
		final Context context = registrationViewIns.getContext();
		final AeraCryptoImpl aeraCrypto = new AeraCryptoImpl(context);

		// caller package, android id and compat report
		tlvMap.addEntry(TagDefs.TAG_SDK_CALLING_PACKAGE, this.context.getPackageName().getBytes(StandardCharsets.UTF_8));
		// The ANDROID_ID setting is sent under TAG_DEVICE_HW_SERIAL, next to the package name and
		// the packed compat report.
		tlvMap.addEntry(TagDefs.TAG_DEVICE_HW_SERIAL, Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(StandardCharsets.UTF_8));
		tlvMap.addEntry(TagDefs.TAG_COMPAT_REPORT, registerCompatReport.getAsLong());

		// API 28 or higher reads getLongVersionCode and older levels the int versionCode. A lookup
		// failure is swallowed and leaves the version entry out.
		try {
			// caller app version
			if (LevelUtil.isLevel28OrHigher()) {
				tlvMap.addEntry(TagDefs.TAG_APP_VERSION_STRING, String.valueOf(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).getLongVersionCode()));
			} else {
				tlvMap.addEntry(TagDefs.TAG_APP_VERSION_STRING, String.valueOf(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode));
			}
        } catch (Exception e) {
        }

		// Each of the three stored values is sent at most once: added under its tag when present,
		// then cleared in the store.
		final String ch = dataStore.readString(DataStore.CH);
		if (Verify.hasLength(ch)) {
			tlvMap.addEntry(TagDefs.TAG_CERTIFICATE_HASH, CommonUtil.base64decode(ch));
			dataStore.write(DataStore.CH, null);
		}

		final String snr = dataStore.readString(DataStore.SNR);
		if (Verify.hasLength(snr)) {
			tlvMap.addEntry(TagDefs.TAG_SN_RES, snr.getBytes(StandardCharsets.UTF_8));
			dataStore.write(DataStore.SNR, null);
		}

		final String snm = dataStore.readString(DataStore.SNM);
		if (Verify.hasLength(snm)) {
			tlvMap.addEntry(TagDefs.TAG_SN_MSG, snm.getBytes(StandardCharsets.UTF_8));
			dataStore.write(DataStore.SNM, null);
		}

		// Only prefer-biometric mode lets a cancel or fallback move on to the device credential
		// screen.
		final boolean allowFallback = AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode);
		this.tbs = uaTbs;
		this.registrationViewIns = registrationViewIns;
		this.currentCompatReport = registerCompatReport;

		// App-pin mode with the pin enabled hands over to PActivity, and the rest of the signing
		// happens after its result returns under REQUEST_CODE_P_DONE.
		if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode) && !pDisable) {
			Intent intent = new Intent(this.context, PActivity.class);
			InitializationRequest initializationRequest = new InitializationRequest();
			initializationRequest.setInitializationUrl("NURL");
			intent.putExtra(SdkConstants.initReq, initializationRequest);
			intent.putExtra("sid", initUrlSid);
			intent.putExtra("sdkId", getSdkId());
			// bioFallback also needs the pin not to be enforced, while bioSelection only needs
			// Level1 and biometrics not skipped. For example, Level1 true, bDisable false and
			// pEnforce true give bioFallback false and bioSelection true.
			intent.putExtra("bioFallback", registerCompatReport.isLevel1Configured() && !bDisable && !pEnforce);
			intent.putExtra("bioSelection", registerCompatReport.isLevel1Configured() && !bDisable);
			this.context.startActivityForResult(intent, SdkConstants.REQUEST_CODE_P_DONE);

		} else {
			signRegistration(context, aeraCrypto, registrationViewIns, registerCompatReport, aeraInitializationMode, uaTbs, new UsageCallback() {
				@Override
				public void onSigningFailed(AeraError aeraError) {
					log.debug("onSigningFailed, NOT ignoring. Reason: " + aeraError);
					deleteSdk(-1, null);
					onError.apply(aeraError);
				}

				@Override
				public void onSigningCancelled() {
					log.debug("onSigningCancelled, allow fallback: " + allowFallback);
					if (allowFallback) {
						doDeviceCredentialIntentAfterCancel();
					} else {
						deleteSdk(-1, null);
						onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, "Cancelled"));
					}
				}

				@Override
				public void onSigningSuccessful(SigningResult signingResult) {
					tlvMap.addEntry(TagDefs.TAG_SIGNATURE, signingResult.getSignatureBytes());
					final byte[] bytes = tlvMap.pack();
					onSuccess.apply(RegisterRequest.instance(bytes));
				}

				// Prompt errors keep the SDK data and carry the platform error id in the technical
				// reason.
				@Override
				public void onAuthenticationError(int errMsgId, String errString) {
					log.debug("onAuthenticationError: " + errMsgId + " " + errString);
					AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, errString, null, SdkConstants.BPIErr + errMsgId);
					onError.apply(aeraError);
				}

				@Override
				public void onSigningFallback() {
					log.debug("onSigningFallback, allow fallback: " + allowFallback);
					if (allowFallback) {
						doDeviceCredentialIntentAfterCancel();
					} else {
						deleteSdk(-1, null);
						onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, "Cancelled"));
					}
				}
			});
		}
    }

	/**
	 * Chooses how the registration data is signed: the device credential screen when Level1 is off
	 * or prefer-biometric resolves to the lock screen; the platform prompt on API 28 or higher
	 * when the prompt check allows it; otherwise the SDK's own view.
	 */
	private void signRegistration(final Context context, final AeraCrypto aeraCrypto, final RegistrationView registrationView, final CompatReport registerCompatReport, final AeraInitializationMode aeraInitializationMode, final byte[] uaTbs, final UsageCallback usageCallback) {
        this.tbs = uaTbs;
		// Without Level1, confirmation goes through the device credential screen, and its result
		// returns under REQUEST_CODE_SIGN_L3_MAIN.
		if (!registerCompatReport.isLevel1Configured()) {
            log.debug("signRegistration level3Configured");

            KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			this.context.startActivityForResult(mKeyguardManager.createConfirmDeviceCredentialIntent(
					context.getString(R.string.biometric_title_registration),
                    context.getString(R.string.biometric_subtitle_registration)), SdkConstants.REQUEST_CODE_SIGN_L3_MAIN);

        } else {

			final boolean prefBio28;
			if (AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode)) {
				// With no preference set, API 28 or higher defaults to the lock screen, and an
				// explicit preference wins at any level. For example, null on API 27 gives false,
				// and false on API 30 gives false.
				final boolean defaultSelector = prefBioModeUseSls == null && LevelUtil.isLevel28OrHigher();
				prefBio28 = prefBioModeUseSls != null ? prefBioModeUseSls : defaultSelector;
				if (prefBio28) {
					log.info("FORCE USING SLS P:" + prefBioModeUseSls + "_L:" + LevelUtil.isLevel28OrHigher());
					final KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					this.context.startActivityForResult(mKeyguardManager.createConfirmDeviceCredentialIntent(
							context.getString(R.string.biometric_title_registration),
							context.getString(R.string.biometric_subtitle_registration)), SdkConstants.REQUEST_CODE_SIGN_L3_MAIN);
					return;
				}
			}

			// The biometric-bound key is used for the biometric modes and the L2 key otherwise.
			String keyalias = (AeraInitializationMode.RequireBiometricAuthentication.equals(aeraInitializationMode) ||
					AeraInitializationMode.DualModeAuthentication.equals(aeraInitializationMode) || AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode))
					? SdkKeyHandler.keyStoreAliasL1Bio :
					SdkKeyHandler.keyStoreAliasL2;
			boolean finEnableFallback = AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode);

			SigningRequest signingRequest = new SigningRequest();
			signingRequest.setCompatReport(registerCompatReport.getAsLong());
			signingRequest.setEnableFallback(finEnableFallback);

			if (LevelUtil.isLevel28OrHigher()) {
				// The platform prompt is used unless the manufacturer matches the fixed string and
				// the stored prompt flag is off. saveFPrompt(true), done at registration when
				// requested and in kick, sends later attempts to the platform prompt.
				boolean withSamsungFChecks = dataStore.getFPrompt() || !Build.MANUFACTURER.equalsIgnoreCase("samsung");
				log.debug("BIOP: " + withSamsungFChecks);
				if (withSamsungFChecks) {
					final SdkTEE sdkTEE = new SdkTEE();
					try {
						Signature signature = sdkTEE.getSCASignature(keyalias, "SHA256withECDSA");
						signV28(signingRequest, uaTbs, signature, this.context.getString(R.string.biometric_title_registration), this.context.getString(R.string.biometric_subtitle_registration), usageCallback);
						return;
					} catch (Exception ex) {
						log.debug("Failed getSCASignature on pie or higher", ex);
						usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR, ex.getMessage()));
						return;
					}
				}
			}

			final String finKeyalias = keyalias;
			// Fallback path: the SDK view runs signRegister, shows the biometric view when it is
			// ready, and cancels the crypto operation if the task is cancelled.
			registrationView.startTask("", new Runnable() {
				@Override
				public void run() {
					aeraCrypto.signRegister(registrationView, finKeyalias, uaTbs, new Runnable() {
						@Override
						public void run() {
							log.debug("showBiometricView");
							registrationView.showBiometricView();
						}
					}, new Func1<SigningResult>() {
						@Override
						public void apply(SigningResult signingResult) {
							usageCallback.onSigningSuccessful(signingResult);
						}
					}, new Func1<AeraError>() {
						@Override
						public void apply(AeraError aeraError) {
							// Lockout and permanently invalidated key errors end signing; other
							// errors are shown in the view while the flow stays open.
							if (AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT.equals(aeraError.getCode()) || AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT_PERMANENT.equals(aeraError.getCode()) || AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED.equals(aeraError.getCode())) {
								usageCallback.onSigningFailed(aeraError);
							} else {
								registrationView.showError(convertSigningErrorToDisplayError(context, aeraError));
							}
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					log.debug("task signRegistration cancel");
					aeraCrypto.cancel();
				}
			});
        }
    }

	/**
	 * Shows device credential confirmation, whose result comes back under
	 * REQUEST_CODE_SIGN_L3_CANCEL.
	 */
	void doDeviceCredentialIntentAfterCancel() {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		context.startActivityForResult(keyguardManager.createConfirmDeviceCredentialIntent(
				context.getString(R.string.biometric_title_registration),
				context.getString(R.string.biometric_subtitle)), SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
	}

	/**
	 * Signs the saved tbs with the L3 key right after credential confirmation and marks the
	 * signature with TAG_SIG_SLS_FLAG. Returns the packed request, or null after handing a failure
	 * to kick, which continues registration through initializationBioFallback.
	 */
	RegisterRequest signRegistrationAfterDeviceCredentialIntent() {
        final SdkTEE sdkTEE = new SdkTEE();
        try {
			Signature signature = sdkTEE.getSCASignature(SdkKeyHandler.keyStoreAliasL3, "SHA256withECDSA");
			signature.update(tbs);
			byte[] finalSignature = signature.sign();

			tlvMap.addEntry(TagDefs.TAG_SIGNATURE, finalSignature);
            tlvMap.addEntry(TagDefs.TAG_SIG_SLS_FLAG, (byte) 0x1);

            return RegisterRequest.instance(tlvMap.pack());

		} catch (final UserNotAuthenticatedException utExc) {
			kick(utExc);
		} catch (Exception ex) {
            log.debug("Failed in signRegistrationAfterDeviceCredentialIntent", ex);
			// On API 33 or higher a KeyStoreException takes the same kick path and returns null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				if (ex instanceof KeyStoreException) {
					kick(ex);
					return null;
				}
			}
			kick(ex);
		}
		return null;
	}

	/**
	 * Reports the failure, sets the stored error flag and the prompt flag, and retries
	 * registration through initializationBioFallback. The outcome finishes the host activity with
	 * RESULT_OK or RESULT_CODE_ERROR and the response extra.
	 */
	private void kick(Exception ex) {
		log.debug("Failed in signRegistrationAfterDeviceCredentialIntent:UADoinFlip", ex);
		ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "signRegistrationAfterDeviceCredentialIntent:failed:UADoinFlip", ex);
		dataStore.saveUAErr(true);
		dataStore.saveFPrompt(true);
		// Turns off the lock-screen choice so the retry in signRegistration does not go back to
		// the credential screen.
		prefBioModeUseSls = false;
		initializationBioFallback(new OnInitializationSuccess() {
			@Override
			public void onSuccess(InitializationResponse initializationResponse) {
				final Intent intent = new Intent();
				intent.putExtra(SdkConstants.initializationResponseBundleName, initializationResponse);
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
			}
		}, new Func1<AeraError>() {
			@Override
			public void apply(AeraError aeraError) {
				ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, aeraError.toString(), null);

				Intent intent = new Intent();
				intent.putExtra(SdkConstants.initializationResponseBundleName, InitializationResponse.failure(aeraError));
				context.setResult(SdkConstants.RESULT_CODE_ERROR, intent);
				context.finish();
			}
		});
	}

	/**
	 * Finishes app-pin registration. It generates the L1 key when biometrics were used, otherwise
	 * marks biometrics skipped, then signs tbs followed by tlvData with the base key. Returns null
	 * only when both the main and the recovery attempt fail.
	 */
	RegisterRequest signRegistrationAfterAP(byte[] tlvData, boolean bioUsed) {
		try {
			if (bioUsed) {
				final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
				sdkKeyHandler.generateL1Key(tlvMap, getSdkId().getBytes(StandardCharsets.UTF_8), CommonUtil.base64decode(dataStore.readString(DataStore.AuthenticationToken)));

			} else {
				// Set on the instance so importInitializationResponse stores appNoBio as 1.
				bDisable = true;
				tlvMap.addEntry(TagDefs.TAG_MODEL_BSKIP, 1);
			}

			// The signed input is tbs followed directly by tlvData; for example, 3 bytes and 2
			// bytes give a 5-byte input.
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(tbs);
			bos.write(tlvData);
			final byte[] package_ = bos.toByteArray();
			final byte[] signature = KeyUtil.sign(SdkKeyHandler.keyStoreAliasBase, package_, "SHA256withECDSA");

			tlvMap.addEntry(TagDefs.TAG_SIGNATURE, signature);
			tlvMap.addEntry(TagDefs.TAG_MODEL_INF, tlvData);
			return RegisterRequest.instance(tlvMap.pack());
		} catch (Exception ex) {
			log.debug("Failed in signRegistrationAfterAP", ex);
			ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "signRegistrationAfterAP:failed", ex);

			// Recovery: regenerates all keys for the saved mode and a fresh compat report, then
			// signs again in the same way.
			try {
				long start = System.currentTimeMillis();
				MARKER.mark("CHECK LOGIC");

				final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
				sdkKeyHandler.generateKeys(aeraInitMode, getCompatReport(), tlvMap, getSdkId().getBytes(StandardCharsets.UTF_8), CommonUtil.base64decode(dataStore.readString(DataStore.AuthenticationToken)));

				long elapsed = System.currentTimeMillis() - start;
				log.debug("signRegistrationAfterAP" + ":KEYGEN in " + elapsed + "ms");
			} catch (Exception ex2) {
				log.debug("Failed in keygen in signRegistrationAfterAP", ex2);
				ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "signRegistrationAfterAP:failed:KEYGEN", ex2);
				return null;
			}

			try {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(tbs);
				bos.write(tlvData);
				final byte[] package_ = bos.toByteArray();
				final byte[] signature = KeyUtil.sign(SdkKeyHandler.keyStoreAliasBase, package_, "SHA256withECDSA");

				log.debug("DID AP SIGNING: " + HexUtil.bytesToHex(tbs));

				tlvMap.addEntry(TagDefs.TAG_SIGNATURE, signature);
				tlvMap.addEntry(TagDefs.TAG_MODEL_INF, tlvData);
				return RegisterRequest.instance(tlvMap.pack());
			} catch (Exception ex2) {
				log.debug("SECOND:Failed in signRegistrationAfterAP", ex);
				ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "signRegistrationAfterAP:failed:SECOND", ex);
				return null;
			}
		}
	}

	/**
	 * Marks the pin as skipped and creates the L1 key. It then resumes signing with the state
	 * saved by prepareSignRegistration and runs the same encrypt, post and import chain as
	 * initializeSdk.
	 */
	void initializationBioFallback(final OnInitializationSuccess onSuccess, final Func1<AeraError> onError) {
		try {
			log.debug("initializationBioFallback");
			tlvMap.addEntry(TagDefs.TAG_MODEL_PSKIP, 1);
			final SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
			sdkKeyHandler.generateL1Key(tlvMap, getSdkId().getBytes(StandardCharsets.UTF_8), CommonUtil.base64decode(dataStore.readString(DataStore.AuthenticationToken)));

		} catch (Exception ex) {
			log.debug("Failed to generate l1key", ex);
			onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_SECURE_REQUEST_ERROR, ex.getMessage(), null));
			return;
		}
		bioInner(registrationViewIns, aeraInitMode, currentCompatReport, tlvMap, tbs, new Func1<RegisterRequest>() {
			@Override
			public void apply(RegisterRequest registerRequest) {
				MsgEncUtil msgEncUtil = new MsgEncUtil();
				byte[] encPayload;
				try {
					encPayload = msgEncUtil.securePayload(registerRequest.getPayload());
					log.debug("PL [len=" + encPayload.length + "]");
				} catch (Exception ex) {
					log.debug("Failed to protect msg", ex);
					onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_SECURE_REQUEST_ERROR, ex.getMessage(), null));
					return;
				}
				registerRequest.setPayload(encPayload);
				postTLV(registrationViewIns, registerRequest, postEndpoint, sessionKeyWebSafe, new Func1<SendResult>() {
					@Override
					public void apply(SendResult sendResult) {
						importInitializationResponse(sendResult, new Func1<AeraInitializeResult>() {
							@Override
							public void apply(final AeraInitializeResult aeraInitializeResult) {

								registrationViewIns.showAllDoneReward(new Runnable() {
									@Override
									public void run() {
										InitializationResponse initializationResponse = InitializationResponse.success(aeraInitializeResult.getAuthToken());
										onSuccess.onSuccess(initializationResponse);
									}
								});
							}
						}, onError);
					}
				}, onError);
			}
		}, onError);
	}

	/**
	 * Posts to the saved endpoint with the saved session key, then imports the response. This
	 * method does not encrypt the payload itself.
	 */
	void postTLVAfterDeviceCredentialIntent(final RegistrationView registrationView, final RegisterRequest registerRequest, final OnInitializationSuccess onSuccess, final Func1<AeraError> onError) {
		postTLV(registrationView, registerRequest, postEndpoint, sessionKeyWebSafe, new Func1<SendResult>() {
			@Override
			public void apply(SendResult sendResult) {
				importInitializationResponse(sendResult, new Func1<AeraInitializeResult>() {
					@Override
					public void apply(final AeraInitializeResult aeraInitializeResult) {
						registrationView.showAllDoneReward(new Runnable() {
							@Override
							public void run() {
								onSuccess.onSuccess(InitializationResponse.success(aeraInitializeResult.getAuthToken()));
							}
						});
					}
				}, onError);
			}
		}, onError);
	}

	/**
	 * Same callbacks as the direct-sign branch of prepareSignRegistration, used on the fallback
	 * path.
	 */
	private void bioInner(final RegistrationView registrationViewIns, final AeraInitializationMode aeraInitializationMode,
					   final CompatReport registerCompatReport, final TlvMap tlvMap,
					   final byte[] uaTbs, final Func1<RegisterRequest> onSuccess, final Func1<AeraError> onError) {
		final Context context = registrationViewIns.getContext();
		final AeraCryptoImpl aeraCrypto = new AeraCryptoImpl(context);
		final boolean allowFallback = AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode);
		signRegistration(context, aeraCrypto, registrationViewIns, registerCompatReport, aeraInitializationMode, uaTbs, new UsageCallback() {
			@Override
			public void onSigningFailed(AeraError aeraError) {
				log.debug("onSigningFailed, NOT ignoring. Reason: " + aeraError);
				deleteSdk(-1, null);
				onError.apply(aeraError);
			}

			@Override
			public void onSigningCancelled() {
				log.debug("onSigningCancelled, allow fallback: " + allowFallback);
				if (allowFallback) {
					doDeviceCredentialIntentAfterCancel();
				} else {
					deleteSdk(-1, null);
					onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, "Cancelled"));
				}
			}

			@Override
			public void onSigningSuccessful(SigningResult signingResult) {
				tlvMap.addEntry(TagDefs.TAG_SIGNATURE, signingResult.getSignatureBytes());
				final byte[] bytes = tlvMap.pack();
				onSuccess.apply(RegisterRequest.instance(bytes));
			}

			@Override
			public void onAuthenticationError(int errMsgId, String errString) {
				log.debug("onAuthenticationError: " + errMsgId + " " + errString);
				AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, errString, null, SdkConstants.BPIErr + errMsgId);
				onError.apply(aeraError);
			}

			@Override
			public void onSigningFallback() {
				log.debug("onSigningFallback, allow fallback: " + allowFallback);
				if (allowFallback) {
					doDeviceCredentialIntentAfterCancel();
				} else {
					deleteSdk(-1, null);
					onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, "Cancelled"));
				}
			}
		});
	}

	/**
	 * Wraps the base64 payload in a JSON object under b64payload. A server rejection closes the
	 * view and ends the flow; any other failure shows a generic network error in the view without
	 * calling the error callback.
	 */
	private void postTLV(final RegistrationView registrationView, final RegisterRequest registerRequest, final String endPoint, final String sessionKeyWebSafe, final Func1<SendResult> sendResultFunc1, final Func1<AeraError> errorFunc1) {
		final Context context = registrationView.getContext();
        final String json = "{\"b64payload\":\"" + CommonUtil.base64encode(registerRequest.getPayload()) + "\"}";
		registrationView.startTask(context.getString(R.string.aera_sdk_post_tlv), new Runnable() {
			@Override
			public void run() {

				AeraServer aeraServer = new AeraServer();
				aeraServer.postInitData(endPoint, json, sessionKeyWebSafe, sendResultFunc1, new Func1<Exception>() {
					@Override
					public void apply(Exception ex) {
                        if (ex instanceof SdkUncheckedException) {
                            SdkUncheckedException sdkException = (SdkUncheckedException)ex;
                            if (AeraErrorCode.INITIALIZATION_REJECTED_BY_SERVER.equals(sdkException.getCode().getCode())) {
                                registrationView.dismiss();
                                errorFunc1.apply(sdkException.getCode());
                                return;
                            }
                        }

						log.debug("Sending failed", ex);
						registrationView.showError(convertNetworkErrorToDisplayError(context, ex));
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				log.debug("Task Cancel");
			}
		});
	}

	/**
	 * Handles the response in stages: empty check, base64 decode, backend decryption and TLV
	 * unpack, backend error code, then key import and policy storage. A failing stage ends with
	 * IMPORT_FINALIZE_ERROR or a version-blocked code.
	 */
	void importInitializationResponse(SendResult sendResult, Func1<AeraInitializeResult> aeraSdkInitializationResultFunc1, Func1<AeraError> errorFunc1) {
		// Cleared first, so tlvMap is null after this method whatever the outcome.
		tlvMap = null;
		if (sendResult == null || !Verify.hasLength(sendResult.getResultStr())) { //Response empty
			log.debug("Invalid empty response");
			errorFunc1.apply(new AeraError(AeraErrorCode.IMPORT_FINALIZE_ERROR, context.getString(R.string.aera_sdk_init_invalid_response_reason), "", "Empty init response"));
			return;
		}

		String resultStr = sendResult.getResultStr();
		byte[] packedStruct;
		try {
			packedStruct = CommonUtil.base64decode(resultStr);
		} catch (Exception ex) {
			// a non base64 response may be a plain error code
			try {
				// A numeric body is treated as a server code: 60060 gives SDK_VERSION_BLOCKED,
				// 60061 gives APP_VERSION_BLOCKED, and any other number gives
				// IMPORT_FINALIZE_ERROR, with the number added to the hint. A non-numeric body
				// becomes an invalid-response error.
				String errorHint = SdkConstants.ErrorCode;
				AeraErrorCode errorCode = AeraErrorCode.IMPORT_FINALIZE_ERROR;
	            long value = Long.parseLong(resultStr);
	            if (value == 60060) {
					errorCode = AeraErrorCode.SDK_VERSION_BLOCKED;
	            } else if (value == 60061) {
					errorCode = AeraErrorCode.APP_VERSION_BLOCKED;
				}
	            errorHint += value;
				errorFunc1.apply(new AeraError(errorCode, context.getString(R.string.aera_sdk_init_import_response_failed_reason), "", errorHint));
			} catch (Exception ex2) {
				log.debug("unpackInitResponse failed [length=" + resultStr.length() + "]: " + ex.toString());
				errorFunc1.apply(new AeraError(AeraErrorCode.IMPORT_FINALIZE_ERROR, context.getString(R.string.aera_sdk_init_invalid_response_reason)));
			}
			return;
		}

		final TlvMap importTlv;
		try {
			final SdkTEE sdkTEE = new SdkTEE();
			byte[] unpacked = sdkTEE.unsecurePayloadFromBackend(packedStruct);
			importTlv = TlvMap.unpack(unpacked);
		} catch (Exception ex) {
			log.debug("unpackInitResponse failed [length=" + resultStr.length() + "]: " + ex.toString());
			ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "unpackInitResponse:failed", ex);
			errorFunc1.apply(new AeraError(AeraErrorCode.IMPORT_FINALIZE_ERROR, context.getString(R.string.aera_sdk_init_invalid_response_reason)));
			return;
		}

        try {
            // error code sent by the backend
            if (importTlv.hasEntry(TagDefs.TAG_ERROR_CODE)) {
				// The same mapping applies to an error code inside the decrypted TLV; a
				// non-numeric code falls into the catch below.
				TlvEntry tlvEntry = importTlv.findEntry(TagDefs.TAG_ERROR_CODE);
				byte[] userData = tlvEntry.getData();
				String codeStr = new String(userData, StandardCharsets.UTF_8);
				AeraErrorCode errorCode = AeraErrorCode.IMPORT_FINALIZE_ERROR;
                String errorHint = SdkConstants.ErrorCode;
                long value = Long.parseLong(codeStr);
	            if (value == 60060) {
					errorCode = AeraErrorCode.SDK_VERSION_BLOCKED;
	            } else if (value == 60061) {
					errorCode = AeraErrorCode.APP_VERSION_BLOCKED;
				}
	            errorHint += value;
				errorFunc1.apply(new AeraError(errorCode, context.getString(R.string.aera_sdk_init_import_response_failed_reason), "", errorHint));
				return;
			}
		} catch (Exception ex) {
			log.debug("importResponse failed handling errorCode", ex);
			errorFunc1.apply(new AeraError(AeraErrorCode.IMPORT_FINALIZE_ERROR, context.getString(R.string.aera_sdk_init_import_response_failed_reason)));
			return;
		}

        try {
            // The revolving id is saved only when its encoded form is non-empty.
            final String revolvingId = CommonUtil.encodeWebSafeBase64(importTlv.findEntry(TagDefs.TAG_REVOLVING_ID).getData());

			if (Verify.hasLength(revolvingId)) {
				dataStore.saveRevolvingId(revolvingId);
			}

            // A plain symmetric key is imported directly; otherwise a wrapped key is unwrapped
            // with the key-wrap alias. When neither is present, the symmetric alias is left
            // untouched.
            final TlvEntry finKeyTlv = importTlv.findEntry(TagDefs.TAG_SYMM_KEY);
            if (finKeyTlv != null) {
                final UtilTEE utilTEE = new UtilTEE();
            	utilTEE.importAesKey(SdkKeyHandler.keyStoreAliasSymmetric, finKeyTlv.getData());

            } else {
				TlvEntry finKeyWrappedTlv = importTlv.findEntry(TagDefs.TAG_SYMM_KEY_WRAPPED);
				if (finKeyWrappedTlv != null) {
					UtilTEE2 utilTEE2 = new UtilTEE2();
					utilTEE2.importWrappedAesKey(SdkKeyHandler.keyStoreAliasKeyWrap, SdkKeyHandler.keyStoreAliasSymmetric, finKeyWrappedTlv.getData());
				}
			}

			// A new policy starts with a transaction count of 0 and the current time. Poller
			// defaults apply when the response has no TAG_POL_C or TAG_POL_T.
			DPol dPol = new DPol();
			dPol.setSid(initUrlSid);
			dPol.setLastC(0);
			dPol.setLastT(System.currentTimeMillis());
			if (importTlv.hasEntry(TagDefs.TAG_POL_C)) {
				dPol.setPolC(TlvUtil.getIntegerFromTwo(importTlv.findAndRemoveEntry(TagDefs.TAG_POL_C)));
			} else {
				dPol.setPolC(Poller.DV_POLC);
			}
			if (importTlv.hasEntry(TagDefs.TAG_POL_T)) {
				dPol.setPolT(TlvUtil.getLong(importTlv.findAndRemoveEntry(TagDefs.TAG_POL_T)));
			} else {
				dPol.setPolT(Poller.DV_POLT);//86_400_000 * 3
			}

			// An absent app-pin entry means 0, and appNoBio records whether biometrics were
			// skipped in this registration.
			dPol.setApp(importTlv.hasEntry(TagDefs.TAG_HAS_APP_PIN) ? TlvUtil.getLengthFromTwo(importTlv.findEntry(TagDefs.TAG_HAS_APP_PIN).getData()) : 0);
			dPol.setAppNoBio(bDisable ? 1 : 0);
			// Temps are saved only when Poller.update returns non-null, and isInitializedInternal
			// reports 1002 while they are absent.
			String temp = Poller.update(dPol);
			if (temp != null) {
				dataStore.saveTemps(temp);
			}

            // The authentication token is read once and cleared from the store before it is
            // returned.
            String authToken = dataStore.readString(DataStore.AuthenticationToken);
            dataStore.write(DataStore.AuthenticationToken, null);

            AeraInitializeResult initializeResult = new AeraInitializeResult();
            initializeResult.setAuthToken(authToken);


			log.debug("SDK Initialized and ready");
			aeraSdkInitializationResultFunc1.apply(initializeResult);

        } catch (Exception ex) {
			log.debug("importResponse failed", ex);
			ReportUtil.submitInitError(context, initUrlSid, aeraInitMode, "importResponse:failed", ex);
			errorFunc1.apply(new AeraError(AeraErrorCode.IMPORT_FINALIZE_ERROR, context.getString(R.string.aera_sdk_init_import_response_failed_reason)));
		}
    }

    /**
     * Requires an initialized SDK. tryStartCall keeps calls from overlapping: a busy guard returns
     * DV_NOT_READY, and both outcomes of a started call clear it.
     */
    @Override
    public void requestDeviceVerification(UUID aeId, Func1<Integer> retInt, Func1<AeraError> retErr) {
		Tuple2<Integer, Exception> res = isInitializedInternal();
		final int usageResult = res.getFirst();
		if (usageResult != 0) {
			ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "requestDeviceVerification:isInit:result:" + usageResult, res.getSecond());
			retErr.apply(new AeraError(AeraErrorCode.NOT_INITIALIZED, "SDK not initialized", context.getString(R.string.initialize_sdk_suggestion)));
			return;
		}

		if (!DeviceVerification.tryStartCall()) {

			retInt.apply(DeviceVerificationTask.DV_NOT_READY);
			return;
		}

		requestDeviceVerificationInt(aeId, new Func1<Integer>() {
			@Override
			public void apply(Integer integer) {
				DeviceVerification.clearLastCall();
				retInt.apply(integer);
			}
		}, new Func1<AeraError>() {
			@Override
			public void apply(AeraError aeraError) {
				DeviceVerification.clearLastCall();
				retErr.apply(aeraError);
			}
		});
	}
    /**
     * Checks the handler, the stored mode, the poll policy and readiness, in that order. A
     * non-null aeId skips the policy check. DV_RETRY_PLEASE gets one retry, whose result goes
     * straight to the caller.
     */
    private void requestDeviceVerificationInt(UUID aeId, final Func1<Integer> onSuccess, final Func1<AeraError> onError) {
        if (deviceVerification == null) {
        	dataStore.writeDvCode(DeviceVerificationTask.DV_NOT_CONFIGURED);
            onError.apply(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "DeviceVerification handler not set"));
            return;
        }
		final AeraInitializationMode aeraInitializationMode;
		try {
			aeraInitializationMode = getInitializationMode();
		} catch (SdkUncheckedException e) {
			onError.apply(e.getCode());
			return;
		}

		DPol dPol = Poller.load(dataStore.getTemps());
		long transactionCount = dataStore.readTC();
		// Without an aeId, the stored policy and transaction count decide whether a check is due.
		// If none is due, DV_NOT_DONE_POLICY is stored and returned as a success.
		if (aeId == null && !Poller.doCheck(dPol, transactionCount)) {
        	log.debug("Not doing check");
        	dataStore.writeDvCode(DeviceVerificationTask.DV_NOT_DONE_POLICY);
            onSuccess.apply(DeviceVerificationTask.DV_NOT_DONE_POLICY);
            return;
        }

		if (!DPUtil.ready(dataStore)) {
			log.debug("Not ready for DV: " + DPUtil.getDvCode(dataStore));
			onSuccess.apply(DeviceVerificationTask.DV_NOT_READY);
			return;
		}

    	dPol.setLastC((int) transactionCount);

		final Activity finContext = context;
		final String finSdkId = getSdkId();
		final CompatReport finCReport = getCompatReport();
		final DeviceVerificationTask dt = new DeviceVerificationTask(finContext, dPol, dataStore, ReportUtil.getReportUrl(context), finSdkId, deviceVerification, finCReport, aeraInitializationMode, aeId, new Func1<Integer>() {
			@Override
			public void apply(Integer integer) {
				if (integer == DeviceVerificationTask.DV_RETRY_PLEASE) {
					log.debug("requestDeviceVerification:retry");
					final DeviceVerificationTask dt2 = new DeviceVerificationTask(finContext, dPol, dataStore, ReportUtil.getReportUrl(context), finSdkId, deviceVerification, finCReport, aeraInitializationMode, aeId, onSuccess, onError);
					dt2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					onSuccess.apply(integer);
				}
			}
		}, onError);
		dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Startup variant: every failure becomes a result code instead of an error, and the guard is
	 * taken only after the policy check.
	 */
	private void requestDeviceVerificationAlt(UUID aeId, boolean isStartup, final Func1<Integer> onSuccess) {
		final AeraInitializationMode aeraInitializationMode;
		try {
			aeraInitializationMode = getInitializationMode();
		} catch (SdkUncheckedException e) {
			onSuccess.apply(DeviceVerificationTask.DV_NOT_DONE);
			return;
		}

		// Biometric-required modes always get a random aeId, which skips the policy check, so
		// verification runs on each call.
		if (aeId == null && (AeraInitializationMode.RequireBiometricAuthentication.equals(aeraInitializationMode) || AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode))) {
			aeId = UUID.randomUUID();
		}

		DPol dPol = Poller.load(dataStore.getTemps());
		long transactionCount = dataStore.readTC();
		if (aeId == null && !Poller.doCheck(dPol, transactionCount)) {
			log.debug("Not doing check");
        	dataStore.writeDvCode(DeviceVerificationTask.DV_NOT_DONE_POLICY);
            onSuccess.apply(DeviceVerificationTask.DV_NOT_DONE_POLICY);
            return;
		}

		if (!DeviceVerification.tryStartCall()) {
            onSuccess.apply(DeviceVerificationTask.DV_NOT_READY);
            return;
        }

    	dPol.setLastC((int) transactionCount);

		final DeviceVerification dt = new DeviceVerification(context, dPol, dataStore, ReportUtil.getReportUrl(context), getSdkId(), deviceVerification, getCompatReport(), aeraInitializationMode, aeId, null, isStartup, new Func1<Integer>() {
            @Override
            public void apply(Integer integer) {
				DeviceVerification.clearLastCall();
            	onSuccess.apply(integer);
            }
        });
		dt.makeCall();
	}

	/**
	 * The exception detail is dropped; the view gets only the localized network texts.
	 */
	private AeraError convertNetworkErrorToDisplayError(Context context, Exception e) {
		String reason = context.getString(R.string.aera_sdk_network_error_reason);
		String suggest = context.getString(R.string.aera_sdk_network_error_suggestion);
		return new AeraError(AeraErrorCode.NETWORK_GENERAL_ERROR, reason, suggest);
	}

	private AeraError convertSigningErrorToDisplayError(Context context, AeraError e) {
		String reason = context.getString(R.string.aera_sdk_signing_error_reason);
		return new AeraError(AeraErrorCode.SIGNING_ERROR, reason, null);
	}

	/**
	 * Delivers an error by starting the given activity with the error extra, so it comes back
	 * through handleResponseIntent under requestCode.
	 */
	private void kickError(Activity activity, Class activityClass, AeraError aeraError, int requestCode) {
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra(SdkConstants.aeraError, aeraError);
		activity.startActivityForResult(intent, requestCode);
	}

	private void kickSigningError(String errorCode, int requestCode) {
		final AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", errorCode);
		final Intent intent = new Intent(context, UsageActivity.class);
		intent.putExtra(SdkConstants.aeraError, aeraError);
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * Checks the request, packs the to-be-signed TLV and picks a key and flow, then starts
	 * UsageActivity, PActivity or InitializationActivity. Failures are delivered as activity
	 * results carrying an AeraError.
	 */
	@Override
    public void startSigning(SignRequest signRequest, Map<String, String> paramsMap) {
		if (context == null || Verify.isAnyNull(signRequest) || Verify.isAnyNull(signRequest.getSignType(), signRequest.getKeyType())) {
			kickSigningError("Parameter [signRequest] can not be null", SdkConstants.USAGE_REQUEST_CODE);
			return;
		}
		log.info("startSigning:[signType: " + signRequest.getSignType() + "][keyType: " + signRequest.getKeyType() + "]");

		final byte[] tobesignedBytes = signRequest.getTobesignedBytes();
		final byte[] nonce = signRequest.getNonce();

		final Intent usageIntent = new Intent(context, UsageActivity.class);
		Tuple2<Integer, Exception> res = isInitializedInternal();
		final int usageResult = res.getFirst();
		if (usageResult != 0) {
			ReportUtil.submitUsageError(context, getSessionId(), getSdkId(), "startSigning:isInit:result:" + usageResult, res.getSecond());
			AeraError aeraError = new AeraError(AeraErrorCode.NOT_INITIALIZED, context.getString(R.string.signing_not_available), context.getString(R.string.initialize_sdk_suggestion), "startSigning:isInit:result:" + usageResult);
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
		}
		// AUTH needs a nonce of at most SIGN_NONCE_MAX bytes; other types need tbs of at most
		// SIGN_TBS_MAX bytes.
		if (SignType.AUTH.equals(signRequest.getSignType())) {
            if (nonce == null) {
                kickSigningError("Parameter [nonce] can not be null for Auth", SdkConstants.USAGE_REQUEST_CODE);
                return;
            }
            if (nonce.length > SdkConstants.SIGN_NONCE_MAX) {
                kickSigningError("Parameter [nonce] too long", SdkConstants.USAGE_REQUEST_CODE);
                return;
            }
		} else {
            if (tobesignedBytes == null) {
                kickSigningError("Parameter [tobesigneddata] can not be null for Sign", SdkConstants.USAGE_REQUEST_CODE);
                return;
            }
            if (tobesignedBytes.length > SdkConstants.SIGN_TBS_MAX) {
                kickSigningError("getTobesignedBytes [tobesigneddata] too long", SdkConstants.USAGE_REQUEST_CODE);
                return;
            }
		}

		String displayText = null;
		// WYSWYS_SIGN shows the tbs itself as UTF-8 text, so a separate display text is refused,
		// and the decoded length is capped by DISPLAY_MESSAGE_MAX in characters.
		if (SignType.WYSWYS_SIGN.equals(signRequest.getSignType())) {
			if (nonce == null) {
				kickSigningError("Parameter [nonce] can not be null for WYSWYS_SIGN", SdkConstants.USAGE_REQUEST_CODE);
				return;
			}
			if (signRequest.getDisplayText() != null) {
				kickSigningError("Parameter [" + SdkConstants.PARAM_SIGN_DISPLAY_MESSAGE + "] not allowed for this signType", SdkConstants.USAGE_REQUEST_CODE);
				return;
			}
			try {
				displayText = new String(tobesignedBytes, StandardCharsets.UTF_8);
				if (displayText.length() > SdkConstants.DISPLAY_MESSAGE_MAX) {
					kickSigningError("Parameter [" + SdkConstants.PARAM_SIGN_DISPLAY_MESSAGE + "] too long", SdkConstants.USAGE_REQUEST_CODE);
					return;
				}
				usageIntent.putExtra(SdkConstants.PARAM_SIGN_DISPLAY_MESSAGE, displayText);
			} catch (Exception ex) {
				kickSigningError("Invalid TBS message", SdkConstants.USAGE_REQUEST_CODE);
				return;
			}

		} else if (Verify.hasLength(signRequest.getDisplayText())) {
            displayText = signRequest.getDisplayText();
			if (displayText.length() > SdkConstants.DISPLAY_MESSAGE_MAX) {
				kickSigningError("Parameter [" + SdkConstants.PARAM_SIGN_DISPLAY_MESSAGE + "] too long", SdkConstants.USAGE_REQUEST_CODE);
				return;
			}
		}

        final CompatReport compatReport = getCompatReport();
        // A device that no longer has a secure lock screen has its SDK data wiped with status 2.
        if (!compatReport.isKeyguardSecure()) {
			deleteSdk(2, null);
			AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_device_not_secure_reason), context.getString(R.string.reinitialize_sdk_suggestion), "Keyguard not secure");
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
        }
		int initializationMode = dataStore.getInitializationMode();
		final AeraInitializationMode aeraInitializationMode = AeraInitializationMode.getEnum(initializationMode);

		// An unknown stored mode wipes the data with status 3.
		if (aeraInitializationMode == null) {
			deleteSdk(3, null);
			AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_permanent_error_reason), context.getString(R.string.reinitialize_sdk_suggestion), "invalidated");
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
		}

        // The key type must suit the registration mode: no SCA_BIO for lock-screen or
        // prefer-biometric, and no SCA for biometric-required.
        if (AeraInitializationMode.RequireSecureLockScreenAuthentication.equals(aeraInitializationMode) && KeyType.SCA_BIO.equals(signRequest.getKeyType())) {
			log.debug("Req_sls and sca_bio no good");
			AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_illegal_keytype_reason), "", "");
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
		}

		if (AeraInitializationMode.RequireBiometricAuthentication.equals(aeraInitializationMode) && KeyType.SCA.equals(signRequest.getKeyType())) {
			log.debug("Req_bio and sca no good");
			AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_illegal_keytype_reason), "", "");
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
		}

		if (AeraInitializationMode.PreferBiometricAuthentication.equals(aeraInitializationMode) && KeyType.SCA_BIO.equals(signRequest.getKeyType())) {
			log.debug("Prefer_bio and sca_bio no good");
			AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_illegal_keytype_reason), "", "");
			usageIntent.putExtra(SdkConstants.aeraError, aeraError);
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
			return;
		}

		// Background verification runs only if no other call holds the guard. Signing does not
		// wait for it, and a revoked result wipes the SDK.
		if (DeviceVerification.tryStartCall()) {
			requestDeviceVerificationInt(null, new Func1<Integer>() {
	            @Override
	            public void apply(Integer integer) {
					DeviceVerification.clearLastCall();
					log.debug("requestDeviceVerification usage result: " + integer);
					//delete sdk if integer == 42
					if (integer == DeviceVerificationTask.DV_BE_REVOKED) {
						deleteSdk(integer, null);
					}
				}
	        }, new Func1<AeraError>() {
	            @Override
	            public void apply(AeraError error) {
					DeviceVerification.clearLastCall();
					log.debug("requestDeviceVerification usage failed: " + error);
				}
	        });
		}

		final TlvMap tlvMap = new TlvMap();
		// sign type, nonce, to be signed data
		tlvMap.addEntry(TagDefs.TAG_SIGN_TYPE, signRequest.getSignType().getValue());
		// tbsForSending holds only the sign type, while tbs also holds the nonce and tbs bytes
		// when present. For example, AUTH with a nonce gives one entry in tbsForSending and two in
		// tbs.
		final byte[] tbsForSending = tlvMap.pack();
		if (nonce != null) {
			tlvMap.addEntry(TagDefs.TAG_SIGN_NONCE, nonce);
		}
		if (tobesignedBytes != null) {
			tlvMap.addEntry(TagDefs.TAG_SIGN_TBS, tobesignedBytes);
		}
		final byte[] tbs = tlvMap.pack();

        // The base key signs at once with no user prompt, and the signed package goes to
        // UsageActivity as the baseSignature extra.
        if (KeyType.BASE.equals(signRequest.getKeyType())) {
			switch (signRequest.getSignType()) {
				case WYSWYS_SIGN:
					kickError(context, UsageActivity.class, new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", "Invalid sign type for base key"), SdkConstants.USAGE_REQUEST_CODE);
					return;
				case SIGN:
				case AUTH:
					log.debug("Base signature handling");
					try {
						// No transaction counter is added for base signatures (doCounter is
						// false).
						usageIntent.putExtra(SdkConstants.baseSignature, signBase(tbs, tbs, compatReport, KeyType.BASE, false));
						context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
						return;
					} catch (Exception e) {
						log.debug("Failed to sign", e);
						AeraError aeraError = new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", "Base sign failed");
						usageIntent.putExtra(SdkConstants.aeraError, aeraError);
						context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
						return;
					}
				default:
					break;
			}
		}

		final String finSdkId = getSdkId();
		final SigningRequest signingRequest = new SigningRequest();
		signingRequest.setCompatReport(compatReport.getAsLong());
		signingRequest.setKeyType(signRequest.getKeyType());
		signingRequest.setSignType(signRequest.getSignType());
		// An empty display text is replaced by the default subtitle.
		signingRequest.setDisplayText(!Verify.hasLength(displayText) ? context.getString(R.string.biometric_subtitle) : displayText);
		signingRequest.setSdkId(finSdkId);
		signingRequest.setTbs(tbs);
		signingRequest.setTbsForSending(tbsForSending);

		if (paramsMap != null && paramsMap.get(PARAM_PREF_BIO_MODE_GOTO_SLS) != null) {
			signingRequest.setPrefBioModeGotoSls(Boolean.parseBoolean(paramsMap.get(PARAM_PREF_BIO_MODE_GOTO_SLS)));
		}
		usageIntent.putExtra(SdkConstants.signReq, signingRequest);

		// App-pin handling applies only to AUTH and SIGN with SCA. Other combinations fall through
		// to the ID_SIGN or usage launch below with fallback left unset.
		if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode)) {
			MARKER.mark("SIGN:hintAPIN: " + false);
			String temps = dataStore.getTemps();
			// Fixed fallback sid used when no policy is stored, the same one getSessionId returns.
			String sid = "0dc42f71-4c25-4ebf-b3b9-8537d59bf089";
			int app = 0;
			int appNoBio = 0;
			if (temps != null) {
				DPol dPol = Poller.load(temps);
				sid = dPol.getSid();
				app = dPol.getApp() == 1 ? 1 : 0;
				appNoBio = dPol.getAppNoBio() == 1 ? 1 : 0;
			}

			// Offline implies the hint, so offline requests also go to the pin first.
			boolean hint = false; //if online
			boolean finOffline = false;
			if (paramsMap != null) {
				hint = Boolean.parseBoolean(paramsMap.get(PARAM_AeraAppPinOnline));
				finOffline = Boolean.parseBoolean(paramsMap.get(PARAM_AeraAppPinOffline)); //if offline
				if (finOffline) {
					hint = true;
				}
			}

			CompatReport regReport = CompatReport.load(dataStore.getRegisterCompatReport());
			if ((SignType.AUTH.equals(signRequest.getSignType()) || SignType.SIGN.equals(signRequest.getSignType()))
					&& signRequest.getKeyType().equals(KeyType.SCA)) {

				if (app != 0) {
					appPIntent = new Intent(context, PActivity.class);
					appPIntent.putExtra(SdkConstants.signReq, signingRequest);
					appPIntent.putExtra("sdkId", finSdkId);
					appPIntent.putExtra("sid", sid);
					appPIntent.putExtra("offline", finOffline);
				}
				if (app != 0 && ((hint || !compatReport.isLevel1Configured())
						|| (regReport != null && !regReport.isLevel1Configured())
						|| (appNoBio != 0))) {
					// The pin goes first when the app has a pin and any of these holds: hint set,
					// device not Level1 now, not Level1 at registration, or biometrics skipped.
					// Biometric fallback from the pin is allowed only when both reports are Level1
					// and biometrics were not skipped.
					log.debug("hint: " + hint + ", currentComp: " + compatReport);
					signingRequest.setEnableFallback(compatReport.isLevel1Configured() && regReport != null && regReport.isLevel1Configured() && appNoBio == 0);
					fallbIntent = usageIntent;
					context.startActivityForResult(appPIntent, SdkConstants.USAGE_REQUEST_CODE);
					return;
				} else if (compatReport.isLevel1Configured() && (regReport.isLevel1Configured() || app != 0) && appNoBio == 0) {
					// Otherwise biometrics are used when the device is Level1 now, was Level1 at
					// registration or has a pin, and biometrics were not skipped. A pin then
					// becomes the fallback; any other case is refused as not enrolled.
					signingRequest.setKeyType(KeyType.SCA_BIO);
					if (app != 0) {
						signingRequest.setEnableFallbackPin(true);
					}
				} else {
					AeraError aeraError = new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED, context.getString(R.string.signing_not_available), context.getString(R.string.reinitialize_sdk_suggestion));
					kickError(context, UsageActivity.class, aeraError, SdkConstants.USAGE_REQUEST_CODE);
					return;
				}
			}
		} else {
			// Other modes allow fallback for every key type except SCA_BIO.
			signingRequest.setEnableFallback(!KeyType.SCA_BIO.equals(signRequest.getKeyType()));
		}

		// ID_SIGN first runs the web authentication again through InitializationActivity with the
		// signing request attached. It uses PARAM_ID_SIGN_URL under the same URL rules as
		// initialization.
		if (SignType.ID_SIGN.equals(signRequest.getSignType())) {
			final String initializeUrl;
			String error = null;
			if (paramsMap == null) {
				error = "Parameters can not be null";
				initializeUrl = null;
			} else {
				initializeUrl = paramsMap.get(PARAM_ID_SIGN_URL);
				if (!Verify.hasLength(initializeUrl)) {
					error = "Parameter [idSignUrl] can not be null";
				}
			}
			if (error != null) {
				kickError(context, UsageActivity.class, new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", error), SdkConstants.IDSIGN_REQUEST_CODE);
				return;
			}
			log.info("startUserAuthenticationForSignature");

			String initUrlWithSdk;
			try {
                URL url = new URL(initializeUrl);
				if (prod) {
					if (!isAeraStartUrl(url)) {
						kickError(context, UsageActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason)), SdkConstants.IDSIGN_REQUEST_CODE);
						return;
					}
				}
				initUrlWithSdk = initializeUrl + (url.getQuery() == null ? "?sdk=true" : "&sdk=true");
            } catch (MalformedURLException ex) {
				kickError(context, UsageActivity.class, new AeraError(AeraErrorCode.INVALID_START_URL, context.getString(R.string.aera_sdk_invalid_starturl_reason)), SdkConstants.IDSIGN_REQUEST_CODE);
				return;
            }
			InitializationRequest initializationRequest = new InitializationRequest();
			initializationRequest.setInitializationUrl(initUrlWithSdk);
			initializationRequest.setInitializeIdSign(Boolean.TRUE);
			Intent intent = new Intent(context, InitializationActivity.class);
			intent.putExtra(SdkConstants.signReq, signingRequest);
			intent.putExtra(SdkConstants.initReq, initializationRequest);
			context.startActivityForResult(intent, SdkConstants.IDSIGN_REQUEST_CODE);

		} else {
			context.startActivityForResult(usageIntent, SdkConstants.USAGE_REQUEST_CODE);
		}
	}

	/**
	 * Signs tbs with the base key, then wraps the signature with tbsForSending, the key type,
	 * device info and the stored verification code in a TLV, and returns it signed and encrypted
	 * by KeyUtil. With doCounter set, the stored transaction counter is incremented and the new
	 * value included.
	 */
	String signBase(byte[] tbs, byte[] tbsForSending, final CompatReport compatReport, KeyType keyType, boolean doCounter) throws Exception {
		log.debug("Base signature handling");
		byte[] baseSignature = KeyUtil.sign(SdkKeyHandler.keyStoreAliasBase, tbs, "SHA256withECDSA");

		final String finSdkId = getSdkId();
		final TlvMap deviceInfoStructWrapper = SignHelper.getDeviceInfoStruct(context, finSdkId, compatReport);
		final TlvMap tlvMap = new TlvMap();
		tlvMap.addEntry(TagDefs.TAG_INNER_REALTBS, tbsForSending);
		tlvMap.addEntry(TagDefs.TAG_INNER_SIG, baseSignature);
		tlvMap.addEntry(TagDefs.TAG_INNER_SIG_KEYTYPE, keyType.getValue());
		tlvMap.addEntry(TagDefs.TAG_INNER_SIG_INFO, deviceInfoStructWrapper.pack());
		if (doCounter) {
			long tc = dataStore.incrementTC();
			tlvMap.addEntry(TagDefs.TAG_INNER_SIG_TRANS_COUNTER, tc);
		}

		tlvMap.addEntry(TagDefs.TAG_INNER_SIG_DV_STAT, DPUtil.getDvCode(dataStore));

		final byte[] bytes = tlvMap.pack();
		return KeyUtil.createSignedAndEncryptedTLVBytes(finSdkId, bytes);
	}

    /**
     * Returns a view to show for the SDK's own biometric flow, or null when signing went to the
     * platform prompt or the credential screen, or failed.
     */
    UsageView sign(AeraCrypto aeraCrypto, SigningRequest signingRequest, final byte[] tbs, final String promptTitle, final UsageCallback usageCallback) {
		final CompatReport compatReport = CompatReport.load(signingRequest.getCompatReport());
		if (!compatReport.isKeyguardSecure()) {
			deleteSdk(4, null);
			usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR_NOT_COMPATIBLE, context.getString(R.string.aera_sdk_device_not_secure_reason), context.getString(R.string.aera_sdk_device_not_secure_suggestion)));
			return null;
		}

		// Compares the capabilities at registration with those in the request. If biometrics were
		// lost since registration, SCA_BIO fails and SCA switches to the credential screen.
		final CompatReport currentCompatReportSign = CompatReport.load(dataStore.getRegisterCompatReport());
		if (currentCompatReportSign.isLevel1Configured()) { //check for problems
			if (currentCompatReportSign.isL29canAuthenticate() && !compatReport.isL29canAuthenticate()) {
				log.debug("Change in compat, no longer isL29canAuthenticate");
				if (KeyType.SCA_BIO.equals(signingRequest.getKeyType())) {
					usageCallback.onSigningFailed(new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED, context.getString(R.string.signing_not_available), context.getString(R.string.reinitialize_sdk_suggestion)));
					return null;
				} else if (KeyType.SCA.equals(signingRequest.getKeyType())) {
					log.debug("sign using Level3");

					final KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					context.startActivityForResult(mKeyguardManager.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText()), SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
					return null;
				}

			} else if (currentCompatReportSign.isHasFingerprintEnrolled() && !compatReport.isHasFingerprintEnrolled()) {

				log.debug("Change in compat, fingerprint no longer enrolled");
				if (KeyType.SCA_BIO.equals(signingRequest.getKeyType())) {
					usageCallback.onSigningFailed(new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED, context.getString(R.string.signing_not_available), context.getString(R.string.reinitialize_sdk_suggestion)));
					return null;
				} else if (KeyType.SCA.equals(signingRequest.getKeyType())) {
					log.debug("sign using Level3");

					final KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					context.startActivityForResult(mKeyguardManager.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText()), SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);
					return null;
				}
			}
		}

		// The current report is stored as the last one only when no capability loss ended the call
		// above.
		dataStore.writeLong(DataStore.LastCompatReport, compatReport.getAsLong());

		// Registrations without Level1 sign only through the credential screen, and SCA_BIO is
		// refused.
		if (!currentCompatReportSign.isLevel1Configured()) {

			if (KeyType.SCA_BIO.equals(signingRequest.getKeyType())) {
				log.debug("BIO SCREAM");
				usageCallback.onSigningFailed(new AeraError(AeraErrorCode.BIOMETRIC_NOT_ENROLLED, context.getString(R.string.signing_not_available), context.getString(R.string.reinitialize_sdk_suggestion)));
				return null;
			}

			log.debug("sign Level3Configured");
			final KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			context.startActivityForResult(mKeyguardManager.createConfirmDeviceCredentialIntent(promptTitle, signingRequest.getDisplayText()), SdkConstants.REQUEST_CODE_SIGN_L3_CANCEL);

		} else {

			final String keyalias = KeyType.SCA_BIO.equals(signingRequest.getKeyType()) ?
					SdkKeyHandler.keyStoreAliasL1Bio : SdkKeyHandler.keyStoreAliasL2;

			if (LevelUtil.isLevel28OrHigher()) {
				boolean withSamsungFChecks = dataStore.getFPrompt() || !Build.MANUFACTURER.equalsIgnoreCase("samsung");
				if (withSamsungFChecks) {
					final SdkTEE sdkTEE = new SdkTEE();
					try {
						final Signature signature = sdkTEE.getSCASignature(keyalias, "SHA256withECDSA");
						// signV28 reports through usageCallback itself, so success here returns
						// null.
						signV28(signingRequest, tbs, signature, promptTitle, signingRequest.getDisplayText(), usageCallback);
					} catch (UnrecoverableKeyException e) {
						// Unrecoverable or permanently invalidated keys wipe the SDK only for SCA,
						// while SCA_BIO keeps the data. Each exception type carries its own code
						// in the technical reason.
						if (KeyType.SCA.equals(signingRequest.getKeyType())) {
							deleteSdk(5, e);
						}
						usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED, context.getString(R.string.aera_sdk_signing_permanent_error_reason), context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6304 + " " + e.getMessage()));
						return null;
					} catch (KeyPermanentlyInvalidatedException p) {
						log.debug("Failed", p);
						if (KeyType.SCA.equals(signingRequest.getKeyType())) {
							deleteSdk(6, p);
						}
						usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED, context.getString(R.string.aera_sdk_signing_permanent_error_reason), context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6305 + " " + p.getMessage()));
						return null;
					} catch (SdkUncheckedException se) {
						log.debug("Failed", se);
						usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED, context.getString(R.string.aera_sdk_signing_permanent_error_reason), context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6306 + " " + se.getMessage()));
						return null;
					} catch (Exception ex) {
						log.debug("Failed", ex);
						usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason)));
						return null;
					}
					return null;
				}
			}

			final String finKeyalias = keyalias;

			// Negative button text: the fallback text wins over the pin fallback text when both
			// flags are set.
			String cancelText = context.getString(R.string.biometric_negative_button_cancel_text);
			if (signingRequest.isEnableFallback()) {
				cancelText = context.getString(R.string.biometric_negative_button_fallback_text);
			} else if (signingRequest.isEnableFallbackPin()) {
				cancelText = context.getString(R.string.biometric_negative_button_fallback_p_text);
			}
			final UsageView usageView = new UsageView(context, promptTitle, signingRequest.getDisplayText(), cancelText);
			usageView.startTask(new Runnable() {
				@Override
				public void run() {
					aeraCrypto.signSca(usageView, finKeyalias, tbs, new Runnable() {
						@Override
						public void run() {
							log.debug("showBiometricView");
							usageView.showBiometricView();
						}
					}, new Func1<SigningResult>() {
						@Override
						public void apply(SigningResult signingResult) {
							usageCallback.onSigningSuccessful(signingResult);
						}
					}, new Func1<AeraError>() {
						@Override
						public void apply(AeraError aeraError) {
							log.debug("startTask:AeraError: " + aeraError.toString());
							if (AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT.equals(aeraError.getCode()) || AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT_PERMANENT.equals(aeraError.getCode()) || AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED.equals(aeraError.getCode())) {
								usageCallback.onSigningFailed(aeraError);
							} else {
								usageView.showError(convertSigningErrorToDisplayError(context, aeraError));
							}
						}
					});
				}
			}, null);

			return usageView;
        }
		return null;
	}

	/**
	 * Any exception while starting the platform prompt becomes SIGNING_ERROR with the exception
	 * message as technical reason.
	 */
	void signV28(SigningRequest signingRequest, final byte[] tbs, final Signature signature, final String title, final String displayText, final UsageCallback usageCallback) {
		try {
			final BiometricHelper biometricHelper = new BiometricHelper();
			biometricHelper.sign(context, signingRequest, tbs, signature, title, displayText, usageCallback);

		} catch (Exception ex) {
			log.debug("Failed", ex);
			usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", ex.getMessage()));
		}
	}

    //QR
	@Override
	public void importLCMResponse(String lcmPackage, Func1<Integer> retInt, Func1<AeraError> retErr) {
		// Decodes, decrypts and unpacks the package. With a non-empty revolving id it imports an
		// optional key under alias qrkey and saves the id. Returns 0 on success; any exception
		// goes to retErr as IMPORT_LCM_ERROR.
		log.debug("importLCMResponse");
		try {
			final SdkTEE sdkTEE = new SdkTEE();

			final byte[] decBase64 = CommonUtil.base64decode(lcmPackage);
			final byte[] unpacked = sdkTEE.unsecurePayloadFromBackend(decBase64);
			final TlvMap importLcmResponse = TlvMap.unpack(unpacked);

			final String revolvingId = CommonUtil.encodeWebSafeBase64(importLcmResponse.findEntry(TagDefs.TAG_REVOLVING_ID).getData());

			if (Verify.hasLength(revolvingId)) {

				final TlvEntry finKeyTlv = importLcmResponse.findEntry(TagDefs.TAG_SYMM_KEY);
				if (finKeyTlv != null) {
					final UtilTEE utilTEE = new UtilTEE();
					utilTEE.importAesKey("qrkey", finKeyTlv.getData());
				}
				dataStore.saveRevolvingId(revolvingId);
			}
			retInt.apply(0);
		} catch (Exception ex) {
			log.debug("Failed in importLCMResponse", ex);
			retErr.apply(new AeraError(AeraErrorCode.IMPORT_LCM_ERROR, ex.getMessage()));
		}
	}


	/**
	 * Routes by request code. A result object of the wrong type for its code, or an unknown code,
	 * is handed back through notForMe.
	 */
	@Override
    public void handleResponseIntent(int requestCode, int resultCode, Intent data, AeraSdkResult result) {
        log.debug("handleResponseIntent:[requestCode: " + requestCode + "][resultCode: " + resultCode + "]");

		//SIGN + ID SIGN HERE
		if (requestCode == SdkConstants.USAGE_REQUEST_CODE || requestCode == SdkConstants.IDSIGN_REQUEST_CODE) {
            if (!(result instanceof AeraSdkSigningResult)) {
                result.notForMe(requestCode, resultCode, data);
                return;
            }
            final AeraSdkSigningResult aeraSdkSigningResult = (AeraSdkSigningResult)result;
			//CHECK USERCANCEL
			if (resultCode == Activity.RESULT_CANCELED) {
				// RESULT_CANCELED is treated as a cancel before the intent is parsed.
				aeraSdkSigningResult.onSigningCancel();
				return;
			}
			//check error
			final UsageResponse usageResponse = ResponseUtil.parseUsageResult(requestCode, resultCode, data);
			// Success needs RESULT_OK and a non-empty signature; RESULT_OK without one falls
			// through to the later branches.
			if (resultCode == Activity.RESULT_OK && Verify.hasLength(usageResponse.getB64Signature())) {
				SignResult signResult = new SignResult();
				signResult.setSignatureBytes(CommonUtil.base64decode(usageResponse.getB64Signature()));
				signResult.setSignature(usageResponse.getB64Signature());
				aeraSdkSigningResult.onSigningSuccess(signResult);

			} else if (resultCode == SdkConstants.RESULT_CODE_FALLBACK_TO_B) { // fall back to biometric signing

				// The request read from the saved intent is set to SCA_BIO with fallback off
				// before the relaunch. Without a saved intent, the parsed error is reported
				// instead.
				if (fallbIntent == null) {
					aeraSdkSigningResult.onSigningFailure(usageResponse.getError());
				} else {
					SigningRequest signingRequest = (SigningRequest)fallbIntent.getSerializableExtra(SdkConstants.signReq);
					signingRequest.setKeyType(KeyType.SCA_BIO);
					signingRequest.setEnableFallback(false);
					context.startActivityForResult(fallbIntent, SdkConstants.USAGE_REQUEST_CODE);
				}

			} else if (resultCode == SdkConstants.RESULT_CODE_FALLBACK_TO_P) { // fall back to app pin

				if (appPIntent == null) {
					aeraSdkSigningResult.onSigningFailure(new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", "Failed to sign"));
				} else {
					SigningRequest signingRequest = (SigningRequest)appPIntent.getSerializableExtra(SdkConstants.signReq);
					signingRequest.setKeyType(KeyType.SCA);
					signingRequest.setEnableFallback(false);
					context.startActivityForResult(appPIntent, SdkConstants.USAGE_REQUEST_CODE);
				}

			} else if (usageResponse.getError() != null) {
				// A user-cancel error code is reported as a cancel, not as a failure.
				if (AeraErrorCode.USER_CANCELLED.equals(usageResponse.getError().getCode())) {
					aeraSdkSigningResult.onSigningCancel();
				} else {
					aeraSdkSigningResult.onSigningFailure(usageResponse.getError());
				}
			} else {
				aeraSdkSigningResult.onSigningFailure(new AeraError(AeraErrorCode.SIGNING_ERROR, context.getString(R.string.aera_sdk_signing_error_reason), "", "Failed to sign"));
			}

		//LOGON FROM WEB
		} else if (requestCode == SdkConstants.USERAUTH_REQUEST_CODE) {
			if (!(result instanceof AeraSdkAuthResult)) {
				result.notForMe(requestCode, resultCode, data);
				return;
			}
			final AeraSdkAuthResult aeraSdkAuthResult = (AeraSdkAuthResult) result;
			if (resultCode == Activity.RESULT_CANCELED) {
				aeraSdkAuthResult.onUserAuthCancel();
				return;
			}

			final InitializationResponse initializationResponse = ResponseUtil.parseInitializationResult(requestCode, resultCode, data);
			if (resultCode == Activity.RESULT_OK) {
				aeraSdkAuthResult.onUserAuthSuccess(initializationResponse.getAuthenticationToken());
			} else {
				if (initializationResponse.getError() != null) {
					if (AeraErrorCode.USER_CANCELLED.equals(initializationResponse.getError().getCode())) {
						aeraSdkAuthResult.onUserAuthCancel();
						return;
					}
					aeraSdkAuthResult.onUserAuthFailure(initializationResponse.getError());
				} else {
					aeraSdkAuthResult.onUserAuthFailure(new AeraError(AeraErrorCode.BANKID_FAILED, context.getString(R.string.aera_sdk_signing_error_reason), "", "Failed to sign"));
				}
			}

        } else if (requestCode == SdkConstants.USAGE_QR_REQUEST_CODE) {
        	if (!(result instanceof AeraSdkQrResult)) {
                result.notForMe(requestCode, resultCode, data);
                return;
            }
            final AeraSdkQrResult qrResult = (AeraSdkQrResult)result;
            if (resultCode == Activity.RESULT_CANCELED) {
            	qrResult.onQRCancel();
                return;
            }
			final UsageResponse signingResponse = ResponseUtil.parseUsageResult(requestCode, resultCode, data);

			if (resultCode == Activity.RESULT_OK) {
				qrResult.onQRSuccess(signingResponse.getB64Signature());
			} else {
				qrResult.onQRFailure(signingResponse.getError());
			}

        } else if (requestCode == SdkConstants.INITIALIZATION_REQUEST_CODE) {
        	if (!(result instanceof AeraSdkInitializationResult)) {
                result.notForMe(requestCode, resultCode, data);
                return;
            }
            final AeraSdkInitializationResult initResult = (AeraSdkInitializationResult)result;
            if (resultCode == Activity.RESULT_CANCELED) {
                log.debug("onInitializationCancel");
                // delete sdk data
                if (dataStore != null) {
                	// Cancelled and failed initializations both clear all stored SDK data.
                	dataStore.clearSdkData();
                }
				initResult.onInitializationCancel();
                return;
            }

            final InitializationResponse initializationResponse = ResponseUtil.parseInitializationResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
            	initResult.onInitializationSuccess(initializationResponse.getAuthenticationToken());

            } else {
            	final AeraError error = initializationResponse != null && initializationResponse.getError() != null ? initializationResponse.getError()
						: new AeraError(AeraErrorCode.INITIALIZATION_ERROR, context.getString(R.string.aera_sdk_init_error_reason));
				log.debug("Failed with message: " + error.toString());

                // delete sdk data
                if (dataStore != null) {
                    dataStore.clearSdkData();
                }

				if (error != null && AeraErrorCode.USER_CANCELLED.equals(error.getCode())) {
					log.debug("onInitializationCancel");
					initResult.onInitializationCancel();
					return;
				}

				String suggestion = error.getSuggestion();
				if (!Verify.hasLength(suggestion)) {
					// A missing suggestion is filled in: contact-support text for final error
					// codes, try-again text otherwise. A missing technical reason falls back to
					// the reason, and the outward reason is always the generic init error text.
					suggestion = context.getString(Codes.isFinalError(error.getCode()) ? R.string.aera_sdk_contact_support_error_suggestion : R.string.aera_sdk_try_again_suggestion);
				}
				String reason = error.getTechnicalReason();
				if (!Verify.hasLength(reason)) {
					reason = error.getReason();
				}

				initResult.onInitializationFailure(new AeraError(error.getCode(), context.getString(R.string.aera_sdk_init_error_reason), suggestion, reason));
			}
        } else {
			result.notForMe(requestCode, resultCode, data);
		}
	}

	private String genInstallationUUID() {
		return UUID.randomUUID().toString();
	}

	@Override
	public String getSdkId() {
		return dataStore.getSdkId();
	}

	/**
	 * A negative stored mode means not initialized and throws; any non-negative value is returned
	 * as whatever getEnum makes of it.
	 */
	@Override
	public AeraInitializationMode getInitializationMode() {
        int initializationMode = dataStore.getInitializationMode();
		if (initializationMode < 0) {
			throw new SdkUncheckedException(new AeraError(AeraErrorCode.NOT_INITIALIZED, context.getString(R.string.signing_not_available), context.getString(R.string.initialize_sdk_suggestion)));
		}
		return AeraInitializationMode.getEnum(initializationMode);
	}

    /**
     * Returns the text after sid= in the first query parameter that contains it, or null when
     * there is no query, no match or the URL is malformed. Matching is by substring, so xsid=5
     * also matches and yields 5.
     */
    private String getSidFromInitUrlString(String initUrl) {
        try {
            URL url = new URL(initUrl);
            String query = url.getQuery();
            if (query == null) {
                return null;
            }
            final String sid = "sid=";
            String[] param = query.split("&");
            for (String s : param) {
                int indexOf = s.indexOf(sid);
                if (indexOf >= 0) {
                    return s.substring(indexOf + sid.length());
                }
            }
        } catch (MalformedURLException ignore) {
        }
        return null;
    }

	/**
	 * Prefers the sid from the current initialization, then the stored policy, then a fixed
	 * fallback.
	 */
	private String getSessionId() {
		if (this.initUrlSid != null) {
			return this.initUrlSid;
		}
		final String temps = dataStore.getTemps();
		if (temps == null) {
			return "0dc42f71-4c25-4ebf-b3b9-8537d59bf089";
		}
		DPol dPol = Poller.load(temps);
		return dPol.getSid();
	}

	/** A start URL is https, on sdkhost.example or one of its subdomains. */
	private static boolean isAeraStartUrl(URL url) {
		return "https".equals(url.getProtocol()) && (url.getHost().equals("sdkhost.example") || url.getHost().endsWith(".sdkhost.example"));
	}

	/**
	 * Lowercases Build.MODEL before the substring test, so the model's letter case does not
	 * matter.
	 */
	private static boolean hasModelApprovedFace() {
		return Build.MODEL.toLowerCase().contains("pixel 4");
	}

	/**
	 * Only biometric-required modes can fail verification. A null result fails; otherwise 1, 111
	 * and 112 pass, and any other value such as 110 or 113 fails. Other modes never clear the
	 * flag.
	 */
	private void checkCode(AeraInitializationMode aeraInitializationMode, Integer integer) {
		if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(aeraInitializationMode) || AeraInitializationMode.RequireBiometricAuthentication.equals(aeraInitializationMode)) {
			if (integer == null) {
				deviceVerifyOk.set(false);
				return;
			}
			if (integer != 1 && (integer <= 110 || integer >= 113)) {
				deviceVerifyOk.set(false);
			}
		}
	}

	/**
	 * Static, so it applies to every instance, including the startup check in appStarted.
	 */
	public static void setDeviceVerification(id.aera.sdk.DeviceVerification deviceVerification) {
		SdkImplementation.deviceVerification = deviceVerification;
	}

	@Override
	public String version() {
        return BuildConfig.SDK_VERSION_NAME;
    }

}
