/*
 * Looks up a club's records from other editions of the same cup: teams, editions, registration
 * posts and ranks. Clubs are matched by the normalized name and nation of the NameClub given to
 * the constructor, not by registration club id, so records stored under different registration
 * clubs are joined. Each method fills one formatted query with values from that NameClub plus its
 * own arguments, in the exact order of that query's placeholders.
 */
package modules.regman.wrap.util;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class ClubHistoryWrapper {
	/**
	 * Picks the team from the most recent other edition of this cup, by start date, in the given
	 * category and sport, counting only teams that have at least one player row. Placeholders in
	 * order: edition, category, sport, normalized name, nation.
	 */
	private static final Query getOldTeam = new Query(ClubHistoryWrapper.class, 902734235, "SELECT teams.* FROM cm.view_teams AS teams, 						\n" + 
																		"										club.registrationClubs AS rc, club.rel_nameClubs AS rel, club.nameClubs, 						\n" + 
																		"										cm.editions AS thisEdition, 					\n" +
																		"                                       cm.editions AS lastEdition, 					\n" +
																		"                                       cm.subCups AS sc 						\n" +
																		"										WHERE thisEdition.id = %d AND   					\n" + 
																		"											lastEdition.cupId = thisEdition.cupId AND 			\n" + 
																		"											teams.editionid = lastEdition.id AND 				\n" +
																		"											thisEdition.id != lastEdition.id AND 				\n" +
																		"											teams.categoryid = %d AND teams.subcupid = sc.id AND sc.sportId = %d AND \n" + 
																		"                                       teams.clubId = rc.id AND		\n" +
																		"										  rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id AND nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d 		\n " +
																		"										  AND teams.id IN (SELECT teamId FROM cm.players WHERE teamId = teams.id)		\n " +
																		"										ORDER BY lastEdition.startDate DESC 							\n" +
																		"										LIMIT 1\n");
	
	/**
	 * Lists the distinct other editions of this cup in which the club had a team in the sport and
	 * category, oldest first. Placeholders in order: edition, sport, normalized name, nation,
	 * category.
	 */
	private static final Query getOldEditions = new Query(ClubHistoryWrapper.class, 1, "SELECT DISTINCT lastEdition.* FROM cm.entityView_teams AS teams, 						\n" + 
			   															"									club.registrationClubs AS rc, club.rel_nameClubs AS rel, club.nameClubs, 						\n" + 
			   															"									cm.editions AS thisEdition, 					\n" +
			   															"									cm.entityView_editions AS lastEdition,\n" +
			   															"									cm.subcups AS sc 						\n" +
			   															"									WHERE thisEdition.id = %d AND   					\n" + 
			   															"										lastEdition.cupId = thisEdition.cupId AND 			\n" + 
			   															"										teams.editionid = lastEdition.id AND 				\n" +
			   															"										thisEdition.id != lastEdition.id AND\n" +
			   															"										teams.subcupid = sc.id AND\n" +
			   															"										sc.sportId = %d AND 						\n" + 
			   															"										teams.clubId = rc.id AND 							\n" +
			   															"										rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id AND nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d AND 	\n " + 
			   															"										teams.categoryId = %d\n" +
																		"									ORDER BY lastEdition.startDate\n");
	
	/**
	 * Finds posts linked to any registration club of the name club whose form belongs to a subcup
	 * of the sport, newest edition first; unlike the two queries above it does not exclude the
	 * current edition. Placeholders in order: normalized name, nation, sport.
	 */
	@Cached({Taints.general, Taints.post})
	private static final Query getOldPost = new Query(ClubHistoryWrapper.class, 2, "SELECT posts.* FROM regman.entityView_posts AS posts, 									\n" +
                                        "				regman.rel_entityPosts AS rel, club.rel_nameClubs, club.nameClubs,\n" +
                                        "				regman.cupForms AS cf,					\n" +
                                        "				cm.editions AS e,						\n" +
                                        "				cm.subcups AS scs						\n" +
                                        "WHERE rel.postId = posts.id				\n" +
                                        "AND rel.entityId = rel_nameClubs.registrationClubId AND rel_nameClubs.nameClubId = nameClubs.id AND nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d 			\n" +
                                        "AND formId = cf.id						\n" +
                                        "AND cf.subcupId = scs.id 				\n" +
                                        "AND scs.sportId = %d 					\n" +
                                        "AND cf.editionId = e.id				\n" + 
			                "ORDER BY e.startDate DESC\n");
									 	
	/**
	 * All of the club's teams in one given edition, sport and category, with no ORDER BY.
	 * Placeholders in order: normalized name, nation, edition, sport, category.
	 */
	@Cached({Taints.general, Taints.registrationClub})
	private static final Query getOldTeams = new Query(ClubHistoryWrapper.class, 3, "SELECT t.* FROM cm.entityView_teams AS t, 				\n" +
									 				 "				cm.subcups AS sc,				\n" +
									 				 "				club.registrationClubs AS rc, club.rel_nameClubs AS rel, club.nameClubs WHERE t.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id AND nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d   AND t.editionId = %d AND t.subcupId = sc.id AND sc.sportId = %d AND categoryId = %d");
	
	/**
	 * Asks a database function for one team's league rank.
	 */
	private static final Query getLeagueRank = new Query(ClubHistoryWrapper.class, 4, "SELECT cm.getLeagueRank(%d)");
	
	private static final Query getPlayoffRank = new Query(ClubHistoryWrapper.class, 5, "SELECT 0\n");
	
	/* instance */
	private NameClub currentNameClub;
	
	public ClubHistoryWrapper(NameClub currentNameClub) {
		super();
		this.currentNameClub = currentNameClub;
	}
	
	/**
	 * The sport is taken from the subcup, so any subcup of the same sport gives the same result.
	 */
	public Team getOldTeam(Category cat, SubCup sc) {
		return (Team) getOldTeam.getEntity(currentNameClub.getEdition(), cat, sc.getSport(), currentNameClub.getNormalizedName(), currentNameClub.getNation());
	}
	
	/**
	 * Wraps each post through its own form and casts the result, so every matched form must wrap
	 * to a RegClubPostWrapper or the cast throws ClassCastException; the order follows the query,
	 * newest edition first.
	 */
	public List<RegClubPostWrapper> getOldPosts(Sport sport) {
		List<Post> posts = getOldPost.getEntities(Post.class, currentNameClub.getNormalizedName(), currentNameClub.getNation(), sport);
		List<RegClubPostWrapper> wrappers = new ArrayList<RegClubPostWrapper>();
		for(Post p : posts){
			wrappers.add((RegClubPostWrapper) p.getForm().wrap(p));
		}
		return wrappers;
	}
	
	public List<Edition> getOldEditions(SubCup subcup, Category category){
		return getOldEditions.getEntities(Edition.class, currentNameClub.getEdition(), subcup.getSport(), currentNameClub.getNormalizedName(), currentNameClub.getNation(), category);
	}

	/**
	 * Returns null when nothing matches; with several matches the first row wins, and the query
	 * imposes no order on them.
	 */
	public Team getTeam(Edition edition, SubCup subcup, Category category){
		List<Team> teams = getOldTeams.getEntities(Team.class, currentNameClub.getNormalizedName(), currentNameClub.getNation(), edition, subcup.getSport(), category);
		if(teams.isEmpty()) return null;
		return teams.get(0);
	}	
	
	/**
	 * Returns the best (lowest non-zero) rank among the club's teams, or 0 if none is known.
	 */
	public int getRank(Edition edition, SubCup subcup, Category category){
		List<Team> teams = getOldTeams.getEntities(Team.class, currentNameClub.getNormalizedName(), currentNameClub.getNation(), edition, subcup.getSport(), category);
		int minRank = 0;
		for(Team t : teams){
			int rank = 0;
			// A team without a stage keeps rank 0.
			if(t.getStage() == null){
				
			}else if(t.getStage().getType() == Stage.StageType.league){
				rank = getLeagueRank.getIntValue(t);
			}else{
				rank = getPlayoffRank.getIntValue(t);
			}
				
			// Zero means no known rank: while minRank is 0 any rank replaces it, after which only
			// a smaller non-zero rank does, and a 0 never replaces a non-zero one. Ranks 0, 3, 2
			// give minRank 0, then 3, then 2; an empty team list returns 0.
			if((rank < minRank && rank != 0) || minRank == 0)
				minRank = rank;
		}		
		return minRank;
	}
}
