package com.ralnoro.mkt.mobile.sdk.id;

/**
 * Provides a simple interface and pluggable strategy for generating unique identifiers.
 */
public interface IDProvider
{
	/**
	 * Generate a new unique ID.
	 * @return A string that must be unique in the local (app) context.
	 */
	String generateID();
}
