/*
 * Represents a dependence rooted in one club post, linking it to team sub-posts and to teams, with
 * three flags for shared players, leaders and others. Reads go through the cached queries declared
 * below. Writes run stored functions through queries that carry the same
 * Taints.post_teamDependence marker. addTeamPost and removeTeamPost change the post link and, for
 * manifested posts, the matching team link together. Scalar setters write a column only when its
 * value actually changes.
 */
package modules.regman.impl;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.TeamDependence;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@Cached(Taints.post_teamDependence)
@Taint(Taints.post_teamDependence)
@EntityTable(value="regman.teamDependences")
public class TeamDependenceImpl extends EntityImpl implements TeamDependence {
	
	@Cached(Taints.post_teamDependence)
	public static final Query SQL = new Query(TeamDependenceImpl.class, 0, "SELECT * FROM regman.entityView_teamDependences WHERE id = %d");

	@Cached({Taints.post_teamDependence, Taints.general})
	private static final Query getTeams = new Query(TeamDependenceImpl.class, 1, 
			"SELECT t.* FROM cm.entityView_teams AS t, regman.rel_teamDependenceTeams AS rel" +
				"\t\tWHERE t.id = rel.teamId AND rel.dependenceId = %d"); 
	
	/**
	 * Cached under the ancestor taint as well as the dependence taint, so its results are tied to
	 * changes in either group.
	 */
	@Cached({Taints.post_teamDependence, Taints.post_ancestorId})
	@CachedId({-1, 1})
	private static final Query getTeamPosts = new Query(TeamDependenceImpl.class, 2,
			"SELECT p.* FROM regman.entityView_posts AS p, regman.rel_teamDependencePosts AS rel" +
				"\t\tWHERE p.id = rel.postId AND rel.dependenceId = %d"); 

	@Taint(Taints.post_teamDependence)
	private static Query addTeamPost = new Query(TeamDependenceImpl.class, 3,
			"SELECT regman.add_teamDependencePost(0,%d,%d)");

	@Taint(Taints.post_teamDependence)
	private static Query removeTeamPost = new Query(TeamDependenceImpl.class, 4,
			"SELECT regman.remove_teamDependencePost(0,%d,%d)");
	
	@Taint(Taints.post_teamDependence)
	private static Query addTeam = new Query(TeamDependenceImpl.class, 5,
			"SELECT regman.add_teamDependenceTeam(0,%d,%d)");

	@Taint(Taints.post_teamDependence)
	private static Query removeTeam = new Query(TeamDependenceImpl.class, 6,
			"SELECT regman.remove_teamDependenceTeam(0,%d,%d)");

	/**
	 * Each row carries rel.teamId next to the dependence columns, which is the column named in
	 * this query's teamId filter.
	 */
	@Filter("teamId=%d")
	@Cached(Taints.post_teamDependence)
	private static Query byTeam = new Query(TeamDependenceImpl.class, 7876234, 
			"SELECT rel.teamId, entityView_teamDependences.* \tFROM regman.entityView_teamDependences, \t     regman.rel_teamDependenceTeams AS rel\tWHERE rel.dependenceId = entityView_teamDependences.id");

	public static List<TeamDependence> byTeam(Team team) {
		return byTeam.getEntities(TeamDependence.class, team, team.getEdition());
	}

	@Filter("teamId=%d")
	@Cached(Taints.post_teamDependence)
	private static Query byEdition = new Query(TeamDependenceImpl.class, 8, 
			"SELECT rel.teamId AS teamId, entityView_teamDependences.* \tFROM regman.entityView_teamDependences, \t     regman.rel_teamDependenceTeams AS rel,\t\t cm.entityView_baseTeams\tWHERE rel.teamId = entityView_baseTeams.id \t\tAND rel.dependenceId = entityView_teamDependences.id\t\tAND entityView_baseTeams.editionId = %d");

	/**
	 * Counts dependence-to-team links whose team belongs to the given edition and subcup; the
	 * first %d is the edition and the second the subcup.
	 */
	@Cached(Taints.post_teamDependence)
	private static Query hasInEdition = new Query(TeamDependenceImpl.class, 1231238, 
			"SELECT count(*) \tFROM regman.entityView_teamDependences, \t     regman.rel_teamDependenceTeams AS rel,\t\t cm.entityView_baseTeams\tWHERE rel.teamId = entityView_baseTeams.id \t\tAND rel.dependenceId = entityView_teamDependences.id\t\tAND entityView_baseTeams.editionId = %d AND entityView_baseTeams.subcupid = %d");
	
	private static final long serialVersionUID = 8729642491175425158L;
	private int clubPostId;
	private String description;
	private boolean players;
	private boolean leaders;
	private boolean others;
	
	/**
	 * The three flags are read with isTrue, so each one is stored as a plain boolean rather than a
	 * nullable value.
	 */
	public TeamDependenceImpl(DataSet rs) {
		super(rs);
		clubPostId = rs.getInt("clubPostId");
		description = rs.getString("description");
		players = rs.isTrue("players");
		leaders = rs.isTrue("leaders");
		others = rs.isTrue("others");
	}

	@Override
	public RegClubPostWrapper getClubPost() {
		return (RegClubPostWrapper)PostWrapper.byId(clubPostId);
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Writes only when the text differs, updating the field before persisting the column. A null
	 * argument throws NullPointerException from equals.
	 */
	@Override
	public void setDescription(String description) {
		if (!description.equals(this.description)) {
			this.description = description;
			set("regman.teamDependences", "description", description);
		}
	}

	@Override
	public PostCollection<TeamSubPostWrapper> getTeamPosts() {
		// Binds this dependence and the club post id as arguments, then wraps the returned posts
		// in a PostCollection typed for team sub-posts.
		List<Post> list = getTeamPosts.getEntities(Post.class, this, clubPostId); 
		return new PostCollection<TeamSubPostWrapper>(list);
	}

	@Override
	public List<Team> getTeams() {
		return getTeams.getEntities(Team.class, this);
	}

	
	@Override
	public void addTeamPost(TeamSubPostWrapper team) {
		// Links the post first; a team link is added only for a manifested post, whose getTeam
		// supplies the team to link.
		addTeamPost.runQuery(this, team);
			
		if (team.isManifested())
			addTeam.runQuery(this, team.getTeam());
	}

	@Override
	public void removeTeamPost(TeamSubPostWrapper team) {
		// Mirrors addTeamPost: unlinks the post, then unlinks its team only when the post is
		// manifested.
		removeTeamPost.runQuery(this, team);
		if (team.isManifested())
			removeTeam.runQuery(this, team.getTeam());
	}

	@Override
	public boolean hasCommonLeaders() {
		return leaders;
	}

	@Override
	public boolean hasCommonOthers() {
		return others;
	}

	@Override
	public boolean hasCommonPlayers() {
		return players;
	}

	@Override
	public void setCommonLeaders(boolean value) {
		// Same pattern as the other setters: compare, update the field, then persist. Setting the
		// current value writes nothing to the database.
		if (leaders != value) {
			leaders = value;
			set("regman.teamDependences", "leaders", value);
		}
	}
	
	@Override
	public void setCommonOthers(boolean value) {
		if (others != value) {
			others = value;
			set("regman.teamDependences", "others", value);
		}
	}
	
	@Override
	public void setCommonPlayers(boolean value) {
		if (players != value) {
			players = value;
			set("regman.teamDependences", "players", value);
		}
	}

	@Override
	public void addTeam(Team team) {
		addTeam.runQuery(this, team);
	}

	/**
	 * True when at least one dependence links a team of this edition and subcup. A count of 0
	 * gives false.
	 */
	public static boolean hasDependencies(Edition edition, SubCup subcup) {
		return hasInEdition.getIntValue(edition, subcup) > 0;
	}
}
