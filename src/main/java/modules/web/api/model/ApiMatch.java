/*
 * Immutable, serializable match record for the web api, combining schedule, result, the two sides,
 * round and referee assignments. Nested holders describe each side, the round and each referee
 * slot. getType returns ApiTypes.match to match the annotation, and getId gives the match id. List
 * fields are kept by reference.
 */
package modules.web.api.model;

import java.io.Serializable;
import java.util.List;

import modules.cup.results.iface.Goal;
import modules.referee.iface.Referee;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.match)
public class ApiMatch extends ApiModel
{
	private static final long serialVersionUID = -1300995667167078043L;
	
	public final int tournament_id, id;
	public final String match_nr, name;
	public final int category_id, group_id;
	public final boolean scheduled;
	/**
	 * Unlike the int ids, these boxed types can carry null, so readers must check them before
	 * unboxing or risk a NullPointerException.
	 */
	public final Integer location_id;
	public final Long start_time;
	public final boolean finished;
	/**
	 * Scores are plain ints, so they hold a value even while finished is false. winner is stored
	 * separately and is not derived from them.
	 */
	public final int home_result, away_result;
	public final Goal.Actor winner;
	public final ApiMatchTeam home_team, away_team;
	public final long match_length;
	public final ApiMatchRound round;
	public final int round_rank;
	public final List<ApiMatchReferee> referees;
	public final boolean published;
	
	public ApiMatch(int tournament_id, int id, String match_nr, String name,
	        int category_id,
	        int group_id, boolean scheduled, Integer location_id, Long start_time,
	        boolean finished, int home_result, int away_result, Goal.Actor winner, ApiMatchTeam home_team,
	        ApiMatchTeam away_team, long match_length, ApiMatchRound round, int round_rank,
	        List<ApiMatchReferee> referees, boolean published)
	{
		this.tournament_id = tournament_id;
		this.id = id;
		this.match_nr = match_nr;
		this.name = name;
		this.category_id = category_id;
		this.group_id = group_id;
		this.scheduled = scheduled;
		this.location_id = location_id;
		this.start_time = start_time;
		this.finished = finished;
		this.home_result = home_result;
		this.away_result = away_result;
		this.winner = winner;
		this.home_team = home_team;
		this.away_team = away_team;
		this.match_length = match_length;
		this.round = round;
		this.round_rank = round_rank;
		this.referees = referees;
		this.published = published;
	}
	
	@Override
	public ApiTypes getType()
	{
		return ApiTypes.match;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	/**
	 * Kind of reference an ApiMatchTeam holds: team or match.
	 */
	public enum ApiMatchTeamType
	{
		team, match
	}
	
	/**
	 * One side of a match: a kind from ApiMatchTeamType, an ApiTeam.ApiTeamType and an int id, all
	 * stored unchecked.
	 */
	public static class ApiMatchTeam implements Serializable
	{
		private static final long serialVersionUID = -959692386531419542L;
		
		public final ApiMatchTeamType type;
		public final ApiTeam.ApiTeamType team_type;
		public final int id;
		
		public ApiMatchTeam(ApiMatchTeamType type, ApiTeam.ApiTeamType team_type, int id)
		{
			this.type = type;
			this.team_type = team_type;
			this.id = id;
		}
	}
	
	/**
	 * Round a match belongs to, with its own id and rank plus a name and translations. round_rank
	 * on ApiMatch is a separate value.
	 */
	public static class ApiMatchRound implements Serializable
	{
		private static final long serialVersionUID = 5037307551664147885L;
		
		public final int id, rank;
		public final String name;
		public final ApiTranslatedName translated_name;
		
		public ApiMatchRound(int id, int rank, String name, ApiTranslatedName translated_name)
		{
			this.id = id;
			this.rank = rank;
			this.name = name;
			this.translated_name = translated_name;
		}
	}
	
	/**
	 * One referee assignment pairing a Referee.RefereePositions role with a referee id. The list
	 * on ApiMatch allows several entries with the same role.
	 */
	public static class ApiMatchReferee implements Serializable
	{
		private static final long serialVersionUID = 7332134177626281917L;
		
		public final Referee.RefereePositions role;
		public final int referee_id;
		
		public ApiMatchReferee(Referee.RefereePositions role, int referee_id)
		{
			this.role = role;
			this.referee_id = referee_id;
		}
	}
}
