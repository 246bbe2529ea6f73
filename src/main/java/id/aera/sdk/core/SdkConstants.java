/*
 * Gathers the SDK's shared constants: error-message prefixes and codes, size limits, flag and
 * key-type bytes, parameter and bundle key strings, and integer request and result codes. Fields
 * declared without public are visible only inside the id.aera.sdk.core package.
 */
package id.aera.sdk.core;

public class SdkConstants {

    /**
     * Each prefix ends in a colon, so text appended after it stays separated from the prefix.
     */
    public static final String ErrorCode = "ErrorCode:";
    public static final String BPIErr = "BPIErr:";
    public static final String BPUErr = "BPUErr:";

    public static final String CP6301 = "CP:6301";
    public static final String CP6302 = "CP:6302";
    public static final String CP6306 = "CP:6306";
    public static final String CP6305 = "CP:6305";
    public static final String CP6304 = "CP:6304";
    public static final String CP6303 = "CP:6303";

    static final boolean ALLOW_BASE_KEY_NOT_IN_HW = false;
    static final boolean ALLOW_L3_KEY_NOT_IN_HW = false;

    static final int SIGN_TBS_MAX = 1000;
    static final int SIGN_NONCE_MAX = 64;
    static final int DISPLAY_MESSAGE_MAX = 45;
    /**
     * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so an encoded string's byte
     * length equals its character length.
     */
    public static final String CHAR_ENC = "ISO-8859-1";
    public static final int ANDROID_KEY_PROFILE_EC = 1;
    public static final int ANDROID_SIGN_FORMAT_QR_1 = 1;
    public static final byte KEY_TYPE_UNKNOWN = 0;

    public static final byte KEY_TYPE_RSA = 0;
    public static final byte KEY_TYPE_DSA = 1;

    static String PARAM_SIGN_DISPLAY_MESSAGE = "displayText";
    public static final byte FLAG_YES = 1;
    public static final byte FLAG_NO = 2;
    /**
     * A byte field that is never assigned defaults to 0, so it reads as FLAG_UNKNOWN.
     */
    public static final byte FLAG_UNKNOWN = 0;
    public static final byte OS_ANDROID = 1;

    static final boolean INVALIDATED_BY_BIO_ENROLLMENT = false;

    static final String baseSignature = "baseSignature";
    static final String initReq = "initReq";
    static final String signReq = "signReq";
    static final String aeraError = "aeraError";

    /**
     * These request codes form the consecutive run 11335 to 11339, each distinct from the others
     * and from the 12010 to 12012 run below.
     */
    static final int INITIALIZATION_REQUEST_CODE = 11335;
    static final int USAGE_REQUEST_CODE = 11336;
    static final int USERAUTH_REQUEST_CODE = 11337;
    static final int USAGE_QR_REQUEST_CODE = 11338;
    static final int IDSIGN_REQUEST_CODE = 11339;
    static String initializationResponseBundleName = "initializationResponseBundleName";
    static String usageResponseBundleName = "usageResponseBundleName";

    static final int REQUEST_CODE_SIGN_L3_MAIN = 12010;
    static final int REQUEST_CODE_SIGN_L3_CANCEL = 12011;
    static final int REQUEST_CODE_P_DONE = 12012;

    /**
     * Result codes 12023 to 12025 overlap none of the request codes in this class.
     */
    static final int RESULT_CODE_ERROR = 12023;
    static final int RESULT_CODE_FALLBACK_TO_B = 12024;
    static final int RESULT_CODE_FALLBACK_TO_P = 12025;
}
