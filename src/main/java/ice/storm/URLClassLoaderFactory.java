package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders for code loaded from URLs, as the applets of pages.
 */
public interface URLClassLoaderFactory {

    /**
     * A class loader of the classes and resources in the archives, jar names relative to the
     * code base, and then under the code base, a URL of a directory.
     */
    public ClassLoader createClassLoader(URL codeBase, String[] archives);
}
