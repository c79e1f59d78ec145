/*
 * Builds the "my team" view for the current cup's latest edition from a client-held state of
 * session id, saved team access codes and selected code. A logged-in user gets the teams of clubs
 * where they are the contact or a team leader, and each saved access code adds its team. Invalid
 * or foreign codes are removed, so the returned state is the cleaned copy for the client to store.
 * The GET variant takes the state as JSON in a query parameter and then runs the same logic as the
 * POST.
 */
package modules.web.core.rest;

import com.google.gson.Gson;

import common.Util;
import common.session.Session;
import common.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper.NumericPublicAccessCode;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;

@Path("myteam")
public class MyTeamResource {
	
	@Context
	WebRequest wr;
	
	public static class MyTeamState {
		public String selectedTeamCode;
		public String sessionId;

		public List<String> teamcodes;
	}
	
	public static class MyTeamLoggedIn {
		public String name;
	}
	
	public static class MyTeamTeam {
		private int id;
		public String name;
		@SuppressWarnings("unused") private String code;
		
		public MyTeamTeam(Cup cup, Team team) {
			this.id = team.getId();
			// The display name comes from the cup's format template, applied to the team name.
			this.name = team.getName().format(cup.getFormats().format("<*'team_simple'*> (<'category.shortName'>)"));
			
			code = team.getSubPostWrapper().getNumericPublicAccessCode();
		}
	}
	
	public static class MyTeamInfo {
		MyTeamLoggedIn loggedIn;
		List<MyTeamTeam> teams = new ArrayList<>();
		MyTeamState myTeamState;
	}
	
	@GET
	@Path("getinfo")
	public MyTeamInfo getinfo(@QueryParam("state") String state) {
		// The state arrives as a JSON string in the "state" query parameter and is parsed with
		// Gson before the shared logic runs.
		MyTeamState mts = new Gson().fromJson(state, MyTeamState.class);
		
		return info(mts);
	}
	
	@POST
	@Path("info")
	public MyTeamInfo info(MyTeamState state) {
		Cup cup = wr.getCup();
		Edition edition = cup.getLatestEdition();
		Session s = SessionManager.me().getSession(state.sessionId);
		
		MyTeamInfo info = new MyTeamInfo();
		
		Set<Team> teams = new HashSet<>();
		
		Map<RegClubPostWrapper, String> contactNames = new HashMap<RegClubPostWrapper, String>();	
		List<RegClubPostWrapper> rcpws = new ArrayList<>();
		
		
		if (s == null) {
			// An unknown or expired session id is cleared, so the client drops it and treats the
			// user as logged out.
			state.sessionId = null;
		} else {
			User user = EntityFactory.get(s.getUserId(), UserImpl.class);
			
			if (user != null) {
				// Clubs come from two sources: those with the user's email as contact, and, for
				// every sub cup, clubs where the user is listed as a team leader.
				rcpws.addAll(RegClubPostWrapper.getByContactEmail(user.getEmail(), edition));
				for (SubCup sc : edition.getSubCups()) {
					TeamTeamleaderSubFormImpl leaderform = RegClubFormImpl.getForm(edition, sc).getTeamSubForm().getTeamleaderSubForm();
					for (TeamTeamleaderSubPostWrapper ttspw : TeamTeamleaderSubPostWrapper.getByEmail(user.getEmail(), leaderform)) {
						RegClubPostWrapper rcpw = ttspw.getParent().getParent();

						rcpws.add(rcpw);
						// A team leader's own name is kept per club, so it can be shown instead of
						// the club's contact name.
						contactNames.put(rcpw, ttspw.getNameString());
					}
				}
				
				info.loggedIn = new MyTeamLoggedIn();
				info.loggedIn.name = user.getEmail();
				
				if (rcpws.size() > 0) {
					// The greeting uses the first club found: the team leader's name if there is
					// one, else the club contact name. With no clubs it stays the email.
					info.loggedIn.name = Util.coalesce(contactNames.get(rcpws.get(0)), rcpws.get(0).getContactName());
				
					for (RegClubPostWrapper rcpw : rcpws) {
						// Only teams linked to the user's email and not marked "removed" are
						// counted.
						for (TeamSubPostWrapper tspw : rcpw.getTeams(user.getEmail()).without("removed")) {
							Team team = tspw.getTeam();
							if (team != null) {
								teams.add(team); // teams in edition owned by user
							}
						}
					}
				}
				
			}
		}
		
		
		
		
		// Get the teams in access codes
		List<String> newTeamcodes = new ArrayList<>();
		
		for (String code : state.teamcodes) {
			
			try {
				// An unparsable code throws NumericPublicAccessCodeException and is dropped from
				// the list.
				TeamSubPostWrapper tspw = TeamSubPostWrapper.fromNumericPublicAccessCode(code);
				
				if (tspw != null && tspw.isValidType()) {
					Edition teamEdition = tspw.getParent().getForm().getEdition();
					// A code is kept only for a team in this edition, or in one fixed cup allowed
					// from any edition.
					if (teamEdition.equals(edition) || 
							teamEdition.getCup().getAlphaName().equals("provapaturneringen")) {
						Team team = tspw.getTeam();
						
						if (team != null) {
							teams.add(team); // teams from access codes
							// The code is saved again in the form the post itself gives, so the
							// returned list holds only codes that resolved.
							newTeamcodes.add(tspw.getNumericPublicAccessCode());
						}
					}
				}
			} catch (NumericPublicAccessCode.NumericPublicAccessCodeException e) {
				// invalid codes are skipped
			}
			
		}
		state.teamcodes = newTeamcodes;
		
		
		
		
		// A selected code that did not survive the cleanup is cleared, so the client never keeps a
		// selection outside its list.
		if (!state.teamcodes.contains(state.selectedTeamCode)) {
			state.selectedTeamCode = null;
		}
			
		// The set removes teams found both through ownership and through a code, so each is listed
		// once.
		for (Team team : teams) {
			info.teams.add(new MyTeamTeam(cup, team));
		}
		
		info.myTeamState = state;
		
		return info;
	}
}
