/*
 * Encrypts payloads with a hybrid scheme and reverses it. securePayload draws a fresh 256-bit AES
 * key and a random 12-byte IV from one shared SecureRandom. It encrypts with AES-GCM, using the
 * packed outer device-info TLV as additional authenticated data, wraps the AES key with RSA-OAEP,
 * and packs everything into a TLV under tags 1 to 4. unsecurePayload reads those tags back,
 * unwraps the key with the RSA private key and decrypts with gcmDecryptPayload.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

class MsgEncUtil {
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Provider name requested only when wrapping the key; unwrapping uses the platform's default
     * provider.
     */
    private final String PROVIDER = "BC";
    private String RSA_ENC_ALGO = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    /**
     * GCM authentication tag length in bits, used for both encryption and decryption.
     */
    private int tagLen = 128;
    private int keySize = 256;
    private SecureRandom secureRandom;

    MsgEncUtil() {
        secureRandom = new SecureRandom();
    }

    byte[] securePayload(byte[] payload) throws Exception {
        // Uses an embedded base64 X.509-encoded RSA public key, then delegates to the overload
        // below.
        byte[] pubKey = CommonUtil.base64decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg3q6XjsD/o1JONqCc+4bOmXfeUKgOSSkb7BhTrPrbOFjz/zMKK9hajfZ3lOd3HRoKTWZ21/jYhaa+/dk80feaQ+/PZKr/jS+SxGULVkN3IBfuLRCrbaUuU9kI5yBxW/uPvMyQTKjfuWvo/GqzOuMWi7bM77J0d4GcM7xPCi67MFzO5OVePl8oOF6ZuVwzkVMBaUUOTO6z4yY6mRi8+9oFOZuTd9iJO1pOc4vo/m1I2OHayGZGN1AHs1EITJ3shx00W5lrvYQhbrDZvpnT6y8r8e1BTiE9EFS93NKp1mwEEU+5uMI6eB23t13N/j1M+DUfC9XwxmlRM17oV/kSwMmAQIDAQAB");
        PublicKey publicKey = loadPublicKey(pubKey);
        return securePayload(payload, publicKey);
    }

    byte[] securePayload(byte[] payload, PublicKey publicKey) throws Exception {
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException se) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, "Could not create keygenerator for AES. Error is : " + se.getMessage()));
        }

        // The device-info bytes are bound as AAD and also sent in the clear under tag 4, so the
        // receiver can supply the same AAD.
        byte[] aad = SignHelper.getDeviceInfoStructOuter().pack();

        keyGen.init(keySize, secureRandom);
        SecretKey secretKey = keyGen.generateKey();

        // A new random IV for every call, at the 96-bit length GCM is designed around.
        byte[] iv = new byte[12];
        secureRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        GCMParameterSpec spec = new GCMParameterSpec(tagLen, iv);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);

        // AAD has to be supplied before doFinal processes the payload.
        cipher.updateAAD(aad);

        // The result is the ciphertext with the 16-byte tag appended.
        byte[] encData = cipher.doFinal(payload);

        // Tags: 1 ciphertext, 2 IV, 3 RSA-wrapped AES key, 4 AAD.
        TlvMap tlvMap = new TlvMap();
        tlvMap.addEntry(1, encData);
        tlvMap.addEntry(2, iv);
        tlvMap.addEntry(3, wrapKeyUsingRSA_OAEP(publicKey, secretKey.getEncoded()));
        tlvMap.addEntry(4, aad);

        return tlvMap.pack();
    }

    private byte[] wrapKeyUsingRSA_OAEP(PublicKey pk, byte[] raw) throws Exception {
        // Pins the OAEP digest and MGF1 to SHA-1 with an empty label, matching
        // unwrapKeyUsingRSA_OAEP so both sides agree whatever the provider's defaults.
        OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-1",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT);
        Cipher cipher = Cipher.getInstance(RSA_ENC_ALGO, PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, pk, oaepParams);
        return cipher.doFinal(raw);
    }

    byte[] unsecurePayload(byte[] payload, PrivateKey serverPrivateKey) throws Exception {
        TlvMap tlvMap = TlvMap.unpack(payload);

        byte[] encData = tlvMap.findAndRemoveEntry(1).getData();
        byte[] initVector = tlvMap.findAndRemoveEntry(2).getData();
        byte[] wrappedKeyEnc = tlvMap.findAndRemoveEntry(3).getData();
        // Tag 4 is optional; without it decryption runs with no AAD, and any mismatch with the AAD
        // used at encryption makes GCM authentication fail.
        byte[] aad = tlvMap.hasEntry(4) ? tlvMap.findAndRemoveEntry(4).getData() : null;

        byte[] unwrappedkey = unwrapKeyUsingRSA_OAEP(serverPrivateKey, wrappedKeyEnc);

        SecretKey secretKey = new SecretKeySpec(unwrappedkey, "AES");

        return gcmDecryptPayload(encData, initVector, secretKey, aad);
    }

    /**
     * doFinal checks the tag, so a wrong key, IV or AAD, or altered ciphertext, raises an
     * exception rather than returning data.
     */
    byte[] gcmDecryptPayload(byte[] encData, byte[] iv, SecretKey secretKey, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(tagLen, iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        if (aad != null) {
            cipher.updateAAD(aad);
        }

        return cipher.doFinal(encData);
    }

    private byte[] unwrapKeyUsingRSA_OAEP(PrivateKey pk, byte[] seckeyEnc) throws Exception {
        OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-1",
                "MGF1",
                MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT);

        Cipher cipher = Cipher.getInstance(RSA_ENC_ALGO);

        cipher.init(Cipher.DECRYPT_MODE, pk, oaepParams);

        return cipher.doFinal(seckeyEnc);
    }

    PublicKey loadPublicKey(byte[] stored) throws Exception {
        KeyFactory fact = KeyFactory.getInstance("RSA");

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(stored);

        return fact.generatePublic(x509KeySpec);
    }
}
