/*
 * Maps Decimal64 keys to byte values using separate chaining held in parallel arrays. first gives
 * each bucket's front slot, and next either links a slot to the following one in its bucket or,
 * for a free slot, chains it into a free list whose top is head. Inserts pop head and put the slot
 * at the front of the key's bucket. When every slot is used, inserts first double capacity through
 * rebuild. Positions are handed out as long iterators packing bucket and slot; getFirst and
 * getNext walk them bucket by bucket, and removeAt and the At accessors act on them.
 * locateOrReserve opens one slot at a time, and that slot's value must be written, or the slot
 * removed, before another can be reserved.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DecimalToByteHashMap implements Iterable<DecimalBytePair>{
	public static final int NO_ELEMENT=-1;
	/**
	 * Equal to Integer.MIN_VALUE, so it is negative and stops chain walks that run while
	 * current>=0. Free-slot links (-i-2 or -prehead-1) never reach this value.
	 */
	private static final int NON_EMPTY_FLAG = 0x80000000;
	byte defaultValue;

	Decimal64[] keys;

	byte[] values;
	/**
	 * first[b] is the slot at the front of bucket b, or a negative value when the bucket is empty.
	 */
	int[] first;
	// For used slots: next slot in the bucket chain, or NON_EMPTY_FLAG at the chain end.
	// For free slots: -(next free slot)-1.
	int[] next;
	/**
	 * False from the moment locateOrReserve creates a slot until that slot is written or removed.
	 */
	boolean allocedPlaceWasFilled=true;
	/**
	 * Index of the next free slot; when count equals capacity it equals capacity, so inserts
	 * rebuild before using it.
	 */
	int head;
	int capacity;
	int count=0;
	/**
	 * Iterator of the latest reservation; -1 when locateOrReserve found an existing key.
	 */
	long reservedSpace=-1;
	public long getReservedSpace() {
		return reservedSpace;
	}
	int hashFunction(Decimal64 value)
	{
		// Worked: hashCode -13 with capacity 8 gives -13%8 = -5, and abs turns that into bucket 5,
		// so results lie in 0..capacity-1. A capacity of zero makes % throw ArithmeticException.
		return Math.abs(value.hashCode()%capacity);
	}
	public int size() {
		return count;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public void setCapacity(int newCapacity) {
		if(capacity>=newCapacity)
			return;
		rebuild(newCapacity);
	}

	public DecimalToByteHashMap(int startCapacity,byte defaultValue)
	{
		this.defaultValue=defaultValue;
		keys=new Decimal64[startCapacity];
		values=new byte[startCapacity];
		first=new int[startCapacity];
		next=new int[startCapacity];
		for(int i=0;i<startCapacity;i++)
		{
			// Free slot i links to i+1, encoded as -(i+1)-1 = -i-2, so with head 0 the free list
			// runs 0,1,2,... and the last slot points at capacity.
			next[i]=-i-2;
		}
		for(int i=0;i<startCapacity;i++)
		{
			first[i]=-1;
		}
		capacity=startCapacity;							
	}
	public DecimalToByteHashMap(byte defaultValue)
	{
		this(8,defaultValue);
	}
	void rebuild(int newCapacity)
	{
		int oldCapacity=capacity;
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
		// Arrays.copyOf kept the old entries at their old indices. set takes slots from 0 upward,
		// so at step i it writes a slot no higher than i that has already been read. newCapacity
		// exceeds the entry count, so set never rebuilds again here.
		for(int i=0;i<oldCapacity;i++)
		{
			if(oldNext[i]>=0||oldNext[i]==NON_EMPTY_FLAG)
				set(keys[i],values[i]);
		}

	}

	public void set(Decimal64 key,byte value)
	{
		// Doubling, for example from 8 to 16, re-inserts every entry into new slots, so iterators
		// taken earlier no longer match.
		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				// Writing the reserved slot completes the reservation and lets locateOrReserve
				// open another.
				if(current==getPlace(reservedSpace))
					allocedPlaceWasFilled=true;
				values[current]=value;
				return;
			}
		}
		current=head;
		keys[current]=key;
		values[current]=value;
		// Pops the free list. In a fresh map slot 0 holds -2, so head becomes -(-2+1)=1.
		head=-(next[current]+1);
		next[current]=first[hash];
		// A new chain end is stored as NON_EMPTY_FLAG rather than -1 so it cannot be confused
		// with a free-list link when slots are scanned.
		if(next[current]<0)
			next[current]=NON_EMPTY_FLAG;
		first[hash]=current;

		count++;
	}

	public boolean trySet(Decimal64 key,byte value)
	{
		if(count==capacity)
			rebuild(capacity<<1);
		int hash=hashFunction(key);
		int current;
		for(current=first[hash];current>=0;current=next[current])
		{
			if(keys[current].equals(key))
			{
				// An existing value is left unchanged.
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
	public byte setAndGet(Decimal64 key,byte value)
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
				byte oldValue=values[current];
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
		// A new key returns defaultValue, which can't be told apart from an old value equal to it.
		return defaultValue;
	}

	public byte get(Decimal64 key)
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
		// Missing keys read as defaultValue, so get alone can't tell absent from stored-default;
		// use containsKey.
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
				// The freed slot becomes the free-list top, linked to the old head as -prehead-1.
				// For example, freeing slot 3 while head is 5 stores -6, and the next insert
				// reuses slot 3.
				int prehead=head;
				head=current;
				if(current==first[hash])
				{
					// At a chain end this copies NON_EMPTY_FLAG into first, which is negative and
					// so reads as an empty bucket.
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

	public byte remove(Decimal64 key)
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
				// Unlinking rewrites only next, so the removed value is still readable.
				return values[current];
			}
			previous=current;
		}
		return defaultValue;
	}

	public void clear() {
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
		// hash is non-negative, so the OR doesn't sign-extend into the slot bits. Bucket 3, slot 5
		// gives 5*2^32+3, and every iterator stays ≥0, apart from NO_ELEMENT.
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

		// Only the key is written; values[current] keeps whatever it held until the caller fills
		// it.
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
		// A negative link marks the chain end, so the walk moves to the next non-empty bucket
		// after hash. Otherwise it follows the chain.
		if(next[place]<0)
		{
			hash++;
			for(;hash<capacity;hash++)
				if(first[hash]>=0)
					break;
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
		// The following position is computed first because unlinking overwrites next[place] with a
		// free-list link.
		long nxt=getNext(iterator);
		int hash=getHash(iterator);
		int current=first[hash];
		int itPlace=getPlace(iterator);
		// Walks from the bucket front towards the iterator's slot, keeping its predecessor; it
		// stops at the chain end if that slot isn't reached.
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
	public byte getValueAt(long iterator) 
	{
		int place=getPlace(iterator);		
		return values[place];
	}
	public void setValueAt(long iterator,byte value)
	{		int place=getPlace(iterator);
		if(iterator==reservedSpace)
			allocedPlaceWasFilled=true;
	values[place]=value;
	}

	public void setKeyAt(long iterator,Decimal64 value)
	{		
		if(iterator==reservedSpace)
			allocedPlaceWasFilled=true;
		int place=getPlace(iterator);
	keys[place]=value;
	}

	/**
	 * Scans slot indices rather than buckets, so entries come back in slot order. Occupied slots
	 * are those whose link is non-negative or NON_EMPTY_FLAG.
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
	public byte getValueByUnsafeIterator(int unsafeIterator)
	{
		return values[unsafeIterator];
	}
	public boolean isEmpty() 
	{
		return count==0;
	}
	@Override
	public Iterator<DecimalBytePair> iterator() {
		return new Iterator<DecimalBytePair>() {
			// -1 until next() is first called; after that it holds a packed iterator.
			long key=-1;
			// Set by remove(): key already holds the following position.
			boolean removed=false;
			@Override
			public boolean hasNext() {
				if(removed)
					return key>=0;
				if((key==-1&&getFirst()>=0)||((key>=0)&&getNext(key)>=0))
					return true;
				return false;
			}

			@Override
			public DecimalBytePair next() {
				if(removed)
					removed=false;
				else if(key==-1)
					key=getFirst();
				else
					key=getNext(key);
				// next() doesn't check hasNext. Past the end key is -1, getPlace gives -1, and the
				// array read throws ArrayIndexOutOfBoundsException.
				int place=getPlace(key);

				return new DecimalBytePair(keys[place],values[place]);

			}

			@Override
			public void remove() {
				// removeAt returns the position after the removed entry, and next() then returns
				// that entry without advancing.
				key=removeAt(key);
				removed=true;
			}
		};
	}
}
