/*
 * Creates keys in the Android Keystore for signing, key attestation, key wrapping and back-channel
 * decryption, and writes their public keys, attestation certificates and hardware properties into
 * a caller-supplied TlvMap. Each generator builds a KeyGenParameterSpec, usually joins
 * challengePrefix and challengeSuffix into the attestation challenge, generates the pair, then
 * reads KeyInfo to check or report where the key lives. The storeCertsAndChallenge overloads read
 * the certificate chain back from the keystore by alias, so they must run after the pair exists.
 * getSCASignature and unsecurePayloadFromBackend later use stored keys by alias. The only state
 * shared between methods is the static logger.
 */
package id.aera.sdk.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.util.LevelUtil;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

/**
 * implementation of the signing tasks
 */
public class SdkTEE {
    /**
     * Shared by all instances; used for debug and info traces of key properties and of the
     * StrongBox fallback.
     */
    private static Logger log = LoggerFactory.getLogger(SdkTEE.class);

    /**
     * Curve name given to every EC key spec in this class, so all EC keys here are 256-bit
     * prime-curve keys.
     */
    private static final String P_256 = "P-256";

    /**
     * Opens AndroidKeyStore and returns a Signature that is already initialised for signing with
     * the private key stored under keyStoreAlias. A missing alias, or an entry that holds no
     * private key, ends in SIGNING_ERROR_KEY_PERM_INVALIDATED instead of a null result.
     */
    public Signature getSCASignature(String keyStoreAlias,String algorithm) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // getEntry returns null for an unknown alias, and null fails the instanceof test below, so
        // a missing key reaches the throw.
        KeyStore.Entry key = keyStore.getEntry(keyStoreAlias, null);
        if (key instanceof KeyStore.PrivateKeyEntry) {
            Signature s = Signature.getInstance(algorithm);
            s.initSign(((KeyStore.PrivateKeyEntry) key).getPrivateKey());
            return s;
        }
        // A key that was deleted or replaced under this alias is reported as a permission or
        // invalidation error, which callers can tell apart from other signing failures.
        throw new SdkUncheckedException(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED, "No privateKey found"));
    }

    /**
     * Creates the biometric-bound signing key, which is invalidated by new biometric enrollment,
     * and attaches its leaf certificate under TAG_ATTESTATION_CERT_SCA_BIO. The key is then
     * checked to be in secure hardware, and the invalidation flag, the hardware-enforcement flag
     * and the public key are added to payload in that order.
     */
    void generateL1BioSignKey(String alias, TlvMap payload, byte[] challengePrefix, byte[] challengeSuffix,
                              boolean fullAttestationChain) throws Exception {
        // The last argument, true, asks that new biometric enrollment invalidate the key.
        // genL1EcdsaSignKey has already added the StrongBox flag and, on API 24 and above, the
        // attestation certificates to payload.
        KeyPair keyPair = genL1EcdsaSignKey(alias, payload, challengePrefix, challengeSuffix,
                TagDefs.TAG_ATTESTATION_CERT_SCA_BIO, fullAttestationChain, true);

        KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(),
                "AndroidKeyStore");
        KeyInfo keyInfo;
        try {
            keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);

            // A key held only in software is rejected with NOT_COMPATIBLE before any property or
            // public key reaches payload. The StrongBox and certificate entries added during
            // generation stay in payload.
            if (!keyInfo.isInsideSecureHardware()) {
                throw new SdkUncheckedException(new AeraError(AeraErrorCode.NOT_COMPATIBLE,
                        "L1Key not in HW"));
            }
            log.debug("isUserAuthenticationRequired: " + keyInfo.isUserAuthenticationRequired());
            log.debug("isInvalidatedByBiometricEnrollment: " + keyInfo.isInvalidatedByBiometricEnrollment());
            // Reports what the keystore actually applied, not what was requested, because the
            // setter was only called on API 24 and above.
            payload.addEntry(TagDefs.TAG_KEY_INVALIDATE_FLAG, keyInfo.isInvalidatedByBiometricEnrollment() ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);
            log.debug("getUserAuthenticationValidityDurationSeconds: "
                    + keyInfo.getUserAuthenticationValidityDurationSeconds());

            boolean enforcedBySecureHw =
                    keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware();
            log.debug("isUserAuthenticationRequirementEnforcedBySecureHardware: "
                    + enforcedBySecureHw);
            // The public key follows the two flags. getEncoded gives the X.509
            // SubjectPublicKeyInfo form of the EC key.
            payload.addEntry(TagDefs.TAG_HW_AUTH_ENFORCED_FLAG, enforcedBySecureHw ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);

            // now add pk
            payload.addEntry(TagDefs.TAG_BIO_PUBLICKEY, keyPair.getPublic().getEncoded());

            // key ready
            payload.addEntry(TagDefs.TAG_BIO_PUBLICKEY_TYPE, (byte) 0x01);

        } catch (InvalidKeySpecException e) {
            log.debug("Failed to retrieve keyInfo", e);
            // InvalidKeySpecException means KeyInfo could not be read for the new key; it is
            // rethrown unchecked with the cause attached.
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "L1Key is invalid"), e);
        }
    }

    /**
     * Same flow as generateL1BioSignKey, but the key survives new biometric enrollment. Its
     * certificate goes under TAG_ATTESTATION_CERT_SCA and its public key under TAG_PUBLICKEY and
     * TAG_PUBLICKEY_TYPE.
     */
    void generateL2SignKey(String alias, TlvMap payload, byte[] challengePrefix, byte[] challengeSuffix,
                           boolean fullAttestationChain) throws Exception {
        // Passing false means the key is not invalidated by biometric enrollment. The L1 generator
        // is reused, so this key also needs user authentication.
        KeyPair keyPair = genL1EcdsaSignKey(alias, payload, challengePrefix, challengeSuffix,
                TagDefs.TAG_ATTESTATION_CERT_SCA, fullAttestationChain, false);

        KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(),
                "AndroidKeyStore");
        KeyInfo keyInfo;
        try {
            keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);

            if (!keyInfo.isInsideSecureHardware()) {
                throw new SdkUncheckedException(new AeraError(AeraErrorCode.NOT_COMPATIBLE,
                        "L2Key not in HW"));
            }
            log.debug("isUserAuthenticationRequired: " + keyInfo.isUserAuthenticationRequired());
            log.debug("isInvalidatedByBiometricEnrollment: " + keyInfo.isInvalidatedByBiometricEnrollment());
            payload.addEntry(TagDefs.TAG_KEY_INVALIDATE_FLAG, keyInfo.isInvalidatedByBiometricEnrollment() ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);
            log.debug("getUserAuthenticationValidityDurationSeconds: "
                    + keyInfo.getUserAuthenticationValidityDurationSeconds());
            boolean enforcedBySecureHw =
                    keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware();
            log.debug("isUserAuthenticationRequirementEnforcedBySecureHardware: "
                    + enforcedBySecureHw);
            payload.addEntry(TagDefs.TAG_HW_AUTH_ENFORCED_FLAG, enforcedBySecureHw ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);

            // now add pk
            payload.addEntry(TagDefs.TAG_PUBLICKEY, keyPair.getPublic().getEncoded());

            // key ready
            payload.addEntry(TagDefs.TAG_PUBLICKEY_TYPE, (byte) 0x01);

        } catch (InvalidKeySpecException e) {
            log.debug("Failed to retrieve keyInfo", e);
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "L2Key is invalid"));
        }
    }

    // SIGN key creation using ECDSA
    private KeyPair genL1EcdsaSignKey(String alias, TlvMap payload, byte[] challengePrefix,
                                      byte[] challengeSuffix,
                                      byte certificateTag, boolean fullAttestationChain,
                                      boolean invalidatedByBiometric) throws Exception {

        // Written first so the flag is present even when the StrongBox attempt below fails. On
        // success, a YES entry is added later.
        payload.addEntry(TagDefs.TAG_STRONGBOX_FLAG, SdkConstants.FLAG_NO);

        // Shared by the L1 and L2 paths. It builds a P-256 SHA-256 signing key that requires user
        // authentication and tries StrongBox first.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(P_256))
                        .setDigests(KeyProperties.DIGEST_SHA256);
        // Every use of this key needs the user to authenticate. On API 30 and above, that
        // authentication is narrowed to strong biometrics.
        builder.setUserAuthenticationRequired(true);
        if (LevelUtil.isLevel24OrHigher()) {
            builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometric);
        }
        // A timeout of 0 means the key needs authentication for each signing operation, with no
        // window after an unlock.
        if (LevelUtil.isLevel30OrHigher()) {
            builder.setUserAuthenticationParameters(0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG);
            log.debug("Gen: KeyProperties.AUTH_BIOMETRIC_STRONG");
        }
        if (LevelUtil.isLevel24OrHigher()) {
            // The challenge is prefix followed by suffix. For example, a 16-byte prefix and an
            // 8-byte suffix give a 24-byte array with the suffix starting at offset 16. A null
            // prefix or suffix throws NullPointerException.
            byte[] challenge = new byte[challengePrefix.length + challengeSuffix.length];
            System.arraycopy(challengePrefix, 0, challenge, 0,
                    challengePrefix.length);
            System.arraycopy(challengeSuffix, 0, challenge,
                    challengePrefix.length, challengeSuffix.length);
            builder.setAttestationChallenge(challenge);
        }

        KeyPair keyPair;
        // Any exception from the StrongBox attempt leads to a retry with StrongBox off. The three
        // catch blocks differ only in their log message. If the retry also fails, its exception
        // leaves the method.
        try {
            // Try to generate a key in strongbox
            builder.setIsStrongBoxBacked(true);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();

            payload.addEntry(TagDefs.TAG_STRONGBOX_FLAG, SdkConstants.FLAG_YES);
            log.debug("Gen: Device with strongbox");

        } catch (StrongBoxUnavailableException e) {
            // If exception thrown, then no strongbox available: generate key in TEE
            log.debug("Gen: Device without strongbox: " + e.toString());
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        } catch (ProviderException e) {
            log.debug("Gen: Device failed with strongbox", e);
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        } catch (Exception e) {
            log.debug("GenCatch: Device failed with strongbox", e);
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        }
        // Certificates exist only when an attestation challenge was set, which happens on API 24
        // and above. Older levels add no certificate entries.
        if (LevelUtil.isLevel24OrHigher()) {
            storeCertsAndChallenge(alias, payload, certificateTag, fullAttestationChain);
        }
        return keyPair;
    }

    /**
     * Creates a signing key that needs no user authentication, for SHA-256 or SHA-512. When
     * withAttestation is false, no challenge, hardware check or certificate is used. When it is
     * true, a software-only key is rejected unless isHWDefaultToTrue is set, and the certificates
     * go under the SLS leaf tag and the L3 chain tag.
     */
    KeyPair generateBaseSignKeyPair(String alias, TlvMap attestationTlv, byte[] challengePrefix,
                                    byte[] challengeSuffix, boolean isHWDefaultToTrue, boolean withAttestation) throws Exception {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(P_256))
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setUserAuthenticationRequired(false);
        // Prefix and suffix are joined as in genL1EcdsaSignKey. They are only read here, so they
        // may be null when withAttestation is false.
        if (LevelUtil.isLevel24OrHigher() && withAttestation) {
            byte[] challenge = new byte[challengePrefix.length + challengeSuffix.length];
            System.arraycopy(challengePrefix, 0, challenge, 0,
                    challengePrefix.length);
            System.arraycopy(challengeSuffix, 0, challenge,
                    challengePrefix.length, challengeSuffix.length);
            builder.setAttestationChallenge(challenge);
        }
        keyGen.initialize(builder.build());
        KeyPair keyPair = keyGen.generateKeyPair();
        if (withAttestation) {
            try {
                KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(),
                        "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);
                if (!keyInfo.isInsideSecureHardware()) {
                    // isHWDefaultToTrue chooses between aborting with NOT_COMPATIBLE and going on
                    // with a software-backed key. In both cases, nothing about the hardware state
                    // is written to attestationTlv.
                    if (!isHWDefaultToTrue) {
                        log.debug("BaseKey not in HW, the journey ends here");
                        throw new SdkUncheckedException(new AeraError(AeraErrorCode.NOT_COMPATIBLE,
                                "BaseKey not in HW"));
                    } else {
                        log.debug("BaseKey not in HW, the journey continues");
                    }
                }
                log.debug("BaseKey:isUserAuthenticationRequired: " + keyInfo.isUserAuthenticationRequired());
                log.debug("BaseKey:isInvalidatedByBiometricEnrollment: " + keyInfo.isInvalidatedByBiometricEnrollment());
                log.debug("BaseKey:getUserAuthenticationValidityDurationSeconds: "
                        + keyInfo.getUserAuthenticationValidityDurationSeconds());

                boolean enforcedBySecureHw =
                        keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware();
                log.debug("BaseKey:isUserAuthenticationRequirementEnforcedBySecureHardware: "
                        + enforcedBySecureHw);

            } catch (InvalidKeySpecException e) {
                log.info("Failed to retrieve BaseKey", e);
                throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "BaseKey is invalid"), e);
            }
        }
        // The full chain is always requested here, so the intermediate certificates are added
        // under TAG_ATTESTATION_CERT_CHAIN_EC_L3 as well as the leaf.
        if (LevelUtil.isLevel24OrHigher() && withAttestation)
            storeCertsAndChallenge(alias, attestationTlv, TagDefs.TAG_ATTESTATION_CERT_SLS, TagDefs.TAG_ATTESTATION_CERT_CHAIN_EC_L3,
                    true);

        return keyPair;
    }

    /**
     * Retrieves the {@link PrivateKey} stored under the given alias
     */
    private PrivateKey getPrivateKey(String alias) throws Exception {
        // Loads AndroidKeyStore and casts the key stored under alias. getKey gives null for an
        // unknown alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        return (PrivateKey) keyStore.getKey(alias, null);
    }

    /**
     * gather certs using the default tag for the rest of the certificate chain
     */
    private void storeCertsAndChallenge(String alias, TlvMap attestationTlv,
                                        int tagCertificateLeaf,
                                        boolean fullAttestationChain) throws Exception {

        // Delegates with TAG_ATTESTATION_CERT_CHAIN_EC as the chain tag. That tag is only used
        // when fullAttestationChain is true.
        storeCertsAndChallenge(alias, attestationTlv, tagCertificateLeaf, TagDefs.TAG_ATTESTATION_CERT_CHAIN_EC,
                fullAttestationChain);
    }

    /**
     * gather certs for enrolled keys
     *
     * @param alias                       the keystore alias of the key
     * @param attestationTlv              The tlv object add certificates
     * @param tagCertificateLeaf          the tag for the leaf certficate tag
     * @param tagCertificateChain         the tag for the rest of the certificate chain, is only used if fullAttestationChain is true
     * @param useFullAttestationCertChain if the fullAttestationCertChain should be put in the tlv
     * @throws Exception if the keystore cannot be read
     */
    private void storeCertsAndChallenge(String alias, TlvMap attestationTlv,
                                        int tagCertificateLeaf, int tagCertificateChain,
                                        boolean useFullAttestationCertChain) throws Exception {

        // The keystore is loaded fresh, so the chain read here is the one stored for the key just
        // generated under alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This gives null for an unknown alias, which makes the chain access below throw
        // NullPointerException.
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (useFullAttestationCertChain) {
            log.debug("fullAttestationChain");
            // copyOfRange takes indexes 1 up to, but not including, chain.length - 1. For a
            // 4-certificate chain, that is certificates 1 and 2, which are encoded together as one
            // TLV value. A chain of length 1 makes from greater than to and throws
            // IllegalArgumentException.
            byte[] certificates = TlvUtil.convertToTlv(Arrays.copyOfRange(chain, 1, chain.length - 1));
            attestationTlv.addEntry(tagCertificateChain, certificates);
        }
        // The leaf certificate, at index 0, is always added, after the chain entry when one is
        // requested.
        attestationTlv.addEntry(tagCertificateLeaf, chain[0].getEncoded());
    }

    /**
     * Returns true if setting StrongBox on the builder does not throw
     * StrongBoxUnavailableException, and false if it does. No key is generated, and the alias
     * "Test" is never stored.
     */
    private boolean checkForStrongBox() {
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        "Test", KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(P_256))
                        .setDigests(KeyProperties.DIGEST_SHA256);
        try {
            builder.setIsStrongBoxBacked(true);
            return true;
        } catch (StrongBoxUnavailableException e) {
            log.debug("Device without strongbox", e);
            return false;
        }
    }

    /**
     * Creates a signing key that can be unlocked by strong biometrics or by the device credential
     * for authValiditySeconds after authentication. Its certificates go under the SLS leaf tag and
     * the L3 chain tag. Unlike the L1 and L2 keys, a software-only key is not rejected; its
     * location is reported through TAG_HW_TEE_FLAG.
     */
    KeyPair generateL3SignKey(String alias, TlvMap attestationTlv, byte[] challengePrefix, byte[] challengeSuffix,
                              int authValiditySeconds) throws Exception {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        alias, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(P_256))
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setUserAuthenticationRequired(true);
        // API 30 and above accept both authenticator types explicitly. Older levels only take the
        // validity duration, with the platform default authenticators.
        if (LevelUtil.isLevel30OrHigher()) {
            builder.setUserAuthenticationParameters(authValiditySeconds,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(authValiditySeconds);
        }
        if (LevelUtil.isLevel24OrHigher()) {
            byte[] challenge = new byte[challengePrefix.length + challengeSuffix.length];
            System.arraycopy(challengePrefix, 0, challenge, 0,
                    challengePrefix.length);
            System.arraycopy(challengeSuffix, 0, challenge,
                    challengePrefix.length, challengeSuffix.length);
            builder.setAttestationChallenge(challenge);
        }
        KeyPair keyPair;
        // Generation and certificate storage share one try block, so a failure in either becomes
        // KEYGEN_ERROR with the original cause attached.
        try {
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
            if (LevelUtil.isLevel24OrHigher()) {
                storeCertsAndChallenge(alias, attestationTlv, TagDefs.TAG_ATTESTATION_CERT_SLS, TagDefs.TAG_ATTESTATION_CERT_CHAIN_EC_L3,
                        true);
            }

        } catch (Exception e) {
            // exception on generating key
            log.info("Failed to generate L3Key", e);
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "Failed to generate L3Key"), e);
        }

        // Runs only after a successful generation. It reports the hardware location, the
        // invalidation flag, the enforcement flag and then the public key, in that order.
        try {
            KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(),
                    "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);
            // report whether the key is in HW
            attestationTlv.addEntry(TagDefs.TAG_HW_TEE_FLAG, keyInfo.isInsideSecureHardware() ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);
            MARKER.mark("L3KeyInHW_disabled");
            log.debug("isUserAuthenticationRequired: " + keyInfo.isUserAuthenticationRequired());
            log.debug("isInvalidatedByBiometricEnrollment: " + keyInfo.isInvalidatedByBiometricEnrollment());
            attestationTlv.addEntry(TagDefs.TAG_KEY_INVALIDATE_FLAG, keyInfo.isInvalidatedByBiometricEnrollment() ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);
            log.debug("getUserAuthenticationValidityDurationSeconds: "
                    + keyInfo.getUserAuthenticationValidityDurationSeconds());
            boolean enforcedBySecureHw =
                    keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware();
            log.debug("isUserAuthenticationRequirementEnforcedBySecureHardware: "
                    + enforcedBySecureHw);
            attestationTlv.addEntry(TagDefs.TAG_HW_AUTH_ENFORCED_FLAG, enforcedBySecureHw ? SdkConstants.FLAG_YES : SdkConstants.FLAG_NO);

            // now add pk
            attestationTlv.addEntry(TagDefs.TAG_SLS_PUBLICKEY, keyPair.getPublic().getEncoded());

            // key ready
            attestationTlv.addEntry(TagDefs.TAG_SLS_PUBLICKEY_TYPE, (byte) 0x01);
        } catch (InvalidKeySpecException e) {
            log.info("Failed to retrieve L3Key", e);
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "L3Key is invalid"), e);

        }
        return keyPair;
    }

    /**
     * Creates a 2048-bit-default RSA key for wrapping, with OAEP padding, ECB mode and SHA-256,
     * that requires user authentication. The key is only accepted in StrongBox. Any failure
     * returns null, so callers must treat null as "no wrap key on this device".
     */
    KeyPair genKeyWrapKey(long tsMillis, String alias, TlvMap attestationTlv,
                          byte[] challengePrefix, byte[] challengeSuffix) throws Exception {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_WRAP_KEY)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setDigests(KeyProperties.DIGEST_SHA256);
        builder.setUserAuthenticationRequired(true);
        if (LevelUtil.isLevel24OrHigher()) {
            byte[] challenge = new byte[challengePrefix.length + challengeSuffix.length];
            System.arraycopy(challengePrefix, 0, challenge, 0,
                    challengePrefix.length);
            System.arraycopy(challengeSuffix, 0, challenge,
                    challengePrefix.length, challengeSuffix.length);
            builder.setAttestationChallenge(challenge);
        }
        KeyPair keyPair;
        // There is no TEE fallback here, unlike the signing keys. Any exception, whether StrongBox
        // is missing or something else failed, leads to the null return.
        try {
            builder.setIsStrongBoxBacked(true);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
            log.debug("KeyWrap: Device with strongbox");

        } catch (Exception e) {
            // If exception thrown, then no strongbox available: just return null
            log.debug("KeyWrap: Device without strongbox: " + e.toString());
            // Nothing is written to attestationTlv on this path.
            return null;
        }
        // Only the leaf certificate is stored, under TAG_ATTESTATION_CERT_KEY_WRAP.
        if (LevelUtil.isLevel24OrHigher()) {
            storeCertsAndChallenge(
                    alias, attestationTlv, TagDefs.TAG_ATTESTATION_CERT_KEY_WRAP, false);
        }
        return keyPair;
    }

    /**
     * Creates the RSA decryption key used by unsecurePayloadFromBackend. It has a 2048-bit
     * modulus, public exponent F4 (65537) and OAEP padding with SHA-1 or SHA-256, and needs no
     * user authentication. The public key is added on every API level, and the leaf certificate
     * only on API 24 and above.
     */
    KeyPair generateBackChannelRsaKeyPair(String alias, TlvMap attestationTlv, byte[] challenge)
            throws Exception {

        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP);
        // Here the challenge is used as given, without prefix or suffix joining. Explicitly
        // keeping the key through biometric enrollment has no effect on whether the key is usable,
        // because no user authentication is required.
        if (LevelUtil.isLevel24OrHigher())
        {
            builder.setAttestationChallenge(challenge);
            builder.setInvalidatedByBiometricEnrollment(false);
        }

        keyPairGen.initialize(builder.build());
        KeyPair keyPair = keyPairGen.generateKeyPair();

        attestationTlv.addEntry(TagDefs.TAG_MSG_PUBLICKEY, keyPair.getPublic().getEncoded());
        attestationTlv.addEntry(TagDefs.TAG_MSG_PUBLICKEY_TYPE, SdkConstants.KEY_TYPE_RSA);
        if (LevelUtil.isLevel24OrHigher()) {
            storeCertsAndChallenge(
                    alias, attestationTlv, TagDefs.TAG_ATTESTATION_CERT_BACK_CHANNEL, false);
        }
        return keyPair;
    }

    /**
     * Decrypts a backend message with the private key stored under
     * SdkKeyHandler.keyStoreAliasBackchannel, passing both to MsgEncUtil.unsecurePayload.
     */
    byte[] unsecurePayloadFromBackend(byte[] encMessage) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // If no key is stored under that alias, getKey returns null, and the null is passed on to
        // MsgEncUtil.
        PrivateKey key =
                (PrivateKey) keyStore.getKey(SdkKeyHandler.keyStoreAliasBackchannel, null);
        return new MsgEncUtil().unsecurePayload(encMessage, key);
    }

    /**
     * Creates a P-256 key with PURPOSE_ATTEST_KEY and adds its certificates under certTag, plus
     * the chain when useFullChain is true. Unlike the other generators, it always sets the
     * challenge and always stores the certificates, without an API-level check.
     */
    KeyPair genAttestationKey(String alias, TlvMap attestTlv, byte[] challengePrefix, byte[] challengeSuffix,
                              byte certTag, boolean useFullChain, boolean useIsFingerPrintSet) throws Exception {

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ATTEST_KEY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(P_256))
                        .setDigests(KeyProperties.DIGEST_SHA256);

        // The challenge is joined as in the other generators. A null prefix or suffix throws
        // NullPointerException here, before any key is created.
        byte[] challenge = new byte[challengePrefix.length + challengeSuffix.length];
        System.arraycopy(challengePrefix, 0, challenge, 0,
                challengePrefix.length);
        System.arraycopy(challengeSuffix, 0, challenge,
                challengePrefix.length, challengeSuffix.length);
        builder.setAttestationChallenge(challenge);

        KeyPair keyPair;
        // This uses the same StrongBox-then-TEE fallback as genL1EcdsaSignKey, but no NO flag is
        // written beforehand, so the StrongBox flag appears only when StrongBox succeeds.
        try {
            // Try to generate a key in strongbox
            builder.setIsStrongBoxBacked(true);

            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
            attestTlv.addEntry(TagDefs.TAG_STRONGBOX_FLAG, SdkConstants.FLAG_YES);
            log.debug("Gen: Device with strongbox");

        } catch (StrongBoxUnavailableException e) {
            // If exception thrown, then no strongbox available: generate key in TEE
            log.debug("Gen: Device without strongbox: " + e.toString());
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        } catch (ProviderException e) {
            log.debug("Gen: Device failed with strongbox", e);
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        } catch (Exception e) {
            log.debug("GenCatch: Device failed with strongbox", e);
            builder.setIsStrongBoxBacked(false);
            keyGen.initialize(builder.build());
            keyPair = keyGen.generateKeyPair();
        }

        // certTag is widened from byte to int, and the default EC chain tag is used when
        // useFullChain is true.
        storeCertsAndChallenge(alias, attestTlv, certTag, useFullChain);

        return keyPair;
    }
}
