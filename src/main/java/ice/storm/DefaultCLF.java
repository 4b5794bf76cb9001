package ice.storm;

/**
 * The URLClassLoaderFactory a StormBase uses when none was set.
 */
class DefaultCLF implements URLClassLoaderFactory {
}
