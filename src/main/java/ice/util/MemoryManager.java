package ice.util;

/**
 * Process-wide memory policy. Allocations go ahead only if at least minMemory bytes stay free
 * afterwards.
 */
public class MemoryManager {

	private static MemoryManager _instance;

	/**
	 * Replaces the instance that getInstance returns from then on.
	 */
	public static void setInstance(MemoryManager newInstance) {
		_instance = newInstance;
	}

	public static MemoryManager getInstance() {
		if (_instance == null) {
			_instance = new MemoryManager();
		}
		return _instance;
	}

	/**
	 * The minimum bytes of memory that should be left free when allocating new
	 * memory.
	 */
	protected long minMemory = 300000L;
	protected long maxMemory = 64000000L;

	/**
	 * A malformed value throws out of the try. That setting and every later one keep their
	 * defaults. maxMemory is taken only when it exceeds minMemory.
	 */
	protected MemoryManager() {
		try {
			long value = parse("ice.browser.minMemory");
			if (value > 0)
				minMemory = value;
			value = parse("ice.browser.maxMemory");
			if (value > minMemory)
				maxMemory = value;
		} catch (RuntimeException exc0) {
		}
	}

	/**
	 * Parse the specified long variable from the System properties; a trailing
	 * 'k' or 'm' multiplies the value by 1024 or 1024 * 1024.
	 */
	protected static final long parse(String name) {
		String value = System.getProperty(name);
		if (value == null)
			return -1;
		int mult = 1;
		// An empty value throws here. For example, "512k" gives 524288 and "2m" gives 2097152. A
		// missing property gives -1.
		char ch = value.charAt(value.length() - 1);
		if (ch == 'k' || ch == 'K') {
			mult = 1024;
			value = value.substring(0, value.length() - 1);
		}
		if (ch == 'm' || ch == 'M') {
			mult = 1024 * 1024;
			value = value.substring(0, value.length() - 1);
		}
		return mult * Long.parseLong(value);
	}

	public void setMinMemory(long minMemory) {
		this.minMemory = minMemory;
	}

	public long getMinMemory() {
		return minMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public boolean canAllocate(int size) {
		// check if there is enough free memory or room to grow the heap; if
		// not, run gc (and finalization) and check again
		long free = Runtime.getRuntime().freeMemory();
		if (free - size > minMemory)
			return true;
		long total = Runtime.getRuntime().totalMemory();
		// Heap growth up to maxMemory counts as free. With free 200000, total 40000000, maxMemory
		// 64000000 and size 1000000, 23200000 remain, which is above minMemory.
		if ((maxMemory > total)
				&& (free + (maxMemory - total) - size > minMemory)) {
			return true;
		}
		System.gc();
		free = Runtime.getRuntime().freeMemory();
		if (free - size > minMemory)
			return true;
		System.runFinalization();
		System.gc();
		free = Runtime.getRuntime().freeMemory();
		if (free - size > minMemory) {
			return true;
		}
		return false;
	}
	
	/**
	 * Low means even a zero-byte request cannot keep minMemory free. This check may itself run gc.
	 */
	public boolean isLowMemory() {
		if (canAllocate(0))
			return false;
		return true;
	}
}
