/*
 * Provides the SessionGuard used when there is no session and no email: every query denies access
 * or reports absence. Ids come back as 0. User, post, wrapper and login name come back as null.
 * Collections come back empty, and every permission, membership and login check returns false.
 * SessionGuard.Build returns it for a null session or a null email, so callers always receive a
 * guard object instead of a null reference.
 */
package common.session;

import java.util.Collections;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class NullSessionGuard implements SessionGuard {

	/**
	 * Package-private, so code outside this package obtains instances through SessionGuard.Build.
	 */
	NullSessionGuard() { }

	@Override
	public int getUserId() {
		return 0;
	}

	@Override
	public User getUser() {
		return null;
	}

	@Override
	public int getPostId() {
		return 0;
	}

	@Override
	public Post getPost() {
		return null;
	}

	@Override
	public PostWrapper getPostWrapper() {
		return null;
	}

	@Override
	public boolean hasPost(int postId) {
		return false;
	}

	@Override
	public boolean hasPost(Post post) {
		return false;
	}

	@Override
	public boolean hasPost(PostWrapper pw) {
		return false;
	}

	@Override
	public List<String> getAllRegistrationNrs() {
		return Collections.emptyList();
	}

	@Override
	public PostCollection<TeamSubPostWrapper> getTeams(RegClubPostWrapper rcpw) {
		// Builds a new empty PostCollection on each call instead of sharing one instance.
		return new PostCollection<TeamSubPostWrapper>();
	}

	@Override
	public boolean hasPostPartially(PostWrapper pw) {
		return false;
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean mayEdit(TeamSubPostWrapper tspw) {
		return false;
	}

	@Override
	public boolean mayEdit(RegClubPostWrapper rcpw) {
		return false;
	}

	@Override
	public boolean mayEdit(LocalRefereePostWrapper lrpw) {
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
		return false;
	}

	@Override
	public boolean isTeamleader(RegClubPostWrapper rcpw) {
		return false;
	}

	@Override
	public boolean isAdmin(Cup cup) {
		return false;
	}
}
