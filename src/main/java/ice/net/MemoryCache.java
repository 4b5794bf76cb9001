package ice.net;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Cache held in memory. To make room for a new object the least recently used
 * ones are evicted, and each is handed to the manager for the next cache.
 */
public class MemoryCache implements Cache {

	private String name;
	private long maxSize;
	private long currentSize = 0;
	private CacheManager manager;
	private Hashtable objects = new Hashtable();
	/**
	 * The ids, least recently used first.
	 */
	private Vector order = new Vector();

	public MemoryCache(String name, long maxSize) {
		this.name = name;
		this.maxSize = maxSize;
	}

	public String getName() {
		return name;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setManager(CacheManager m) {
		manager = m;
	}

	public synchronized boolean has(String id) {
		return objects.containsKey(id);
	}

	public synchronized Object get(String id) {
		Object o = objects.get(id);
		if (o != null) {
			order.removeElement(id);
			order.addElement(id);
		}
		return o;
	}

	public synchronized void submit(CachedObject o) {
		delete(o.url, false);
		while (currentSize + o.data.length > maxSize && order.size() > 0) {
			delete((String) order.elementAt(0), true);
		}
		objects.put(o.url, o);
		order.addElement(o.url);
		currentSize += o.data.length;
	}

	public synchronized void delete(String id, boolean notify) {
		CachedObject o = (CachedObject) objects.remove(id);
		if (o != null) {
			order.removeElement(id);
			currentSize -= o.data.length;
			if (notify && manager != null) {
				manager.wasDeleted(o, this);
			}
		}
	}

	public synchronized void clear() {
		objects.clear();
		order.removeAllElements();
		currentSize = 0;
	}

	public synchronized void clearExpired() {
		for (int i = order.size() - 1; i >= 0; i--) {
			String id = (String) order.elementAt(i);
			if (manager.isExpired((CachedObject) objects.get(id))) {
				delete(id, false);
			}
		}
	}
}
