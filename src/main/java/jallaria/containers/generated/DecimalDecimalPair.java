/*
 * Holds a Decimal64 key and a Decimal64 value in final fields; iterating a DecimalToDecimalHashMap
 * yields these pairs.
 */
package jallaria.containers.generated;

import deltix.dfp.Decimal64;

public class DecimalDecimalPair {

	private final Decimal64 key;
	private final Decimal64 value;

	public DecimalDecimalPair(Decimal64 key, Decimal64 value) {
		this.key = key;
		this.value = value;
	}

	public Decimal64 getKey() {
		return key;
	}

	public Decimal64 getValue() {
		return value;
	}
}
