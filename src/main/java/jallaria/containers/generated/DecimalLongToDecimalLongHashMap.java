/*
 * Maps decimal keys held in longs, hashed with Decimal64Utils.hashCode and compared with
 * Decimal64Utils.equals, to long values using chained hashing over parallel arrays. keys and
 * values hold entries by place, first gives each slot's head place, and next either links places
 * within a slot or, for free places, forms a free list that starts at head. An insert takes the
 * place at head and pushes it on the front of its slot's chain, and a removal unlinks the place
 * and pushes it back on the free list. A full table is doubled by rebuild, which reinserts every
 * entry. Positions are handed out as packed long iterators (slot in the low half, place in the
 * high half), or as bare place indexes for the unsafe walk, and rebuild changes both.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalLongToDecimalLongHashMap implements Iterable<DecimalLongDecimalLongPair>{
    /**
     * Packed iterator of the place last created by locateOrReserve, or -1 after it found an
     * existing key; -1 unpacks to place -1, which no chain index equals, so the reserved-place
     * checks in set, setAndGet and the removals then never match.
     */
    long reserved_space = -1;
    public long getReservedSpace(){
        return reserved_space;
    }
    public static final int NO_ELEMENT = -1;

    /**
     * Indexed by place; a free place keeps its stale contents until it is reused.
     */
    long[ ] keys;
    long[ ] values;
    /**
     * Equal to Integer.MIN_VALUE: it marks the last place of a chain, so it is negative and stops
     * every chain loop, yet it differs from the free-list links, which run from -1 downward as
     * -(place)-1.
     */
    private static final int NON_EMPTY_FLAG = 0x80000000;

    /**
     * Head place of each slot's chain, or a negative value for an empty slot: -1 at start, or
     * NON_EMPTY_FLAG after the chain's last place is removed.
     */
    int[ ] first;
    // <0 if no next element: NON_EMPTY_FLAG for the last element in a slot, -(next free place) - 1 for a free place.
    int[ ] next;
    /**
     * False only between locateOrReserve creating a place and a later write or removal of that
     * place, or clear; locateOrReserve refuses to run while it is false.
     */
    boolean alloced_place_was_filled = true;
    /**
     * First free place; once the last free place is taken it equals capacity, which is why every
     * insert path doubles the table before taking head.
     */
    int head;
    int capacity;
    int count = 0;
    long defaultValue;

    /**
     * Java's % keeps the sign of the hash, so abs brings it into 0..capacity-1: hash -13 with
     * capacity 8 gives -5, then slot 5. capacity must be above zero, both for the remainder and
     * because doubling zero stays zero.
     */
    int hashFunction(long value){
        return Math.abs(Decimal64Utils.hashCode(value) % capacity);
    }

    public int size(){
        return count;
    }

    public int getCapacity(){
        return capacity;
    }

    /**
     * Only grows; a request at or below the current capacity leaves the arrays as they are.
     */
    public void setCapacity(int new_capacity){
        if(capacity >= new_capacity) return;
        rebuild(new_capacity);
    }

    // Start count - number of slots
    public DecimalLongToDecimalLongHashMap(int start_count, long default_value){
        defaultValue = default_value;
        keys = new long[start_count];
        values = new long[start_count];
        first = new int[start_count];
        next = new int[start_count];
        // Chains every place into the free list in order: place i links to i+1 as -(i+1)-1 = -i-2,
        // and head starts at 0.
        for(int i=0;i<start_count;i++) next[i] = -i - 2;
        for(int i=0;i<start_count;i++) first[i] = -1;
        capacity = start_count;
    }

    public DecimalLongToDecimalLongHashMap(long default_value){
        this(8, default_value);
    }

    /**
     * Copying keeps old keys and values readable below old_capacity while set refills from place
     * 0; the k-th surviving entry goes to place k, and k never exceeds its source index i, so no
     * entry is overwritten before it is read.
     */
    void rebuild(int new_capacity){
        int old_capacity = capacity;
        int[ ] old_next = next;
        capacity = new_capacity;
        values = Arrays.copyOf(values, capacity);
        keys = Arrays.copyOf(keys, capacity);
        first = Arrays.copyOf(first, capacity);
        next = Arrays.copyOf(next, capacity);

        // Fresh free list and empty slots over the whole new size; count restarts because set
        // counts each entry back in.
        for(int i=0;i<capacity;i++) next[i] = -i - 2;
        for(int i=0;i<capacity;i++) first[i] = -1;
        head = 0;
        count = 0;
        // Slots depend on capacity, so iterators and place indexes taken before the rebuild no
        // longer match the layout.
        for(int i=0;i<old_capacity;i++){
            // only occupied places are moved over
            if(old_next[i] >= 0 || old_next[i] == NON_EMPTY_FLAG)
                set(keys[i], values[i]);
        }
    }

    public void set(long key, long value){
        if(count == capacity){
            // Runs on any call into a full table, even one that only updates a value: at count ==
            // capacity head has run past the last place. Example: the 9th call on a full table of
            // 8 first rebuilds it to 16.
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                // Writing the reserved place counts as filling it.
                if(i == getPlace(reserved_space))
                    alloced_place_was_filled = true;
                values[i] = value;
                return;
            }
        }
        // add new
        {
            int last = head;
            keys[last] = key;
            values[last] = value;
            // Pops the free list: next[head] holds -(following free place)-1.
            head = -(next[head] + 1);

            // Links the new place at the front of its slot's chain; when the slot was empty, its
            // negative head is replaced by NON_EMPTY_FLAG so the place reads as occupied and ends
            // the chain.
            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            count++;
        }
    }

    /**
     * Inserts only when the key is absent; an existing value is left as it is and false is
     * returned.
     */
    public boolean trySet(long key, long value){
        if(count == capacity){
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                return false;
            }
        }
        // add new
        {
            int last = head;
            keys[last] = key;
            values[last] = value;
            head = -(next[head] + 1);

            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            count++;
        }
        return true;
    }


    /**
     * Returns the replaced value, or defaultValue when the key was new, so a stored value equal to
     * defaultValue can't be told from a new key by the result alone.
     */
    public long setAndGet(long key, long value){
        if(count == capacity){
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                if(i == getPlace(reserved_space))
                    alloced_place_was_filled = true;
                long oldValue = values[i];
                values[i] = value;
                return oldValue;
            }
        }
        // add new
        {
            int last = head;
            keys[last] = key;
            values[last] = value;
            head = -(next[head] + 1);

            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            count++;
        }
        return defaultValue;
    }

    /**
     * Walks only the key's own chain; an absent key yields defaultValue, so containsKey tells
     * absence apart from a stored default.
     */
    public long get(long key){
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                return values[i];
            }
        }
        return defaultValue;
    }

    /**
     * Unlinks the matching place, through last_i (the previous place) or through first when it
     * heads the chain, and pushes it onto the free list, so the next insert reuses this place
     * first.
     */
    public boolean tryRemove(long key){
        int hash = hashFunction(key);
        int i = first[hash];
        int last_i = -1;
        while(i >=0){
            if(Decimal64Utils.equals(keys[i], key)){
                if(i == getPlace(reserved_space))
                    alloced_place_was_filled = true;

                int last_head_pos = head;
                head = i;

                if(i == first[hash]){
                    first[hash] = next[i];
                }else{
                    next[last_i] = next[i];
                }
                // Runs after the unlink has read next[i], because it overwrites that link with
                // -(old head)-1.
                next[head] = -last_head_pos - 1;
                count--;
                return true;
            }else{
                last_i = i;
                i = next[i];
            }
        }
        return false;
    }



    /**
     * Same unlinking as tryRemove; it rewrites only link arrays, so values[i] still holds the
     * removed value when it is returned.
     */
    public long remove(long key){
        int hash = hashFunction(key);
        int i = first[hash];
        int last_i = -1;
        while(i >=0){
            if(Decimal64Utils.equals(keys[i], key)){
                if(i == getPlace(reserved_space))
                    alloced_place_was_filled = true;

                int last_head_pos = head;
                head = i;

                if(i == first[hash]){
                    first[hash] = next[i];
                }else{
                    next[last_i] = next[i];
                }
                next[head] = -last_head_pos - 1;
                count--;
                return values[i];
            }else{
                last_i = i;
                i = next[i];
            }
        }
        return defaultValue;
    }

    /**
     * Keeps capacity and arrays and rebuilds only the free list and slots, so it costs time linear
     * in capacity.
     */
    public void clear(){
        count = 0;
        alloced_place_was_filled = true;
        head = 0;
        for(int i=0;i<next.length;i++) next[i] = -i-2;
        for(int i=0;i<first.length;i++) first[i] = -1;
    }

    // iterator is long where
    // low 32 bit is a hash
    // high 32 bit is a place in array

    private long getIterator(int hash, int place){
        // Example: slot 3 and place 5 pack to 5 * 2^32 + 3 = 21474836483; both halves are
        // non-negative, so a packed iterator never equals NO_ELEMENT.
        return hash | (((long)place) << 32);
    }
    /**
     * Arithmetic shift, so NO_ELEMENT (-1) unpacks to place -1.
     */
    private int getPlace(long iterator){
        return (int)(iterator >> 32);
    }
    private int getHash(long iterator){
        return (int)(iterator & 0xFFFFFFFFL);
    }

    public boolean containsKey(long key){
        return locate(key) != NO_ELEMENT;
    }

    // returns iterator to elememt in array or NO_ELEMENT
    public long locate(long key){
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key))
                return getIterator(hash, i);
        }
        return NO_ELEMENT;
    }

    // returns iterator to the element with this key; if there is none,
    // then it allocate new cell with this key and returns iterator to this cell. This cell is empty!
    public long locateOrReserve(long key){
        // Only one reserved place may be open at a time; setValueAt, setKeyAt, set, setAndGet or a
        // removal of that place closes it.
        if(!alloced_place_was_filled) throw new RuntimeException("You try to allocate new empty space before filling old empty space");
        if(count == capacity){
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)) {
                reserved_space = -1;
                return getIterator(hash, i);
            }
        }
        // add new
        {
            // Unlike set, only keys[last] is written here; values[last] keeps whatever the place
            // last held until setValueAt writes it.
            int last = head;
            head = -(next[head] + 1);

            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            keys[last] = key;
            count++;
            alloced_place_was_filled = false;
            // Remembered so the setters and removals can recognise this place and close the open
            // reservation.
            reserved_space = getIterator(hash, last);
            return reserved_space;
        }
    }

    // returns iterator to the first element or -1 if table is empty
    public long getFirst(){
        // Scans slots in order; the walk goes slot by slot and, within a slot, newest entry first,
        // since inserts go to the chain front.
        for(int i = 0; i < capacity; i++){
            if(first[i] >= 0) return getIterator(i, first[i]);
        }
        return NO_ELEMENT;
    }

    public long getNext(long iterator){
        int place = getPlace(iterator);
        int hash = getHash(iterator);
        // A negative link means this place ends its chain, so the walk moves on to the next
        // non-empty slot; otherwise it follows the chain.
        if(next[place] < 0){
            hash++;
            while(hash < capacity && first[hash] < 0) hash++;
            if(hash == capacity) return NO_ELEMENT;
            return getIterator(hash, first[hash]);
        }else{
            return getIterator(hash, next[place]);
        }
    }
    /**
     * Takes the following iterator before unlinking, because unlinking overwrites next[place] with
     * a free-list link that getNext could no longer follow.
     */
    public long removeAt(long iterator) throws NoSuchElementException{
        if(iterator == NO_ELEMENT) throw new NoSuchElementException("You try to delete element by incorrect iterator");
        if(iterator == reserved_space) alloced_place_was_filled = true;
        int last_i = -1;
        long nxt = getNext(iterator);
        int hash = getHash(iterator);
        int i = first[hash];
        int it_pos = getPlace(iterator);
        // Finds the place and its predecessor last_i; the loop also stops at the chain's last
        // place, so the iterator must name a place in slot hash.
        while(next[i] >= 0){
            if(i == it_pos) break;
            last_i = i;
            i = next[i];
        }
        int last_head_pos = head;
        head = i;
        if(it_pos == first[hash]){
            first[hash] = next[i];
        }else{
            next[last_i] = next[i];
        }
        next[i] = -last_head_pos - 1;
        count--;
        return nxt;
    }
    public long getKeyAt(long iterator){
        int place = getPlace(iterator);
        return keys[place];
    }

    public long getValueAt(long iterator){
        int place = getPlace(iterator);
        return values[place];
    }

    /**
     * Writes through the packed place; comparing with reserved_space lets this write close an open
     * reservation.
     */
    public void setValueAt(long iterator, long value){
        if(iterator == reserved_space)
            alloced_place_was_filled = true;
        int place = getPlace(iterator);
        values[place] = value;
    }

    /**
     * The place stays in the chain it was linked into under the old key's slot.
     */
    public void setKeyAt(long iterator, long value){
        if(iterator == reserved_space)
            alloced_place_was_filled = true;
        int place = getPlace(iterator);
        keys[place] = value;
    }

    // it is really ugly method
    // so don't use it lightly.
    public int getUnsafeFirst (){
        // Walks places rather than slots and returns a bare place index, not a packed iterator; a
        // place is occupied when its link is a chain index or NON_EMPTY_FLAG, any other negative
        // value being a free-list link.
        for(int i=0;i<keys.length;i++)
            if(next[i] >= 0|| next[i] == NON_EMPTY_FLAG) return i;
        return NO_ELEMENT;
    }

    public int getUnsafeNext (int unsafe_iterator){
        for(int i = unsafe_iterator+1; i < keys.length; i++)
            if(next[i] >= 0 || next[i] == NON_EMPTY_FLAG) return i;
        return NO_ELEMENT;
    }

    public long getKeyByUnsafeIterator(int unsafeIterator){
        return keys[unsafeIterator];
    }

    public long getValueByUnsafeIterator(int unsafeIterator){
        return values[unsafeIterator];
    }

    public boolean isEmpty(){
        return count == 0;
    }


    /**
     * key holds the packed iterator of the last returned entry, or -1 before the first call to
     * next.
     */
    @Override
    public Iterator<DecimalLongDecimalLongPair> iterator() {
        return new Iterator<DecimalLongDecimalLongPair>(){
            long key = -1;
            // Set by remove(): key already holds the following position.
            boolean removed = false;
            @Override
            public boolean hasNext() {
                if(removed) return key >= 0;
                // Before the first next it asks whether any entry exists; afterwards, whether one
                // follows the current one.
                return key == -1 && DecimalLongToDecimalLongHashMap.this.getFirst() >= 0 || key >= 0 && DecimalLongToDecimalLongHashMap.this.getNext(key) >= 0;
            }

            @Override
            public DecimalLongDecimalLongPair next() {
                if(removed)
                    removed = false;
                else if(key == -1)
                    key = getFirst();
                else
                    key = getNext(key);
                int place = getPlace(key);
                // The pair gets the key and value as they are at this moment.
                return new DecimalLongDecimalLongPair(keys[place], values[place]);
            }

            @Override
            public void remove() {
                // Removes the last returned element; the walk goes on from the position removeAt
                // returns, since the freed place now holds a free-list link.
                key = DecimalLongToDecimalLongHashMap.this.removeAt(key);
                removed = true;
            }
        };
    }
}
