/*
 * Checks that AnySameDayLocation keeps all matches of one day at a single location. Each test gets
 * fresh fields, since JUnit makes a new instance per test method: one store and two days of slots
 * (0..3 and 4..7). constraint() then fills the location map and builds the constraint over the
 * given variables. The test imposes it and runs consistency(), which either prunes the other
 * variables or fails.
 */
package algorithm.jacop.constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import modules.common.iface.Location;
import modules.schedule.iface.Arena;

import org.junit.Test;

public class AnySameDayLocationTest {

	// Two days of four arena slots; location 1 holds the first two arenas of each day, location 2
	// the last two.
	private final Store store = new Store();
	private final Map<Location, Domain> locations = new LinkedHashMap<Location, Domain>();
	private final Domain day1 = new IntervalDomain(0, 3);
	private final Domain day2 = new IntervalDomain(4, 7);

	/**
	 * Location stub whose equals is identity and whose hashCode is the identity hash, so each call
	 * gives a distinct map key; every other method answers null.
	 */
	private static Location location() {
		return (Location) Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[] { Location.class },
				(proxy, method, args) -> method.getName().equals("hashCode") ? System.identityHashCode(proxy)
						: method.getName().equals("equals") ? proxy == args[0] : null);
	}

	/**
	 * Location 1 gets slots 0..1 and 4..5, location 2 gets 2..3 and 6..7, kept in insertion order
	 * by the LinkedHashMap; the arena map is left empty.
	 */
	private AnySameDayLocation constraint(Variable... variables) {
		Domain l1 = new IntervalDomain(0, 1);
		l1.addDom(4, 5);
		Domain l2 = new IntervalDomain(2, 3);
		l2.addDom(6, 7);
		locations.put(location(), l1);
		locations.put(location(), l2);
		return new AnySameDayLocation(Arrays.asList(day1, day2), Arrays.asList(variables), new HashMap<Integer, Arena>(), locations);
	}

	@Test
	public void aMatchOnADayKeepsTheOthersOfThatDayAtItsLocation() {
		Variable first = new Variable(store, "first", 1, 1);
		Variable second = new Variable(store, "second", 0, 7);
		// first is fixed at slot 1, which is day 1 at location 1, so second loses its day-1 slots
		// of location 2 (2..3) but keeps all of day 2.
		store.impose(constraint(first, second));
		assertTrue(store.consistency());
		assertEquals("{0..1, 4..7}", second.dom().toString());
	}

	@Test
	public void twoMatchesOfADayAtDifferentLocationsFail() {
		// Slot 1 is location 1 and slot 3 is location 2, both on day 1, so no location serves both
		// matches.
		store.impose(constraint(new Variable(store, "first", 1, 1), new Variable(store, "second", 3, 3)));
		assertFalse(store.consistency());
	}
}
