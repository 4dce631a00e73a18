/*
 * Holds a decimal key in its long encoding and a long value; iterating a
 * DecimalLongToDecimalLongHashMap yields these pairs.
 */
package jallaria.containers.generated;

public class DecimalLongDecimalLongPair{
    private final long key;
    private final long value;

    public DecimalLongDecimalLongPair(long key, long value){
        this.key = key;
        this.value = value;
    }

    public long getKey(){
        return key;
    }

    public long getValue(){
        return value;
    }
}
