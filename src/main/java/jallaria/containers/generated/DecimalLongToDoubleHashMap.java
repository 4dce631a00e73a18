/*
 * Maps decimal keys held in longs to double values with chained hashing over parallel arrays,
 * hashing through Decimal64Utils.hashCode and comparing through Decimal64Utils.equals. first holds
 * each slot's head place, and next links places within a slot or, for free places, forms a free
 * list started at head. An insert pops head and puts the place at the front of its slot's chain,
 * and a removal unlinks it and pushes it back on the free list. A full table doubles through
 * rebuild, which reinserts every entry. Positions leave the map as packed long iterators (slot
 * low, place high) or as bare place indexes, and both change on rebuild.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalLongToDoubleHashMap implements Iterable<DecimalLongDoublePair>{
    /**
     * Packed iterator of the place locateOrReserve last created, or -1 after it found an existing
     * key; -1 unpacks to place -1, which never equals a chain index, so the reserved-place checks
     * in set, setAndGet and the removals then stay false.
     */
    long reserved_space = -1;
    public long getReservedSpace(){
        return reserved_space;
    }
    public static final int NO_ELEMENT = -1;

    /**
     * Indexed by place; a freed place keeps its old contents until an insert reuses it.
     */
    long[ ] keys;
    double[ ] values;
    /**
     * Integer.MIN_VALUE, marking the last place of a chain: negative, so chain loops stop on it,
     * but distinct from free-list links of the form -(place)-1.
     */
    private static final int NON_EMPTY_FLAG = 0x80000000;

    /**
     * Head place per slot, negative when the slot is empty: -1 initially, NON_EMPTY_FLAG once the
     * chain's final place has been removed.
     */
    int[ ] first;
    // <0 if no next element: NON_EMPTY_FLAG for the last element in a slot, -(next free place) - 1 for a free place.
    int[ ] next;
    /**
     * False from the moment locateOrReserve creates a place until that place is written or
     * removed, or the map is cleared; a second reservation throws meanwhile.
     */
    boolean alloced_place_was_filled = true;
    /**
     * Next free place; equals capacity once every place is taken, hence the doubling check before
     * each insert.
     */
    int head;
    int capacity;
    int count = 0;
    double defaultValue;

    /**
     * The remainder can be negative in Java, and abs folds it into 0..capacity-1: hash -13 with
     * capacity 8 gives -5, then slot 5. capacity has to be above zero for the remainder and for
     * doubling to grow it.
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
     * Never shrinks; a request at or below capacity does nothing.
     */
    public void setCapacity(int new_capacity){
        if(capacity >= new_capacity) return;
        rebuild(new_capacity);
    }

    // Start count - number of slots
    public DecimalLongToDoubleHashMap(int start_count, double default_value){
        defaultValue = default_value;
        keys = new long[start_count];
        values = new double[start_count];
        first = new int[start_count];
        next = new int[start_count];
        // Builds the free list 0 -> 1 -> 2 ..., storing place i+1 as -(i+1)-1 = -i-2 in next[i].
        for(int i=0;i<start_count;i++) next[i] = -i - 2;
        for(int i=0;i<start_count;i++) first[i] = -1;
        capacity = start_count;
    }

    public DecimalLongToDoubleHashMap(double default_value){
        this(8, default_value);
    }

    /**
     * The copied arrays keep old entries readable below old_capacity while set refills from place
     * 0; the k-th surviving entry lands at place k, never beyond its source index i, so nothing is
     * overwritten before being read.
     */
    void rebuild(int new_capacity){
        int old_capacity = capacity;
        int[ ] old_next = next;
        capacity = new_capacity;
        values = Arrays.copyOf(values, capacity);
        keys = Arrays.copyOf(keys, capacity);
        first = Arrays.copyOf(first, capacity);
        next = Arrays.copyOf(next, capacity);

        // Free list and slots start over for the new size; set recounts entries as they go back
        // in.
        for(int i=0;i<capacity;i++) next[i] = -i - 2;
        for(int i=0;i<capacity;i++) first[i] = -1;
        head = 0;
        count = 0;
        // Each slot is recomputed from the new capacity, so iterators and place indexes from
        // before the rebuild point into the old layout.
        for(int i=0;i<old_capacity;i++){
            // only occupied places are moved over
            if(old_next[i] >= 0 || old_next[i] == NON_EMPTY_FLAG)
                set(keys[i], values[i]);
        }
    }

    public void set(long key, double value){
        if(count == capacity){
            // Fires on any call into a full table, including a plain update: at count == capacity
            // head points one past the last place. Example: with 8 entries in 8 places, this call
            // first rebuilds to 16.
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                // A write to the reserved place fills it.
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
            // Pops the free list, whose link holds -(following free place)-1.
            head = -(next[head] + 1);

            // Puts the new place at the chain front; an empty slot's negative head becomes
            // NON_EMPTY_FLAG so the new last place is seen as occupied.
            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            count++;
        }
    }

    /**
     * Adds only a missing key; for a present key it changes nothing and returns false.
     */
    public boolean trySet(long key, double value){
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
     * Gives back the previous value, or defaultValue for a new key, so the result alone can't
     * separate a new key from a stored defaultValue.
     */
    public double setAndGet(long key, double value){
        if(count == capacity){
            rebuild(capacity << 1);
        }
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                if(i == getPlace(reserved_space))
                    alloced_place_was_filled = true;
                double oldValue = values[i];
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
     * Searches only the key's chain and yields defaultValue for a missing key; containsKey
     * separates that from a stored default.
     */
    public double get(long key){
        int hash = hashFunction(key);
        for(int i = first[hash]; i >= 0; i = next[i]){
            if(Decimal64Utils.equals(keys[i], key)){
                return values[i];
            }
        }
        return defaultValue;
    }

    /**
     * Unlinks the found place, via last_i (its predecessor) or via first when it heads the chain,
     * then returns it to the front of the free list for the next insert.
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
                // Must follow the unlink, which still reads next[i]; this line replaces it with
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
     * Unlinks like tryRemove; only link arrays change, so values[i] still holds the removed value.
     */
    public double remove(long key){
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
     * Keeps capacity and arrays and only resets links, at a cost linear in capacity.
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
        // Packs the hash in the low half and the place in the high half of the long.
        return hash | (((long)place) << 32);
    }
    /**
     * Arithmetic shift: NO_ELEMENT (-1) gives place -1.
     */
    private int getPlace(long iterator){
        return (int)(iterator >> 32);
    }
    /**
     * Masks the low half back out: for slot 3 and place 5, packed as 21474836483, this gives 3
     * while getPlace gives 5.
     */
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
        // One open reservation at a time; setValueAt, setKeyAt, set, setAndGet or removing that
        // place ends it.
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
            // Only the key is stored below; values[last] holds leftover data from the place's last
            // use until setValueAt is called.
            int last = head;
            head = -(next[head] + 1);

            next[last] = first[hash];
            if(next[last] < 0)
                next[last] = NON_EMPTY_FLAG;
            first[hash] = last;
            keys[last] = key;
            count++;
            alloced_place_was_filled = false;
            // Kept so the setters and removals can spot this place and end the reservation.
            reserved_space = getIterator(hash, last);
            return reserved_space;
        }
    }

    // returns iterator to the first element or -1 if table is empty
    public long getFirst(){
        // Walks slots in index order; within a slot the newest entry comes first, because inserts
        // go to the chain front.
        for(int i = 0; i < capacity; i++){
            if(first[i] >= 0) return getIterator(i, first[i]);
        }
        return NO_ELEMENT;
    }

    public long getNext(long iterator){
        int place = getPlace(iterator);
        int hash = getHash(iterator);
        // A negative link ends this chain, so the search moves to the next non-empty slot; a
        // non-negative one is followed within the chain.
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
     * Computes the following iterator first, since unlinking turns next[place] into a free-list
     * link that getNext can't follow.
     */
    public long removeAt(long iterator) throws NoSuchElementException{
        if(iterator == NO_ELEMENT) throw new NoSuchElementException("You try to delete element by incorrect iterator");
        if(iterator == reserved_space) alloced_place_was_filled = true;
        int last_i = -1;
        long nxt = getNext(iterator);
        int hash = getHash(iterator);
        int i = first[hash];
        int it_pos = getPlace(iterator);
        // Locates the place and its predecessor last_i; the loop halts at the chain's last place
        // as well, so the iterator has to name a place in slot hash.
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

    public double getValueAt(long iterator){
        int place = getPlace(iterator);
        return values[place];
    }

    /**
     * Writes through the packed place; matching reserved_space ends an open reservation.
     */
    public void setValueAt(long iterator, double value){
        if(iterator == reserved_space)
            alloced_place_was_filled = true;
        int place = getPlace(iterator);
        values[place] = value;
    }

    /**
     * The place keeps its chain, the one chosen by the old key's slot.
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
        // Scans places, not slots, returning a plain index; a link that is a chain index or
        // NON_EMPTY_FLAG means occupied, any other negative link means free.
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

    public double getValueByUnsafeIterator(int unsafeIterator){
        return values[unsafeIterator];
    }

    public boolean isEmpty(){
        return count == 0;
    }


    /**
     * key is the packed iterator of the entry last returned, -1 before the first next.
     */
    @Override
    public Iterator<DecimalLongDoublePair> iterator() {
        return new Iterator<DecimalLongDoublePair>(){
            long key = -1;
            // Set by remove(): key already holds the following position.
            boolean removed = false;
            @Override
            public boolean hasNext() {
                if(removed) return key >= 0;
                // Before the first next it checks that some entry exists; afterwards, that another
                // follows the current one.
                return key == -1 && DecimalLongToDoubleHashMap.this.getFirst() >= 0 || key >= 0 && DecimalLongToDoubleHashMap.this.getNext(key) >= 0;
            }

            @Override
            public DecimalLongDoublePair next() {
                if(removed)
                    removed = false;
                else if(key == -1)
                    key = getFirst();
                else
                    key = getNext(key);
                int place = getPlace(key);
                // The pair receives the key and value held now.
                return new DecimalLongDoublePair(keys[place], values[place]);
            }

            @Override
            public void remove() {
                // removeAt returns the following position, which becomes key; the freed place now
                // holds a free-list link that getNext can't follow, so next uses this stored
                // position as it is.
                key = DecimalLongToDoubleHashMap.this.removeAt(key);
                removed = true;
            }
        };
    }
}
