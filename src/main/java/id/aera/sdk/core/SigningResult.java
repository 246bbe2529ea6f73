/*
 * Holds the raw signature bytes that the signing callback hands to onSigningSuccessful, built
 * through the static of factory.
 */
package id.aera.sdk.core;

class SigningResult {
    private byte[] signatureBytes;

    static SigningResult of(byte[] signatureBytes) {
        SigningResult result = new SigningResult();
        result.setSignatureBytes(signatureBytes);
        return result;
    }

    byte[] getSignatureBytes() {
        return signatureBytes;
    }

    void setSignatureBytes(byte[] signatureBytes) {
        this.signatureBytes = signatureBytes;
    }
}
