/*
 * Checks how the store reports a failed consistency check (the constraint, a variable and the
 * constraint's id in its text), and that a variable built from a domain leaves that domain
 * untouched.
 */
package algorithm.jacop.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import algorithm.jacop.constraints.Distance;
import algorithm.jacop.constraints.XeqC;

import org.junit.Test;

public class StoreTest {

	@Test
	public void aFailedCheckNamesTheConstraintAndItsVariableWithTheSmallestDomain() {
		Store store = new Store();
		Variable x = new Variable(store, "x", 0, 10);
		Variable y = new Variable(store, "y", 0, 2);
		Variable d = new Variable(store, "d", 5, 6);
		store.impose(new XeqC(y, 1));
		store.impose(new XeqC(x, 3));
		assertTrue(store.consistency());
		Distance distance = new Distance(x, y, d);
		// The id is set so that the failed constraint's toString begins with it.
		distance.id = "farApart";
		store.impose(distance);
		// x and y are already fixed at 3 and 1, two apart, while d allows only 5 or 6, so this
		// check fails.
		assertFalse(store.consistency());
		assertSame(distance, store.failConstraint);
		// x and y are both single values, smaller than d's two values, so either one may be named.
		assertTrue(store.failVariable == x || store.failVariable == y);
		assertTrue(store.failConstraint.toString().startsWith("farApart"));
	}

	@Test
	public void aVariableDoesNotChangeTheDomainItWasMadeFrom() {
		Store store = new Store();
		Domain days = new IntervalDomain(0, 9);
		Variable x = new Variable(store, "x", days);
		store.impose(new XeqC(x, 4));
		assertTrue(store.consistency());
		assertTrue(x.singleton());
		// days keeps its 10 values 0..9 although x, made from it, was cut to 4.
		assertTrue(days.getSize() == 10);
	}
}
