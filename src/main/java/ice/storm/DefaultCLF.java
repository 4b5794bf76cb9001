package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * The URLClassLoaderFactory a StormBase uses when none was set. Its loaders read each archive
 * once into the JarCache_jdk11 and take classes and resources from there, the others from
 * the code base.
 */
class DefaultCLF implements URLClassLoaderFactory {

    public ClassLoader createClassLoader(URL codeBase, String[] archives) {
	Vector jars = new Vector();
	for (int i = 0; archives != null && i < archives.length; i++) {
	    try {
		URL jar = new URL(codeBase, archives[i]);
		JarCache_jdk11.getInstance().addJarFile(jar);
		jars.addElement("jar:" + jar + "!/");
	    } catch (MalformedURLException e) {
	    }
	}
	return new Loader(codeBase, jars);
    }

    static class Loader extends URLClassLoader {

	/**
	 * The prefix of the cache keys of each archive's entries
	 */
	private Vector jars;

	Loader(URL codeBase, Vector jars) {
	    super(new URL[] { codeBase });
	    this.jars = jars;
	}

	/**
	 * The entry of that name in the first archive that holds it, or null.
	 */
	private byte[] entry(String name) {
	    for (int i = 0; i < jars.size(); i++) {
		byte[] b = JarCache_jdk11.getInstance().getResource(jars.elementAt(i) + name);
		if (b != null) return b;
	    }
	    return null;
	}

	protected Class findClass(String name) throws ClassNotFoundException {
	    byte[] b = entry(name.replace('.', '/') + ".class");
	    if (b == null) return super.findClass(name);
	    return defineClass(name, b, 0, b.length);
	}

	public InputStream getResourceAsStream(String name) {
	    byte[] b = entry(name);
	    if (b == null) return super.getResourceAsStream(name);
	    return new ByteArrayInputStream(b);
	}
    }
}
