/*
 * Static entry points that build the SDK and QR implementations from an Activity, optionally
 * installing a device verifier first.
 */
package id.aera.sdk.core;

import android.app.Activity;

import id.aera.sdk.AeraQr;
import id.aera.sdk.AeraSdk;
import id.aera.sdk.DeviceVerification;

public abstract class AeraFactory {
  public static AeraSdk defaultSdkInstance(Activity activity) {
    return defaultSdkInstance(activity, null);
  }

  public static AeraSdk defaultSdkInstance(Activity activity, DeviceVerification deviceVerification) {
    // A null verifier skips the static setter, so nothing is changed on SdkImplementation before
    // construction.
    if (deviceVerification != null) {
      SdkImplementation.setDeviceVerification(deviceVerification);
    }
    return new SdkImplementation(activity);
  }

  public static AeraQr defaultQrInstance(Activity activity) {
    return new AeraQrImpl(activity);
  }
}
