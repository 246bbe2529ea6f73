/*
 * Lists three device capability flags: BIOMETRIC_HW, BIOMETRIC_USABLE and APP_PIN_USABLE.
 */
package id.aera.sdk;

public enum DeviceCapability {
    BIOMETRIC_HW,
    BIOMETRIC_USABLE,
    APP_PIN_USABLE
}
