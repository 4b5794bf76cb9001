package com.windriver.ws.memoryprobelib;

/**
 * Stand-in for a device's UGL (graphics) memory probe, which this machine lacks.
 * It reports the free UGL bytes that the system property ugl.free gives, or
 * 64 MB when it is not set.
 */
public class JavaUglMemory {

	public long getFreeUgl() {
		return Long.getLong("ugl.free", 64L * 1024 * 1024).longValue();
	}
}
