package ice.util;

/**
 * Constants and small helpers shared by every package.
 */
public final class Defs {

	/**
	 * The unique value that tells "no such property or slot". It is neither null nor any
	 * script engine's own marker and is compared by identity.
	 */
	public static final Object NOT_FOUND = new Object() {
		public String toString() { return "NOT_FOUND"; }
	};

	/**
	 * The monitor to give a table that needs no locking: null.
	 */
	public static final Object NO_SYNCHRONIZATION = null;

	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private Defs() { }

	/**
	 * Returns a new array of n elements, or the shared empty array when n is 0.
	 */
	public static Object[] newObjectArray(int n) {
		return (n == 0) ? EMPTY_OBJECT_ARRAY : new Object[n];
	}
}
