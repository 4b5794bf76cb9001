/*
 * Requires room both in the Java heap and in a pool read by reflection from an optional probe
 * class, which the static block loads once. Limits come from system properties through parse, and
 * defaults stay in place when a property is missing or malformed. canAllocate escalates from plain
 * checks to a gc, then to finalization plus gc, rechecking both pools each time.
 */
package ice.util;

import java.lang.reflect.Method;

public class UGLMemoryManager extends MemoryManager {
	static Method freeUglMethod = null;
	static Object probe = null;
	static long callCount;
	static long gcfrequency;
	
	static {
		try {
			Class c = Class.forName("com.windriver.ws.memoryprobelib.JavaUglMemory");
			probe = c.newInstance();
			freeUglMethod = c.getMethod("getFreeUgl",null);
		} catch (Throwable t){
		}
	}

	protected long minUGLMemory = 1000000L;
	/*Time of the last gc run*/
	private long timeStamp;
	private long MINALLOWEDTIME;
	//time interval checking is disabled by default
	private boolean minGcTimeEnabled = false; 
	
	public UGLMemoryManager() {
		try {
			long value = parse("ice.browser.minUGLMemory");
			if (value > 0)
				minUGLMemory = value;
		} catch (RuntimeException exc) {
		}
/*
 * If "ice.browser.gcfrequency" is specified, system.gc() is called every
 *call_number%value interval
 */
		try {
			long value = parse("ice.browser.gcfrequency");
			if (value > 0)
				gcfrequency = value;
		} catch (RuntimeException exc) {
		}

/*
 *  If "ice.browser.mingcinterval" is specified, system.gc() is called not
 * more often than every value milliseconds
 */
		try{
			long value = parse("ice.browser.mingcinterval");			
			if (value > 0){
				MINALLOWEDTIME=value;
				minGcTimeEnabled = true;
			}
		}catch(RuntimeException exc){
		}
	}

	public boolean canAllocate(int size) {
		
		// callCount and gcfrequency are static, so every instance shares them; with gcfrequency 3,
		// a gc runs on the third, sixth and ninth call, and so on.
		callCount++;
		if ( gcfrequency != 0 && (callCount %gcfrequency == 0) )
			System.gc();
		
		long freeMem = Runtime.getRuntime().freeMemory();
		// The value is -1 when the probe is unavailable or the call fails, which fails every check
		// against a positive minUGLMemory.
		long uglMem = getUGLMem();
		
		if ( (freeMem - size > minMemory) && (uglMem > minUGLMemory) ) {
			return true;
		}
		
		long total = Runtime.getRuntime().totalMemory();
		if ( (maxMemory > total) && (freeMem + (maxMemory - total) - size > minMemory) ) {

			// The heap can still grow here, so only the probed pool can refuse; a value exactly
			// equal to minUGLMemory passes this branch, although the first check needs more.
			if (uglMem < minUGLMemory)
				return false;
			return true;
		}

		if (minGcTimeEnabled)
		{
			if (timeStamp != 0)
			{
				// Refuses without collecting when the last gc started less than MINALLOWEDTIME ms
				// ago; the first pass through only records the time.
				if (System.currentTimeMillis()-timeStamp<MINALLOWEDTIME)
					return false;
				timeStamp = System.currentTimeMillis();

			}else
			{
				timeStamp = System.currentTimeMillis();
			}
		}
			
		System.gc();
		
		freeMem = Runtime.getRuntime().freeMemory();
		uglMem = getUGLMem();

		if ( (freeMem - size > minMemory) && (uglMem > minUGLMemory) ) {
			return true;
		}

		System.runFinalization();
		System.gc();

		freeMem = Runtime.getRuntime().freeMemory();
		uglMem = getUGLMem();

		if ( (freeMem - size > minMemory) && (uglMem > minUGLMemory) ) {
			return true;
		}

		return false;
	}

	private long getUGLMem()
	{
		if (freeUglMethod != null && probe != null)
		{
			try {
				return ((Long)freeUglMethod.invoke(probe,null)).longValue(); 
			} catch(Throwable th) { 
			}
		}
		return -1;
	}
}
