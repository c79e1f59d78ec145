/*
 * Exercises ConflictSolver on random groups of integer pairs, using a conflict that clashes
 * whenever the first components differ. It prints the groups, solves twice, and prints the number
 * of token writes if the second run still moves anything. It then prints the groups again and
 * scrambles them with random swaps.
 */
package algorithm.conflict;

import common.Tuple;

import java.util.ArrayList;
import java.util.List;

public class ConflictSolverTest {
	public static class TestRelation implements Relation<Tuple<Integer, Integer>> {
		@Override
		public int compare(Tuple<Integer, Integer> adam,
				Tuple<Integer, Integer> eve) {
			// An absolute difference is never negative, so the solver's compare < 0 filter never
			// rejects a pair. better always returns false, so ties keep the first candidate found.
			return Math.abs(adam.getSecond() - eve.getSecond());
		}

		@Override
		public boolean better(Tuple<Integer, Integer> oldItem,
				Tuple<Integer, Integer> newItem) {
			return false;
		}
	}


	public static class TestConflict implements Conflict<Tuple<Integer, Integer>> {
		@Override
		public boolean hasConflict(Tuple<Integer, Integer> adam,
				Tuple<Integer, Integer> eve) {
			return adam.getFirst().intValue() != eve.getFirst().intValue();
		}
	}

	public static class TestConflict2 implements Conflict<Tuple<Integer, Integer>> {
		@Override
		public boolean hasConflict(Tuple<Integer, Integer> adam,
				Tuple<Integer, Integer> eve) {
			return adam.getSecond().intValue() == eve.getSecond().intValue();
		}
	}

	public static class TestConflictGroup extends ConflictGroup<Tuple<Integer, Integer>> {
		/**
		 * Static so that one counter spans all groups; main resets it around the second solve.
		 */
		public static int nrSwaps = 0;
		private List<Tuple<Integer, Integer>> children;

		public TestConflictGroup(List<Tuple<Integer, Integer>> children) {
			this.children = children;
		}

		@Override
		public List<Tuple<Integer, Integer>> getChildren() {
			return children;
		}

		@Override
		public Object getToken(Tuple<Integer, Integer> item) {
			// Tokens are list indexes, and setToken writes the item into that index and counts the
			// write.
			return children.indexOf(item);
		}

		@Override
		public void setToken(Object token, Tuple<Integer, Integer> item) {
			nrSwaps++;
			children.set((Integer)token, item);
		}
	}

	public static void main(String[] args) {
		List l = new ArrayList();
		l.add(new TestConflict());

		ConflictSolver<Tuple<Integer, Integer>> cS = new ConflictSolver<>(l);
		List<ConflictGroup<Tuple<Integer, Integer>>> groups = new ArrayList<>();

		// The bound is redrawn on every check, so the number of groups varies from 5 to 20. The
		// inner bound lies in [2,3), which gives three pairs unless random returns exactly zero;
		// each component is 0 to 9.
		for (int i = 0; i < Math.random()*15+5; i++) {
			List<Tuple<Integer, Integer>> children = new ArrayList<>();
			for (int j = 0; j < Math.random()*1+2; j++) {
				children.add(new Tuple(new Integer((int)(Math.random()*10)), new Integer(((int)(Math.random()*10)))));
			}

			groups.add(new TestConflictGroup(children));
		}

		for (int k = 0; k < 1; k++) {
			for (ConflictGroup<Tuple<Integer, Integer>> g: groups) {
				System.out.println(g.getChildren());
			}

			cS.solve(groups, new TestRelation());

			// A nonzero count printed below means the rerun on already solved groups still wrote
			// tokens.
			TestConflictGroup.nrSwaps = 0;

			System.currentTimeMillis();
			cS.solve(groups, new TestRelation());
			if (TestConflictGroup.nrSwaps != 0) System.out.println(TestConflictGroup.nrSwaps);
			TestConflictGroup.nrSwaps = 0;

			for (ConflictGroup<Tuple<Integer, Integer>> g: groups) {
				System.out.println(g.getChildren());
			}

			for (int i = 0; i < Math.random()*1000; i++) {
				ConflictGroup<Tuple<Integer, Integer>> group1 = groups.get((int)(Math.random()*groups.size()));
				ConflictGroup<Tuple<Integer, Integer>> group2 = groups.get((int)(Math.random()*groups.size()));

				Tuple<Integer, Integer> thing1 = group1.getChildren().get((int)(Math.random()*group1.getChildren().size()));
				Tuple<Integer, Integer> thing2 = group2.getChildren().get((int)(Math.random()*group2.getChildren().size()));

				group1.setToken(group1.getToken(thing1), thing2);
				group2.setToken(group2.getToken(thing2), thing1);
			}
		}
	}
}
