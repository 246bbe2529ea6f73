/*
 * Creates, checks and deletes the SDK's Android Keystore keys. generateEarlyKeys makes an internal
 * AES key and a backchannel RSA key pair, and its result map can then be passed to generateKeys.
 * generateKeys makes the base, L1, L2 and L3 signing keys chosen by the initialization mode and
 * the compat report, and records the realized key level and timing in that map. keysPresent and
 * keysPresentForBio read the same aliases back and turn a missing key into a status code.
 * deleteSdkData wipes the DataStore and then removes the signing and backchannel keys.
 */
package id.aera.sdk.core;

import android.os.Build;

import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Poller;
import id.aera.sdk.util.Tuple2;

import java.security.KeyStore;

class SdkKeyHandler {

    //AES key used for the SDK's internal encryption.
    static String keyStoreAliasInternal = "sdkEnc";

    static String keyStoreAliasKeyWrap = "sdkcore_wrap";  //Used for key wrapping

    static String keyStoreAliasSymmetric = "sdkcore_symkey";

    /**
     * Aliases of the signing keys. They are static and non-final, so every handler instance shares
     * one set of names, and the generate, check and delete methods must agree on them.
     */
    static String keyStoreAliasBase = "sdkcore_base";
    static String keyStoreAliasL1Bio = "sdkcore_l1bio";
    static String keyStoreAliasL2 = "sdkcore_l2";
    static String keyStoreAliasL3 = "sdkcore_l3";
    /**
     * Generated with the early keys and removed by deleteSdkData.
     */
    static String keyStoreAliasBackchannel = "sdkcore_msg";

    private final DataStore dataStore;
    public final Logger log = LoggerFactory.getLogger(this.getClass());

    SdkKeyHandler(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Check if keys are there, using the stored registercompatreport
     *
     * @return {@link Tuple2} whose first value is 0 when the required keys are there, otherwise a status code; the second is the Exception, if any.
     */
    Tuple2<Integer, Exception> keysPresent() {
        // Reads the stored report, mode and poller text and delegates to the three-argument
        // overload, so both give the same codes for the same stored state.
        CompatReport registerCompatReport = CompatReport.load(dataStore.getRegisterCompatReport());
        AeraInitializationMode initMode = AeraInitializationMode.getEnum(dataStore.getInitializationMode());
        String poller = dataStore.getTemps();
        return keysPresent(registerCompatReport, initMode, poller);
    }

    /**
     * Returns a bare code with no exception. 1 means no report, 2 means no mode, 3 means the
     * app-PIN mode lacks level 1 or has bio skipped, 7 means level 1 is not configured outside
     * that mode, and 10 means something threw. A missing key gives its checkKey status times a
     * mode factor.
     */
    int keysPresentForBio(CompatReport registerCompatReport, AeraInitializationMode initMode, String poller) {
        if (registerCompatReport == null) return 1;
        if (initMode == null) return 2;
        try {
            boolean skipBioFlag = false;
            //Driven by poller status.
            if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(initMode)) {
                DPol cpoller;
                // With no poller text, skipBioFlag stays false, so only the report's level 1 flag
                // decides between checking L1 and returning 3.
                if (poller != null) {
                    cpoller = Poller.load(poller);
                    skipBioFlag = cpoller.getAppNoBio() == 1;
                }
                if (registerCompatReport.isLevel1Configured() && !skipBioFlag) {
                    Tuple2<Integer, Exception> presenceStatus1BioKey = KeyUtil.checkKey(keyStoreAliasL1Bio);
                    // Example: a checkKey status of 2 becomes 8 here.
                    if (presenceStatus1BioKey.getFirst() != 0)
                        return presenceStatus1BioKey.getFirst() * 4;
                } else {
                    return 3;
                }
            } else if (registerCompatReport.isLevel1Configured()) {
                if (AeraInitializationMode.RequireBiometricAuthentication.equals(initMode)) {
                    Tuple2<Integer, Exception> presenceStatus1BioKey = KeyUtil.checkKey(keyStoreAliasL1Bio);
                    if (presenceStatus1BioKey.getFirst() != 0)
                        return presenceStatus1BioKey.getFirst() * 5;
                }

                // Modes other than these and RequireBiometricAuthentication pass this branch
                // without any key check and reach 0.
                if (AeraInitializationMode.PreferBiometricAuthentication.equals(initMode) || AeraInitializationMode.DualModeAuthentication.equals(initMode)) {
                    Tuple2<Integer, Exception> presenceStatusKeyL2 = KeyUtil.checkKey(keyStoreAliasL2);
                    if (presenceStatusKeyL2.getFirst() != 0)
                        return presenceStatusKeyL2.getFirst() * 6;
                }
            } else {
                return 7;
            }

        } catch (Exception e) {
            // Only the message is logged; the caller sees 10 and nothing else.
            log.debug("Failed while checking for keysPresentForBio: " + e.getMessage());
            return 10;
        }
        return 0;
    }

    Tuple2<Integer, Exception> keysPresent(CompatReport registerCompatReport, AeraInitializationMode initMode, String poller) {
        if (registerCompatReport == null) return new Tuple2<>(1);
        if (initMode == null) return new Tuple2<>(2);

        try {
            boolean skipBioFlag = false;
            boolean hasApp = false;
            Tuple2<Integer, Exception> presenceStatus;

            // The base key is checked first for every mode. A checkKey status of 1 returns 3,
            // before any mode-specific key is examined.
            presenceStatus = KeyUtil.checkKey(keyStoreAliasBase);
            //TODO do we want to test each, and find the lowest assurance one?
            if (presenceStatus.getFirst() != 0) return presenceStatus.setFirst(presenceStatus.getFirst() * 3);


            //Driven by poller status.
            if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(initMode)) {
                DPol cpoller;
                if (poller != null) {
                    // Only the app flag and the no-bio flag are read from the poller. With null
                    // poller text both stay false, so the L1 bio key is the one required.
                    cpoller = Poller.load(poller);
                    hasApp = cpoller.getApp() == 1;
                    skipBioFlag = cpoller.getAppNoBio() == 1;
                }
                log.debug("hasApp:" + hasApp + ", skipBioFlag:" + skipBioFlag);
                // In this mode exactly one key is checked: L3 when the poller reports an app, with
                // factor 4, otherwise L1 bio, with factor 5.
                if (hasApp) {
                    presenceStatus = KeyUtil.checkKey(keyStoreAliasL3);
                    if (presenceStatus.getFirst() != 0)
                        return presenceStatus.setFirst(presenceStatus.getFirst() * 4);
                } else {
                    presenceStatus = KeyUtil.checkKey(keyStoreAliasL1Bio);
                    if (presenceStatus.getFirst() != 0)
                        return presenceStatus.setFirst(presenceStatus.getFirst() * 5);
                }
            } else if (registerCompatReport.isLevel1Configured()) {
                if (AeraInitializationMode.RequireBiometricAuthentication.equals(initMode)) {
                    presenceStatus = KeyUtil.checkKey(keyStoreAliasL1Bio);
                    if (presenceStatus.getFirst() != 0)
                        return presenceStatus.setFirst(presenceStatus.getFirst() * 6);
                }

                if (AeraInitializationMode.PreferBiometricAuthentication.equals(initMode) || AeraInitializationMode.DualModeAuthentication.equals(initMode)) {
                    Tuple2<Integer, Exception> presenceStatusKeyL2 = KeyUtil.checkKey(keyStoreAliasL2);
                    // A missing L2 key is tolerated if L3 exists. If both are missing, the L3
                    // status times 9 is returned, so such a case never reaches the factor-8 check
                    // below.
                    if (presenceStatusKeyL2.getFirst() != 0) {
                        presenceStatus = KeyUtil.checkKey(keyStoreAliasL3);
                        if (presenceStatus.getFirst() != 0)
                            return presenceStatus.setFirst(presenceStatus.getFirst() * 9);
                    }
                }

                // Every level-1 mode except RequireBiometricAuthentication also needs L3. For
                // example, PreferBiometricAuthentication with L2 present still fails with status
                // times 8 if L3 is gone.
                if (!AeraInitializationMode.RequireBiometricAuthentication.equals(initMode)) {
                    presenceStatus = KeyUtil.checkKey(keyStoreAliasL3);
                    if (presenceStatus.getFirst() != 0)
                        return presenceStatus.setFirst(presenceStatus.getFirst() * 8);
                }
            } else {
                // Without level 1, any mode other than the app-PIN one depends on the L3 key
                // alone.
                presenceStatus = KeyUtil.checkKey(keyStoreAliasL3);
                if (presenceStatus.getFirst() != 0)
                    return presenceStatus.setFirst(presenceStatus.getFirst() * 8);
            }

        } catch (Exception e) {
            log.debug("Failed while checking for keysPresent: " + e.getMessage());
            // Unlike keysPresentForBio, the caught exception is handed back with code 10.
            return new Tuple2<>(10, e);
        }

        return new Tuple2<>(0, null);
    }


    void deleteSdkData() {
        //Wipe the DB
        dataStore.clearSdkData();
        //Delete the SDK keys
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider has to be loaded, with a null parameter, before entries
            // can be deleted.
            keyStore.load(null);
        } catch (Exception ex) {
            return;
        }

        // Each deletion has its own try, so a failed or absent entry only logs and the remaining
        // aliases are still removed.
        try {
            keyStore.deleteEntry(keyStoreAliasL1Bio);
            log.debug("Deleted L1");

        } catch (Exception e) {
            log.debug("Failed to delete L1 key: " + e.toString());
        }
        try {
            keyStore.deleteEntry(keyStoreAliasL2);
            log.debug("Deleted L2");
        } catch (Exception e) {
            log.debug("Failed to delete L2 key: " + e.toString());
        }
        try {
            keyStore.deleteEntry(keyStoreAliasL3);
            log.debug("Deleted L3");
        } catch (Exception e) {
            log.debug("Failed to delete L3 key: " + e.toString());
        }
        try {
            keyStore.deleteEntry(keyStoreAliasBase);
        } catch (Exception e) {
            log.debug("Failed to delete b key: " + e.toString());
        }
        try {
            keyStore.deleteEntry(keyStoreAliasBackchannel);
        } catch (Exception e) {
            log.debug("Failed to delete bc key: " + e.toString());
        }
    }

    /**
     * Generate the two early keys at the time of compatreport.
     *
     * @param registerCompatReport from older phase
     * @param initCert             from older phase
     * @param dPath                from older phase
     * @return TlvMap with the key generation results
     */
    public TlvMap generateEarlyKeys(CompatReport registerCompatReport, byte[] initCert, byte[] dPath) throws Exception {
        TlvMap kresult = new TlvMap();
        SdkTEE sdkTEE = new SdkTEE();
        UtilTEE utilTEE = new UtilTEE();
        long beforeEasykeyGen = System.currentTimeMillis();

        // The internal AES key is created before the backchannel pair. Only the backchannel step
        // receives kresult, so the returned map holds that step's entries.
        utilTEE.generateAesEncryptionKey(1, keyStoreAliasInternal, null);
        sdkTEE.generateBackChannelRsaKeyPair(keyStoreAliasBackchannel, kresult, initCert);

        return kresult;
    }

    /**
     * Generate the base, L1, L2 and L3 keys, after the early keys.
     *
     * @param initMode Init Mode
     * @param kresult  TlvMap with the results, which will also contain the realized strength
     * @param initCert from the service
     * @param dPath    from the service
     * @see SdkKeyHandler#generateEarlyKeys(CompatReport, byte[], byte[])
     */
    public void generateKeys(AeraInitializationMode initMode, CompatReport registerCompatReport, TlvMap kresult, byte[] initCert, byte[] dPath) throws Exception {
        int realizedStrength = 0;
        boolean l1presentFlag = true;
        SdkTEE sdkTEE = new SdkTEE();
        // The last flag tells the base key generation whether the mode is
        // RequireBiometricOrAppPinAuthentication.
        sdkTEE.generateBaseSignKeyPair(keyStoreAliasBase, kresult, initCert, dPath, false, AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(initMode));
        log.debug("base done");
        // Timing starts after the base key exists, so TAG_KEY_GEN_TIMING leaves out base key
        // generation.
        long beforeGen = System.currentTimeMillis();
        kresult.addEntry(TagDefs.TAG_BASIC_PUBLICKEY, KeyUtil.getPublicKey(keyStoreAliasBase).getEncoded());

        // Starts at 1 for the base key, is reset to 0 when no L1 key is made, and is then raised
        // to 3 or 2 by the L3 and L2 steps below.
        realizedStrength = 1;
        kresult.addEntry(TagDefs.TAG_BASIC_PUBLICKEY_TYPE, (byte) 0x01);

        if (AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(initMode)) {
            log.debug("Generating sober L3 key");
            // This L3 key gets a separate map, so its entries never reach kresult, and it is
            // generated with 1 as its last argument instead of authValiditySeconds.
            TlvMap soberKresult = new TlvMap();
            sdkTEE.generateL3SignKey(keyStoreAliasL3, soberKresult, initCert, dPath, 1);
        }
        // Read from kresult as passed in, so entries written by earlier steps, such as
        // generateEarlyKeys, decide whether the app-PIN mode gets an L1 key.
        boolean level1 = kresult.hasEntry(TagDefs.TAG_MODEL_PSKIP);
        if (registerCompatReport.isLevel1Configured() && (AeraInitializationMode.RequireBiometricAuthentication.equals(initMode) || ((AeraInitializationMode.RequireBiometricOrAppPinAuthentication.equals(initMode)) && level1) || AeraInitializationMode.DualModeAuthentication.equals(initMode))) {
            //L1 key based
            long beforeGen2 = System.currentTimeMillis();
            sdkTEE.generateL1BioSignKey(keyStoreAliasL1Bio, kresult, initCert, dPath, true);
            log.debug("L1 keygen in " + (System.currentTimeMillis() - beforeGen2) + "ms");
            // Cleared once the L1 key exists and later handed to L2 generation.
            l1presentFlag = false;
        } else {
            realizedStrength = 0;
        }

        //L3 key based
        //Check if this is a pixel 4
        String deviceModel = Build.MODEL.toLowerCase();
        int authValiditySeconds = 2;
        // A model name containing this text gets 30 seconds instead of 2 for both L3 generations
        // below.
        if (deviceModel.contains("pixel 4")) {
            authValiditySeconds = 30;
        }

        if (AeraInitializationMode.RequireSecureLockScreenAuthentication.equals(initMode)) {
            long beforeGen2 = System.currentTimeMillis();
            sdkTEE.generateL3SignKey(keyStoreAliasL3, kresult, initCert, dPath, authValiditySeconds);
            log.debug("L3 keygen in " + (System.currentTimeMillis() - beforeGen2) + "ms");
            realizedStrength = 3;
        } else if (AeraInitializationMode.DualModeAuthentication.equals(initMode) || AeraInitializationMode.PreferBiometricAuthentication.equals(initMode)) {
            long beforeGen2 = System.currentTimeMillis();
            sdkTEE.generateL3SignKey(keyStoreAliasL3, kresult, initCert, dPath, authValiditySeconds);
            log.debug("L3 keygen in " + (System.currentTimeMillis() - beforeGen2) + "ms");
            // Level 3 only replaces a 0, so when an L1 key was made the level stays 1.
            if (realizedStrength == 0) realizedStrength = 3;
            if (registerCompatReport.isLevel1Configured()) {
                beforeGen2 = System.currentTimeMillis();
                sdkTEE.generateL2SignKey(keyStoreAliasL2, kresult, initCert, dPath, l1presentFlag);

                log.debug("L2 keygen in " + (System.currentTimeMillis() - beforeGen2) + "ms");
                // Traces: DualModeAuthentication with level 1 ends at 1, because L1 was made.
                // PreferBiometricAuthentication with level 1 goes 0, then 3, then 2. Without level
                // 1, both end at 3 and no L2 key is made.
                if (realizedStrength == 3) realizedStrength = 2;
            }
        }

        // The cast applies to realizedStrength before the mask, so the entry is an int from 0 to
        // 3.
        kresult.addEntry(TagDefs.TAG_KEY_LEVEL, (byte) realizedStrength & 0xFF);

        long afterGen = System.currentTimeMillis();
        log.debug("Keygen in " + (afterGen - beforeGen) + "ms");
        kresult.addEntry(TagDefs.TAG_KEY_GEN_TIMING, afterGen - beforeGen);
    }

    /**
     * Generates only the L1 bio key and always records level 1, with timing that covers just this
     * key.
     */
    public void generateL1Key(TlvMap kresult, byte[] initCert, byte[] dPath) throws Exception {
        long beforeGen2 = System.currentTimeMillis();
        SdkTEE sdkTEE = new SdkTEE();
        sdkTEE.generateL1BioSignKey(keyStoreAliasL1Bio, kresult, initCert, dPath, true);

        kresult.addEntry(TagDefs.TAG_KEY_LEVEL, 1);

        long afterGen = System.currentTimeMillis();
        log.debug("L1 keygen in " + (afterGen - beforeGen2) + "ms");
        kresult.addEntry(TagDefs.TAG_KEY_GEN_TIMING, afterGen - beforeGen2);
    }


}
