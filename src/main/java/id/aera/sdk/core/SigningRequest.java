/*
 * Holds one signing request's inputs as a serializable bean; Lombok generates the accessors except
 * the getter for the nullable bio-mode preference.
 */
package id.aera.sdk.core;

import id.aera.sdk.KeyType;
import id.aera.sdk.SignType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class SigningRequest implements Serializable {
    @Getter @Setter
    private String displayText;
    @Getter @Setter
    private byte[] tbs;
    @Getter @Setter
    private byte[] tbsForSending;
    @Getter @Setter
    private SignType signType;
    @Setter
    private Boolean prefBioModeGotoSls;
    @Getter @Setter
    private KeyType keyType;
    @Getter @Setter
    private String sdkId;
    /**
     * Stays -1 until a caller sets it.
     */
    @Getter @Setter
    private long compatReport = -1;
    @Getter @Setter
    private boolean enableFallback = false;
    @Setter
    @Getter
    private boolean enableFallbackPin =false;

    /**
     * Returns the boxed value, which is null until the setter runs, so callers must check before
     * unboxing.
     */
    public Boolean isPrefBioModeGotoSls() {
        return prefBioModeGotoSls;
    }
}
