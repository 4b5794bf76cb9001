package ice.storm;

/**
 * Makes the class loaders for code loaded from URLs. No member is asked of it yet.
 */
public interface URLClassLoaderFactory {
}
