/*
 * Implements an open-addressing hash table whose entries are keyed either by an object, matched
 * through hashCode and equals, or by a plain int, stored as the hash with a null key. The start
 * slot comes from the top bits of the hash times a multiplier, and collisions are resolved by
 * stepping with an odd stride through the power-of-two table. Removal leaves a DELETED marker so
 * probe chains stay intact. Lookups run without locking, while inserts, deletes and clearing
 * synchronize on monitor_lock unless it is null, and sealing turns every mutator into a no-op.
 */
package ice.util.alg;

import ice.util.Defs;

public class HashArray {
	private Entry[] entries_array;

	/**
	 * key_count counts live entries; occupied_count counts non-null slots, live entries plus
	 * DELETED markers, and it drives resizing.
	 */
	private int key_count, occupied_count;

	private boolean sealedEntries;

	private Object monitor_lock;

	public HashArray() {
		monitor_lock = this;
	}

	public HashArray(Object monitor_lock) {
		this.monitor_lock = monitor_lock;
	}

	public boolean isEmpty() {
		return (key_count == 0);
	}

	public boolean isSealed() {
		return sealedEntries;
	}

	public void sealObject() {
		sealedEntries = true;
	}

	public boolean has(Object key) {
		return getEntry(entries_array, key.hashCode(), key, false) != null;
	}

	public boolean has(int index) {
		return getEntry(entries_array, index, null, false) != null;
	}

	public Entry getEntry(Object key) {
		return getEntry(entries_array, key.hashCode(), key, false);
	}

	public final Object get(Object key) {
		Entry e = getEntry(key);
		if (e != null)
			return e.value;

		return null;
	}

	public Entry getEntry(int index) {
		return getEntry(entries_array, index, null, false);
	}

	public final Object get(int index) {
		Entry e = getEntry(index);
		if (e != null)
			return e.value;

		return null;
	}

	public Entry ensureEntry(Object key) {
		if (sealedEntries)
			return null;

		int key_hash = key.hashCode();
		Entry e;
		// The first lookup runs without the lock and only a miss takes it; do_getEntryOrCreateNew
		// searches again inside, so an entry that another thread added in the meantime is returned
		// rather than duplicated.
		Object lock = monitor_lock;

		if (lock != null) {
			e = getEntry(entries_array, key_hash, key, false);
			if (e == null) {
				synchronized (lock) {
					e = do_getEntryOrCreateNew(key_hash, key);
				}
			}
		} else {
			e = do_getEntryOrCreateNew(key_hash, key);
		}

		return e;
	}

	public final Object put(Object key, Object value) {
		if (sealedEntries)
			return null;

		Entry e = ensureEntry(key);
		Object old_value = e.value;
		e.value = value;

		// A new entry still holds the Defs.NOT_FOUND marker, which is reported as null, so put on
		// a fresh key returns null.
		if (old_value == Defs.NOT_FOUND)
			old_value = null;

		return old_value;
	}

	public Object putIfAbsent(Object key, Object value) {
		if (sealedEntries)
			return value;
		Entry e;
		Object lock = monitor_lock;
		if (lock != null) {
			synchronized (lock) {
				e = do_getEntryOrCreateNew(key.hashCode(), key);
				// checked and set under the lock, so of two racing callers one alone stores
				if (e.value == Defs.NOT_FOUND)
					e.value = value;
			}
		} else {
			e = do_getEntryOrCreateNew(key.hashCode(), key);
			if (e.value == Defs.NOT_FOUND)
				e.value = value;
		}
		return e.value;
	}

	public Entry ensureEntry(int key) {
		if (sealedEntries) {
			return null;
		}

		Entry e;
		Object lock = monitor_lock;

		if (lock != null) {
			e = getEntry(entries_array, key, null, false);
			if (e == null) {
				synchronized (lock) {
					e = do_getEntryOrCreateNew(key, null);
				}
			}
		} else {
			e = do_getEntryOrCreateNew(key, null);
		}

		return e;
	}

	public final Object put(int key, Object value) {
		if (sealedEntries)
			return null;

		Entry e = ensureEntry(key);
		Object old_value = e.value;
		e.value = value;

		if (old_value == Defs.NOT_FOUND)
			old_value = null;

		return old_value;
	}

	public Object remove(Object key) {
		if (sealedEntries) {
			return null;
		}
		return deleteEntry(key.hashCode(), key);
	}

	public Object remove(int index) {
		if (sealedEntries) {
			return null;
		}

		return deleteEntry(index, null);
	}

	public void removeAllEntries() {
		if (sealedEntries) {
			return;
		}

		Object lock = monitor_lock;

		if (lock != null) {
			synchronized (lock) {
				do_removeAllValues();
			}
		} else {
			do_removeAllValues();
		}
	}

	private void do_removeAllValues() {
		entries_array = null;
		key_count = 0;
		occupied_count = 0;
	}

	public Entry[] getEntries() {
		Entry[] x;
		Object lock = monitor_lock;

		if (lock != null) {
			synchronized (lock) {
				x = do_getEntries();
			}
		} else {
			x = do_getEntries();
		}

		return x;
	}

	private Entry[] do_getEntries() {
		Entry[] x;
		int n = key_count;
		x = new Entry[n];

		// Stops once key_count live entries have been found and fills x from the end, so the
		// result lists entries in reverse slot order.
		for (int i = 0; n != 0; ++i) {
			Entry e = entries_array[i];
			if ((e != null) && (e != DELETED)) {
				x[--n] = e;
			}
		}

		return x;
	}

	private Object deleteEntry(int key_hash, Object k) {
		Object lock = monitor_lock;

		if (lock != null) {
			synchronized (lock) {
				return do_deleteEntry(key_hash, k);
			}
		} else {
			return do_deleteEntry(key_hash, k);
		}
	}

	private Object do_deleteEntry(int key_hash, Object k) {
		Object value = null;

		Entry e = getEntry(entries_array, key_hash, k, true);
		if (e != null) {
			// The slot became DELETED and occupied_count is left unchanged, so the marker still
			// counts toward the next resize.
			--key_count;
			value = e.value;
			e.value = null;
			if (value == Defs.NOT_FOUND)
				value = null;
		}

		return value;
	}

	/**
	 * Returns floor(log2 v) for positive v, which is exact because capacities are powers of two;
	 * for v=8, v>>2 is 2 so r=2, then bit 1 of 2 adds 1, giving 3.
	 */
	private static int log_2(int v) {
		int r = 0;
		int v_hi;
		if ((v >> 4) != 0) {
			if ((v_hi = (v >> 16)) != 0) {
				v = v_hi;
				r |= 16;
			}
			if ((v_hi = (v >> 8)) != 0) {
				v = v_hi;
				r |= 8;
			}
			if ((v_hi = (v >> 4)) != 0) {
				v = v_hi;
				r |= 4;
			}
		}
		if ((v_hi = (v >> 2)) != 0) {
			v = v_hi;
			r |= 2;
		}
		if ((v & 2) != 0)
			r |= 1;

		return r;
	}

	/**
	 * Takes tableLog bits of the product just below those used for the start index, or low bits
	 * once the table has more than 2^16 slots. Forcing the result odd makes it coprime with the
	 * power-of-two size, so the probe can reach every slot.
	 */
	private static int tableLookupStep(int fraction, int mask, int tableLog) {
		int shift = (32 - 2 * tableLog);
		int x;
		if (shift >= 0) {
			x = (fraction >>> shift) & mask;
		} else {
			x = fraction & (mask >>> -shift);
		}
		return x | 1;
	}

	private static final int HASH_MULTIPLIER = 0x9E3779B9;

	private static Entry getEntry(Entry[] entries_array, int key_hash,
			Object entry_key, boolean do_delete) {
		if (entries_array != null) {
			int cap = entries_array.length;
			int tableLog = log_2(cap);
			int fraction = key_hash * HASH_MULTIPLIER;
			// The top tableLog bits of the product pick the start slot; with capacity 8, tableLog
			// is 3 and the index is fraction >>> 29.
			int ind = fraction >>> (32 - tableLog);
			Entry e = entries_array[ind];

			if (e != null) {
				if (e != DELETED && e.hash == key_hash
						&& (entry_key == null ? e.key == null : entry_key.equals(e.key))) {
					if (do_delete) {
						entries_array[ind] = DELETED;
					}
					return e;
				}

				int mask = cap - 1;
				int step = tableLookupStep(fraction, mask, tableLog);

				// Ends at the first null slot; the 3/4 occupancy limit, which also counts DELETED
				// markers, keeps at least one null slot in the table.
				for (;;) {
					ind = (ind + step) & mask;
					Entry y = entries_array[ind];

					if (y == null) {
						return null;
					}

					if (y != DELETED) {
						if (y.hash == key_hash
								&& (entry_key == null ? y.key == null : entry_key.equals(y.key))) {
							if (do_delete) {
								entries_array[ind] = DELETED;
							}
							return y;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first null or DELETED slot on the key's probe path without looking for an
	 * existing match, so callers must already know the key is absent.
	 */
	private static int getNewEntryIndex(Entry[] entries_array, int key_hash,
			Object entry_key) {
		int cap = entries_array.length;
		int tableLog = log_2(cap);
		int fraction = key_hash * HASH_MULTIPLIER;
		int ind = fraction >>> (32 - tableLog);

		Entry e = entries_array[ind];
		if ((e == null) || (e == DELETED)) {
			return ind;
		}

		int mask = cap - 1;
		int step = tableLookupStep(fraction, mask, tableLog);
		for (;;) {
			ind = (ind + step) & mask;
			Entry y = entries_array[ind];

			if ((y == null) || (y == DELETED)) {
				return ind;
			}
		}
	}

	private static Entry[] rehashTable(int new_capacity, Entry[] entries_array,
			int k) {
		if (new_capacity < 8) {
			new_capacity = 8;
		}

		Entry[] new_array = new Entry[new_capacity];
		if (entries_array != null) {
			// k live entries are moved and the loop stops after the last one; the new table, never
			// smaller than 8, holds no DELETED markers.
			for (int i = 0; k != 0; ++i) {
				Entry e = entries_array[i];
				if ((e != null) && (e != DELETED)) {
					int j = getNewEntryIndex(new_array, e.hash, e.key);
					new_array[j] = e;
					--k;
				}
			}
		}
		return new_array;
	}

	private Entry do_getEntryOrCreateNew(int key_hash, Object entry_key) {
		Entry[] entries_array = this.entries_array;
		int cap;
		if (entries_array != null) {
			cap = entries_array.length;
		} else {
			cap = 0;
		}

		// slot for a new entry: the first empty or deleted slot on the probe path
		int index = -1;
		Entry e;
		if (cap != 0) {
			int tableLog = log_2(cap);
			int fraction = key_hash * HASH_MULTIPLIER;
			int ind = fraction >>> (32 - tableLog);
			// index records the first reusable slot: the start slot if it is free or DELETED,
			// otherwise the first DELETED slot met while probing, otherwise the null slot that
			// ends the search.
			index = ind;
			e = entries_array[ind];
			if (e != null) {
				if (e != DELETED) {
					index = -1;
					if (e.hash == key_hash
							&& (entry_key == null ? e.key == null : entry_key.equals(e.key))) {
						return e;
					}
				}

				int mask = cap - 1;
				int step = tableLookupStep(fraction, mask, tableLog);

				for (;;) {
					ind = (ind + step) & mask;
					Entry y = entries_array[ind];

					if (y == null) {
						if (index < 0) {
							index = ind;
						}
						break;
					}

					if (y != DELETED) {
						if (y.hash == key_hash
								&& (entry_key == null ? y.key == null : entry_key.equals(y.key))) {
							return y;
						}
					} else if (index < 0) {
						index = ind;
					}
				}
			}
		}

		// Rebuilds when occupied slots reach 3/4 of capacity, for example 6 of 8. If fewer than
		// half of them are live, the table keeps its size and only sheds markers; otherwise it
		// doubles. An empty table has cap 0, so 0 >= 0 creates a first table of 8.
		if (occupied_count * 4 >= cap * 3) {
			int n;
			if (key_count * 2 < occupied_count) {
				n = cap;
			} else {
				n = cap * 2;
			}
			occupied_count = key_count;
			entries_array = rehashTable(n, entries_array, key_count);
			this.entries_array = entries_array;
			// The earlier index belongs to the discarded table, so the slot is looked up again in
			// the new one.
			index = getNewEntryIndex(entries_array, key_hash, entry_key);
		}

		e = newEntry(key_hash, entry_key);
		Object val_obj = entries_array[index];
		entries_array[index] = e;
		++key_count;
		// Reusing a DELETED slot adds a live key but no newly occupied slot.
		if (val_obj == null) {
			++occupied_count;
		}

		return e;
	}

	protected Entry newEntry(int hash, Object key) {
		return new Entry(hash, key);
	}

	/**
	 * A shared marker compared by identity; its hash 0 and null key are never matched, because
	 * each lookup rules it out first.
	 */
	private static final Entry DELETED = new Entry(0, null);

	/**
	 * An instance of this class is created for each value stored in a
	 * HashArray.
	 */

	public static class Entry {

		public Entry(int key_hash, Object k) {
			key = k;
			value = Defs.NOT_FOUND;
			hash = key_hash;
		}

		/**
		 * For int-keyed entries the hash is the index itself, which index() returns.
		 */
		int hash;

		public final boolean isIndex() {
			return (key == null);
		}

		public final boolean isKey() {
			return (key != null);
		}

		public final Object key() {
			return key;
		}

		public final int keyHash() {
			return hash;
		}

		public final int index() {
			return hash;
		}

		Object key;

		/**
		 * Volatile, so a value written under the lock is visible to readers that fetch entries
		 * without taking it.
		 */
		public volatile Object value;
	}

}
