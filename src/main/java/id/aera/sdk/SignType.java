package id.aera.sdk;

public enum SignType {
    AUTH(0),
    SIGN(1),

    /** What You Sign Is What You See. */
    WYSWYS_SIGN (3),

    ID_SIGN (4),;

    private final int value;

    SignType(final int newValue) {
        value = newValue;
    }

    public final int getValue() { return value; }
}
