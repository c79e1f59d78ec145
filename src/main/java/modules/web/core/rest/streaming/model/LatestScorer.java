/*
 * Holds the latest goal's scorer and the score after it, with display helpers.
 */
package modules.web.core.rest.streaming.model;

public class LatestScorer
{
	public String shirtNr;
	public String personName;
	public int homeScore;
	public int awayScore;

	public LatestScorer( String shirtNr, String personName, int homeScore, int awayScore  )
	{
		this.shirtNr = shirtNr;
		this.personName = personName;
		this.homeScore = homeScore;
		this.awayScore = awayScore;
	}

	public String getName()
	{
		// A null or empty name falls back to the shirt number, e.g. "Nr. 9".
		if ( (personName == null) || (personName.isEmpty() ) )
		{
			return "Nr. " + shirtNr;
		}

		return personName;
	}

	public String getScore()
	{
		// Home 2 and away 1 give "2-1".
		return homeScore + "-" + awayScore;
	}
}
