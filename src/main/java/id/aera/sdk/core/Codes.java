/*
 * Decides through isFinalError that only server-rejected initialization, a blocked SDK version and
 * incompatibility count as final errors.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraErrorCode;

public class Codes {

    static boolean isFinalError(AeraErrorCode ec) {

        switch (ec) {
            case INITIALIZATION_REJECTED_BY_SERVER:
            case SDK_VERSION_BLOCKED:
            case NOT_COMPATIBLE:
                return true;

            default:
                return false;
        }

    }
}
