/*
 * Links a distance variable to two location variables through a lookup table. distance must lie
 * between the smallest and largest table entry over all location pairs still possible, each
 * shifted by a fixed offset. consistency enumerates every pair of location values and bounds
 * distance. Once one location is fixed, it also removes values of the other whose entry is too
 * large. impose registers the constraint on all three variables and queues it. Location values
 * must be valid row and column indices into the table.
 */
package algorithm.jacop.constraints;

import algorithm.jacop.core.Constants;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import org.jacop.core.ValueEnumeration;
import algorithm.jacop.core.Variable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Computes the distance between two locations.
 * Only works for discrete static grids, where the distance between any two locations is given by a lookup table.
 * The distance variable is bounded by the smallest and largest grid distance between the possible locations, plus a static distance.
 */
public class DistanceGrid extends PrimitiveConstraint implements Constants {

	static int IdNumber = 1;

	static final short type = 37;

	/**
	 * It specifies distance variable.
	 */
	Variable distance;

	/**
	 * It specifies the first location.
	 */
	Variable location1;

	/**
	 * It specifies the second location.
	 */
	Variable location2;

	/**
	 * Added to every table entry before it is compared with distance or written to it.
	 */
	private int staticDistance;

	/** It specifies distance grid */
	private int[][] distanceGrid;

	/**
	 * Set by removeLevel when it is called for firstConsistencyLevel (0 until consistency records
	 * a level); it makes the next consistency call repeat the restriction of location2.
	 */
	boolean firstConsistencyCheck = false;

	int firstConsistencyLevel;

	Hashtable<Variable, Integer> pruningEvents;

	/**
	 * It constructs a constraint linking the distance variable to the grid distance
	 * between the two locations, increased by the static distance.
	 */
	public DistanceGrid( Variable distance, Variable location1, Variable location2, int staticDistance,
			int[][] distanceGrid ) {

		numberId = IdNumber++;
		numberArgs = 3;
		this.distance = distance;
		this.location1 = location1;
		this.location2 = location2;
		this.staticDistance = staticDistance;
		// The table is stored by reference and indexed as distanceGrid[location1 value][location2
		// value].
		this.distanceGrid = distanceGrid;
	}

	public ArrayList<Variable> arguments() {
		ArrayList<Variable> Variables = new ArrayList<>( 3 );
		Variables.add( distance );
		Variables.add( location1 );
		Variables.add( location2 );
		return Variables;
	}

	public void removeLevel( int level ) {

		if( level == firstConsistencyLevel ) {

			firstConsistencyCheck = true;
		}

	}

	public void consistency( Store store ) {

		// Restricts location2 to non-negative values and records the current level, so this step
		// runs again only after that level is removed.
		if( firstConsistencyCheck ) {

			location2.domain.inMin( store.level, location2, 0 );

			firstConsistencyCheck = false;

			firstConsistencyLevel = store.level;
		}

		while( store.newPropagation ) {

			store.newPropagation = false;
			ValueEnumeration ve1 = location1.domain.valueEnumeration();

			// min and max collect the smallest and largest entry over all pairs; e.g. entries 4
			// and 9 with staticDistance 2 narrow distance to 6..11.
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;

			boolean l1Singleton = location1.singleton();
			boolean l2Singleton = location2.singleton();
			// Largest table entry still allowed; entries above it cannot meet distance's upper
			// bound.
			int distanceMax = distance.max() - staticDistance;
			List<Integer> excludel1 = new ArrayList<>();
			List<Integer> excludel2 = new ArrayList<>();

			while( ve1.hasMoreElements() ) {
				int i = ve1.nextElement();
				ValueEnumeration ve2 = location2.domain.valueEnumeration();

				while( ve2.hasMoreElements() ) {
					int j = ve2.nextElement();
					// This local shadows the distance field inside the inner loop.
					int distance = distanceGrid[i][j];
					if( distance < min ) {
						min = distance;
					}
					if( distance > max ) {
						max = distance;
					}
					// With location1 fixed, a location2 value whose entry exceeds the allowed
					// maximum can no longer be used; the next test is the same with the roles
					// swapped.
					if( l1Singleton && distance > distanceMax ) {
						excludel2.add( j );
					}
					if( l2Singleton && distance > distanceMax ) {
						excludel1.add( i );
					}
				}
			}

			// Removals are applied only after both enumerations finish, so no domain changes while
			// it is being enumerated.
			for( int i : excludel1 ) {
				location1.domain.inComplement( store.level, location1, i );
			}
			for( int i : excludel2 ) {
				location2.domain.inComplement( store.level, location2, i );
			}

			// Here distance is the field again, bounded by the full pair scan above.
			distance.domain.in( store.level, distance, staticDistance + min, staticDistance + max );
		}

	}

	@Override
	public int getNestedPruningEvent( Variable var, boolean mode ) {
		// mode true reads consistency events from pruningEvents with default 2; false reads
		// notConsistencyPruningEvents with default 0.
		if( mode ) {
			if( pruningEvents != null ) {
				Integer possibleEvent = pruningEvents.get( var );
				if( possibleEvent != null ) {
					return possibleEvent.intValue();
				}
			}
			return 2;
		}
		else {
			if( notConsistencyPruningEvents != null ) {
				Integer possibleEvent = notConsistencyPruningEvents.get( var );
				if( possibleEvent != null ) {
					return possibleEvent.intValue();
				}
			}
			return 0;
		}
	}

	public String id() {
		if( id != null ) {
			return id;
		}
		else {
			return "distance" + numberId;
		}
	}

	public void impose( Store store ) {

		// Each variable is registered with the event from getConsistencyPruningEvent, which is 2
		// unless pruningEvents holds an entry for it.
		distance.putModelConstraint( this, getConsistencyPruningEvent( distance ) );
		location1.putModelConstraint( this, getConsistencyPruningEvent( location1 ) );
		location2.putModelConstraint( this, getConsistencyPruningEvent( location2 ) );
		// Queues the constraint so its first consistency pass runs right away.
		store.addChanged( this );
		store.countConstraint();

	}

	public void queueVariable( int level, Variable V ) {
	}

	public void removeConstraint() {
		distance.removeConstraint( this );
		location1.removeConstraint( this );
		location2.removeConstraint( this );
	}

	public boolean satisfied() {

		Domain Xdom = Domain.of(distance.dom());
		Domain Ydom = Domain.of(location1.dom());
		Domain Zdom = Domain.of(location2.dom());

		return Xdom.singleton() && Ydom.singleton() && Zdom.singleton() ? Math.abs( Xdom.min() - Ydom.min() ) == Zdom
				.min() : false;
	}

	public String toString() {
		return id() + " : Distance(" + distance + ", " + location1 + ", " + location2 + " )";
	}

	public short type() {
		return type;
	}

	@Override
	public int getConsistencyPruningEvent( Variable var ) {
		if( pruningEvents != null ) {
			Integer possibleEvent = pruningEvents.get( var );
			if( possibleEvent != null ) {
				return possibleEvent.intValue();
			}
		}
		return 2;
	}

	@Override
	public int getNotConsistencyPruningEvent( Variable var ) {

		if( notConsistencyPruningEvents != null ) {
			Integer possibleEvent = notConsistencyPruningEvents.get( var );
			if( possibleEvent != null ) {
				return possibleEvent.intValue();
			}
		}
		return 0;
	}

	@Override
	public boolean notSatisfied() {
		Domain Xdom = Domain.of(distance.dom());
		Domain Ydom = Domain.of(location1.dom());
		Domain Zdom = Domain.of(location2.dom());

		return Xdom.singleton() && Ydom.singleton() && Zdom.singleton() ? Math.abs( Xdom.min() - Ydom.min() ) != Zdom
				.min() : false;
	}

	@Override
	public void notConsistency( Store store ) {

		while( store.newPropagation ) {
			store.newPropagation = false;

			if( distance.singleton() ) {
				if( location2.singleton() ) {

					location1.domain.inComplement( store.level, location1, distance.value() - location2.value() );

					location1.domain.inComplement( store.level, location1, distance.value() + location2.value() );
				}
				else {
					if( location1.singleton() ) {
						location2.domain
								.inComplement( store.level, location2, distance.value() - location1.value() );
						location2.domain.inComplement( store.level, location2, location1.value() - distance.value() );
					}
				}
			}
			else {
				if( location2.singleton() && location1.singleton() ) {

					distance.domain.inComplement( store.level, distance, location1.value() - location2.value() );
					distance.domain.inComplement( store.level, distance, location1.value() + location2.value() );
				}
			}
		}

	}

	@Override
	public void increaseWeight() {
		// Weights change only when the inherited increaseWeight flag is on.
		if( increaseWeight ) {
			distance.weight++;
			location1.weight++;
			location2.weight++;
		}
	}
}
