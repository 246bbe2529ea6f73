// Stand-in for the device's Android keystore: the "AndroidKeyStore" JCA provider of a phone with a TEE.
// Keys live in memory and are made by the platform's JCA providers; each generated key pair gets an
// attestation certificate chain (leaf, batch, root of this device) whose leaf carries the attestation
// challenge in the key attestation extension. User authentication is not enforced.
package device.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.WrappedKeyEntry;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyFactorySpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final int KEYMINT_VERSION = 300;

    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static KeyPair batchKey;
    private static X509Certificate batchCert;
    private static X509Certificate rootCert;

    /**
     * Installs the provider (once per JVM) and gives it the empty keystore of a new device, with
     * a fresh attestation root and batch key. Call before the SDK runs, from code loaded like the SDK
     * (inside Robolectric's sandbox), as the provider's classes take the sandbox's Android classes.
     */
    public static synchronized void install() {
        entries.clear();
        try {
            KeyPair rootKey = ecKeyPair();
            X500Principal root = new X500Principal("CN=Keystore Attestation Root");
            rootCert = certificate(root, rootKey.getPublic(), root, rootKey.getPrivate(), BigInteger.ONE, null, null, true);
            batchKey = ecKeyPair();
            batchCert = certificate(new X500Principal("CN=Keystore Attestation Batch"), batchKey.getPublic(),
                    root, rootKey.getPrivate(), BigInteger.TWO, null, null, true);
        } catch (Exception e) {
            throw new IllegalStateException("keystore attestation keys", e);
        }
        // a provider from another Robolectric sandbox would hand out that sandbox's classes
        if (!(Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn)) {
            Security.removeProvider(NAME);
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", EcPairGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaPairGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyFactory.EC", Info.class.getName());
        put("KeyFactory.RSA", Info.class.getName());
    }

    /** A key under its alias, with its certificate chain (key pairs) and the spec it was generated with. */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyGenParameterSpec spec;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, KeyGenParameterSpec spec) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
        }
    }

    private static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(X500Principal subject, PublicKey key, X500Principal issuer, PrivateKey issuerKey,
                                               BigInteger serial, Date[] validity, ASN1Encodable attestation, boolean ca) throws Exception {
        Date notBefore = validity == null ? new Date(0) : validity[0];
        Date notAfter = validity == null ? new Date(2461449600000L) : validity[1];
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, key);
        if (attestation != null) {
            builder.addExtension(KEY_ATTESTATION, false, attestation);
        }
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    /** Leaf certificate of a generated key pair, signed by the batch key, then the batch and root certificates. */
    private static Certificate[] attestationChain(PublicKey key, KeyGenParameterSpec spec) throws Exception {
        ASN1Encodable attestation = null;
        byte[] challenge = spec.getAttestationChallenge();
        if (challenge != null) {
            ASN1Enumerated level = new ASN1Enumerated(spec.isStrongBoxBacked()
                    ? KeyProperties.SECURITY_LEVEL_STRONGBOX : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT);
            // KeyDescription: versions, security levels, challenge, unique id, software and hardware authorizations
            attestation = new DERSequence(new ASN1Encodable[]{new ASN1Integer(KEYMINT_VERSION), level,
                    new ASN1Integer(KEYMINT_VERSION), level, new DEROctetString(challenge), new DEROctetString(new byte[0]),
                    new DERSequence(), new DERSequence()});
        }
        X509Certificate leaf = certificate(spec.getCertificateSubject(), key, batchCert.getSubjectX500Principal(),
                batchKey.getPrivate(), spec.getCertificateSerialNumber(),
                new Date[]{spec.getCertificateNotBefore(), spec.getCertificateNotAfter()}, attestation, false);
        return new Certificate[]{leaf, batchCert, rootCert};
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain);
            }
            return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            if (entry instanceof WrappedKeyEntry) {
                entries.put(alias, new Entry(unwrap((WrappedKeyEntry) entry), null, null));
            } else if (entry instanceof KeyStore.SecretKeyEntry) {
                entries.put(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null));
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) entry;
                entries.put(alias, new Entry(keyEntry.getPrivateKey(), keyEntry.getCertificateChain(), null));
            } else {
                throw new KeyStoreException("Unsupported entry " + entry);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Entry(key, chain, null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The keystore can not be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the keys live in the device; there is nothing to read
        }

        /**
         * SecureKeyWrapper: SEQUENCE { version, encryptedTransportKey, initializationVector, keyDescription,
         * encryptedKey, tag }; the transport key is encrypted for the wrapping key, the key with AES-GCM
         * under the transport key, authenticating the key description.
         */
        private static SecretKey unwrap(WrappedKeyEntry entry) throws KeyStoreException {
            Entry wrapping = entries.get(entry.getWrappingKeyAlias());
            if (wrapping == null || !(wrapping.key instanceof PrivateKey)) {
                throw new KeyStoreException("No wrapping key " + entry.getWrappingKeyAlias());
            }
            try {
                ASN1Sequence wrapper = ASN1Sequence.getInstance(entry.getWrappedKeyBytes());
                Cipher rsa = Cipher.getInstance(entry.getTransformation());
                rsa.init(Cipher.DECRYPT_MODE, wrapping.key, entry.getAlgorithmParameterSpec());
                byte[] transportKey = rsa.doFinal(ASN1OctetString.getInstance(wrapper.getObjectAt(1)).getOctets());
                byte[] iv = ASN1OctetString.getInstance(wrapper.getObjectAt(2)).getOctets();
                byte[] encryptedKey = ASN1OctetString.getInstance(wrapper.getObjectAt(4)).getOctets();
                byte[] tag = ASN1OctetString.getInstance(wrapper.getObjectAt(5)).getOctets();
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(transportKey, "AES"), new GCMParameterSpec(tag.length * 8, iv));
                gcm.updateAAD(wrapper.getObjectAt(3).toASN1Primitive().getEncoded("DER"));
                gcm.update(encryptedKey);
                return new SecretKeySpec(gcm.doFinal(tag), KeyProperties.KEY_ALGORITHM_AES);
            } catch (Exception e) {
                throw new KeyStoreException("Wrapped key import failed", e);
            }
        }
    }

    private abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("The keystore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                AlgorithmParameterSpec params = spec.getAlgorithmParameterSpec();
                if (params instanceof ECGenParameterSpec) {
                    // the keystore names NIST curves P-256 etc.
                    String curve = ((ECGenParameterSpec) params).getName();
                    params = new ECGenParameterSpec(curve.startsWith("P-") ? "secp" + curve.substring(2) + "r1" : curve);
                }
                if (params != null) {
                    generator.initialize(params);
                } else if (spec.getKeySize() > 0) {
                    generator.initialize(spec.getKeySize());
                } else {
                    generator.initialize("EC".equals(algorithm) ? new ECGenParameterSpec("secp256r1")
                            : new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
                }
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), attestationChain(pair.getPublic(), spec), spec));
                return pair;
            } catch (Exception e) {
                throw new java.security.ProviderException("Key generation failed", e);
            }
        }
    }

    public static final class EcPairGenerator extends PairGenerator {
        public EcPairGenerator() {
            super("EC");
        }
    }

    public static final class RsaPairGenerator extends PairGenerator {
        public RsaPairGenerator() {
            super("RSA");
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("The keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("The keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, KeyProperties.KEY_ALGORITHM_AES);
            entries.put(spec.getKeystoreAlias(), new Entry(key, null, spec));
            return key;
        }
    }

    /** Key factory answering {@link KeyInfo} for generated key pairs. */
    public static final class Info extends KeyFactorySpi {
        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the keystore");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the keystore");
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (!KeyInfo.class.equals(keySpec)) {
                throw new InvalidKeySpecException("Only KeyInfo is available");
            }
            for (Entry entry : entries.values()) {
                if (entry.key == key && entry.spec != null) {
                    KeyGenParameterSpec s = entry.spec;
                    int size = key instanceof ECKey ? ((ECKey) key).getParams().getCurve().getField().getFieldSize()
                            : ((RSAKey) key).getModulus().bitLength();
                    return keySpec.cast(new KeyInfo(s.getKeystoreAlias(), true, KeyProperties.ORIGIN_GENERATED, size,
                            s.getKeyValidityStart(), s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                            s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                            s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                            s.getUserAuthenticationType(), s.isUserAuthenticationRequired(),
                            s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(),
                            s.isInvalidatedByBiometricEnrollment(), s.isUserConfirmationRequired(),
                            s.isStrongBoxBacked() ? KeyProperties.SECURITY_LEVEL_STRONGBOX
                                    : KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT));
                }
            }
            throw new InvalidKeySpecException("Not a key of this keystore");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("Keys are made by the keystore");
        }
    }
}
