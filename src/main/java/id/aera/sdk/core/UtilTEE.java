package id.aera.sdk.core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with keys kept in the Android keystore; the keystore picks each IV.
 */
class UtilTEE {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;

    /**
     * @param strength            1 for a 256 bit key, otherwise 128 bit
     * @param authValiditySeconds null when the key is usable without user authentication
     */
    void generateAesEncryptionKey(int strength, String alias, Integer authValiditySeconds) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(strength == 1 ? 256 : 128);
        if (authValiditySeconds != null) {
            builder.setUserAuthenticationRequired(true);
            builder.setUserAuthenticationValidityDurationSeconds(authValiditySeconds);
        }
        keyGenerator.init(builder.build());
        keyGenerator.generateKey();
    }

    /** @return {ciphertext with tag, iv} */
    byte[][] encryptDataStore(String alias, byte[] data) throws Exception {
        return encrypt(alias, data, null);
    }

    byte[] decryptDataStore(String alias, byte[] ciphertext, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_GCM);
        cipher.init(Cipher.DECRYPT_MODE, getKey(alias), new GCMParameterSpec(TAG_BITS, iv));
        return cipher.doFinal(ciphertext);
    }

    /** @return {ciphertext with tag, iv} */
    byte[][] encrypt(String alias, byte[] data, byte[] aad) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_GCM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(alias));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        byte[] ciphertext = cipher.doFinal(data);
        return new byte[][]{ciphertext, cipher.getIV()};
    }

    void importAesKey(String alias, byte[] raw) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(raw, KeyProperties.KEY_ALGORITHM_AES)),
                new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
    }

    private SecretKey getKey(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        return (SecretKey) keyStore.getKey(alias, null);
    }
}
