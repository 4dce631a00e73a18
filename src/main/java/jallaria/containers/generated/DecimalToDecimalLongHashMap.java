/*
 * Hash map from Decimal64 keys to primitive long values built from parallel arrays: keys and
 * values per slot, first per bucket and next for both chain links and a free list rooted at head.
 * set, trySet and setAndGet share one insertion path that pops a free slot and prepends it to its
 * bucket chain, while tryRemove, remove and removeAt unlink a slot and return it to the free list.
 * Packed long iterators drive both lookup results and traversal. A slot added by locateOrReserve
 * must be written or removed before locateOrReserve may be called again.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalToDecimalLongHashMap implements Iterable<DecimalDecimalLongPair> {

	public static final int NO_ELEMENT = -1;
	/**
	 * Negative so chain walks stop on it, and unequal to any valid slot's free encoding -(n + 1),
	 * so occupancy scans can tell it from a free slot.
	 */
	private static final int NON_EMPTY_FLAG = 0x80000000;

	/**
	 * Result of a lookup or removal miss; a stored value equal to it is indistinguishable there,
	 * unlike through containsKey.
	 */
	long defaultValue;
	/**
	 * Packed iterator of the pending reserved slot, or -1 after a reservation found its key
	 * already present.
	 */
	long reservedSpace = -1;
	Decimal64[] keys;
	long[] values;
	/**
	 * Bucket heads, -1 for an empty bucket; there are as many buckets as slots.
	 */
	int[] first;
	/**
	 * Occupied slot: next slot in the chain, or NON_EMPTY_FLAG at the end. Free slot:
	 * -(nextFree + 1), e.g. -5 points to free slot 4.
	 */
	int[] next;
	/**
	 * Cleared by locateOrReserve when it adds a key, set again once that slot is written or
	 * removed.
	 */
	boolean allocedPlaceWasFilled = true;
	/**
	 * Index of the next free slot to fill.
	 */
	int head;
	int capacity;
	int count = 0;

	public long getReservedSpace() {
		return reservedSpace;
	}

	/**
	 * Remainder before abs keeps the bucket within [0, capacity) for any hashCode; e.g. hashCode
	 * 21 with capacity 8 gives bucket 5.
	 */
	int hashFunction(Decimal64 value) {
		return Math.abs(value.hashCode() % capacity);
	}

	public int size() {
		return count;
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * Never shrinks; smaller or equal requests do nothing.
	 */
	public void setCapacity(int newCapacity) {
		if(capacity >= newCapacity) return;
		rebuild(newCapacity);
	}

	public DecimalToDecimalLongHashMap(int startCapacity, long defaultValue) {
		this.defaultValue = defaultValue;
		keys = new Decimal64[startCapacity];
		values = new long[startCapacity];
		first = new int[startCapacity];
		next = new int[startCapacity];
		// Slot i is linked to free slot i + 1 as -(i + 2); e.g. slot 0 holds -2.
		for (int i = 0; i < startCapacity; i++)
			next[i] = -(i) - 2;
		for (int i = 0; i < startCapacity; i++)
			first[i] = -1;
		capacity = startCapacity;
	}

	public DecimalToDecimalLongHashMap(long defaultValue) {
		this(8, defaultValue);
	}

	/**
	 * Old contents survive in place through Arrays.copyOf; only slots that oldNext marks occupied
	 * are re-added through set, so each is rehashed under the new capacity.
	 */
	void rebuild(int newCapacity) {
		int i, oldCapacity = capacity;
		int[] oldNext = next;
		capacity = newCapacity;
		values = Arrays.copyOf(values, capacity);
		keys = Arrays.copyOf(keys, capacity);
		first = Arrays.copyOf(first, capacity);
		next = Arrays.copyOf(next, capacity);
		for (i = 0; i < capacity; i++) next[i] = -(i) - 2;
		for (i = 0; i < capacity; i++) first[i] = -1;
		head = 0;
		count = 0;
		// only occupied slots are re-inserted; free slots hold stale or null keys
		for(i = 0; i < oldCapacity; i++)
			if (oldNext[i] >= 0 || oldNext[i] == NON_EMPTY_FLAG) set(keys[i], values[i]);
	}
	
	public void set(Decimal64 key, long value) {
		// Doubling when full keeps a free slot at head; a capacity-8 map grows to 16 on its ninth
		// distinct key.
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				// A value written to the reserved slot ends the reservation; reservedSpace -1
				// decodes to place -1 and never matches.
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				values[current] = value;
				return;
			}
		}
		int last = head;
		keys[last] = key;
		values[last] = value;
		// head must be read from next[last] before that entry becomes a chain link.
		head = -(next[last] + 1);
		next[last] = first[hash];
		// NON_EMPTY_FLAG marks a chain end so an occupied tail is not read as free.
		if (next[last] < 0) next[last] = NON_EMPTY_FLAG;
		first[hash] = last;
		count++;
	}

	/**
	 * Inserts only when absent; for an existing key it returns false and changes nothing.
	 */
	public boolean trySet(Decimal64 key, long value) {
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				return false;
			}
		}
		int last = head;
		keys[last] = key;
		values[last] = value;
		head = -(next[last] + 1);
		next[last] = first[hash];
		if (next[last] < 0) next[last] = NON_EMPTY_FLAG;
		first[hash] = last;
		count++;
		return true;
	}

	/**
	 * Gives back the previous value, or defaultValue for a new key.
	 */
	public long setAndGet(Decimal64 key, long value) {
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				long oldValue = values[current];
				values[current] = value;
				return oldValue;
			}
		}
		int last = head;
		keys[last] = key;
		values[last] = value;
		head = -(next[last] + 1);
		next[last] = first[hash];
		if (next[last] < 0) next[last] = NON_EMPTY_FLAG;
		first[hash] = last;
		count++;
		return defaultValue;
	}

	public long get(Decimal64 key) {
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current])
			if (keys[current].equals(key)) {
				return values[current];
			}
		return defaultValue;
	}
	
	public boolean tryRemove(Decimal64 key) {
		int hash = hashFunction(key);
		int last;
		int previous = -1;
		// previous follows current so a slot past the chain head can be bypassed.
		for (int current = first[hash]; current >= 0; previous = current, current = next[current]) {
			if (keys[current].equals(key)) {
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				last = head;
				head = current;
				if (current == first[hash]) first[hash] = next[current];
				else
					next[previous] = next[current];
				// Pushes the freed slot onto the free list; with old head 2 it stores -3.
				next[head] = -last - 1;
				count--;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlinks like tryRemove and returns the removed value, or defaultValue when the key is
	 * absent.
	 */
	public long remove(Decimal64 key) {
		int hash = hashFunction(key);
		int last;
		int previous = -1;
		for (int current = first[hash]; current >= 0; previous = current, current = next[current]) {
			if (keys[current].equals(key)) {
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				last = head;
				head = current;
				if (current == first[hash]) first[hash] = next[current];
				else
					next[previous] = next[current];
				next[head] = -last - 1;
				count--;
				return values[current];
			}
		}
		return defaultValue;
	}

	/**
	 * Rebuilds the empty free list and buckets without clearing keys or values.
	 */
	public void clear() {
		count = 0;
		allocedPlaceWasFilled = true;
		head = 0;
		for (int i = 0; i < next.length; i++) {
			next[i] = -(i) - 2;
		}
		for (int i = 0; i < first.length; i++) {
			first[i] = -1;
		}
	}
	
	// slot index in the high 32 bits, bucket index in the low 32 bits
	private long getIterator(int hash, int place) {
		return (((long) place << 32) | hash);
	}
	
	private int getPlace(long iterator) {
		return (int) (iterator >> 32);
	}
	
	/**
	 * The left-then-right shift isolates the low 32 bits.
	 */
	private int getHash(long iterator) {
		return (int) ((iterator << 32) >> 32);
	}
	
	public boolean containsKey(Decimal64 key) {
		return locate(key) != NO_ELEMENT;
	}
	
	/**
	 * Returns the packed iterator of the key's slot, non-negative for a real slot, or NO_ELEMENT.
	 */
	public long locate(Decimal64 key) {
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				return (getIterator(hash, current));
			}
		}
		return NO_ELEMENT;
	}
	
	/**
	 * Returns an iterator to the key's slot, adding the key with no value written if absent; the
	 * caller must fill it, e.g. via setValueAt, before reserving again.
	 */
	public long locateOrReserve(Decimal64 key) {
		if(!allocedPlaceWasFilled) throw new RuntimeException("You try to allocate new empty space before filling old empty space");
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				// A found key needs no fill, so no reservation stays pending.
				reservedSpace = -1L;
				return getIterator(hash, current);
			}
		}
		int last = head;
		// Takes a free slot as set does but writes only the key.
		head = -(next[last] + 1);
		next[last] = first[hash];
		if (next[last] < 0) next[last] = NON_EMPTY_FLAG;
		first[hash] = last;
		keys[last] = key;
		count++;
		allocedPlaceWasFilled = false;
		reservedSpace = getIterator(hash, last);
		return reservedSpace;
	}

	/**
	 * Traversal starts at the lowest non-empty bucket's chain head.
	 */
	public long getFirst() {
		for (int i = 0; i < capacity; i++)
			if (first[i] >= 0) {
				return getIterator(i, first[i]);
			}
		return NO_ELEMENT;
	}

	/**
	 * At a chain end, where next[place] is NON_EMPTY_FLAG, moves on to the head of the next
	 * non-empty bucket, or NO_ELEMENT if none is left.
	 */
	public long getNext(long iterator) {
		int place = getPlace(iterator);
		int hash = getHash(iterator);
		if (next[place] < 0) {
			for (hash++; hash < capacity && first[hash] < 0; hash++)
				;
			if (hash == capacity) return NO_ELEMENT;
			return getIterator(hash, first[hash]);
		}
		return getIterator(hash, next[place]);
	}

	/**
	 * Computes the successor first, since unlinking rewrites next at the removed slot, and returns
	 * it so callers can keep iterating.
	 */
	public long removeAt(long iterator) throws NoSuchElementException {
		if(iterator == NO_ELEMENT) throw new NoSuchElementException("You try to delete element by incorrect iterator");
		if(iterator == reservedSpace) allocedPlaceWasFilled = true;
		int last;
		int previous = -1;
		long nxt = getNext(iterator);
		int hash = getHash(iterator);
		int current = first[hash];
		int itPlace = getPlace(iterator);
		// Finds the target slot and its predecessor within the bucket chain.
		while (next[current] >= 0 && current != itPlace) {
			previous = current;
			current = next[current];
		}
		last = head;
		head = current;
		if (itPlace == first[hash]) first[hash] = next[current];
		else
			next[previous] = next[current];
		next[current] = -last - 1;
		count--;
		return nxt;
	}

	public Decimal64 getKeyAt(long iterator) {
		int place = getPlace(iterator);
		return keys[place];
	}
	
	public long getValueAt(long iterator) {
		int place = getPlace(iterator);
		return values[place];
	}

	public void setValueAt(long iterator, long value) {
		if(iterator == reservedSpace) allocedPlaceWasFilled = true;
		int place = getPlace(iterator);
		values[place] = value;
	}

	public void setKeyAt(long iterator, Decimal64 value) {
		if(iterator == reservedSpace) allocedPlaceWasFilled = true;
		int place = getPlace(iterator);
		keys[place] = value;
	}

	/**
	 * Direct slot scan; occupied slots have next >= 0 or NON_EMPTY_FLAG.
	 */
	public int getUnsafeFirst() {
		for (int i = 0; i < keys.length; i++) {
			if (next[i] >= 0 || next[i] == NON_EMPTY_FLAG) {
				return i;
			}
		}
		return NO_ELEMENT;
	}
	
	/**
	 * Continues the index scan from the slot after unsafeIterator.
	 */
	public int getUnsafeNext(int unsafeIterator) {
		for (int i = unsafeIterator + 1; i < keys.length; i++) {
			if (next[i] >= 0 || next[i] == NON_EMPTY_FLAG) {
				return i;
			}
		}
		return NO_ELEMENT;
	}
	
	public Decimal64 getKeyByUnsafeIterator(int unsafeIterator) {
		return keys[unsafeIterator];
	}
	
	public long getValueByUnsafeIterator(int unsafeIterator) {
		return values[unsafeIterator];
	}

	public boolean isEmpty() {
		return (count == 0);
	}
	
	@Override
	public Iterator<DecimalDecimalLongPair> iterator() {
		return new Iterator<DecimalDecimalLongPair>() {
			// -1 until next() is first called; afterwards the current iterator.
			long key = -1L;
			// Set by remove(): key already holds the following position.
			boolean removed = false;
			@Override
			public boolean hasNext() {
				if(removed) return key >= 0L;
				// Looks ahead with getFirst or getNext without moving key.
				if((key == -1L && getFirst() >= 0L) || (key >= 0L && getNext(key) >= 0L)) return true;
				return false;
			}

			@Override
			public DecimalDecimalLongPair next() {
				// After remove, key is already the follower, so no advance is made.
				if(removed) removed = false;
				else if(key == -1L) key = getFirst();
				else key = getNext(key);
				int place = getPlace(key);
				return new DecimalDecimalLongPair(keys[place], values[place]);
			}

			@Override
			public void remove() {
				// removeAt returns the following iterator, or NO_ELEMENT after the last element,
				// which makes hasNext false.
				key = removeAt(key);
				removed = true;
			}
		};
	}
			

}
