/*
 * Maps Decimal64 keys to Decimal64 values using separate chaining stored entirely in parallel
 * arrays. first gives each bucket's head slot, and next both links slots within a bucket and
 * threads a free list that starts at head. Inserts pop the free-list head, store the key and value
 * there and push that slot onto its bucket chain; removals unlink the slot and push it back onto
 * the free list. Positions are exposed as long iterators packing slot and bucket, which getFirst,
 * getNext, removeAt and the At accessors decode, while the unsafe iterators walk raw slot indexes.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalToDecimalHashMap implements Iterable<DecimalDecimalPair> {

	public static final int NO_ELEMENT = -1;
	/**
	 * Equals Integer.MIN_VALUE: negative, so chain walks testing current >= 0 stop on it, yet
	 * distinct from the free-slot encoding -(n + 1) of any valid slot index n, so slot scans can
	 * tell an occupied tail from a free slot.
	 */
	private static final int NON_EMPTY_FLAG = 0x80000000;

	/**
	 * Returned by get, remove and setAndGet on a miss, so a stored value equal to it looks like a
	 * miss there; containsKey tells the two apart.
	 */
	Decimal64 defaultValue;
	/**
	 * Packed iterator of the last slot added by locateOrReserve, or -1 after locateOrReserve found
	 * an existing key.
	 */
	long reservedSpace = -1;
	Decimal64[] keys;
	Decimal64[] values;
	/**
	 * Per bucket, the slot heading its chain, or -1 when empty; bucket count and slot count both
	 * equal capacity.
	 */
	int[] first;
	/**
	 * Occupied slot: the next slot in the chain, or NON_EMPTY_FLAG at the chain's end. Free
	 * slot: -(nextFree + 1), so slot 3 pointing to free slot 4 holds -5.
	 */
	int[] next;
	/**
	 * False from when locateOrReserve adds a key until that slot is written through set,
	 * setAndGet, setValueAt or setKeyAt, or removed; while false, locateOrReserve throws.
	 */
	boolean allocedPlaceWasFilled = true;
	/**
	 * First free slot; each insert takes it and each removal makes the freed slot the new head.
	 */
	int head;
	int capacity;
	int count = 0;

	public long getReservedSpace() {
		return reservedSpace;
	}

	/**
	 * The remainder is taken before abs, so even a hashCode of Integer.MIN_VALUE lands in [0,
	 * capacity); e.g. hashCode -13 with capacity 8 gives -13 % 8 = -5, bucket 5.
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
	 * Only grows: a request at or below the current capacity is ignored.
	 */
	public void setCapacity(int newCapacity) {
		if(capacity >= newCapacity) return;
		rebuild(newCapacity);
	}

	public DecimalToDecimalHashMap(int startCapacity, Decimal64 defaultValue) {
		this.defaultValue = defaultValue;
		keys = new Decimal64[startCapacity];
		values = new Decimal64[startCapacity];
		first = new int[startCapacity];
		next = new int[startCapacity];
		// Free slot i holds -(i + 2), a link to slot i + 1, so with head 0 free slots are handed
		// out in index order.
		for (int i = 0; i < startCapacity; i++)
			next[i] = -(i) - 2;
		for (int i = 0; i < startCapacity; i++)
			first[i] = -1;
		capacity = startCapacity;
	}

	public DecimalToDecimalHashMap(Decimal64 defaultValue) {
		this(8, defaultValue);
	}

	/**
	 * Arrays.copyOf keeps old keys and values in their slots while first and next are reset to an
	 * empty table; oldNext keeps the old links so occupied slots stay recognisable, and set
	 * rehashes each against the new capacity.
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
	
	public void set(Decimal64 key, Decimal64 value) {
		// A full table doubles first, e.g. the ninth distinct key in a capacity-8 map triggers
		// rebuild(16); this keeps head on a free slot for the code below.
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				// Writing a reserved slot completes the reservation; a reservedSpace of -1 decodes
				// to place -1, which never matches.
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				values[current] = value;
				return;
			}
		}
		int last = head;
		keys[last] = key;
		values[last] = value;
		// Head advances by decoding the popped slot's free link before next[last] is overwritten
		// with the chain link.
		head = -(next[last] + 1);
		next[last] = first[hash];
		// A chain end must be NON_EMPTY_FLAG, not -1, so an occupied tail is never read as a
		// free slot.
		if (next[last] < 0) next[last] = NON_EMPTY_FLAG;
		first[hash] = last;
		count++;
	}

	/**
	 * Never replaces: an existing key returns false with its value unchanged.
	 */
	public boolean trySet(Decimal64 key, Decimal64 value) {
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
	 * Returns the replaced value, or defaultValue when the key was newly added.
	 */
	public Decimal64 setAndGet(Decimal64 key, Decimal64 value) {
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				Decimal64 oldValue = values[current];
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

	public Decimal64 get(Decimal64 key) {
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
		// previous trails current so a mid-chain slot can be unlinked by linking its predecessor
		// past it.
		for (int current = first[hash]; current >= 0; previous = current, current = next[current]) {
			if (keys[current].equals(key)) {
				if (current == getPlace(reservedSpace)) allocedPlaceWasFilled = true;
				last = head;
				head = current;
				if (current == first[hash]) first[hash] = next[current];
				else
					next[previous] = next[current];
				// The freed slot stores the old head as -(last + 1), e.g. old head 7 gives -8.
				next[head] = -last - 1;
				count--;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same unlinking as tryRemove; values[current] is still readable afterwards because only link
	 * arrays changed.
	 */
	public Decimal64 remove(Decimal64 key) {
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
	 * Resets links only; old keys and values remain in the arrays, unreachable until overwritten
	 * by later inserts.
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
	
	/**
	 * The shift is arithmetic, so the NO_ELEMENT iterator -1 decodes to place -1.
	 */
	private int getPlace(long iterator) {
		return (int) (iterator >> 32);
	}
	
	/**
	 * Shifting left then arithmetically right keeps only the low 32 bits, sign-extended.
	 */
	private int getHash(long iterator) {
		return (int) ((iterator << 32) >> 32);
	}
	
	public boolean containsKey(Decimal64 key) {
		return locate(key) != NO_ELEMENT;
	}
	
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
	 * Returns an iterator to the key's slot, adding the key with an unset value if absent. The
	 * caller must fill that slot, e.g. via setValueAt, before reserving again.
	 */
	public long locateOrReserve(Decimal64 key) {
		if(!allocedPlaceWasFilled) throw new RuntimeException("You try to allocate new empty space before filling old empty space");
		if(count == capacity) rebuild(capacity << 1);
		int hash = hashFunction(key);
		for (int current = first[hash]; current >= 0; current = next[current]) {
			if (keys[current].equals(key)) {
				// An existing key needs no filling, so no reservation is recorded.
				reservedSpace = -1L;
				return getIterator(hash, current);
			}
		}
		// Same free-list pop as set, but values[last] keeps whatever that slot held before until
		// the caller fills it.
		int last = head;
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
	 * Iteration runs bucket by bucket, each chain from its head.
	 */
	public long getFirst() {
		for (int i = 0; i < capacity; i++)
			if (first[i] >= 0) {
				return getIterator(i, first[i]);
			}
		return NO_ELEMENT;
	}

	/**
	 * Follows the chain while next[place] is a slot; at a chain end it scans forward for the next
	 * non-empty bucket, returning NO_ELEMENT past the last one.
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
	 * The follow-on iterator is computed before unlinking because unlinking overwrites next at the
	 * removed slot; returning it lets a traversal continue.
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
		// Walks the bucket's chain to the target slot, tracking its predecessor.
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
	
	public Decimal64 getValueAt(long iterator) {
		int place = getPlace(iterator);
		return values[place];
	}

	public void setValueAt(long iterator, Decimal64 value) {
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
	 * Visits occupied slots in index order rather than bucket order, using the same occupancy test
	 * as rebuild.
	 */
	public int getUnsafeFirst() {
		for (int i = 0; i < keys.length; i++) {
			if (next[i] >= 0 || next[i] == NON_EMPTY_FLAG) {
				return i;
			}
		}
		return NO_ELEMENT;
	}
	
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
	
	public Decimal64 getValueByUnsafeIterator(int unsafeIterator) {
		return values[unsafeIterator];
	}

	public boolean isEmpty() {
		return (count == 0);
	}
	
	@Override
	public Iterator<DecimalDecimalPair> iterator() {
		return new Iterator<DecimalDecimalPair>() {
			// Holds -1 before the first next() and then the current packed iterator.
			long key = -1L;
			// Set by remove(): key already holds the following position.
			boolean removed = false;
			@Override
			public boolean hasNext() {
				if(removed) return key >= 0L;
				if((key == -1L && getFirst() >= 0L) || (key >= 0L && getNext(key) >= 0L)) return true;
				return false;
			}

			@Override
			public DecimalDecimalPair next() {
				// After remove, key already points at the following element, so it is returned
				// without advancing.
				if(removed) removed = false;
				else if(key == -1L) key = getFirst();
				else key = getNext(key);
				int place = getPlace(key);
				return new DecimalDecimalPair(keys[place], values[place]);
			}

			@Override
			public void remove() {
				// Removing the last element leaves key at NO_ELEMENT, which makes hasNext false.
				key = removeAt(key);
				removed = true;
			}
		};
	}
			

}
