/*
 * Checks that MemoryManager takes its free-memory limits from system properties and refuses
 * allocations that would leave less than the minimum free. It also checks that the UGL variant
 * adds a device-memory check and that the verbose variant prints periodic reports. Tests set
 * JVM-wide properties and may install a shared instance.
 */
package ice.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class MemoryManagerTest {

	/**
	 * Properties are JVM-wide and getInstance caches a shared manager, so without this reset a
	 * limit set in one test would leak into the next.
	 */
	@After
	public void clear() {
		System.getProperties().remove("ice.browser.minMemory");
		System.getProperties().remove("ice.browser.maxMemory");
		System.getProperties().remove("ice.browser.minUGLMemory");
		System.getProperties().remove("ugl.free");
		MemoryManager.setInstance(null);
	}

	@Test
	public void limitsComeFromTheProperties() {
		System.setProperty("ice.browser.minMemory", "512k");
		System.setProperty("ice.browser.maxMemory", "2m");
		MemoryManager m = new MemoryManager();
		// 512k parses as 512 * 1024 bytes and 2m as 2 * 1024 * 1024.
		assertEquals(512 * 1024, m.getMinMemory());
		assertEquals(2 * 1024 * 1024, m.getMaxMemory());
		System.setProperty("ice.browser.maxMemory", "100k");	// not above minMemory
		// A maximum of 100k lies below the 512k minimum, so the test expects the default maximum
		// of 64000000 instead.
		assertEquals(64000000L, new MemoryManager().getMaxMemory());
		System.setProperty("ice.browser.minMemory", "lots");
		// An unparseable minimum falls back to the default of 300000.
		assertEquals(300000L, new MemoryManager().getMinMemory());
	}

	@Test
	public void allocationsMustLeaveMinMemoryFree() {
		MemoryManager m = MemoryManager.getInstance();
		assertSame(m, MemoryManager.getInstance());
		assertTrue(m.canAllocate(1000));
		assertFalse(m.isLowMemory());
		// Requiring the JVM's whole maximum heap to stay free leaves nothing to allocate, so
		// canAllocate must fail and low memory be reported.
		m.setMinMemory(Runtime.getRuntime().maxMemory());
		assertFalse(m.canAllocate(1000));
		assertTrue(m.isLowMemory());
	}

	@Test
	public void uglManagerAlsoNeedsDeviceMemory() {
		System.setProperty("ice.browser.minUGLMemory", "1m");
		MemoryManager m = new UGLMemoryManager();
		assertTrue(m.canAllocate(1000));
		// With only 1000 free UGL bytes, far under the 1m minimum, the same request is refused
		// even though heap memory is unchanged.
		System.setProperty("ugl.free", "1000");
		assertFalse(m.canAllocate(1000));
	}

	@Test
	public void verboseManagerReportsEvery150thCall() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output goes to a buffer so the report can be searched, and finally restores the real
		// stream even if an assertion fails inside.
		System.setOut(new PrintStream(buf));
		try {
			MemoryManager m = new VerboseMemoryManager();
			for (int i = 0; i < 150; i++) assertTrue(m.canAllocate(10));
		} finally {
			System.setOut(out);
		}
		// 67108864 is 64 * 1024 * 1024, the free UGL figure the probe gives with ugl.free unset;
		// passing the buffer as the message shows the captured text on failure.
		assertTrue(buf.toString(), buf.toString().indexOf("Ugl memory free 67108864") > 0);
	}
}
