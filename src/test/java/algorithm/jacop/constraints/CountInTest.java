/*
 * Exercises CountIn, which ties the number of variables taking a value in a given domain to a
 * count variable. Each test imposes it over a, b and c (each 0..3), either alone or as the
 * condition of an IfThen. It then fixes some values, runs consistency() and checks the pruning,
 * the consequence or the failure bookkeeping in the store.
 */
package algorithm.jacop.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import org.junit.Test;

public class CountInTest {

	private final Store store = new Store();
	private final Variable a = new Variable(store, "a", 0, 3);
	private final Variable b = new Variable(store, "b", 0, 3);
	private final Variable c = new Variable(store, "c", 0, 3);
	/**
	 * The counted values: 0 and 1; 2 and 3 are outside.
	 */
	private final IntervalDomain low = new IntervalDomain(0, 1);

	@Test
	public void onceTheCountIsReachedTheOthersStayOut() {
		// The count is fixed at 1 and a = 0 already uses it, so b and c must stay out of 0..1 and
		// drop to 2..3.
		store.impose(new CountIn(low, Arrays.asList(a, b, c), new Variable(store, 1, 1)));
		store.impose(new XeqC(a, 0));
		assertTrue(store.consistency());
		assertEquals(2, b.min());
		assertEquals(2, c.min());
	}

	@Test
	public void whenAllThatMayComeInAreNeededTheyAllComeIn() {
		// The count is fixed at 2, but a = 3 is out, so both b and c must come in and are cut to
		// 0..1.
		store.impose(new CountIn(low, Arrays.asList(a, b, c), new Variable(store, 2, 2)));
		store.impose(new XeqC(a, 3));
		assertTrue(store.consistency());
		assertEquals(1, b.max());
		assertEquals(1, c.max());
	}

	@Test
	public void asAConditionItImposesTheConsequence() {
		Variable x = new Variable(store, "x", 0, 9);
		// With a = 0 and b = 1 in and c = 3 out the count is exactly 2, so the condition holds and
		// x is set to 5.
		store.impose(new IfThen(new CountIn(low, Arrays.asList(a, b, c), new Variable(store, 2, 2)), new XeqC(x, 5)));
		store.impose(new XeqC(a, 0));
		store.impose(new XeqC(b, 1));
		store.impose(new XeqC(c, 3));
		assertTrue(store.consistency());
		assertEquals(5, x.value());
	}

	@Test
	public void whenTheConsequenceFailsTheConditionIsNegated() {
		// x ranges 0..4 and can never be 5, so the IfThen must keep the count from being 2.
		Variable x = new Variable(store, "x", 0, 4);
		store.impose(new IfThen(new CountIn(low, Arrays.asList(a, b, c), new Variable(store, 2, 2)), new XeqC(x, 5)));
		store.impose(new XeqC(a, 0));
		store.impose(new XeqC(b, 1));
		assertTrue(store.consistency());
		// Out of the low values c would leave the count at 2, so c goes in.
		assertEquals(1, c.max());
	}

	@Test
	public void aFailureNamesTheConstraintAndCountsAgainstIt() {
		// Two variables can give a count of at most 2, so a count fixed at 3 fails on the first
		// consistency().
		CountIn countIn = new CountIn(low, Arrays.asList(a, b), new Variable(store, 3, 3));
		store.impose(countIn);
		assertFalse(store.consistency());
		assertSame(countIn, store.failConstraint);
		assertEquals(1, countIn.getFailureRate());
		assertTrue(store.cupManagerConstraints.contains(countIn));
		// The constraint's arguments at positions 1 and 2 are expected among a, b and the variable
		// the store reports as failed.
		assertTrue(Arrays.asList(a, b, store.failVariable).containsAll(countIn.arguments().subList(1, 3)));
	}
}
