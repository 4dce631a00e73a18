/*
 * Builds a char map keyed by decimal values with '?' as fallback, stores three entries, then
 * prints the size, two lookups and all values joined. 1.50 is 1.5 at scale 2; 4 is absent.
 */
import deltix.dfp.Decimal64;
import jallaria.containers.generated.DecimalCharPair;
import jallaria.containers.generated.DecimalToCharHashMap;

public class Example {
	public static void main(String[] args) {
		DecimalToCharHashMap grades = new DecimalToCharHashMap('?');
		grades.set(Decimal64.fromFixedPoint(15, 1), 'A'); // 1.5
		grades.set(Decimal64.fromFixedPoint(25, 1), 'B'); // 2.5
		grades.set(Decimal64.fromFixedPoint(3, 0), 'C'); // 3
		System.out.println("size: " + grades.size());
		System.out.println("1.50 -> " + grades.get(Decimal64.fromFixedPoint(150, 2)));
		System.out.println("4 -> " + grades.get(Decimal64.fromFixedPoint(4, 0)));
		String all = "";
		for (DecimalCharPair pair : grades)
			all += pair.getValue();
		System.out.println("values: " + all);
	}
}
