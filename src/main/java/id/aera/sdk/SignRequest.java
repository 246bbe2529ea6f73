/*
 * Holds the inputs for one signing request, put together by a staged builder. builder() returns
 * the Builder typed as the SignType step, whose signType returns the KeyType step, whose keyType
 * returns the full Builder. Only then are nonce, tobesignedBytes, displayText and build reachable,
 * so the sign type is set before the key type. build copies the builder's fields into the request
 * without checks, so any field left unset stays null, and the arrays are kept by reference.
 */
package id.aera.sdk;

public class SignRequest {
    /**
     * These names are fully qualified because the nested SignType and KeyType interfaces below
     * hide the package types of the same names inside this class.
     */
    private id.aera.sdk.SignType signType;
    private id.aera.sdk.KeyType keyType;
    private byte[] nonce;
    private byte[] tobesignedBytes;
    private String displayText;

    public static SignType builder() {
        return new Builder();
    }

    private SignRequest(Builder builder) {
        signType = builder.signType;
        keyType = builder.keyType;
        nonce = builder.nonce;
        tobesignedBytes = builder.tobesignedBytes;
        displayText = builder.displayText;
    }

    /**
     * Implementing both step interfaces lets every step return this same object, only narrowed in
     * type.
     */
    public static class Builder implements SignType, KeyType {

        private id.aera.sdk.SignType signType;
        private id.aera.sdk.KeyType keyType;
        private byte[] nonce;
        private byte[] tobesignedBytes;
        private String displayText;

        private Builder() {}

        public Builder nonce(byte[] nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder tobesignedBytes(byte[] tobesignedBytes) {
            this.tobesignedBytes = tobesignedBytes;
            return this;
        }

        public Builder displayText(String displayText) {
            this.displayText = displayText;
            return this;
        }

        @Override
        public Builder keyType(id.aera.sdk.KeyType keyType) {
            this.keyType = keyType;
            return this;
        }

        @Override
        public KeyType signType(id.aera.sdk.SignType signType) {
            this.signType = signType;
            return this;
        }

        public SignRequest build() {
            return new SignRequest(this);
        }
    }

    /** Builder step that sets the sign type. */
    public interface SignType {
        KeyType signType(id.aera.sdk.SignType signType);
    }

    /** Builder step that sets the key type. */
    public interface KeyType {
        Builder keyType(id.aera.sdk.KeyType keyType);
    }

    private SignRequest() {}

    public String getDisplayText() {
        return displayText;
    }

    public id.aera.sdk.KeyType getKeyType() {
        return keyType;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public id.aera.sdk.SignType getSignType() {
        return signType;
    }

    public byte[] getTobesignedBytes() {
        return tobesignedBytes;
    }
}
