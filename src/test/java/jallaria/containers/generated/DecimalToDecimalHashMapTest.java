/*
 * Unit tests for a map whose keys and values are both Decimal64, compared with equals. Each test
 * makes its own map through filled, with value(-1) as the fallback for absent keys. They cover
 * reads and writes, removal, growth, three walks, removal while walking, reservation and
 * setCapacity.
 */
package jallaria.containers.generated;

import static org.junit.Assert.*;

import deltix.dfp.Decimal64;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;

public class DecimalToDecimalHashMapTest {

	// Keys 0.1, 0.5, 0.9, ... share buckets at small capacities.
	private static Decimal64 key(int i) {
		// Worked values: key(0) is 0.1, key(1) is 0.5 and key(3) is 1.3; every index gives a
		// distinct key.
		return Decimal64.fromFixedPoint(1 + 4 * i, 1);
	}

	/**
	 * Makes the whole number v at scale 0, e.g. value(-1) is -1, used as the fallback for absent
	 * keys.
	 */
	private static Decimal64 value(long v) {
		return Decimal64.fromFixedPoint(v, 0);
	}

	private static DecimalToDecimalHashMap filled(int count) {
		DecimalToDecimalHashMap map = new DecimalToDecimalHashMap(2, value(-1));
		for (int i = 0; i < count; i++)
			map.set(key(i), value(i));
		return map;
	}

	@Test
	public void storeAndRead() {
		DecimalToDecimalHashMap map = filled(0);
		assertTrue(map.isEmpty());
		map.set(Decimal64.fromFixedPoint(15, 1), value(1));
		// The value stored at 1.5 must be found through 150 at scale 2.
		assertEquals(value(1), map.get(Decimal64.fromFixedPoint(150, 2)));
		// trySet keeps the existing value 2, so setAndGet then returns value(2).
		assertTrue(map.trySet(key(0), value(2)));
		assertFalse(map.trySet(key(0), value(3)));
		assertEquals(value(2), map.setAndGet(key(0), value(4)));
		// For an absent key, setAndGet returns the fallback value(-1) and still inserts, giving
		// size 3.
		assertEquals(value(-1), map.setAndGet(key(1), value(5)));
		assertEquals(value(4), map.get(key(0)));
		assertEquals(value(-1), map.get(key(2)));
		assertTrue(map.containsKey(key(1)));
		assertFalse(map.containsKey(key(2)));
		assertEquals(3, map.size());
		assertFalse(map.isEmpty());
	}

	@Test
	public void removeAndClear() {
		DecimalToDecimalHashMap map = filled(3);
		// remove returns value(1) first, then the fallback value(-1) once key(1) is gone.
		assertEquals(value(1), map.remove(key(1)));
		assertEquals(value(-1), map.remove(key(1)));
		assertTrue(map.tryRemove(key(2)));
		assertFalse(map.tryRemove(key(2)));
		assertEquals(value(0), map.get(key(0)));
		// After clear, the map must be empty and able to store key(3) again.
		map.clear();
		assertTrue(map.isEmpty());
		assertFalse(map.containsKey(key(0)));
		map.set(key(3), value(3));
		assertEquals(value(3), map.get(key(3)));
		assertEquals(1, map.size());
	}

	@Test
	public void grow() {
		// From a starting 2, twenty inserts must give capacity of at least 20 and keep all twenty
		// values.
		DecimalToDecimalHashMap map = filled(20);
		for (int i = 0; i < 20; i++)
			assertEquals(value(i), map.get(key(i)));
		assertEquals(20, map.size());
		assertTrue(map.getCapacity() >= 20);
	}

	@Test
	public void iterateSeesEachEntryOnce() {
		// Ten keys remain after key(3) is removed; the HashSet count checks that no walk reports a
		// key twice.
		DecimalToDecimalHashMap map = filled(11);
		map.remove(key(3));
		List<Decimal64> forEach = new ArrayList<>(), walk = new ArrayList<>(), unsafe = new ArrayList<>();
		for (DecimalDecimalPair pair : map) {
			assertEquals(map.get(pair.getKey()), pair.getValue());
			forEach.add(pair.getKey());
		}
		for (long it = map.getFirst(); it != -1; it = map.getNext(it)) {
			assertEquals(map.get(map.getKeyAt(it)), map.getValueAt(it));
			walk.add(map.getKeyAt(it));
		}
		for (int it = map.getUnsafeFirst(); it != -1; it = map.getUnsafeNext(it)) {
			assertEquals(map.get(map.getKeyByUnsafeIterator(it)), map.getValueByUnsafeIterator(it));
			unsafe.add(map.getKeyByUnsafeIterator(it));
		}
		for (List<Decimal64> keys : Arrays.asList(forEach, walk, unsafe)) {
			assertEquals(10, keys.size());
			assertEquals(10, new HashSet<>(keys).size());
			assertFalse(keys.contains(key(3)));
		}
	}

	@Test
	public void removeAtWhileWalking() {
		DecimalToDecimalHashMap map = filled(10);
		// removeAt returns the next position or -1, so this empties the map; -1 passed back in
		// must throw.
		for (long it = map.getFirst(); it != -1;)
			it = map.removeAt(it);
		assertEquals(0, map.size());
		assertEquals(-1, map.getFirst());
		assertThrows(NoSuchElementException.class, () -> map.removeAt(-1));
	}

	@Test
	public void reserveThenFill() {
		DecimalToDecimalHashMap map = filled(1);
		// A present key gets the same position from locateOrReserve as from locate.
		assertEquals(map.locate(key(0)), map.locateOrReserve(key(0)));
		long it = map.locateOrReserve(key(1));
		// With key(1) reserved but unwritten, another reservation is expected to throw; setKeyAt
		// clears the way.
		assertThrows(RuntimeException.class, () -> map.locateOrReserve(key(2)));
		map.setKeyAt(it, key(1));
		assertTrue(map.containsKey(key(1)));
		map.locateOrReserve(key(2));
		map.set(key(2), value(2));
		map.locateOrReserve(key(3));
		assertEquals(value(2), map.get(key(2)));
		// The size of 4 includes key(3), which is reserved but holds no value.
		assertEquals(4, map.size());
	}

	@Test
	public void setValueAtFillsReservation() {
		DecimalToDecimalHashMap map = filled(0);
		// setValueAt on a reservation, with no setKeyAt, must leave the key readable with that
		// value.
		map.setValueAt(map.locateOrReserve(key(0)), value(7));
		map.setValueAt(map.locateOrReserve(key(1)), value(8));
		assertEquals(value(7), map.get(key(0)));
		assertEquals(value(8), map.get(key(1)));
		assertEquals(2, map.size());
	}

	@Test
	public void iteratorRemoveVisitsEveryEntry() {
		DecimalToDecimalHashMap map = filled(20);
		Set<Decimal64> seen = new HashSet<>(), removed = new HashSet<>();
		for (Iterator<DecimalDecimalPair> it = map.iterator(); it.hasNext();) {
			Decimal64 key = it.next().getKey();
			assertTrue(seen.add(key));
			// Ten of twenty keys are removed through the iterator, and each key must still be
			// visited once.
			if (seen.size() % 2 == 0 && removed.add(key)) it.remove();
		}
		assertEquals(20, seen.size());
		assertEquals(10, map.size());
		for (int i = 0; i < 20; i++)
			assertEquals(!removed.contains(key(i)), map.containsKey(key(i)));
	}

	@Test
	public void setCapacityTakesItsArgument() {
		DecimalToDecimalHashMap map = filled(8);
		// getCapacity must report exactly 100, and all eight values must still be readable.
		map.setCapacity(100);
		assertEquals(100, map.getCapacity());
		for (int i = 0; i < 8; i++)
			assertEquals(value(i), map.get(key(i)));
	}
}
