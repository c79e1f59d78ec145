/*
 * Per-side scores, in total or per period, and the winning side.
 */
package modules.cup.results.iface;

public interface MatchResult {
	
	Goal.Actor getWinner();
	
	int getValue(Goal.Actor actor);
	
	int getValue(Goal.Actor actor, int period);
	
	void setValue(Goal.Actor actor, int period, int value);
}
