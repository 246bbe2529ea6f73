/*
 * Lists the two compatibility check modes, NORMAL and NORMAL_WITH_KEYGEN.
 */
package id.aera.sdk;

public enum CompatibilityCheckMode {
    NORMAL,
    NORMAL_WITH_KEYGEN,
    ;
}
