package com.ralnoro.mkt.mobile.sdk;

/**
 * Generic exception for errors thrown from SASCollector and its subclasses.
 */
public class SASCollectorException extends RuntimeException {
}
