/*
 * Describes one streamed match: its teams, flags, URLs, colors and a state whose human() text
 * toString prints.
 */
package modules.web.core.rest.streaming.model;

import java.awt.Color;

public class MatchInfo {
	public int id;
	public String matchNr;
	public String homeTeamName;
	public String awayTeamName;
	public enum MatchInfoState
	{
		None("Not started"),
		Live("Live!"),
		Finished("Finished");

		private String human;

		MatchInfoState( String s )
		{
			human = s;
		}

		public String human()
		{
			return human;
		}
	}

	/**
	 * By default both colors are near-white with alpha 60 of 255, so they are mostly transparent.
	 */
	public Color homeColor = new Color( 250, 250, 250, 60 );
	public Color awayColor = new Color( 250, 250, 250, 60 );

	public String homeFlagCode;
	public String awayFlagCode;
	public String followMatchUrl;
	public String streamUrl;


	public MatchInfoState state;

	@Override
	public String toString()
	{
		// Needs state to be set, because a null state throws NullPointerException here; the output
		// looks like "12 : A - B \t (Live!)".
		return matchNr  + " : " +
			homeTeamName + " - " + awayTeamName +
			" \t (" +
			 state.human() + ")";
	}
}
