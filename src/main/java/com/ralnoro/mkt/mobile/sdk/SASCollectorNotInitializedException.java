/*
 * Declares an empty subclass of SASCollectorException that adds no state or behavior.
 */
package com.ralnoro.mkt.mobile.sdk;

/**
 * Only the implicit no-argument constructor exists, so callers cannot pass a message or cause.
 */
public class SASCollectorNotInitializedException extends SASCollectorException {
}
