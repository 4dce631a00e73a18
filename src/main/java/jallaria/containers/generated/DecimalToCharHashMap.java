/*
 * Maps Decimal64 keys to char values, storing bucket chains and a free list of slots in parallel
 * int arrays alongside the key and value arrays. A key hashes to a bucket, and each operation
 * walks that bucket's chain comparing keys with equals. New entries take the free-list top, and
 * removals push their slot back. Filling every slot doubles capacity by re-inserting all entries.
 * Long iterators combine bucket and slot for walking with getFirst and getNext, removing through
 * removeAt, and reading or writing in place, while the unsafe methods scan raw slot indices. A
 * lookup that misses returns defaultValue.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalToCharHashMap implements Iterable<DecimalCharPair>{
	public static final int NO_ELEMENT=-1;
	/**
	 * Used as the chain-end marker; being Integer.MIN_VALUE, it stays negative yet differs from
	 * every encoded free link.
	 */
	private static final int NON_EMPTY_FLAG = 0x80000000;
	char defaultValue;

	Decimal64[] keys;

	char[] values;
	/**
	 * Bucket front slots; any negative value means the bucket holds nothing.
	 */
	int[] first;
	// For used slots: next slot in the bucket chain, or NON_EMPTY_FLAG at the chain end.
	// For free slots: -(next free slot)-1.
	int[] next;
	/**
	 * Guards locateOrReserve: only one reserved slot may wait for its value at a time.
	 */
	boolean allocedPlaceWasFilled=true;
	/**
	 * Top of the free list. Popping reads the slot's link, and pushing stores -(old head)-1 in the
	 * freed slot.
	 */
	int head;
	int capacity;
	int count=0;
	/**
	 * Packed iterator of the open reservation, compared against iterators and slots to detect when
	 * it gets filled.
	 */
	long reservedSpace=-1;
	public long getReservedSpace() {
		return reservedSpace;
	}
	int hashFunction(Decimal64 value)
	{
		// The remainder can be negative, and abs maps it into 0..capacity-1. For example, -21%8 =
		// -5 gives bucket 5.
		return Math.abs(value.hashCode()%capacity);
	}
	public int size() {
		return count;
	}

	public int getCapacity()
	{
		return capacity;
	}

	/**
	 * Requests at or below the current capacity change nothing; larger ones re-insert every entry.
	 */
	public void setCapacity(int newCapacity) {
		if(capacity>=newCapacity)
			return;
		rebuild(newCapacity);
	}

	public DecimalToCharHashMap(int startCapacity,char defaultValue)
	{
		this.defaultValue=defaultValue;
		keys=new Decimal64[startCapacity];
		values=new char[startCapacity];
		first=new int[startCapacity];
		next=new int[startCapacity];
		for(int i=0;i<startCapacity;i++)
		{
			// Each free slot i is encoded to point at slot i+1, for example slot 0 stores -2, so
			// inserts fill slots 0,1,2 in order.
			next[i]=-i-2;
		}
		for(int i=0;i<startCapacity;i++)
		{
			first[i]=-1;
		}
		capacity=startCapacity;							
	}
	public DecimalToCharHashMap(char defaultValue)
	{
		this(8,defaultValue);
	}
	void rebuild(int newCapacity)
	{
		int oldCapacity=capacity;
		// The new next array is rewritten below, so the old links are kept here to tell occupied
		// slots from free ones.
		int[] oldNext=next;
		capacity=newCapacity;
		values = Arrays.copyOf(values, capacity);
		keys=Arrays.copyOf(keys, capacity);
		first=Arrays.copyOf(first, capacity);
		next=Arrays.copyOf(next, capacity);
		for(int i=0;i<capacity;i++)
		{
			next[i]=-i-2;
		}
		for(int i=0;i<capacity;i++)
		{
			first[i]=-1;
		}
		head=0;
		count=0;
		// Keys and values are reread from the copied arrays at their old indices; only slots with
		// next >= 0 or NON_EMPTY_FLAG are occupied.
		for(int i=0;i<oldCapacity;i++)
		{
			if(oldNext[i]>=0||oldNext[i]==NON_EMPTY_FLAG)
				set(keys[i],values[i]);
		}

	}

	public void set(Decimal64 key,char value)
	{
		// When every slot is taken, head equals capacity and can't be used, so the table doubles
		// before inserting.
		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				// Updating the reserved slot's value fills the open reservation.
				if(current==getPlace(reservedSpace))
					allocedPlaceWasFilled=true;
				values[current]=value;
				return;
			}
		}
		current=head;
		keys[current]=key;
		values[current]=value;
		// With slot k free, next[k] is -(k+1)-1, and this recovers k+1 as the new free-list top.
		head=-(next[current]+1);
		next[current]=first[hash];
		// Chain end is NON_EMPTY_FLAG so it stays distinct from encoded free-list links.
		if(next[current]<0)
			next[current]=NON_EMPTY_FLAG;
		first[hash]=current;

		count++;
	}

	public boolean trySet(Decimal64 key,char value)
	{
		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				// Returns false without touching the stored value.
				return false;
			}
		}
		current=head;
		keys[current]=key;
		values[current]=value;
		head=-(next[current]+1);
		next[current]=first[hash];
		if(next[current]<0)
			next[current]=NON_EMPTY_FLAG;
		first[hash]=current;
		count++;

		return true;
	}
	public char setAndGet(Decimal64 key,char value)
	{
		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;

		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				if(current==getPlace(reservedSpace))
					allocedPlaceWasFilled=true;
				char oldValue=values[current];
				values[current]=value;
				return oldValue;
			}
		}
		current=head;
		keys[current]=key;
		values[current]=value;
		head=-(next[current]+1);
		next[current]=first[hash];
		if(next[current]<0)
			next[current]=NON_EMPTY_FLAG;
		first[hash]=current;
		count++;
		// New key: reports defaultValue as the previous value.
		return defaultValue;
	}

	public char get(Decimal64 key)
	{
		int hash=hashFunction(key);
		int current;

		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				return values[current];
			}
		}
		// A missing key returns defaultValue.
		return defaultValue;
	}
	public boolean tryRemove(Decimal64 key)
	{
		int hash=hashFunction(key);
		int previous=-1;
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				if(current==getPlace(reservedSpace))
					allocedPlaceWasFilled=true;
				// Pushes the removed slot onto the free list. If head was 5 and slot 3 is removed,
				// next[3] becomes -6 and head becomes 3.
				int prehead=head;
				head=current;
				if(current==first[hash])
				{
					// Removing a bucket's only entry stores NON_EMPTY_FLAG in first, which every
					// first>=0 test treats as empty.
					first[hash]=next[current];	
				}
				else
				{
					next[previous]=next[current];
				}
				next[head]=-prehead-1;
				count--;
				return true;
			}
			previous=current;
		}
		return false;
	}

	public char remove(Decimal64 key)
	{
		int hash=hashFunction(key);
		int previous=-1;
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				if(current==getPlace(reservedSpace))
					allocedPlaceWasFilled=true;
				int prehead=head;
				head=current;
				if(current==first[hash])
				{
					first[hash]=next[current];	
				}
				else
				{
					next[previous]=next[current];
				}
				next[head]=-prehead-1;
				count--;
				// Only the links changed, so the old value is still in the array to return.
				return values[current];
			}
			previous=current;
		}
		return defaultValue;
	}

	public void clear() {
		// Only the link arrays and counters are reset; the key and value arrays keep their
		// contents until overwritten.
		count=0;
		allocedPlaceWasFilled=true;
		head=0;
		for(int i=0;i<next.length;i++)
		{
			next[i]=-i-2;
		}
		for(int i=0;i<first.length;i++)
		{
			first[i]=-1;
		}
	}


	// An iterator packs the slot index into the high 32 bits and the bucket into the low 32 bits.
	private long getIterator(int hash,int place) 
	{
		// The slot goes into the high 32 bits and the non-negative bucket into the low bits, so
		// bucket 2, slot 7 becomes 7*2^32+2. A real iterator is therefore never -1.
		return hash|((long)place<<32);
	}
	private int getPlace(long iterator)
	{
		return (int)(iterator>>32);
	}
	private int getHash(long iterator)
	{
		return (int)(iterator&0xFFFFffffL);
	}

	public boolean containsKey(Decimal64 key)
	{
		return locate(key)!=NO_ELEMENT;
	}
	/**
	 * Returns NO_ELEMENT when the key is absent; the iterator returned otherwise feeds getKeyAt,
	 * getValueAt, setValueAt and removeAt.
	 */
	public long locate(Decimal64 key) 
	{
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				return getIterator(hash,current);
			}
		}
		return NO_ELEMENT;
	}

	public long locateOrReserve(Decimal64 key) 
	{
		// Throws while an earlier reservation's value is still unwritten.
		if(!allocedPlaceWasFilled)
			throw new RuntimeException("You try to allocate new empty space before filling old empty space");

		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				reservedSpace=-1L;
				return getIterator(hash,current);
			}
		}

		// Links the slot into the bucket and stores the key but not the value; setValueAt (or set
		// with the same key) must fill it.
		current=head;
		head=-(next[current]+1);
		next[current]=first[hash];
		if(next[current]<0)
			next[current]=NON_EMPTY_FLAG;
		first[hash]=current;
		keys[current]=key;
		count++;
		allocedPlaceWasFilled=false;
		reservedSpace=getIterator(hash, current);
		return reservedSpace;
	}

	/**
	 * The first entry is the front of the lowest-numbered non-empty bucket, or NO_ELEMENT when all
	 * are empty.
	 */
	public long getFirst() 
	{
		int i;
		for(i=0;i<capacity;i++)
		{
			if(first[i]>=0)
				return getIterator(i,first[i]);
		}
		return NO_ELEMENT;
	}
	public long getNext(long iterator)
	{

		int place=getPlace(iterator);
		int hash=getHash(iterator);
		// A chain end is negative, so the walk continues with the next bucket that has an entry.
		if(next[place]<0)
		{
			hash++;
			for(;hash<capacity;hash++)
				if(first[hash]>=0)
					break;
			// No bucket after this one has entries, so the walk is finished.
			if(hash==capacity)
				return NO_ELEMENT;
				return getIterator(hash, first[hash]);
		}

			return getIterator(hash, next[place]);
	}

	public long removeAt(long iterator) throws NoSuchElementException {
		if(iterator==NO_ELEMENT)
			throw new NoSuchElementException("You try to delete element by incorrect iterator");
		if(iterator==reservedSpace)
			allocedPlaceWasFilled=true;
		int previous=-1;
		// Taken before the slot's link is overwritten by the free-list push.
		long nxt=getNext(iterator);
		int hash=getHash(iterator);
		int current=first[hash];
		int itPlace=getPlace(iterator);
		// Advances from the bucket front, remembering the predecessor so the slot can be unlinked
		// from its chain.
		while(!(next[current]<0||current==itPlace))
		{
			previous=current;
			current=next[current];
		}
		int prehead=head;
		head=current;
		if(itPlace==first[hash])
		{
			first[hash]=next[current];	
		}
		else
		{
			next[previous]=next[current];
		}
		next[current]=-prehead-1;
		count--;	
		return nxt;

	}

	public Decimal64 getKeyAt(long iterator) 
	{
		int place=getPlace(iterator);		
		return keys[place];
	}
	public char getValueAt(long iterator) 
	{
		int place=getPlace(iterator);		
		return values[place];
	}
	public void setValueAt(long iterator,char value)
	{		int place=getPlace(iterator);
		// Writing through the reservation's own iterator completes it.
		if(iterator==reservedSpace)
			allocedPlaceWasFilled=true;
	values[place]=value;
	}

	public void setKeyAt(long iterator,Decimal64 value)
	{		
		// Replacing the key of the reserved slot also counts as filling it. The bucket isn't
		// recomputed for the new key.
		if(iterator==reservedSpace)
			allocedPlaceWasFilled=true;
		int place=getPlace(iterator);
	keys[place]=value;
	}

	/**
	 * Linear scan over slots; a result can be passed to getUnsafeNext or to the ByUnsafeIterator
	 * accessors. Empty maps give NO_ELEMENT.
	 */
	public int getUnsafeFirst()
	{
		int i;
		for(i=0;i<keys.length;i++)
		{
			if(next[i]>=0||next[i]==NON_EMPTY_FLAG)
				return i;
		}
		return NO_ELEMENT;
	}
	public int getUnsafeNext(int unsafeIterator)
	{
		int i;
		for(i=unsafeIterator+1;i<keys.length;i++)
		{
			if(next[i]>=0||next[i]==NON_EMPTY_FLAG)
				return i;
		}
		return NO_ELEMENT;		
	}
	public Decimal64 getKeyByUnsafeIterator(int unsafeIterator)
	{
		return keys[unsafeIterator];
	}
	public char getValueByUnsafeIterator(int unsafeIterator)
	{
		return values[unsafeIterator];
	}
	public boolean isEmpty() 
	{
		return count==0;
	}
	@Override
	public Iterator<DecimalCharPair> iterator() {
		return new Iterator<DecimalCharPair>() {
			// Holds -1 before the first call to next(), then the packed iterator of the last
			// returned entry.
			long key=-1;
			// Set by remove(): key already holds the following position.
			boolean removed=false;
			@Override
			public boolean hasNext() {
				// After remove() the key already points at the following entry, or at -1 when none
				// is left.
				if(removed)
					return key>=0;
				if((key==-1&&getFirst()>=0)||((key>=0)&&getNext(key)>=0))
					return true;
				return false;
			}

			@Override
			public DecimalCharPair next() {
				if(removed)
					removed=false;
				else if(key==-1)
					key=getFirst();
				else
					key=getNext(key);
				// With no element left, key is -1 and getPlace(-1) gives -1, so the array read
				// throws.
				int place=getPlace(key);

				return new DecimalCharPair(keys[place],values[place]);

			}

			@Override
			public void remove() {
				// The removed entry's successor becomes the current position, so the next call to
				// next() doesn't skip anything.
				key=removeAt(key);
				removed=true;
			}
		};
	}
}
