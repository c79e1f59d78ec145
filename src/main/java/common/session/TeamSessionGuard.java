/*
 * Guards a session that acts as one team post with no user behind it. Its identity comes from the
 * wrapped team post: user id 0, no user or email, and hasPost matches only that post's id. It
 * always reports being logged in as a team and being a teamleader, and denies admin, referee and
 * email-based rights. For a club, it sees only its own team, and only when the club lists that
 * team.
 */
package common.session;

import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class TeamSessionGuard implements SessionGuard {

	private TeamSubPostWrapper tspw;
	TeamSessionGuard(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	@Override
	public int getUserId() {
		return 0;
	}

	@Override
	public User getUser() {
		return null;
	}
	
	public String getUserEmail() {
		User user = getUser();
		if ( user == null ) return null;
		return user.getEmail();
	}
	
	public boolean hasEmail(String email) {
		return false;
	}
	
	@Override
	public boolean isAdmin(Cup cup) {
		return false;
	}
	
	
	@Override
	public int getPostId() {
		// Read from the wrapped post on each call, so every post comparison uses the team post's
		// id.
		return tspw.getPost().getId();
	}
	
	@Override
	public Post getPost() {
		return tspw.getPost();
	}
	
	@Override
	public PostWrapper getPostWrapper() {
		Post p = getPost();
		if ( p == null ) return null;
		return p.wrap();
	}
	
	
	@Override
	public boolean hasPost(int postId) {
		Post post = (Post) EntityFactory.get(postId);
		return hasPost(post);
	}
	
	@Override
	public boolean hasPost(Post post) {
		return hasPost(post.wrap());
	}
	
	@Override
	public boolean hasPost(PostWrapper pw) {
		
		// No god or resource shortcuts apply: only the exact team post id matches, so the parent
		// club is never held fully.
		if ( pw.getPost().getId() == getPostId() ) return true;
		
		return false;
	}
	

	@Override
	public List<String> getAllRegistrationNrs() {
		return Collections.emptyList();
	}

	@Override
	public PostCollection<TeamSubPostWrapper> getTeams(RegClubPostWrapper rcpw) {
		rcpw.getTeams();
		// Returns the single team when the club's team list contains this team, otherwise an empty
		// collection. The returned wrapper is rebuilt from the post instead of reusing the stored
		// one.
		if ( rcpw.getTeams().contains(this.tspw ) ) {
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) getPostWrapper();
			return new PostCollection<TeamSubPostWrapper>(tspw);
		}
		return new PostCollection<TeamSubPostWrapper>();
	}
	
	
	@Override
	public boolean hasPostPartially(PostWrapper pw) {
		
		if ( pw instanceof RegClubPostWrapper ) {
			// Because getTeams yields at most this team, the club counts as partially held when it
			// lists this team and the team is not removed, or when the rebuilt wrapper is a team
			// whose parent equals the club.
			PostCollection<TeamSubPostWrapper> teams =	 getTeams(((RegClubPostWrapper)pw)).without("removed");
			if ( !teams.isEmpty() ) return true;
			
			PostWrapper _pw = getPostWrapper();
			if ( _pw instanceof TeamSubPostWrapper ) {
				TeamSubPostWrapper tspw = (TeamSubPostWrapper) _pw;
				return tspw.getParent().equals(pw);
			}
		}
		return false;
		
	}
	
	
	
	@Override
	public boolean isLoggedIn() {
		return true;
	}
	
	@Override
	public boolean mayEdit(RegClubPostWrapper rcpw) {
		if ( hasPostPartially(rcpw) ) return true; // Wie Treuhänder einer Teampost ist
		return false;
	}

	private boolean mayEditTeams(RegClubPostWrapper rcpw) {
		return false;
	}
	
	@Override
	public boolean mayEdit(TeamSubPostWrapper tspw) {
		if ( hasPost(tspw) ) return true;
		return false;
	}

	@Override
	public boolean mayEdit(LocalRefereePostWrapper referee) {
		return false;
	}

	@Override
	public boolean is(TeamTeamleaderSubPostWrapper ttspw) {
		return false;
	}
	
	@Override
	public String loggedInAs() {
		return null;
	}

	@Override
	public boolean isLoggedInAsTeam() {
		return true;
	}

	@Override
	public boolean isTeamleader(RegClubPostWrapper rcpw) {
		return true;
	}
}
