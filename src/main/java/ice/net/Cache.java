package ice.net;

/**
 * One named store of the CacheManager, holding CachedObjects by URL. An object the
 * store evicts is handed to manager.wasDeleted, which offers it to the next cache.
 */
public interface Cache {

	public String getName();

	public long getMaxSize();

	public long getCurrentSize();

	public void setManager(CacheManager m);

	public boolean has(String id);

	public Object get(String id);

	public void submit(CachedObject o);

	/**
	 * Removes the object; with notify set, the manager is told as for an eviction.
	 */
	public void delete(String id, boolean notify);

	public void clear();

	public void clearExpired();
}
