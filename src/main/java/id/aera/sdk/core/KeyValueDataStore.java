/*
 * Keeps the SDK's persistent state in the private SharedPreferences file named by DBNAME. Some
 * values are stored plainly (initialisation mode, compatibility report, DV code and its time).
 * Others go through writeEncrypted and readEncrypted, which encrypt with UtilTEE under
 * SdkKeyHandler.keyStoreAliasInternal and store base64 of the IV length, IV and ciphertext.
 * Encryption and decryption failures are logged and become null, except in getTempsThrow. initSdk
 * stores the id, mode and report and resets the usage counter that incrementTC and readTC use.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

import java.nio.ByteBuffer;

class KeyValueDataStore implements DataStore {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final Context context;
    /**
     * Name of the SharedPreferences file that every method here opens; the short strings below are
     * the keys inside it.
     */
    private final String DBNAME = "DSTORE";
    private final String LastUsageCount = "A3"; //usage counter
    private final String AERA_SDK_INSTALLATION_UUID = "AI"; //SDK installation id
    private final String RevolvingId = "AR"; //revolving id
    private final String InitializationMode = "A2"; //Current initialization mode
    private final String RegisterCompatReport = "A7"; //Current register compatibility report
    private final String LegFingerPrompt = "FP"; //Fingerprint prompting flag
    private final String Temps = "TM";
    private final String UAErr = "UA"; //User Authentication error flag
    private final String DVP = "DVP";
    private final String DVPT = "DVPT";

    KeyValueDataStore(Context context) {
        this.context = context;
    }

    @Override
    public boolean write(String key, String value) {
        // commit writes synchronously and its boolean result is returned to the caller; writeLong
        // below ignores it.
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(key, value);
        return editor.commit();
    }

    @Override
    public String readString(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    @Override
    public void writeLong(String key, long value) {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong(key, value);
        editor.commit();
    }



    @Override
    public long readLong(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        // -999 marks an absent key; readEncryptedLong uses the same sentinel.
        return sharedPref.getLong(key, -999);
    }

    @Override
    public void clearSdkData() {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Setting a string to null through the editor removes the key just as remove does, and the
        // single commit at the end applies every removal together. The DV code entries are left in
        // place.
        editor.putString(LastUsageCount, null);
        editor.putString(AERA_SDK_INSTALLATION_UUID, null);
        editor.putString(RevolvingId, null);
        editor.remove(RegisterCompatReport);
        editor.remove(LastCompatReport);
        editor.remove(LegFingerPrompt);
        editor.remove(UAErr);
        editor.remove(InitializationMode);
        editor.remove(Temps);

        editor.putString(CH, null);

        editor.putString(SNR, null);
        editor.putString(SNM, null);

        editor.commit();
    }

    private void removeKey(String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(key);
        editor.commit();
    }

    @Override
    public void initSdk(String sdkId, AeraInitializationMode aeraInitializationMode, CompatReport aeraRegistrationCompatibilityReport) {
        saveSdkId(sdkId);
        saveInitializationMode(aeraInitializationMode.getValue());
        saveRegisterCompatReport(aeraRegistrationCompatibilityReport.getAsLong());
        // The usage counter is reset to 0, so the next incrementTC returns 1.
        writeEncryptedLong(LastUsageCount, 0L);
    }

    @Override
    public long incrementTC(){
        // A missing or undecryptable counter reads as -999 and is returned unchanged with nothing
        // written. Otherwise the counter is bumped and stored: a stored 5 becomes 6, and 6 is
        // returned.
        long tc = readEncryptedLong(LastUsageCount);
        if (tc >= 0) {
            tc += 1;
            writeEncryptedLong(LastUsageCount, tc);
        }
        return tc;
    }

    @Override
    public long readTC() {
        return readEncryptedLong(LastUsageCount);
    }

    @Override
    public String getSdkId() {
        return readEncrypted(AERA_SDK_INSTALLATION_UUID);
    }

    private void saveSdkId(String sdkId) {
        writeEncrypted(AERA_SDK_INSTALLATION_UUID, sdkId);
    }

    @Override
    public String getRevolvingId() {
        return readEncrypted(RevolvingId);
    }

    @Override
    public void saveRevolvingId(String revolvingId) {
        writeEncrypted(RevolvingId, revolvingId);
    }

    @Override
    public int getInitializationMode() {
        // Stored as a long; a missing value comes back as -999.
        return (int) readLong(InitializationMode);
    }

    private void saveInitializationMode(int initializationModeValue) {
        writeLong(InitializationMode, initializationModeValue);
    }

    @Override
    public long getRegisterCompatReport() {
        return (int) readLong(RegisterCompatReport);
    }

    private void saveRegisterCompatReport(long compatReportAsLong) {
        writeLong(RegisterCompatReport, compatReportAsLong);
    }

    @Override
    public boolean getFPrompt() {
        String fp = readEncrypted(LegFingerPrompt);
        // Boolean.parseBoolean gives false for null, so a missing or undecryptable flag reads as
        // false.
        return Boolean.parseBoolean(fp);
    }

    @Override
    public void saveFPrompt(boolean fp) {
        writeEncrypted(LegFingerPrompt, "" + fp);
    }

    @Override
    public boolean getUAErr() {
        String ua = readEncrypted(UAErr);
        return Boolean.parseBoolean(ua);
    }

    @Override
    public void saveUAErr(boolean uae) {
        writeEncrypted(UAErr, "" + uae);
    }

    @Override
    public String getTemps() {
        return readEncrypted(Temps);
    }

    @Override
    public String getTempsThrow() throws Exception {
        // Same lookup as readEncrypted, but decryption errors propagate to the caller instead of
        // becoming null.
        String s;
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        s = sharedPref.getString(Temps, null);
        return Verify.hasLength(s) ? decryptStringThrow(s) : null;
    }

    @Override
    public void saveTemps(String temps) {
        writeEncrypted(Temps, temps);
    }

    public void writeEncryptedLong(String aKey, long value) {
        writeEncrypted(aKey, "" + value);
    }

    public long readEncryptedLong(String aKey) {
        String t = readEncrypted(aKey);
        // A missing or undecryptable value gives -999; any other text is parsed as a long.
        return t == null ? -999 : Long.parseLong(t);
    }

    private void writeEncrypted(String aKey, String value) {

        // encryptString returns null on failure, and storing null removes the key. A failed
        // encryption therefore erases the previous value instead of keeping it.
        String enc = encryptString(value);

        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(aKey, enc);
        editor.commit();
    }

    private String readEncrypted(String aKey) {
        String s;
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        s = sharedPref.getString(aKey, null);
        // Absent or empty entries return null without attempting decryption.
        return Verify.hasLength(s) ? decryptString(s) : null;
    }

    private String decryptString(String value) {
        try {
            return decryptStringThrow(value);
        } catch (Exception ex) {
            log.debug("Failed", ex);
            return null;
        }
    }

    private String decryptStringThrow(String value) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(CommonUtil.base64decode(value));
        // The stored buffer begins with the IV length as a 4-byte big-endian int, ByteBuffer's
        // default order. Only lengths 12 to 15 are accepted, and everything after the IV is
        // ciphertext. For a 12-byte IV and 20 ciphertext bytes, the decoded buffer is 36 bytes.
        int len = bb.getInt();
        if (len < 12 || len >= 16)
            throw new IllegalArgumentException("invalid iv length");
        byte[] iv = new byte[len];
        bb.get(iv);
        byte[] enc = new byte[bb.remaining()];
        bb.get(enc);
        byte[] secret = new UtilTEE().decryptDataStore(SdkKeyHandler.keyStoreAliasInternal, enc, iv);
        // Decrypted bytes are turned back into text with the same charset encryptString used.
        return new String(secret, SdkConstants.CHAR_ENC);
    }

    private String encryptString(String value) {
        try {
            byte[][] ciphertextAndTag = new UtilTEE().encryptDataStore(SdkKeyHandler.keyStoreAliasInternal, value.getBytes(SdkConstants.CHAR_ENC));
            // The UtilTEE result holds the ciphertext at index 0 and the IV at index 1.
            byte[] encData = ciphertextAndTag[0];
            byte[] iv = ciphertextAndTag[1];
            //Format, iv.length|iv|enc
            ByteBuffer bb = ByteBuffer.allocate(4 + iv.length + encData.length);
            bb.putInt(iv.length);
            bb.put(iv);
            bb.put(encData);
            return CommonUtil.base64encode(bb.array());
        } catch (Exception ex) {
            log.debug("Failed", ex);
            return null;
        }
    }

    @Override
    public Object[] getDvCode() {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        // -1 is the absence sentinel for both entries, so each is returned as null when missing; a
        // stored code of -1 also reads as null. The array holds the code first and its timestamp
        // second.
        Integer ival = sharedPref.getInt(DVP, -1);
        if (ival == -1) {
            ival = null;
        }
        Long lval = sharedPref.getLong(DVPT, -1);
        if (lval == -1) {
            lval = null;
        }
        return new Object[]{ival, lval};
    }

    @Override
    public void writeDvCode(int dvCode) {
        SharedPreferences sharedPref = context.getSharedPreferences(DBNAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(DVP, dvCode);
        // The code and the current time in milliseconds are written in one commit, so getDvCode
        // sees both or neither.
        editor.putLong(DVPT, System.currentTimeMillis());
        editor.commit();
    }
}
