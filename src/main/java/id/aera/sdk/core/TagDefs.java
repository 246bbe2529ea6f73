/*
 * Defines one-byte tag values as static final constants, with no methods or state. Blank lines
 * split the constants into groups. A value is unique only within some ranges, so the same byte can
 * stand for different tags depending on which group's structure is being read. Public constants
 * are visible outside the package; the rest are visible only inside id.aera.sdk.core.
 */
package id.aera.sdk.core;

public class TagDefs {
    /**
     * Only these three, and the report and device-info constants marked public further down, can
     * be read from outside the package.
     */
    public static final byte TAG_LCM_SIG=(byte)0x08;
    public static final byte TAG_LCM_TBS=(byte)0x09;
    public static final byte TAG_LCM_NONCE=(byte)0x0A;
    static final byte TAG_SDK_ID=(byte)0x6;
    static final byte TAG_SDK_VERSION_NUMBER=(byte)0x7;

    /**
     * The inner and outer groups both restart at 0x1, so TAG_INNER_REALTBS and TAG_OUTER_ENCMSG
     * are equal bytes and cannot be told apart by value alone.
     */
    static final byte TAG_INNER_REALTBS = (byte)0x1;
    static final byte TAG_INNER_SIG= (byte)0x2;
    static final byte TAG_INNER_SIG_KEYTYPE= (byte)0x3;
    static final byte TAG_INNER_SIG_INFO= (byte)0x4;
    /**
     * Declared out of numeric order: 0x7 sits between 0x4 and 0x5, and 0x6 is not taken in the
     * inner group.
     */
    static final byte TAG_INNER_SIG_DV_STAT= (byte)0x7;
    static final byte TAG_INNER_SIG_TRANS_COUNTER= (byte)0x5;
    static final byte TAG_OUTER_ENCMSG = (byte)0x1;
    static final byte TAG_OUTER_IV= (byte)0x2;
    static final byte TAG_OUTER_SDKID= (byte)0x3;
    static final byte TAG_OUTER_SIG_INFO= (byte)0x4;

    /**
     * This group restarts at 0x1 too. TAG_SIGNATURE takes 0x2 though it is declared after 0x5, and
     * the 0x22 and 0x23 entries sit well above the rest.
     */
    static final byte TAG_VERSION = (byte)0x1;
    static final byte TAG_PUBLICKEY = (byte)0x3;
    static final byte TAG_PUBLICKEY_TYPE = (byte)0x4;
    static final byte TAG_AUTHENTICATIONTOKEN = (byte)0x5;
    static final byte TAG_SIGNATURE = (byte)0x2;
    static final byte TAG_OLD_SDK_ID=(byte)0x22;
    static final byte TAG_CERTIFICATE_HASH=(byte)0x23;

    static final byte TAG_SIGN_TYPE=(byte)0x1;
    static final byte TAG_SIGN_NONCE=(byte)0x2;
    static final byte TAG_SIGN_TIMESTAMP=(byte)0x3;
    static final byte TAG_SIGN_TBS=(byte)0x4;
    static final byte TAG_SIGN_ATOKEN=(byte)0x6;
    static final byte TAG_SIGN_PIN_BLOCK=(byte)0x7;
    static final byte TAG_SIGN_PIN_TOKEN=(byte)0x8;
    /**
     * The cast is required because 0xA2 is above Byte.MAX_VALUE (127), so the stored byte is -94.
     * A comparison against the int literal 0xA2 never matches unless the literal is cast too or
     * the byte is masked with 0xFF.
     */
    static final byte TAG_SIGN_PRESENT=(byte) 0xA2;

    /**
     * These restart at 0x1 and equal TAG_SIGN_TYPE and TAG_SIGN_NONCE.
     */
    static final byte TAG_PIN_RESP_CODE=(byte)0x1;
    static final byte TAG_PIN_RESP_SECONDS=(byte)0x2;


    static final byte TAG_REF_CODE=(byte)0xa3;

    static final byte TAG_ERROR_CODE =(byte)0xab;
    static final byte TAG_HAS_APP_PIN =(byte)0xaa;

    /**
     * 0x10 is also the value of the public TAG_REPORT_REQ_CODE.
     */
    static final byte TAG_BASIC_PUBLICKEY = (byte)0x10;
    static final byte TAG_BASIC_SIGNATURE = (byte)0x11;
    static final byte TAG_BASIC_PUBLICKEY_TYPE = (byte)0x12;

    static final byte TAG_INITIALIZATION_MODE = (byte)0x1E;

    static final byte TAG_SLS_PUBLICKEY = (byte) 0x1f;
    static final byte TAG_SLS_PUBLICKEY_TYPE = (byte) 0x20;
    static final byte TAG_SIG_SLS_FLAG = (byte) 0x21;


    static final byte TAG_BIO_PUBLICKEY =(byte)0x1C;
    static final byte TAG_BIO_PUBLICKEY_TYPE = (byte)0x1D;

    static final byte TAG_MSG_PUBLICKEY = (byte)0x1A;
    static final byte TAG_MSG_PUBLICKEY_TYPE = (byte)0x1B;

    static final byte TAG_SDK_CALLING_PACKAGE = (byte)0x19;

    static final byte TAG_SN_RES=(byte)0x25;
    static final byte TAG_SN_MSG=(byte)0x26;

    static final byte TAG_OS_TYPE = (byte) 0xfb;
    static final byte TAG_OS_VERSION = (byte) 0xfa;
    static final byte TAG_KEY_LEVEL = (byte) 0xf9;
    static final byte TAG_STRONGBOX_FLAG = (byte) 0xf8;

    static final byte TAG_VARIANT = (byte) 0x2d;
    static final byte TAG_LANGUAGE = (byte) 0x2a;

    static final byte TAG_APP_VERSION_STRING = (byte) 0x2c;

    static final byte TAG_POL_C = (byte) 0xa8;
    static final byte TAG_POL_T = (byte) 0xa9;
    static final byte TAG_KEY_GEN_TIMING = (byte) 0xf1;

    static final byte TAG_HW_TEE_FLAG = (byte) 0xfe;
    static final byte TAG_HW_AUTH_ENFORCED_FLAG = (byte) 0xfd;
    static final byte TAG_KEY_INVALIDATE_FLAG = (byte) 0xfc;
    static final byte TAG_MODEL_INF = (byte) 0xee;
    static final byte TAG_MODEL_BSKIP = (byte) 0xed;
    static final byte TAG_MODEL_PSKIP = (byte) 0xec;

    /**
     * With the flag, OS, model, timing and compatibility tags, this block uses each value from
     * 0xEC to 0xFF exactly once, so none of those twenty tags share a byte.
     */
    static final byte TAG_ATTESTATION_CERT_SCA = (byte) 0xff;
    static final byte TAG_ATTESTATION_CERT_BACK_CHANNEL = (byte) 0xf6;
    static final byte TAG_ATTESTATION_CERT_KEY_WRAP = (byte) 0xf5;
    static final byte TAG_ATTESTATION_CERT_SCA_BIO = (byte) 0xf4;
    static final byte TAG_ATTESTATION_CERT_SLS = (byte) 0xf3;
    static final byte TAG_ATTESTATION_CERT_CHAIN_EC = (byte) 0xf2;
    static final byte TAG_ATTESTATION_CERT_CHAIN_EC_L3 = (byte) 0xf0;
    static final byte TAG_ATTESTATION_CERT_CHAIN_RSA = (byte) 0xef;

    // device info tags
    static final byte TAG_SESSION_IDENTIFIER = (byte) 0x13;
    /**
     * These continue from the session identifier's 0x13 through 0x17.
     */
    static final byte TAG_DEVICE_INFO = (byte) 0x14;
    static final byte TAG_DEVICE_MANUFACTURER = (byte) 0x15;
    static final byte TAG_DEVICE_MODEL = (byte) 0x16;
    static final byte TAG_DEVICE_HW_SERIAL = (byte) 0x17;

    /**
     * Action tags span 0x7C to 0x8B. Within that span, 0x7F is TAG_REPORT_RETRY_CNT and 0x84 is
     * TAG_REPORT_DEV_INFO.
     */
    static final byte TAG_ACTION_LCM = (byte) 0x8b;
    static final byte TAG_ACTION_SN_CHALL = (byte) 0x8a;
    static final byte TAG_ACTION_SN_VERIFY = (byte) 0x89;
    static final byte TAG_ACTION_PRE_INIT = (byte) 0x88;
    static final byte TAG_ACTION_INIT_FAIL = (byte) 0x87;
    static final byte TAG_ACTION_COMPAT_FAIL = (byte) 0x85;
    static final byte TAG_ACTION_USE_FAIL = (byte) 0x86;
    static final byte TAG_ACTION_APP_PIN = (byte) 0x81;
    static final byte TAG_ACTION_FRICTION_LESS = (byte) 0x80;
    static final byte TAG_ACTION_CHECK_IN = (byte) 0x7D;
    static final byte TAG_ACTION_DV_FAIL = (byte) 0x7C;
    static final byte TAG_ACTION_KA_VERIFY = (byte) 0x7E;

    /**
     * 0x10 here repeats TAG_BASIC_PUBLICKEY, so these report tags only have their meaning apart
     * from the key fields.
     */
    public static final byte TAG_REPORT_HAS_PLAY = (byte) 0x0F;
    public static final byte TAG_REPORT_REQ_CODE = (byte) 0x10;
    public static final byte TAG_REPORT_KA = (byte) 0xE;

    /**
     * These three, together with TAG_SIGN_PRESENT, TAG_REF_CODE and TAG_QR_PROTECTED, fill 0xA0 to
     * 0xA5 with one value each.
     */
    static final byte TAG_COMPAT_REPORT=(byte)0xF7;
    static final byte TAG_REVOLVING_ID=(byte)0xA0;
    static final byte TAG_SYMM_KEY=(byte)0xA1;
    static final byte TAG_SYMM_KEY_WRAPPED=(byte)0xA5;

    static final byte TAG_REPORT_RETRY_CNT=(byte)0x7F;
    /**
     * 0x05 equals TAG_AUTHENTICATIONTOKEN and TAG_INNER_SIG_TRANS_COUNTER.
     */
    static final byte TAG_ENFORCE_TC=(byte)0x05;
    static final byte TAG_REPORT_DEV_INFO=(byte)0x84;


    /**
     * Public device-info tags take each value from 0xB0 to 0xB9 once, declared in descending
     * order.
     */
    public static final byte TAG_DEVICEINFO_PATCH_LEVEL=(byte)0xb8;
    public static final byte TAG_DEVICEINFO_BOOT_LOADER_VERSION=(byte)0xb9;
    public static final byte TAG_DEVICEINFO_IP_ADDRESSES=(byte)0xb7;
    public static final byte TAG_DEVICEINFO_SYSTEM_VERSION=(byte)0xb6;
    public static final byte TAG_DEVICEINFO_SYSTEM_NAME=(byte)0xb5;
    public static final byte TAG_DEVICEINFO_LOCALIZED_MODEL_NAME=(byte)0xb4;
    public static final byte TAG_DEVICEINFO_DEVICE_NAME=(byte)0xb3;
    public static final byte TAG_DEVICEINFO_MODEL_NAME=(byte)0xb2;
    public static final byte TAG_DEVICEINFO_MODEL=(byte)0xb1;
    public static final byte TAG_DEVICEINFO_ISJAILBORKEN=(byte)0xb0;

    static final byte TAG_REPORT_CODE=(byte)0x8F;
    static final byte TAG_REPORT_MESSAGE=(byte)0x8E;
    static final byte TAG_REPORT_EXCEPTION=(byte)0x8D;

    /**
     * These restart at 0x1. TAG_REPORT_SDKID reuses 0x6 like the package-private TAG_SDK_ID, and
     * 0xB to 0xD lead into the 0xE to 0x10 report tags above.
     */
    public static final byte TAG_REPORT_SID=(byte)0x1;
    public static final byte TAG_REPORT_SN_NONCE=(byte)0x2;
    public static final byte TAG_REPORT_SN_JWT=(byte)0x3;
    public static final byte TAG_REPORT_SN_STATUS=(byte)0x4;
    public static final byte TAG_REPORT_DV_TIMING=(byte)0xD;
    public static final byte TAG_REPORT_SN_FORCE_UUID=(byte)0xC;
    public static final byte TAG_REPORT_TRANS_COUNTER=(byte)0xB;
    public static final byte TAG_REPORT_SDKID=(byte)0x6;

    static final byte TAG_QR_PROTECTED=(byte)0xA4;
}
