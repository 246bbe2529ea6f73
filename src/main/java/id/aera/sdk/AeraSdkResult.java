/*
 * Base of the SDK result callbacks; notForMe takes an activity result's request code, result code
 * and data Intent.
 */
package id.aera.sdk;

import android.content.Intent;

public interface AeraSdkResult {
    void notForMe(int requestCode, int resultCode, Intent data);
}
