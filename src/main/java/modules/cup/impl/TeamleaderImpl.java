/*
 * Loads team leader rows from cm.entityView_teamleaders, each tied to one team and holding a name,
 * email, phone and role. Static helpers list a team's leaders ordered by name, find leaders by
 * email, and find a team's registrator. setTeamRegistrator reuses that registrator or creates one
 * and relates it to the team's sub-post, then writes the contact fields. The class and its queries
 * are marked with the teamleader taint and cache annotations, and setters write through easySet.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl.TeamLeaderRoles;
import modules.regman.wrap.team.TeamSubPostWrapper;

@Taint(Taints.teamleader)
@Cached(Taints.teamleader)
@EntityTable("cm.teamleaders")
public class TeamleaderImpl extends EntityImpl implements Teamleader {
	private static final long serialVersionUID = 6265736554926317943L;

	public static List<Teamleader> getTeamleaders(Team team) { return getTeamleaders(team.getId()); }
	public static List<Teamleader> getTeamleaders(int teamId) { return query_getAllInTeam.getEntities(Teamleader.class, teamId); } 
	@Cached(Taints.teamleader)
	public static final Query query_getAllInTeam = 
		new Query(TeamleaderImpl.class, 0, "SELECT * FROM cm.entityView_teamleaders WHERE teamId = %d ORDER BY name");

	public static List<Teamleader> byEmail(String email) { return query_byEmail.getEntities(Teamleader.class, email); }
	/**
	 * Both sides are lowered, so the email match ignores case; the value goes into the quoted
	 * '%s'.
	 */
	@Cached(Taints.teamleader)
	public static final Query query_byEmail = 
			  new Query(TeamleaderImpl.class, 1, "SELECT * FROM cm.entityView_teamleaders WHERE lower(email) = lower('%s') ORDER BY name");

	public static Teamleader construct(Team team) { return EntityFactory.construct(TeamleaderImpl.class, team); }

	/**
	 * The role is passed as the enum's string form, the same form the constructor and setRole
	 * store.
	 */
	public static Teamleader getTeamRegistrator(Team team) { return (Teamleader) query_byTeamRole.getEntity(team, TeamLeaderRoles.Registrator.toString()); }
	@Cached(Taints.teamleader)
	public static final Query query_byTeamRole = new Query(TeamleaderImpl.class, 2, 
			"SELECT * FROM cm.entityView_teamleaders WHERE teamId = %d AND role = '%s'");

	/**
	 * Construction, role and relation happen only when no registrator exists, so a second call
	 * updates the same leader instead of adding one; name, email and phone are written on every
	 * call.
	 */
	public static Teamleader setTeamRegistrator(TeamSubPostWrapper tspw, String contactName, String contactEmail, String contactPhone) {
		Team team = tspw.getTeam();
		Teamleader teamleader = getTeamRegistrator(team);
		if (teamleader == null) {
			teamleader = TeamleaderImpl.construct(team);
			teamleader.setRole(TeamLeaderRoles.Registrator);
			tspw.relateEntityPost(teamleader, PostImpl.RelationTypes.Teamleader);
		}
		teamleader.setName(contactName);
		teamleader.setEmail(contactEmail);
		teamleader.setPhone(contactPhone);
		return teamleader;
	}
	
	private int teamId;
	private String name;
	private String email;
	private String phone;
	private String role;
	
	public TeamleaderImpl(DataSet rs) {
		super(rs);
		this.teamId = rs.getInt("teamId");
		this.name   = rs.getString("name");
		this.email  = rs.getString("email");
		this.phone  = rs.getString("phone");
		// Leader is given to getEnum as the default, and the role is kept as a string that getRole
		// turns back into the enum.
		this.role   = rs.getEnum("role", TeamLeaderRoles.Leader).toString();
	}
	
	@Override public Name getName() {
		// Each field goes under its own key, so a format can pick name, email, phone or role.
		CompositeName name = new CompositeName();
		name.add("name",  this.name);
		name.add("email", this.email);
		name.add("phone", this.phone);
		name.add("role", this.role);
		return name;
	}

	@Override public Team getTeam() {
		return (Team) TeamImpl.SQL.getEntity(teamId);
	}

	@Override public String getNameString() { return name; }
	@Override public void setName(String name) { easySet("name", name); }

	@Override public String getEmail() { return email; }
	@Override public void setEmail(String email) { easySet("email", email); }

	@Override public String getPhone() { return phone; }
	@Override public void setPhone(String phone) { easySet("phone", phone); }

	/**
	 * valueOf throws when the stored string matches no TeamLeaderRoles constant.
	 */
	@Override public TeamLeaderRoles getRole() { return TeamLeaderRoles.valueOf(role); }
	@Override public void setRole(TeamLeaderRoles role) { easySet("role", role.toString()); }
}
