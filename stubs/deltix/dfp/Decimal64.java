// Stand-in for the decimal floating-point library that the code imports as deltix.dfp: only the
// members the maps and their tests call.
package deltix.dfp;

/** An immutable decimal number held as one BID64 long (see Decimal64Utils). */
public final class Decimal64 {
	private final long value;

	private Decimal64(long value) {
		this.value = value;
	}

	public static Decimal64 fromFixedPoint(long mantissa, int numberOfDigits) {
		return new Decimal64(Decimal64Utils.fromFixedPoint(mantissa, numberOfDigits));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Decimal64 && Decimal64Utils.equals(value, ((Decimal64) other).value);
	}

	@Override
	public int hashCode() {
		return Decimal64Utils.hashCode(value);
	}
}
