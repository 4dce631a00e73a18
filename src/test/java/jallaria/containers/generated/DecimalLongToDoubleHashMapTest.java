/*
 * Unit tests for a map from long-encoded decimals to doubles, with every map made fresh by filled
 * so no test depends on another. Doubles are compared with a delta of 0, so each value must come
 * back exactly. The tests cover reads and writes, removal, growth, three walks, removal while
 * walking, reservation and setCapacity.
 */
package jallaria.containers.generated;

import static org.junit.Assert.*;

import deltix.dfp.Decimal64Utils;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.Test;

public class DecimalLongToDoubleHashMapTest{
    // Keys 0.1, 0.5, 0.9, ... share buckets at small capacities.
    private static long key(int i){
        // Worked values: key(0) is 0.1, key(1) is 0.5 and key(3) is 1.3, so no two indexes give
        // the same key.
        return Decimal64Utils.fromFixedPoint(1 + 4 * i, 1);
    }

    private static DecimalLongToDoubleHashMap filled(int count){
        // The int -1 widens to the double fallback -1.0 that absent-key calls are expected to
        // return; key(i) is stored with value i.
        DecimalLongToDoubleHashMap map = new DecimalLongToDoubleHashMap(2, -1);
        for(int i=0;i<count;i++) map.set(key(i), i);
        return map;
    }

    @Test
    public void storeAndRead(){
        DecimalLongToDoubleHashMap map = filled(0);
        assertTrue(map.isEmpty());
        // The entry is stored at 1.5 and read as 150 at scale 2, so equal numbers must find the
        // same entry.
        map.set(Decimal64Utils.fromFixedPoint(15, 1), 1);
        assertEquals(1, map.get(Decimal64Utils.fromFixedPoint(150, 2)), 0);
        // trySet refuses an existing key, so key(0) keeps 2, and setAndGet returns 2 as the value
        // it replaced.
        assertTrue(map.trySet(key(0), 2));
        assertFalse(map.trySet(key(0), 3));
        assertEquals(2, map.setAndGet(key(0), 4), 0);
        // setAndGet on the absent key(1) returns the fallback and still inserts, so size is 3.
        assertEquals(-1, map.setAndGet(key(1), 5), 0);
        assertEquals(4, map.get(key(0)), 0);
        assertEquals(-1, map.get(key(2)), 0);
        assertTrue(map.containsKey(key(1)));
        assertFalse(map.containsKey(key(2)));
        assertEquals(3, map.size());
        assertFalse(map.isEmpty());
    }

    @Test
    public void removeAndClear(){
        DecimalLongToDoubleHashMap map = filled(3);
        // remove gives back the value 1 that filled stored, then the fallback once the key is
        // gone; tryRemove reports the same as a boolean.
        assertEquals(1, map.remove(key(1)), 0);
        assertEquals(-1, map.remove(key(1)), 0);
        assertTrue(map.tryRemove(key(2)));
        assertFalse(map.tryRemove(key(2)));
        assertEquals(0, map.get(key(0)), 0);
        // After clear the same map must accept and count new entries.
        map.clear();
        assertTrue(map.isEmpty());
        assertFalse(map.containsKey(key(0)));
        map.set(key(3), 3);
        assertEquals(3, map.get(key(3)), 0);
        assertEquals(1, map.size());
    }

    @Test
    public void grow(){
        // Twenty inserts from a starting 2 must leave capacity of at least 20 and every value
        // readable.
        DecimalLongToDoubleHashMap map = filled(20);
        for(int i=0;i<20;i++) assertEquals(i, map.get(key(i)), 0);
        assertEquals(20, map.size());
        assertTrue(map.getCapacity() >= 20);
    }

    @Test
    public void iterateSeesEachEntryOnce(){
        // After removing key(3) ten entries remain; the for-each, getFirst/getNext and unsafe
        // walks must each list those ten once.
        DecimalLongToDoubleHashMap map = filled(11);
        map.remove(key(3));
        List<Long> forEach = new ArrayList<>(), walk = new ArrayList<>(), unsafe = new ArrayList<>();
        for(DecimalLongDoublePair pair : map){
            assertEquals(map.get(pair.getKey()), pair.getValue(), 0);
            forEach.add(pair.getKey());
        }
        for(long it = map.getFirst(); it != -1; it = map.getNext(it)){
            assertEquals(map.get(map.getKeyAt(it)), map.getValueAt(it), 0);
            walk.add(map.getKeyAt(it));
        }
        for(int it = map.getUnsafeFirst(); it != -1; it = map.getUnsafeNext(it)){
            assertEquals(map.get(map.getKeyByUnsafeIterator(it)), map.getValueByUnsafeIterator(it), 0);
            unsafe.add(map.getKeyByUnsafeIterator(it));
        }
        for(List<Long> keys : Arrays.asList(forEach, walk, unsafe)){
            assertEquals(10, keys.size());
            assertEquals(10, new HashSet<>(keys).size());
            assertFalse(keys.contains(key(3)));
        }
    }

    @Test
    public void removeAtWhileWalking(){
        DecimalLongToDoubleHashMap map = filled(10);
        // Each removeAt hands back the next position, -1 at the end; removeAt(-1) must throw
        // NoSuchElementException.
        for(long it = map.getFirst(); it != -1;) it = map.removeAt(it);
        assertEquals(0, map.size());
        assertEquals(-1, map.getFirst());
        assertThrows(NoSuchElementException.class, () -> map.removeAt(-1));
    }

    @Test
    public void reserveThenFill(){
        DecimalLongToDoubleHashMap map = filled(1);
        // For a key already present, locateOrReserve returns the position that locate finds.
        assertEquals(map.locate(key(0)), map.locateOrReserve(key(0)));
        long it = map.locateOrReserve(key(1));
        // While key(1)'s reserved slot still lacks its key, another reservation is expected to
        // throw; after setKeyAt it works.
        assertThrows(RuntimeException.class, () -> map.locateOrReserve(key(2)));
        map.setKeyAt(it, key(1));
        assertTrue(map.containsKey(key(1)));
        map.locateOrReserve(key(2));
        map.set(key(2), 2);
        map.locateOrReserve(key(3));
        assertEquals(2, map.get(key(2)), 0);
        // The reservation for key(3) holds no value yet but still counts, giving 4.
        assertEquals(4, map.size());
    }

    @Test
    public void setValueAtFillsReservation(){
        DecimalLongToDoubleHashMap map = filled(0);
        // setValueAt alone, with no setKeyAt, is expected to make each reserved key readable.
        map.setValueAt(map.locateOrReserve(key(0)), 7);
        map.setValueAt(map.locateOrReserve(key(1)), 8);
        assertEquals(7, map.get(key(0)), 0);
        assertEquals(8, map.get(key(1)), 0);
        assertEquals(2, map.size());
    }

    @Test
    public void iteratorRemoveVisitsEveryEntry(){
        DecimalLongToDoubleHashMap map = filled(20);
        Set<Long> seen = new HashSet<>(), removed = new HashSet<>();
        for(Iterator<DecimalLongDoublePair> it = map.iterator(); it.hasNext();){
            long key = it.next().getKey();
            assertTrue(seen.add(key));
            // Removes at seen sizes 2, 4, …, 20, ten in all; every key must still be visited
            // exactly once.
            if(seen.size() % 2 == 0 && removed.add(key)) it.remove();
        }
        assertEquals(20, seen.size());
        assertEquals(10, map.size());
        for(int i=0;i<20;i++) assertEquals(!removed.contains(key(i)), map.containsKey(key(i)));
    }

    @Test
    public void setCapacityTakesItsArgument(){
        DecimalLongToDoubleHashMap map = filled(8);
        // getCapacity must return exactly 100 afterwards, and the eight entries must remain.
        map.setCapacity(100);
        assertEquals(100, map.getCapacity());
        for(int i=0;i<8;i++) assertEquals(i, map.get(key(i)), 0);
    }
}
