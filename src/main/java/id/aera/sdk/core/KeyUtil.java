/*
 * Static helpers around the Android keystore. Every method loads a fresh "AndroidKeyStore"
 * instance and looks a key up by alias, so no keystore state is kept between calls. checkKey turns
 * the outcome of a test signature into a numeric status, and the sign, verify and signature
 * methods use the alias's key pair. createSignedAndEncryptedTLVBytes encrypts device info under
 * the SDK's symmetric key and wraps it in an outer TLV envelope.
 */
package id.aera.sdk.core;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Tuple2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

public class KeyUtil {
    public static final Logger log = LoggerFactory.getLogger(KeyUtil.class);

    /**
     * Returns a status code, with the causing exception where there is one: 0 usable, 100 no
     * certificate for the alias, 101 unrecoverable key, 102 any other failure, 103 permanently
     * invalidated key, 104 keystore error. The specific handlers precede the general one, which
     * maps everything else to 102.
     */
    public static Tuple2<Integer,Exception> checkKey(String keyAlias) {
        try {
            PublicKey publicKey = getPublicKey(keyAlias);
            // A missing certificate means the alias holds no key pair; this is reported as 100
            // with no exception.
            if(publicKey == null)
                return new Tuple2<>(100);

            // A signing attempt reveals whether the key is still usable
            new SdkTEE().getSCASignature(keyAlias, "SHA256withECDSA");

        } catch(UserNotAuthenticatedException se) {
            log.debug("checkPublicKey: " + se.toString());
            // The key exists but needs the user to authenticate before it can sign, so it counts
            // as usable and returns 0, like the success path.
            return new Tuple2<>(0);
        } catch (UnrecoverableKeyException ue) {
            log.debug("UnrecoverableKeyException(" + keyAlias + "): " + ue.getMessage());
            return new Tuple2<>(101, ue);
        } catch (KeyPermanentlyInvalidatedException kp){
            log.debug("KeyPermanentlyInvalidatedException(" + keyAlias + "): " + kp.getMessage());
            return new Tuple2<>(103, kp);
        } catch (KeyStoreException ke) {
            log.debug("KeyStoreException(" + keyAlias + "): " + ke.getMessage());
            return new Tuple2<>(104, ke);
        } catch (Exception  e) {
            log.debug("KeyNotPresent(" + keyAlias + "): " + e.getMessage());
            log.debug("KeyNotPresent", e);
            return new Tuple2<>(102, e);
        }

        return new Tuple2<>(0);
    }

    public static PublicKey getPublicKey(String keyAlias) throws Exception {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");//aera keystore
        // The Android keystore must be loaded with a null parameter before any lookup.
        keyStore.load(null);

        final Certificate certificate = keyStore.getCertificate(keyAlias);

        // Returns null rather than throwing when the alias is unknown.
        return certificate != null ? certificate.getPublicKey() : null;
    }

    public static Certificate getCertificate(String keyAlias) throws Exception {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");//aera keystore
        keyStore.load(null);

        return keyStore.getCertificate(keyAlias);
    }

    /**
     * Returns a Signature already initialised for signing with the alias's private key; the caller
     * feeds data with update and then calls sign. A missing alias makes getEntry return null,
     * which fails the instanceof test and throws INVALID_INPUT_DATA, as does an entry of another
     * kind.
     */
    public static Signature getSignatureNeedingAuthentication(String keyAlias, String sigAlgorithm) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");//aera keystore
        keyStore.load(null);

        final KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Not an instance of a PrivateKeyEntry"));
        }

        final Signature s = Signature.getInstance(sigAlgorithm);
        s.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        return s;
    }

    /**
     * Checks sig over message with the certificate stored beside the alias's private key. The
     * alias must therefore hold a private key entry, even though only its public part is used.
     */
    public static boolean verify(String keyAlias, byte[] message, byte[] sig, String sigAlgorithm) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");//aera keystore
        keyStore.load(null);

        final KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Not an instance of a PrivateKeyEntry"));
        }

        Signature s = Signature.getInstance(sigAlgorithm);
        s.initVerify(((KeyStore.PrivateKeyEntry) entry).getCertificate());
        s.update(message);
        return s.verify(sig);

    }

    public static byte[] sign(String keyAlias, byte[] data, String sigAlgorithm) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");//aera keystore
        keyStore.load(null);

        PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
        Signature s = Signature.getInstance(sigAlgorithm);
        s.initSign(privateKey);
        s.update(data);
        return s.sign();
    }

    /**
     * Packs the outer device-info TLV with the SDK id added, then passes authData and those bytes
     * to UtilTEE.encrypt under the symmetric key alias. Its result holds the ciphertext first and
     * the IV second. Ciphertext, IV and the device-info bytes in the clear are then packed into a
     * second TLV and returned as base64.
     */
    public static String createSignedAndEncryptedTLVBytes(String sdkId, byte[] authData) throws Exception {
        TlvMap tlvMap = SignHelper.getDeviceInfoStructOuter();
        tlvMap.addEntry(TagDefs.TAG_SDK_ID, sdkId);
        byte[] devInfoBytes = tlvMap.pack();

        byte[][] ciphertextAndTag = new UtilTEE().encrypt(SdkKeyHandler.keyStoreAliasSymmetric, authData, devInfoBytes);
        byte[] encData = ciphertextAndTag[0];
        byte[] iv = ciphertextAndTag[1];

        TlvMap tlvMap2 = new TlvMap();
        tlvMap2.addEntry(TagDefs.TAG_OUTER_ENCMSG, encData);
        tlvMap2.addEntry(TagDefs.TAG_OUTER_IV, iv);
        tlvMap2.addEntry(TagDefs.TAG_OUTER_SIG_INFO, devInfoBytes);

        return CommonUtil.base64encode(tlvMap2.pack());
    }
}
