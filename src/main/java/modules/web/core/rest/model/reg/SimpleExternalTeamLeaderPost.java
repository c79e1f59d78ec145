/*
 * Gives a minimal contact view of one team leader. The club registration post, the parent team
 * post and the leader post supply the ids for the path template, next to the leader's name, phone
 * and email.
 */
package modules.web.core.rest.model.reg;

import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.rest.providers.ExternalPath;

@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/simpleLeaders/{id}")
public class SimpleExternalTeamLeaderPost {
	public int regClubPostId, teamPostId, id;
	@ExternalPath
	public String url;
	public String name, phone, email;

	public SimpleExternalTeamLeaderPost(TeamTeamleaderSubPostWrapper post) {
		this.regClubPostId = post.getParent().getParent().getPost().getId();
		this.teamPostId = post.getParent().getPost().getId();
		this.id = post.getPost().getId();
		this.name = post.getNameString();
		this.email = post.getEmail();
		this.phone = post.getPhone();
	}
}
