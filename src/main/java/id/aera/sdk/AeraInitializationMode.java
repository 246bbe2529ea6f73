/*
 * Maps each authentication mode to a fixed integer code, and finds a mode again from its code.
 */
package id.aera.sdk;

public enum AeraInitializationMode {
    RequireBiometricAuthentication(0),

    PreferBiometricAuthentication(1),

    DualModeAuthentication(2),

    RequireSecureLockScreenAuthentication(3),

    /**
     * Codes skip 4 and 5, so getEnum(4) and getEnum(5) both return null.
     */
    RequireBiometricOrAppPinAuthentication(6),
    ;

    private final int value;

    AeraInitializationMode(final int newValue) {
        value = newValue;
    }

    /** Returns the mode with the given value, or null if there is none. */
    public static AeraInitializationMode getEnum(int value) {
        for (AeraInitializationMode e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        // For example, DualModeAuthentication prints as "DualModeAuthentication (2)".
        return name() + " (" + value + ")";
    }

    public final int getValue() { return value; }
}
