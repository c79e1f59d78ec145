package algorithm.jacop.constraints;

import algorithm.jacop.core.Constants;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;

import common.ProgressListener;
import common.T;
import common.context.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.schedule.iface.Arena;

import org.jacop.core.IntDomain;

/**
 * The location variables of one team's matches: all the matches a day holds are played at one
 * location. A location is the set of location values that locationDomains gives it; a day is the
 * set of values of dayDomains. For every day, a variable that may fall on it keeps only the
 * locations that every variable certainly on that day can still reach.
 */
public class AnySameDayLocation extends Constraint implements Constants, CupManagerConstraint {

	static int IdNumber = 1;

	private List<IntDomain> days;

	private Variable list[];

	private Map<Integer, Arena> arenas;

	private Collection<? extends IntDomain> locations;

	private int failureRate;

	public AnySameDayLocation( Collection<? extends IntDomain> dayDomains, List<? extends Variable> variables,
			Map<Integer, Arena> arenas, Map<Location, ? extends IntDomain> locationDomains ) {
		numberId = IdNumber++;
		this.days = new ArrayList<IntDomain>( dayDomains );
		this.list = variables.toArray( new Variable[variables.size()] );
		this.arenas = arenas;
		this.locations = locationDomains.values();
		numberArgs = (short) list.length;
	}

	@Override
	public String id() {
		if( id != null ) {
			return id;
		}
		return "anySameDayLocation" + numberId;
	}

	@Override
	public void impose( Store store ) {
		for( Variable v : list ) {
			v.putModelConstraint( this, ANY );
		}
		store.addChanged( this );
		store.countConstraint();
	}

	/**
	 * The values of the day that lie in a location every variable certainly on that day can
	 * reach, and (second) the values of the day that lie in any location. Null when no variable
	 * is certainly on the day.
	 */
	private Domain[] shared( IntDomain day ) {
		List<Variable> onDay = new ArrayList<Variable>();
		for( Variable v : list ) {
			if( day.contains( v.domain ) ) {
				onDay.add( v );
			}
		}
		if( onDay.isEmpty() ) {
			return null;
		}
		Domain keep = new Domain();
		Domain all = new Domain();
		for( IntDomain location : locations ) {
			Domain slot = Domain.of( location.intersect( day ) );
			if( slot.isEmpty() ) {
				continue;
			}
			all.addDom( slot );
			boolean reachable = true;
			for( Variable v : onDay ) {
				reachable &= v.domain.isIntersecting( slot );
			}
			if( reachable ) {
				keep.addDom( slot );
			}
		}
		return new Domain[] { keep, all };
	}

	@Override
	public void consistency( Store store ) {
		while( store.newPropagation ) {
			store.newPropagation = false;
			for( IntDomain day : days ) {
				Domain[] shared = shared( day );
				if( shared == null ) {
					continue;
				}
				IntDomain outside = shared[1].subtract( shared[0] );
				if( outside.isEmpty() ) {
					continue;
				}
				for( Variable v : list ) {
					if( v.domain.isIntersecting( outside ) ) {
						v.domain.in( store.level, v, v.domain.subtract( outside ) );
					}
				}
			}
		}
	}

	@Override
	public boolean satisfied() {
		for( Variable v : list ) {
			if( !v.singleton() ) {
				return false;
			}
		}
		for( IntDomain day : days ) {
			Domain[] shared = shared( day );
			if( shared != null && shared[0].isEmpty() ) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ArrayList<Variable> arguments() {
		ArrayList<Variable> arguments = new ArrayList<Variable>( list.length );
		for( Variable v : list ) {
			arguments.add( v );
		}
		return arguments;
	}

	@Override
	public void removeConstraint() {
		for( Variable v : list ) {
			v.removeConstraint( this );
		}
	}

	@Override
	public void increaseWeight() {
		if( increaseWeight ) {
			for( Variable v : list ) {
				v.weight++;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer( id() );
		result.append( " : anySameDayLocation([" );
		for( int i = 0; i < list.length; i++ ) {
			result.append( list[i] );
			if( i < list.length - 1 ) {
				result.append( ", " );
			}
		}
		result.append( "] )" );
		return result.toString();
	}

	@Override
	public void handleFailure( Variable varWithMinDomain, ProgressListener progressListener ) {
		String arena = "";
		if( varWithMinDomain != null && !varWithMinDomain.domain.isEmpty() && !arenas.isEmpty() ) {
			Arena a = arenas.get( varWithMinDomain.min() % arenas.size() );
			if( a != null ) {
				arena = a.getName().format( Context.getContext().getCup().getFormats().format( "<*'arena_simple'*>" ) );
			}
		}
		progressListener.message( T.T( "Det gick inte att genomföra schemaläggningen eftersom några av inställningarna är motstridiga." ),
				ProgressListener.ProgressPriority.Error,
				T.T( "Lagets matcher samma dag kan inte spelas på samma plats (X)", arena ), null );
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
