/*
 * A team bound to one match, with its result state as a string.
 */
package modules.cup.iface;

public interface MatchTeam extends BaseTeam
{
	public Match getMatch();
	public String getResultState();
}
