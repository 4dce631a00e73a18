/*
 * Holds a decimal key in its long encoding and a double value; iterating a
 * DecimalLongToDoubleHashMap yields these pairs.
 */
package jallaria.containers.generated;

public class DecimalLongDoublePair{
    private final long key;
    private final double value;

    public DecimalLongDoublePair(long key, double value){
        this.key = key;
        this.value = value;
    }

    public long getKey(){
        return key;
    }

    public double getValue(){
        return value;
    }
}
