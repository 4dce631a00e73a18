/*
 * Holds one Decimal64 key and its byte value in final fields; iterating a DecimalToByteHashMap
 * yields these pairs.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

public class DecimalBytePair
{
	private final Decimal64 key;
	private final byte value;
	public DecimalBytePair(Decimal64 key,byte value)
	{
		this.key=key;
		this.value=value;
	}
	public Decimal64 getKey()
	{
		return key;
	}
	public byte getValue()
	{
		return value;
	}
}
