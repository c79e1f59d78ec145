package common.compare;

import java.util.Comparator;

import modules.cup.iface.Match;

/**
 * Compares two matches and checks if one is more dependent than the other
 * 
 * 
 */
public class MatchDependencyComparator implements Comparator<Match> {

	@Override
	public int compare(Match first, Match second) {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

}
