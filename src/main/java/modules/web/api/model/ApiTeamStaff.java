/*
 * API message for one staff member of a team, carrying a role from the team-leader form's role
 * enum together with name and contact details.
 */
package modules.web.api.model;

import common.Util;

import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

@ApiMessageType(ApiTypes.teamStaff)
public class ApiTeamStaff extends ApiModel {
	private static final long serialVersionUID = 5926912748070950004L;

	public ApiTeamStaff(int tournament_id, int team_id, int id,
			TeamTeamleaderSubFormImpl.TeamLeaderRoles role, String name,
			String email, String phone) {
		this.tournament_id = tournament_id;
		this.team_id = team_id;
		this.id = id;
		this.role = role;
		// Only the name goes through Util.coalesce with an empty-string fallback; email and phone
		// are stored exactly as passed and may be null.
		this.name = Util.coalesce(name, "");
		this.email = email;
		this.phone = phone;
	}

	public final int tournament_id;
	public final int team_id;
	public final int id;
	public final TeamTeamleaderSubFormImpl.TeamLeaderRoles role;
	public final String name;
	public final String email;
	public final String phone;

	@Override
	public ApiTypes getType() {
		return ApiTypes.teamStaff;
	}

	@Override
	public int getId() {
		return id;
	}

}
