/*
 * Passes the base canAllocate result through unchanged. On every 150th call, counted across all
 * instances by a static counter, it prints free heap memory and, when the reflectively loaded
 * probe is available, its free UGL figure; reflection failures are printed instead of thrown.
 */
package ice.util;

import java.lang.reflect.Method;

public class VerboseMemoryManager extends MemoryManager {

	private static int counter = 0;
	private static int interval = 150;
	static Method freeUglMethod = null;
	static Object probe = null;

	static {
		try {
			Class c = Class.forName("com.windriver.ws.memtool.JavaUglMemory");
			probe = c.newInstance();
			freeUglMethod = c.getMethod("getFreeUgl", null);
		} catch (Throwable t) {
			System.out.println(t);
		}
	}

	public VerboseMemoryManager() {
		super();
	}

	public boolean canAllocate(int size) {
		boolean retVal = super.canAllocate(size);
		counter++;
		if (counter >= interval) {
			counter = 0;
			System.out.print("Heap Mem free "
					+ Runtime.getRuntime().freeMemory());
			if (freeUglMethod != null && probe != null) {
				try {
					System.out.println(" Ugl memory free "
							+ freeUglMethod.invoke(probe, null));
				} catch (Throwable t) {
					System.out.println(t);
				}
			} else
				System.out.println();
		}
		return retVal;
	}

}
