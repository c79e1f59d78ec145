/*
 * API message for one team entry in a tournament, tagged with the team message type; every field
 * is set once in the constructor. The nested enum turns an entity implementation class into the
 * kind of team the message describes.
 */
package modules.web.api.model;

import modules.common.iface.Entity;
import modules.cup.impl.MatchTeamImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.impl.TeamImpl;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.team)
public class ApiTeam extends ApiModel {
	private static final long serialVersionUID = -7631346832542805913L;

	public enum ApiTeamType {
		team, group, best, match;

		/**
		 * Compares the class for exact equality, so only these four classes are mapped; any other
		 * class, including a subclass of one of them, yields null.
		 */
		public static ApiTeamType fromClass(Class<? extends Entity> cl) {
			if (cl.equals(TeamImpl.class))
				return team;
			if (cl.equals(PseudoTeamImpl.class))
				return group;
			if (cl.equals(PseudoStageTeamImpl.class))
				return best;
			if (cl.equals(MatchTeamImpl.class))
				return match;
			return null;
		}
	};

	public ApiTeam(int tournament_id, int id, ApiTeamType team_type,
			String name, String team_name, ApiTranslatedName translated_name,
			int category_id, Integer club_id, String shirt_color1,
			String shirt_color2, String primary_language) {
		this.tournament_id = tournament_id;
		this.id = id;
		this.team_type = team_type;
		this.name = name;
		this.team_name = team_name;
		this.translated_name = translated_name;
		this.category_id = category_id;
		this.club_id = club_id;
		this.shirt_color1 = shirt_color1;
		this.shirt_color2 = shirt_color2;
		this.primary_language = primary_language;
	}

	public final int tournament_id;
	public final int id;
	public final ApiTeamType team_type;
	public final String name;
	public final String team_name;
	public final ApiTranslatedName translated_name;
	public final int category_id;
	/**
	 * Boxed so it can be null when no club is given, whereas category_id is primitive and always
	 * holds a value.
	 */
	public final Integer club_id;
	public final String shirt_color1;
	public final String shirt_color2;
	public final String primary_language;

	@Override
	public ApiTypes getType() {
		return ApiTypes.team;
	}

	@Override
	public int getId() {
		return id;
	}

}
