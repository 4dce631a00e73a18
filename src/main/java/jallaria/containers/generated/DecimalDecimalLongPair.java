/*
 * Holds one Decimal64 key and its long value in final fields; iterating a
 * DecimalToDecimalLongHashMap yields these pairs.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

public class DecimalDecimalLongPair {

	private final Decimal64 key;
	private final long value;

	public DecimalDecimalLongPair(Decimal64 key, long value) {
		this.key = key;
		this.value = value;
	}

	public Decimal64 getKey() {
		return key;
	}

	public long getValue() {
		return value;
	}
}
