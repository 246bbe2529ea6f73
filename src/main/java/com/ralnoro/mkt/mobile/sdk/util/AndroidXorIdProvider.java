package com.ralnoro.mkt.mobile.sdk.util;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;

import java.security.SecureRandom;

/**
 * Generates load IDs: the current time and random bits, XOR-ed with the device ID seed so that
 * loads of different devices at the same moment do not collide.
 */
public class AndroidXorIdProvider {

	private final SecureRandom random = new SecureRandom();

	public String generateLoadId() {
		long seed = InternalSingleton.get().getSessionData().getDeviceIdSeed() & 0xffffL;
		long time = System.currentTimeMillis() ^ (seed << 48);
		return String.format("%016x%016x", time, random.nextLong() ^ seed);
	}
}
