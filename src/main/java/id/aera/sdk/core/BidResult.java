package id.aera.sdk.core;

/**
 * <p>
 *  Step result. It has fields like B64 Digest, Session Identifier and Authentication Token.
 * </p>
 */
class BidResult {

    String b64Digest;
    String sessionIdentifier;

    /**
     * This is the authentication token.
     */
    String authenticationToken;

    String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * B64 Digest
     */
    String getB64Digest() {
        return b64Digest;
    }

    /**
     * This is basically the session ID
     */
    String getSessionIdentifier() {
        return sessionIdentifier;
    }

    void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    void setB64Digest(String b64Digest) {
        this.b64Digest = b64Digest;
    }

    void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

}
