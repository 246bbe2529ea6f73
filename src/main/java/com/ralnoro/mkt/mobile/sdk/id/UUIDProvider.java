package com.ralnoro.mkt.mobile.sdk.id;

import java.util.UUID;

/**
 * A simple implementation that relies solely on the generation of RFC4122 compliant type-4 UUIDs.
 */
public class UUIDProvider implements IDProvider
{
	@Override
	public String generateID()
	{
		return UUID.randomUUID().toString();
	}
}
