/*
 * Checks LodgingConstraintSolver.computeProposal. Each alternative gives a name, a key, how many
 * can be booked, how many persons one holds and its price. The proposal holds the counts per key,
 * the persons covered and the total price, and it is null when all that can be booked still holds
 * too few.
 */
package algorithm.lodging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class LodgingConstraintSolverTest {

	@Test
	public void takesTheCheapestBookingsThatCoverThePersons() {
		// 9 persons: three rooms of 4 cost 300, one dormitory of 10 costs 250, two rooms and a
		// bed 2 * 100 + 40 = 240 but cover only 9 (beds hold 1).
		LodgingConstraintSolver.Proposal p = LodgingConstraintSolver.computeProposal(9, Arrays.asList(
				new LodgingConstraintSolver.Alternative("Room", "room", 5, 4, 100),
				new LodgingConstraintSolver.Alternative("Dormitory", "dorm", 1, 10, 250),
				new LodgingConstraintSolver.Alternative("Bed", "bed", 3, 1, 40)));
		// 240 is below the dormitory's 250 and three rooms' 300.
		assertEquals(240, p.totalPrice);
		assertEquals(9, p.totalCount);
		assertEquals(2, (int) p.counts.get("room"));
		assertEquals(1, (int) p.counts.get("bed"));
		assertEquals(0, (int) p.counts.get("dorm"));
	}

	@Test
	public void fewerBookingsWinAtTheSamePrice() {
		// 4 persons: one room of 4 or two of 2 both cost 100.
		LodgingConstraintSolver.Proposal p = LodgingConstraintSolver.computeProposal(4, Arrays.asList(
				new LodgingConstraintSolver.Alternative("Double", "double", 2, 2, 50),
				new LodgingConstraintSolver.Alternative("Quad", "quad", 1, 4, 100)));
		assertEquals(100, p.totalPrice);
		// At the same price of 100 one quad is preferred to two doubles.
		assertEquals(1, (int) p.counts.get("quad"));
		assertEquals(0, (int) p.counts.get("double"));
	}

	@Test
	public void noProposalWhenTooFewAreAvailable() {
		// Two rooms of 4 hold only 8 of the 9 persons.
		assertNull(LodgingConstraintSolver.computeProposal(9,
				Arrays.asList(new LodgingConstraintSolver.Alternative("Room", "room", 2, 4, 100))));
	}
}
