/*
 * Defines what an acting party may do: who is acting (user and post), whether they count as logged
 * in, and whether they may see or edit particular posts, teams and referee entries. Build picks
 * the implementation: a null session or null email gives NullSessionGuard, a session gives
 * StandardSessionGuard keyed by its user and post ids, an email gives StandardSessionGuard for the
 * user UserImpl resolves from it, and a team post gives TeamSessionGuard.
 */
package common.session;

import java.util.List;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public interface SessionGuard {
	
	int getUserId();
	User getUser();
	
	boolean isAdmin(Cup cup);
	
	int getPostId();
	Post getPost();
	PostWrapper getPostWrapper();

	boolean hasPost( int postId );
	boolean hasPost( Post p );
	boolean hasPost( PostWrapper pw );
	boolean hasPostPartially( PostWrapper pw );
	
	boolean isLoggedIn();
	
	/**
	 * A username for use in interface
	 */
	String loggedInAs();
	boolean isLoggedInAsTeam();
	boolean isTeamleader(RegClubPostWrapper rcpw);
	
	PostCollection<TeamSubPostWrapper> getTeams(RegClubPostWrapper rcpw);
	
	List<String> getAllRegistrationNrs();
	
	boolean mayEdit(TeamSubPostWrapper tspw);
	boolean mayEdit(RegClubPostWrapper regClubPost);
	boolean mayEdit(LocalRefereePostWrapper referee);
	boolean is(TeamTeamleaderSubPostWrapper ttspw);

	public static class Build {
		public static SessionGuard from(Session session) {
			if ( session == null ) {
				return new NullSessionGuard();
			} else {
				return new StandardSessionGuard(session);
			}
		}
		public static SessionGuard from(String email) {
			if ( email == null ) {
				return new NullSessionGuard();
			} else {
				// The resolved user supplies only its id, so this guard's post id stays 0.
				return new StandardSessionGuard(UserImpl.getUser(email));
			}
		}
		public static SessionGuard from(TeamSubPostWrapper tspw) {
			return new TeamSessionGuard(tspw);
		}
	}
}
