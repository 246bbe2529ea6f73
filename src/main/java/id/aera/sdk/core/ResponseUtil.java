/*
 * Pulls the parcelled initialization or usage response out of an activity-result Intent, accepting
 * it only for the matching request codes.
 */
package id.aera.sdk.core;

import android.content.Intent;

class ResponseUtil {
    /**
     * Returns null when there is no data. Returns the parcelled response when the request code is
     * initialization or user-auth and the extra is present. Otherwise, e.g. a usage request code
     * with a valid extra, it returns InitializationResponse.none(). resultCode is never consulted.
     */
    static InitializationResponse parseInitializationResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return null;
        }
        InitializationResponse response = data.getParcelableExtra(SdkConstants.initializationResponseBundleName);
        if ((requestCode == SdkConstants.INITIALIZATION_REQUEST_CODE || requestCode == SdkConstants.USERAUTH_REQUEST_CODE) && response != null) {
            return response;
        } else {
            return InitializationResponse.none();
        }
    }

    /**
     * Same rule for usage: the request code must be usage, usage QR or ID-sign, otherwise
     * UsageResponse.none() is returned.
     */
    static UsageResponse parseUsageResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return null;
        }
        UsageResponse usageResponse = data.getParcelableExtra(SdkConstants.usageResponseBundleName);
        if ((requestCode == SdkConstants.USAGE_REQUEST_CODE || requestCode == SdkConstants.USAGE_QR_REQUEST_CODE || requestCode == SdkConstants.IDSIGN_REQUEST_CODE) && usageResponse != null) {
            return usageResponse;
        } else {
            return UsageResponse.none();
        }
    }
}
