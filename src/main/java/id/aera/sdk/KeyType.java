/*
 * Gives each key type a fixed integer, from 0 to 2, which getValue returns.
 */
package id.aera.sdk;

/** 鍵種別に対するパラメータ指定 */
public enum KeyType {
    SCA (0) ,

    BASE (1),

    SCA_BIO (2);

    private final int value;

    KeyType(final int newValue) {
        value = newValue;
    }

    public final int getValue() { return value; }
}
