/*
 * API message for one player on a team, identified by tournament, team and its own id; the name
 * goes through Util.coalesce with an empty-string fallback.
 */
package modules.web.api.model;

import common.Util;

import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.player)
public class ApiTeamPlayer extends ApiModel {
	private static final long serialVersionUID = -177047692668552887L;

	public ApiTeamPlayer(int tournament_id, int team_id, int id, String name,
			int shirt_nr, String birth_date) {
		this.tournament_id = tournament_id;
		this.team_id = team_id;
		this.id = id;
		this.name = Util.coalesce(name, "");
		this.shirt_nr = shirt_nr;
		this.birth_date = birth_date;
	}

	public final int tournament_id;
	public final int team_id;
	public final int id;
	public final String name;
	/**
	 * Declared as Integer but filled from the int parameter by autoboxing, so it is never null
	 * when built through this constructor.
	 */
	public final Integer shirt_nr;
	public final String birth_date;

	@Override
	public ApiTypes getType() {
		return ApiTypes.player;
	}

	@Override
	public int getId() {
		return id;
	}

}
