/*
 * Decides what a party identified by a user id and a post id may see and edit. It stores only
 * those ids and fetches User and Post entities through EntityFactory on each call. Access checks
 * build on hasPost: god users pass, then an exact post id match, then cup resources or a matching
 * contact email on club and referee posts. getTeams and hasPostPartially extend this to teams the
 * party leads by email or is logged in as. The mayEdit overloads combine these checks with the
 * cup's regman resource.
 */
package common.session;

import com.google.common.base.Predicate;

import common.Util;
import common.privileges.HierarchyGuard;

import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class StandardSessionGuard implements SessionGuard {
	private int userId;
	private int postId;
	
	/**
	 * Accepts a team when the email matches the current or old email of any teamleader not marked
	 * removed. A null email rejects every team before the loop runs.
	 */
	private static class EmailMayEdit implements Predicate<TeamSubPostWrapper> {
		private String email;
		public EmailMayEdit(String email) {
			this.email = email;
		}
		@Override
		public boolean apply(TeamSubPostWrapper tspw) {
			if ( email == null ) return false;
			for ( TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders().without("removed") ) {
				if ( Util.emailMatches(email, ttspw.getEmail()) ) {
					return true;
				}
				if ( Util.emailMatches(email, ttspw.getOldEmail()) ) {
					return true;
				}
			}
			return false;
		}
	}

	StandardSessionGuard(Session session) {
		userId  = session.getUserId();
		postId  = session.getPostId();
	}

	StandardSessionGuard(User user) {
		userId = user.getId();
	}
	
	@Override
	public int getUserId() {
		return userId;
	}
	
	@Override
	public User getUser() {
		return EntityFactory.get(getUserId(), UserImpl.class);
	}
	
	public String getUserEmail() {
		User user = getUser();
		if ( user == null ) return null;
		return user.getEmail();
	}
	
	public boolean hasEmail(String email) {
		return Util.emailMatches(getUserEmail(), email);
	}
	
	@Override
	public boolean isAdmin(Cup cup) {
		User user = getUser();
		if ( user != null ) {
			CupAdmin ca = cup.getAdminInfo(user);
			if ( ca != null && ca.isActive() ) {
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public int getPostId() {
		return postId;
	}
	
	@Override
	public Post getPost() {
		return EntityFactory.get(getPostId(), PostImpl.class);
	}
	
	@Override
	public PostWrapper getPostWrapper() {
		Post p = getPost();
		if ( p == null ) return null;
		return p.wrap();
	}
	
	
	@Override
	public boolean hasPost(int postId) {
		if ( HierarchyGuard.isGod(getUserId()) ) return true;
		// Resolves the id to an entity and casts it to Post before delegating. Each overload
		// repeats the god check because each can be called directly.
		Post post = (Post) EntityFactory.get(postId);
		return hasPost(post);
	}
	
	@Override
	public boolean hasPost(Post post) {
		if ( HierarchyGuard.isGod(getUserId()) ) return true;
		return hasPost(post.wrap());
	}
	
	@Override
	public boolean hasPost(PostWrapper pw) {
		if ( HierarchyGuard.isGod(getUserId()) ) return true;
		
		// An exact match with the session's own post id grants access whatever the post's type.
		if ( pw.getPost().getId() == getPostId() ) return true;
		
		// A club post is granted with the cup's regman resource, otherwise when the user's email
		// matches the current or old contact email. A referee post follows the same pattern with
		// the referee resource and the referee's emails. Any other wrapper type ends at false.
		if ( pw instanceof RegClubPostWrapper ) {
			if ( ((RegClubPostWrapper)pw).getForm().getEdition().getCup().hasResource(getUser(), Cup.Resources.regman) ) {
				return true;
			}
		
			return hasEmail(((RegClubPostWrapper)pw).getContactEmail())
					|| hasEmail(((RegClubPostWrapper)pw).getOldContactEmail());
		} else if ( pw instanceof LocalRefereePostWrapper ) {
			if ( ((LocalRefereePostWrapper)pw).getForm().getEdition().getCup().hasResource(getUser(), Cup.Resources.referee) ) {
				return true;
			}
			
			return hasEmail(((LocalRefereePostWrapper)pw).getEmail())
					|| hasEmail(((LocalRefereePostWrapper)pw).getOldEmail());
		}
		return false;
	}
	

	@Override
	public List<String> getAllRegistrationNrs() {
		return Collections.emptyList();
	}

	@Override
	public PostCollection<TeamSubPostWrapper> getTeams(RegClubPostWrapper rcpw) {
		// Club holders see every team and a team login sees only its own team. Anyone else sees
		// teams whose non-removed teamleaders match the user's email.
		PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams();
		if ( hasPost(rcpw) ) return teams;
		
		if ( isLoggedInAsTeam() ) {
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) getPostWrapper();
			return new PostCollection<TeamSubPostWrapper>(tspw);
		}

		return teams.filter(new EmailMayEdit(getUserEmail()));
	}
	
	
	@Override
	public boolean hasPostPartially(PostWrapper pw) {
		if ( hasPost(pw) ) return true;
		
		if ( pw instanceof RegClubPostWrapper ) {
			// Partial access to a club means it has at least one visible, non-removed team, or the
			// party is logged in as a team whose parent is that club.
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
		// Either id being positive counts, so a post-only login with userId 0 is logged in.
		return ( userId > 0 || postId > 0 );
	}
	
	@Override
	public boolean mayEdit(RegClubPostWrapper rcpw) {
		if ( hasPost(rcpw) ) return true;
		if ( hasPostPartially(rcpw) ) return true; // Wie Treuhänder einer Teampost ist
		
		User user = getUser();	
		if ( rcpw.getForm().getEdition().getCup().hasResource(user, Cup.Resources.regman) ) {
			return true;
		}

		return false;
	}

	/**
	 * Unlike mayEdit for clubs, this skips hasPostPartially. Otherwise, visibility of one team
	 * would let mayEdit(TeamSubPostWrapper) grant editing of every sibling team through the shared
	 * parent.
	 */
	private boolean mayEditTeams(RegClubPostWrapper rcpw) {
		if ( hasPost(rcpw) ) return true;
		
		User user = getUser();
		if ( rcpw.getForm().getEdition().getCup().hasResource(user, Cup.Resources.regman) ) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean mayEdit(TeamSubPostWrapper tspw) {
		if ( hasPost(tspw) ) return true;
		if ( mayEditTeams(tspw.getParent()) ) return true;

		if ( new EmailMayEdit(getUserEmail()).apply(tspw) ) return true;
		
		return false;
	}

	@Override
	public boolean mayEdit(LocalRefereePostWrapper lrpw) {
 		// Grants god users, post holders, the cup's regman admins, and a user whose email matches
 		// the referee's current email. The old email is not consulted here.
 		if ( HierarchyGuard.isGod(getUserId()) ) return true;
		if ( hasPost(lrpw) ) return true;
		User user = getUser();
		if ( user != null ) {
			if ( lrpw.getForm().getEdition().getCup().hasResource(user, Cup.Resources.regman) ) {
				return true;
			}
			if ( hasEmail(lrpw.getEmail()) ) return true;
		}
		return false;
	}

	@Override
	public boolean is(TeamTeamleaderSubPostWrapper ttspw) {
		return hasEmail(ttspw.getEmail());
	}
	
	@Override
	public String loggedInAs() {
		// Prefers the user's email. With no user, it falls back to the club or referee post name.
		// It returns null for other post types or when not logged in.
		if ( isLoggedIn() ) {
			if ( getUser() != null ) {
				return getUser().getEmail();
			} else {
				PostWrapper pw = getPostWrapper();
				if ( pw instanceof RegClubPostWrapper ) {
					return ((RegClubPostWrapper)pw).getNameString();
				} else if ( pw instanceof LocalRefereePostWrapper ) {
					return ((LocalRefereePostWrapper)pw).getNameString();
				}
			}
		}
		return null;
	}

	@Override
	public boolean isLoggedInAsTeam() {
		PostWrapper pw = getPostWrapper();
		return pw instanceof TeamSubPostWrapper;
	}

	@Override
	public boolean isTeamleader(RegClubPostWrapper rcpw) {
		// False for god users and for the cup's regman admins. Otherwise true for a team login or
		// for a user whose email differs from the club contact email.
		if ( HierarchyGuard.isGod() ) return false;
		Cup cup = rcpw.getForm().getEdition().getCup();
		CupAdmin adminInfo = cup.getAdminInfo(getUser());
		if ( adminInfo != null && adminInfo.getResources().contains(Cup.Resources.regman) ) return false;
		if ( isLoggedInAsTeam() ) return true;
		User user = getUser();
		if ( user != null ) {
			return !hasEmail(rcpw.getContactEmail());
		}
		return false;
	}
}
