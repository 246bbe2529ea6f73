/*
 * Mutable holder for a signing outcome in two forms, a String signature and raw bytes, each filled
 * by its setter and null until set; it is the value passed to onSigningSuccess.
 */
package id.aera.sdk;

public class SignResult {
    private String signature;
    private byte[] signatureBytes;

    public String getSignature() {
        return signature;
    }

    public byte[] getSignatureBytes() {
        return signatureBytes;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignatureBytes(byte[] signatureBytes) {
        this.signatureBytes = signatureBytes;
    }
}
