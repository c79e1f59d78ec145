/*
 * Loads the team dependences linked either to a club post, by its club post id, or to a team
 * sub-post, through the dependence-post relation table, and applies operations to all of them. The
 * list is fetched once in the constructor with queries cached under the post_teamDependence taint.
 * It is not refreshed afterwards.
 */
package modules.regman.wrap.team;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.cup.iface.Team;
import modules.regman.iface.TeamDependence;
import modules.regman.wrap.club.RegClubPostWrapper;

public class TeamDependenceWrapper {
	@Cached(Taints.post_teamDependence)
	private static final Query getByRegClubPost = new Query(TeamDependenceWrapper.class, 0, "SELECT * FROM regman.entityView_teamDependences WHERE clubpostId = %d");
	
	@Cached(Taints.post_teamDependence)
	private static final Query getByTeamSubPost = new Query(TeamDependenceWrapper.class, 1, "SELECT td.* FROM regman.entityView_teamDependences AS td, regman.rel_teamDependencePosts AS tdp"+
																							"\t WHERE tdp.dependenceId = td.id AND" +
																							"\t\t   tdp.postId = %d"
	);
	
	private List<TeamDependence> dependeces;
	
	public TeamDependenceWrapper(RegClubPostWrapper post) {
		dependeces =  getByRegClubPost.getEntities(TeamDependence.class, post);
	}
	
	public TeamDependenceWrapper(TeamSubPostWrapper post) {
		dependeces =  getByTeamSubPost.getEntities(TeamDependence.class, post);
	}
	
	public boolean hasDependences() {
		return !dependeces.isEmpty();
	}
	
	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<TeamDependence> getDependences(){
		return dependeces;
	}
	
	public void addTeam(Team team){
		// Adds the team to every loaded dependence; with an empty list nothing happens.
		for (TeamDependence td : dependeces) {
			td.addTeam(team);
		}
	}
	
}
