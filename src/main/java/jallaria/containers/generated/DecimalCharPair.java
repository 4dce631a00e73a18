/*
 * Holds one Decimal64 key and its char value in final fields; iterating a DecimalToCharHashMap
 * yields these pairs.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

public class DecimalCharPair
{
	private final Decimal64 key;
	private final char value;
	public DecimalCharPair(Decimal64 key,char value)
	{
		this.key=key;
		this.value=value;
	}
	public Decimal64 getKey()
	{
		return key;
	}
	public char getValue()
	{
		return value;
	}
}
