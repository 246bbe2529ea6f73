package com.ralnoro.mkt.mobile.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON (de)serialization of the SDK's data objects, on gson.
 */
public class JsonHandler {

	private final Gson gson = new GsonBuilder().create();

	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public String toJson(Object object) {
		return gson.toJson(object);
	}
}
