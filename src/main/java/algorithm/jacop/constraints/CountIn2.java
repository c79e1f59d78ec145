/*
 * Enforces that count equals the number of positions i where list1[i] takes a value in domain1 and
 * list2[i] takes a value in domain2. consistency sorts each pair into certain (both domains inside
 * their sets), possible (both only intersect) or excluded. It bounds count by the certain total
 * and by the certain plus possible total. When count reaches one of those bounds, it forces the
 * open pairs in or out. Pairing by index needs list2 to hold at least as many variables as list1.
 */
package algorithm.jacop.constraints;

import algorithm.jacop.core.Constants;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import java.util.ArrayList;

public class CountIn2 extends Constraint implements Constants {

	/**
	 * Shared by all instances; each constructor takes the next value as numberId, which id() uses
	 * when no explicit id is set.
	 */
	static int IdNumber = 1;

	static final short type = 50;

	Variable count;

	Variable list1[];
	Variable list2[];

	Domain domain1;
	/**
	 * Both complements are computed once at construction and are used to keep a pair out of the
	 * count.
	 */
	Domain complement1;
	Domain domain2;
	Domain complement2;

	public CountIn2( Domain domain1, Domain domain2, ArrayList<? extends Variable> variables1, ArrayList<? extends Variable> variables2, Variable counter ) {
		super();
		numberId = IdNumber++;
		this.domain1 = domain1;
		this.complement1 = domain1.complement();
		this.domain2 = domain2;
		this.complement2 = domain2.complement();
		count = counter;
		// Copies the lists into new arrays; the array constructor below keeps the caller's arrays,
		// so later changes to them are seen here.
		list1 = variables1.toArray( new Variable[variables1.size()] );
		list2 = variables2.toArray( new Variable[variables2.size()] );
		// count plus every variable in both lists, narrowed to short.
		numberArgs = (short) (list1.length + list2.length + 1);
	}

	public CountIn2( Domain domain1, Domain domain2, Variable[] variables1, Variable[] variables2, Variable counter ) {
		super();
		numberId = IdNumber++;
		this.domain1 = domain1;
		this.complement1 = domain1.complement();
		this.domain2 = domain2;
		this.complement2 = domain2.complement();
		count = counter;
		list1 = variables1;
		list2 = variables2;
		numberArgs = (short) (list1.length + list2.length + 1);
	}

	public String id() {
		if( id != null ) {
			return id;
		}
		else {
			return "count" + numberId;
		}
	}

	public short type() {
		return type;
	}

	/**
	 * Falls back to event code 2 unless consistencyPruningEvents holds an entry for this variable.
	 */
	public int getConsistencyPruningEvent( Variable var ) {
		if( consistencyPruningEvents != null ) {
			Integer possibleEvent = consistencyPruningEvents.get( var );
			if( possibleEvent != null ) {
				return possibleEvent.intValue();
			}
		}
		return 2;
	}

	public void impose( Store store ) {
		count.putConstraint( this );
		for( Variable V : list1 ) {
			V.putConstraint( this );
		}
		for( Variable V : list2 ) {
			V.putConstraint( this );
		}
		// Queues the constraint so its first consistency pass runs without waiting for a domain
		// change.
		store.addChanged( this );
		store.countConstraint();
	}

	public void consistency( Store store ) {

		// Repeats whole passes while a pass leaves store.newPropagation set again, so pruning done
		// here feeds back into the counts.
		while( store.newPropagation ) {
			store.newPropagation = false;

			int numberEq = 0;

			int numberMayBe = 0;

			for( int i = 0; i < list1.length; i++ ) {
				Variable v1 = list1[i];
				Variable v2 = list2[i];

				// A pair is possible only if both variables can still reach their sets, and
				// certain only if both lie wholly inside them; e.g. v1 in {1..3} with domain1
				// {2..5} is possible but not certain.
				if( v1.domain.isIntersecting( domain1 ) && v2.domain.isIntersecting( domain2 ) ) {
					if( domain1.contains( v1.domain ) && domain2.contains( v2.domain ) )
						numberEq++;
					else {
						numberMayBe++;
					}
				}
			}

			// With 2 certain and 3 possible pairs, count is narrowed to 2..5.
			count.domain.in( store.level, count, numberEq, numberEq + numberMayBe );

			// count bound test
			if( numberMayBe == count.min() - numberEq ) {
				for( int i = 0; i < list1.length; i++ ) {
					Variable v1 = list1[i];
					Variable v2 = list2[i];

					if( !v1.singleton() || !v2.singleton() ) {

						if( v1.domain.isIntersecting( domain1 ) && v2.domain.isIntersecting( domain2 ) ) {
							// Replace the domains with their intersections
							if( !v1.singleton() ) {
								v1.domain.in( store.level, v1, domain1 );
							}
							if( !v2.singleton() ) {
								v2.domain.in( store.level, v2, domain2 );
							}
						}
					}
				}
			}

			// count bound test
			else if( numberEq == count.max() ) {
				for( int i = 0; i < list1.length; i++ ) {
					Variable v1 = list1[i];
					Variable v2 = list2[i];

					if( !v1.singleton() || !v2.singleton() ) {

						// No further pair may be counted: when v2 already lies in domain2, the
						// pair can stay out only if v1 moves into complement1.
						if( v1.domain.isIntersecting( domain1 ) ) {
							// Replace v1 domain with its intersection with the complement.
							if( domain2.contains( v2.domain ) )
								v1.domain.in( store.level, v1, complement1 );
						}
						// Mirror step for v2: when v1 already lies in domain1, v2 is restricted to
						// complement2.
						if( v2.domain.isIntersecting( domain1 ) ) {
							// Replace v2 domain with its intersection with the complement.
							if( domain1.contains( v1.domain ) )
								v2.domain.in( store.level, v2, complement2 );
						}
					}
				}
			}
		}

	}

	public boolean satisfied() {

		int countAll = 0;

		// Only a fixed count can be checked; a pair that is possible but not certain makes the
		// result false at once.
		if( count.singleton() ) {

			for( int i = 0; i < list1.length; i++ ) {
				Variable v1 = list1[i];
				Variable v2 = list2[i];
				if( domain1.contains( v1.domain ) && domain2.contains( v2.domain ) )
					countAll++;
				else if( v1.domain.isIntersecting( domain1 ) && v2.domain.isIntersecting( domain2 ) )
					return false;
			}

			return (countAll == count.min());
		}

		return false;
	}

	public void queueVariable( int level, Variable V ) {
	}

	public void removeLevel( int level ) {
	}

	public ArrayList<Variable> arguments() {
		// Order is count, then list1, then list2.
		ArrayList<Variable> arguments = new ArrayList<Variable>( list1.length + list2.length + 1 );
		arguments.add( count );
		for( Variable v : list1 ) {
			arguments.add( v );
		}
		for( Variable v : list2 ) {
			arguments.add( v );
		}
		return arguments;
	}

	public void removeConstraint() {
		count.removeConstraint( this );
		for( Variable v : list1 ) {
			v.removeConstraint( this );
		}
		for( Variable v : list2 ) {
			v.removeConstraint( this );
		}
	}

	public String toString() {
		StringBuffer result = new StringBuffer( id() );
		result.append( " : count(" ).append( domain1 ).append( "+" ).append( domain2 ).append( ",[" );
		for( int i = 0; i < list1.length; i++ ) {
			result.append( list1[i] ).append( "+" ).append( list2[i] );
			if( i < list1.length - 1 ) {
				result.append( ", " );
			}
		}
		result.append( "], " ).append( count ).append( " )" );
		return result.toString();
	}

	public void increaseWeight() {
		// Weights change only when the inherited increaseWeight flag is on.
		if( increaseWeight ) {
			count.weight++;
			for( Variable v : list1 ) {
				v.weight++;
			}
			for( Variable v : list2 ) {
				v.weight++;
			}
		}
	}

}
