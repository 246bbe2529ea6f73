package com.ralnoro.mkt.mobile.sdk.iam;

/**
 * Set on the collector (setMobileMessagingDelegate2) to handle the links of mobile messages yourself.
 */
public interface SASMobileMessagingDelegate2 {

    enum SASMobileMessageType {
        PUSH_NOTIFICATION,
        IN_APP_MESSAGE
    }

    /**
     * A link of a mobile message was opened.
     * @param link the link of the message or of its action
     * @param type the kind of message
     */
    void action(String link, SASMobileMessageType type);
}
