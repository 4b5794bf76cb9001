/*
 * Exercises HashArray, a table whose slots are keyed either by string name or by int index,
 * through replacement, growth, removal and sealing.
 */
package ice.util.alg;

import static org.junit.Assert.*;

import org.junit.Test;

public class HashArrayTest {

	@Test
	public void slotsByNameAndByIndex() {
		HashArray a = new HashArray();
		assertNull(a.put("x", "1"));
		assertEquals("1", a.put("x", "2"));
		a.put(5, "five");
		for (int i = 0; i < 40; i++) a.put("k" + i, new Integer(i)); // grows the table
		assertEquals("2", a.get("x"));
		assertEquals("five", a.get(5));
		assertEquals(new Integer(39), a.get("k39"));
		// The 42 entries are x, index 5 and the 40 k-keys; replacing x did not add another.
		assertEquals(42, a.getEntries().length);
		assertEquals("2", a.remove("x"));
		assertFalse(a.has("x"));
		assertEquals("five", a.remove(5));
		assertNull(a.get(5));
		assertEquals(40, a.getEntries().length);
	}

	@Test
	public void nameAndIndexWithTheSameHashAreTwoSlots() {
		HashArray a = new HashArray();
		a.put("a", "named");	// "a".hashCode() == 97
		// A name and an index are separate keys even when the name's hash equals the index.
		assertNull(a.get(97));
		a.put(97, "indexed");
		assertEquals("named", a.get("a"));
		assertEquals("indexed", a.get(97));
		assertTrue(a.getEntry(97).isIndex());
	}

	@Test
	public void sealedTableRefusesChanges() {
		HashArray a = new HashArray(null);
		a.put("x", "1");
		a.sealObject();
		// Once sealed, put returns null and stores nothing, putIfAbsent returns its value without
		// storing it, and removeAllEntries leaves x in place.
		assertNull(a.put("x", "2"));
		assertNull(a.put("y", "2"));
		assertEquals("3", a.putIfAbsent("z", "3"));
		assertNull(a.remove("x"));
		a.removeAllEntries();
		assertEquals("1", a.get("x"));
		assertFalse(a.has("y") || a.has("z"));
	}
}
