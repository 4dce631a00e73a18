// Stand-in for the decimal floating-point library that the code imports as deltix.dfp: only the
// members the maps and their tests call.
package deltix.dfp;

/**
 * A value is a long in the IEEE 754-2008 BID64 layout, plain form only: bit 63 the sign, bits
 * 62-53 the exponent biased by 398, bits 52-0 the coefficient.
 */
public class Decimal64Utils {
	private static final int BIAS = 398;
	private static final long COEFFICIENT_MASK = (1L << 53) - 1;

	/** Encodes mantissa x 10^-numberOfDigits. */
	public static long fromFixedPoint(long mantissa, int numberOfDigits) {
		long coefficient = Math.abs(mantissa);
		int exponent = BIAS - numberOfDigits;
		// Coefficients from 2^53 up to 10^16-1 are valid BID64 in its large-coefficient form, but
		// this stub throws on them.
		if ((coefficient & ~COEFFICIENT_MASK) != 0 || exponent < 0 || exponent > 767)
			throw new IllegalArgumentException("Out of the plain BID64 range: " + mantissa + "E-" + numberOfDigits);
		return (mantissa < 0 ? Long.MIN_VALUE : 0) | ((long) exponent << 53) | coefficient;
	}

	/** True when a and b encode the same number, e.g. 1.5 and 1.50. */
	public static boolean equals(long a, long b) {
		return canonical(a) == canonical(b);
	}

	public static int hashCode(long value) {
		return Long.hashCode(canonical(value));
	}

	// One encoding per number: trailing zeros moved from the coefficient into the exponent, and
	// every zero as +0 with exponent 0.
	private static long canonical(long value) {
		long coefficient = value & COEFFICIENT_MASK;
		if (coefficient == 0)
			return 0;
		long exponent = (value >>> 53) & 0x3FF;
		for (; coefficient % 10 == 0; coefficient /= 10)
			exponent++;
		return (value & Long.MIN_VALUE) | (exponent << 53) | coefficient;
	}
}
