package id.aera.sdk.core;

import android.security.keystore.WrappedKeyEntry;

import java.security.KeyStore;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Secure import of a key wrapped for the keystore's wrapping key (the keystore's SecureKeyWrapper format).
 */
class UtilTEE2 {

    void importWrappedAesKey(String wrappingKeyAlias, String alias, byte[] wrappedKey) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
                PSource.PSpecified.DEFAULT);
        keyStore.setEntry(alias, new WrappedKeyEntry(wrappedKey, wrappingKeyAlias, "RSA/ECB/OAEPPadding", spec), null);
    }
}
