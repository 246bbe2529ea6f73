package com.ralnoro.mkt.mobile.sdk.domain;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to indicate which mime type is required for deserialization of an API object.
 * These objects may vary from one release to the next irrespective of the base SDK version if the 
 * service specifies new mime types to indicate changes to the same object.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( ElementType.TYPE )
public @interface VersionedAPIData {
	/**
	 * The mime type accepted in the HTTP Accept header for the annotated object. 
	 * @return the mime type
	 */
	String contentType() default "application/json";
}
