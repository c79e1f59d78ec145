/*
 * Immutable, serializable view of a group within a category for the web api. Besides ids it
 * carries stage data, a display name with translations, a standings table and a published flag.
 * getType returns ApiTypes.group to match the annotation, and getId gives the group's own id.
 */
package modules.web.api.model;

import java.io.Serializable;
import java.util.List;

import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.group)
public class ApiGroup extends ApiModel
{
	private static final long serialVersionUID = 8844353602480859256L;
	
	public final int tournament_id, category_id, id;
	public final String stage_name;
	public final ApiGroupStageType stage_type;
	public final int stage_rank;
	public final ApiGroupType group_type;
	public final String name;
	public final ApiTranslatedName translated_name;
	public final int rank;
	/**
	 * Rows stay in the order given, and the list reference is kept rather than copied.
	 */
	public final List<ApiGroupTeamTableRow> team_table;
	public final boolean published;
	
	public ApiGroup(int tournament_id, int category_id, int id, String stage_name, ApiGroupStageType stage_type,
	        int stage_rank, ApiGroupType group_type, String name, ApiTranslatedName translated_name,
	        int rank, List<ApiGroupTeamTableRow> team_table, boolean published)
	{
		this.tournament_id = tournament_id;
		this.category_id = category_id;
		this.id = id;
		this.stage_name = stage_name;
		this.stage_type = stage_type;
		this.stage_rank = stage_rank;
		this.group_type = group_type;
		this.name = name;
		this.translated_name = translated_name;
		this.rank = rank;
		this.team_table = team_table;
		this.published = published;
	}
	
	@Override
	public ApiTypes getType()
	{
		return ApiTypes.group;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	/**
	 * ApiGroupType and ApiGroupStageType both declare playoff, but they are separate enums whose
	 * constants never compare equal.
	 */
	public enum ApiGroupType
	{
		group, playoff
	}
	
	public enum ApiGroupStageType
	{
		conference, playoff
	}
	
	/**
	 * One standings row for a team. Played, won, tied, lost, points and goal totals are stored as
	 * supplied and are never checked against each other.
	 */
	public static class ApiGroupTeamTableRow implements Serializable
	{
		private static final long serialVersionUID = 8167159634089012908L;
		
		public final int rank, team_id;
		public final String team_name;
		public final int played, won, tied, lost, points, goals_won, goals_lost;
		
		public ApiGroupTeamTableRow(int rank, int team_id, String team_name, int played, int won, int tied, int lost,
		        int points, int goals_won, int goals_lost)
		{
			this.rank = rank;
			this.team_id = team_id;
			this.team_name = team_name;
			this.played = played;
			this.won = won;
			this.tied = tied;
			this.lost = lost;
			this.points = points;
			this.goals_won = goals_won;
			this.goals_lost = goals_lost;
		}
	}
}
