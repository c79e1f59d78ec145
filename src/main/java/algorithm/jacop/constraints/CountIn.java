/*
 * Keeps counter within the number of listed variables whose value lies in domain, doing its own
 * propagation; since make() stays null, the store sees it through a Bridge. counts() splits the
 * variables into certainly in and still undecided, and every check below works from those two
 * numbers.
 */
package algorithm.jacop.constraints;

import algorithm.jacop.core.Constants;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import common.ProgressListener;
import common.T;

import java.util.ArrayList;
import java.util.List;

import org.jacop.core.IntDomain;

/**
 * Makes count equal the number of variables whose value lies in domain. It can also be negated,
 * so that it may stand as the condition of an IfThen.
 */
public class CountIn extends PrimitiveConstraint implements Constants, CupManagerConstraint {

	/**
	 * Shared by all instances, so each new constraint gets the next number for its default id.
	 */
	static int IdNumber = 1;

	Variable count;

	Variable list[];

	IntDomain domain;
	IntDomain complement;

	private int failureRate;

	public CountIn( IntDomain domain, List<? extends Variable> variables, Variable counter ) {
		numberId = IdNumber++;
		this.domain = domain;
		this.complement = domain.complement();
		count = counter;
		list = variables.toArray( new Variable[variables.size()] );
		numberArgs = (short) (list.length + 1);
	}

	@Override
	public String id() {
		if( id != null ) {
			return id;
		}
		return "countIn" + numberId;
	}

	@Override
	public void impose( Store store ) {
		// Registers with the counter and every variable for any domain change, then adds itself to
		// the store's changed set.
		count.putModelConstraint( this, ANY );
		for( Variable v : list ) {
			v.putModelConstraint( this, ANY );
		}
		store.addChanged( this );
		store.countConstraint();
	}

	/**
	 * Counts the variables certainly in domain and those that may still go either way.
	 */
	private int[] counts() {
		// Variables whose domain misses domain are certainly out and counted in neither number;
		// with domain {1..3}, domains {2}, {2..5} and {7} give numberEq 1 and numberMayBe 1.
		int numberEq = 0;
		int numberMayBe = 0;
		for( Variable v : list ) {
			if( v.domain.isIntersecting( domain ) ) {
				if( domain.contains( v.domain ) )
					numberEq++;
				else
					numberMayBe++;
			}
		}
		return new int[] { numberEq, numberMayBe };
	}

	@Override
	public void consistency( Store store ) {
		while( store.newPropagation ) {
			store.newPropagation = false;
			int[] counts = counts();
			// The count lies between the certain ones and all that may come in; with counts 1 and
			// 2 the counter is narrowed to 1..3.
			count.domain.in( store.level, count, counts[0], counts[0] + counts[1] );
			if( counts[1] == 0 ) {
				continue;
			}
			// When the count is reached by the certain ones, the others stay out; when it needs
			// all that may come in, they all come in.
			boolean out = count.max() == counts[0];
			// For example, counter max 1 with one certain variable sends every undecided one to
			// the complement.
			boolean in = count.min() == counts[0] + counts[1];
			if( out || in ) {
				for( Variable v : list ) {
					if( v.domain.isIntersecting( domain ) && !domain.contains( v.domain ) ) {
						v.domain.in( store.level, v, out ? complement : domain );
					}
				}
			}
		}
	}

	@Override
	public void notConsistency( Store store ) {
		while( store.newPropagation ) {
			store.newPropagation = false;
			int[] counts = counts();
			if( counts[1] == 0 ) {
				// All variables are decided, so the counter only has to avoid the one number they
				// reach.
				count.domain.inComplement( store.level, count, counts[0] );
			}
			else if( counts[1] == 1 && count.singleton() ) {
				// The one undecided variable must make the number differ from count.
				for( Variable v : list ) {
					if( v.domain.isIntersecting( domain ) && !domain.contains( v.domain ) ) {
						// With counter fixed at counts[0] the undecided variable must come in to
						// make counts[0] + 1; at counts[0] + 1 it must stay out; at any other
						// value nothing is pruned.
						if( count.value() == counts[0] )
							v.domain.in( store.level, v, domain );
						else if( count.value() == counts[0] + 1 )
							v.domain.in( store.level, v, complement );
					}
				}
			}
		}
	}

	@Override
	public boolean satisfied() {
		int[] counts = counts();
		// Holds only once no variable is undecided and the counter is fixed at the certain count.
		return counts[1] == 0 && count.singleton() && count.value() == counts[0];
	}

	@Override
	public boolean notSatisfied() {
		int[] counts = counts();
		// Fails for good when no counter value lies in the reachable range counts[0]..counts[0] +
		// counts[1].
		return !count.domain.isIntersecting( counts[0], counts[0] + counts[1] );
	}

	@Override
	public ArrayList<Variable> arguments() {
		ArrayList<Variable> arguments = new ArrayList<Variable>( list.length + 1 );
		arguments.add( count );
		for( Variable v : list ) {
			arguments.add( v );
		}
		return arguments;
	}

	@Override
	public void removeConstraint() {
		count.removeConstraint( this );
		for( Variable v : list ) {
			v.removeConstraint( this );
		}
	}

	@Override
	public void increaseWeight() {
		if( increaseWeight ) {
			count.weight++;
			for( Variable v : list ) {
				v.weight++;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer( id() );
		result.append( " : countIn(" ).append( domain ).append( ",[" );
		for( int i = 0; i < list.length; i++ ) {
			result.append( list[i] );
			if( i < list.length - 1 ) {
				result.append( ", " );
			}
		}
		result.append( "], " ).append( count ).append( " )" );
		return result.toString();
	}

	@Override
	public void handleFailure( Variable varWithMinDomain, ProgressListener progressListener ) {
		// The report names the constraint and the counter's domain at the time of failure.
		progressListener.message( T.T( "Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga." ),
				ProgressListener.ProgressPriority.Error,
				T.T( "Antalet matcher i villkoret X kan inte bli Y", id(), count.dom() ), null );
	}

	@Override
	public void handleHighFailureRate( ProgressListener progressListener ) {
		progressListener.message( T.T( "Svåra villkor" ), ProgressListener.ProgressPriority.Warning,
				T.T( "Villkoret X misslyckades Y gånger", id(), failureRate ), null );
	}

	@Override
	public void handleFailure() {
		failureRate++;
	}

	@Override
	public int getFailureRate() {
		return failureRate;
	}

	@Override
	public void resetFailureRate() {
		failureRate = 0;
	}
}
