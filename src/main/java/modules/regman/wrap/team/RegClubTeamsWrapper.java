/*
 * Manages the team sub-posts of one club registration post: adding a single team, raising or
 * lowering the team count in a category, removing all teams of a category, and choosing numeric
 * suffixes so teams with the same club and team name in a category stay apart. A lazily built
 * transient cache groups the club's teams by category, then team name, and the count-changing
 * methods read it through getTeamPosts(cat). Count changes give each touched team the wrapper's
 * status field, and manifestations are touched only when the two-argument constructor enabled
 * them. Teams revived from a removed state go into addedTeams, and dropped pending additions into
 * removedTeams.
 */
package modules.regman.wrap.team;

import static common.cache.Taints.general;
import static common.cache.Taints.post_entity;
import static common.cache.Taints.post_formId;
import static common.cache.Taints.registrationClub;

import com.google.common.base.Predicate;

import common.HashListMap;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.impl.ColorImpl;
import modules.cup.iface.Category;
import modules.regman.collection.PostCollection;
import modules.regman.iface.PostRevision;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegClubForm.StandbyStrategy;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.impl.PostImpl.RelationTypes;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

public class RegClubTeamsWrapper implements Serializable
{
	private static final long serialVersionUID = -2922745795284406579L;
	
	
	
	/**
	 * Result of SetTeamCount; manifestedTeams lists each team manifested during the run, in the
	 * order it happened.
	 */
	public static class SetTeamCountResult extends TaskResult
	{
		public List<TeamSubPostWrapper> manifestedTeams;
		
	}

	/**
	 * Run through TaskManager by setTeamCount; as an inner class it works on the enclosing
	 * wrapper's status, manifest flag and team cache.
	 */
	@Local @LocalWhenDeveloping
	private class SetTeamCount extends Task
	{
		private static final long serialVersionUID = 114789879834712L;
		
		
		private Category category;
		private int teamCount;


		public SetTeamCount(Category category, int teamCount)
		{
			this.category = category;
			this.teamCount = teamCount;
		}


		/**
		 * Brings the number of non-removed team posts in the category to teamCount. Example: 3
		 * such posts and teamCount 5 call addTeams with 2; 6 posts and teamCount 4 call delTeams
		 * with 2.
		 */
		public TaskResult run(TaskListener listener) throws Exception
		{
			SetTeamCountResult result = new SetTeamCountResult();
			result.manifestedTeams = new ArrayList<TeamSubPostWrapper>();
			
			init();
			
			PostCollection<TeamSubPostWrapper> teamPosts = getTeamPosts(category);
			
			//set pending team posts that already have a manifestation to APPROVED
			PostCollection<TeamSubPostWrapper> bad = teamPosts.where("pending", "manifest");
			for (TeamSubPostWrapper tspw : bad)
			{
				tspw.setStatus(Status.APPROVED);
			}
			
			// status is APPROVED only when the wrapper was built with affectManifestation true, so
			// this pass runs only for wrappers that change manifestations.
			if (status == Status.APPROVED)
			{
				//manifest previously created posts
				PostCollection<TeamSubPostWrapper> pending = teamPosts.where("!removed").where("!manifest");
				for (TeamSubPostWrapper tspw : pending)
				{
					// Pending posts are approved first, keeping their status in step with the
					// manifestation added next.
					if(tspw.statusMatches(Status.PENDING)) tspw.setStatus(Status.APPROVED);
					tspw.manifest();
					result.manifestedTeams.add(tspw);
				}
	
				//unmanifest previously removed posts
				pending = teamPosts.where("removed").without("!manifest", "!pending");
				for (TeamSubPostWrapper tspw : pending)
				{
					if(tspw.statusMatches(Status.PENDING)) tspw.setStatus(Status.APPROVED);
					// The manifest flag is always true when status is APPROVED, so unmanifest does
					// remove the manifestation here.
					unmanifest(tspw);
				}
			}
			
			//add/remove team posts if necessary
			teamPosts = teamPosts.without("removed");
			if (teamPosts.size() < teamCount) addTeams(category, teamCount - teamPosts.size(), result);
			if (teamPosts.size() > teamCount) delTeams(category, teamPosts.size() - teamCount);

			return result;
		}
	}



	/**
	 * Suffixes of the club's team posts in one category whose lower-cased, trimmed name (club name
	 * plus team name, or club name alone when the team name is blank) equals the given string,
	 * excluding one post. Placeholders in order: club form id, team sub form id, category id,
	 * lookup name, excluded post id. A post without a Suffix value reads as 0, and rows come back
	 * ascending, which the gap search relies on.
	 */
	@Cached({general, post_entity, post_formId, post_formId, registrationClub})
	@CachedId({-1, -1, 0, 1, -1})
	private static final Query query_getSuffixes = 
		new Query(RegClubTeamsWrapper.class, 1235899, 
			
			"SELECT " +
			" COALESCE( (SELECT value FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'Suffix')::integer, 0) AS suffix" +
			" FROM " +  
			"  regman.posts AS regClubPost, " +
			"  regman.posts AS teamPost, " +
			"  regman.rel_entityPosts AS categoryRel, " +
			"  club.registrationClubs AS regClub " +
			" WHERE regClubPost.formId = %d " +
			"  AND teamPost.parentId = regClubPost.id AND teamPost.formId = %d " +
			"  AND categoryRel.entityId=%d AND categoryRel.postId = teamPost.id AND categoryRel.name = 'TeamCategory' " +
			"  AND regClub.postId = regClubPost.id " +
			"  AND '%s' = COALESCE( lower(trim(regClub.name)) || ' ' || (SELECT lower(trim(value)) FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'TeamName' AND trim(value) != ''), " +
			"\t\t\t\t\t\t  lower(trim(regClub.name)) ) " +
			"  AND teamPost.id != %d" +
			" ORDER BY suffix") ;
	
	/**
	 * Same lookup as query_getSuffixes without the excluded post, so it takes four arguments.
	 */
	@Cached({general, post_entity, post_formId, post_formId, registrationClub})
	@CachedId({-1, -1, 0, 1, -1})
	private static final Query query_getSuffixes_noTeam = 
		new Query(RegClubTeamsWrapper.class, 123581199, 
			
			"SELECT " +
			" COALESCE( (SELECT value FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'Suffix')::integer, 0) AS suffix" +
			" FROM " +  
			"  regman.posts AS regClubPost, " +
			"  regman.posts AS teamPost, " +
			"  regman.rel_entityPosts AS categoryRel, " +
			"  club.registrationClubs AS regClub " +
			" WHERE regClubPost.formId = %d " +
			"  AND teamPost.parentId = regClubPost.id AND teamPost.formId = %d " +
			"  AND categoryRel.entityId=%d AND categoryRel.postId = teamPost.id AND categoryRel.name = 'TeamCategory' " +
			"  AND regClub.postId = regClubPost.id " +
			"  AND '%s' = COALESCE( lower(trim(regClub.name)) || ' ' || (SELECT lower(trim(value)) FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'TeamName' AND trim(value) != ''), " +
			"\t\t\t\t\t\t  lower(trim(regClub.name)) ) " +
			" ORDER BY suffix") ;
	
	
	
	/**
	 * Same as query_getSuffixes but also skips team posts whose latest revision is a REMOVE, so
	 * their suffixes count as free.
	 */
	@Cached({general, post_entity, post_formId, post_formId, registrationClub})
	@CachedId({-1, -1, 0, 1, -1})
	private static final Query query_getSuffixes2 = 
		new Query(RegClubTeamsWrapper.class, 2442, 
			
			"SELECT " +
			" COALESCE( (SELECT value FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'Suffix')::integer, 0) AS suffix" +
			" FROM " +  
			"  regman.posts AS regClubPost, " +
			"  regman.posts AS teamPost, " +
			"  regman.rel_entityPosts AS categoryRel, " +
			"  club.registrationClubs AS regClub, " +
			"  regman.revisions AS r " +
			" WHERE regClubPost.formId = %d AND r.id = teamPost.lastRevisionId AND r.action != 'REMOVE' " +
			"  AND teamPost.parentId = regClubPost.id AND teamPost.formId = %d " +
			"  AND categoryRel.entityId=%d AND categoryRel.postId = teamPost.id AND categoryRel.name = 'TeamCategory' " +
			"  AND regClub.postId = regClubPost.id " +
			"  AND '%s' = COALESCE( lower(trim(regClub.name)) || ' ' || (SELECT lower(trim(value)) FROM regman.values WHERE revisionId = teamPost.lastRevisionId AND name = 'TeamName' AND trim(value) != ''), " +
			"\t\t\t\t\t\t  lower(trim(regClub.name)) ) " +
			"  AND teamPost.id != %d" +
			" ORDER BY suffix") ; 
												  
	
	/**
	 * For non-removed teams in a category whose club name plus team name matches the LIKE pattern,
	 * returns the text after the club name and the Suffix value. The first placeholder is the
	 * 1-based substring start; the others are club form id, team sub form id, category id and the
	 * pattern.
	 */
	@Cached({general, post_entity, post_formId, post_formId, registrationClub})
	@CachedId({-1, -1, 1, 2, -1})
	private static final Query query_getUsedSuffixes = 
		new Query(RegClubTeamsWrapper.class, 123021099, 
			
			"SELECT " +
			"substring(regClub.name || COALESCE(' ' || (teamPost.lastvalues -> 'TeamName')::text, '') FROM %d ) AS suffix, " + 
			"\t\tCOALESCE((teamPost.lastvalues -> 'Suffix')::text, '') AS index " + 
			" FROM regman.posts AS regClubPost, " +
			"\t    regman.posts AS teamPost, " +
			"\t\tregman.rel_entityPosts AS categoryRel, " +
			"\t\tclub.registrationClubs AS regClub, " +
			"\t\tregman.revisions AS r " + 
			"  WHERE regClubPost.formId = %d " +             //%d is regClubForm id
			"\t\t   AND regman.isPostRemoved(teamPost.id) = 0" +
			"\t\t   AND r.id = teamPost.lastRevisionId " +
			"\t\t   AND r.action != 'REMOVE' " +
			"\t   AND teamPost.parentId = regClubPost.id " +
			"\t\t   AND teamPost.formId = %d  " +                //%d is teamSubForm id
			"\t   AND categoryRel.entityId=%d AND categoryRel.postId = teamPost.id AND categoryRel.name = 'TeamCategory' " + //%d is target category
			"\t   AND regClub.postId = regClubPost.id " + 
			"\t   AND (regClub.name || COALESCE(' ' || (teamPost.lastvalues -> 'TeamName')::text, '')) LIKE '%s' " +
			"ORDER BY suffix, index") ;
	
	
	/**
	 * Find first free suffix for specified team and club within a specified category.
	 * The suffix for the specified team is ignored.
	 * @param form
	 * @param cat
	 * @param teamName
	 * @param tspw
	 */
	public static int getFreeSuffix(RegClubForm<?> form, Category cat, String teamName, TeamSubPostWrapper tspw)
	{
		// Passing tspw's own post keeps its current suffix out of the taken set.
		DataSet ds = query_getSuffixes.runQuery(form, form.getTeamSubForm(), cat, teamName, tspw.getPost());

		int lastSuffix = 0;
		while (ds.next())
		{
			int suffix = ds.getInt("suffix");
			// A gap of two or more means lastSuffix + 1 is unused. Example: rows 0, 1, 2, 4 move
			// lastSuffix to 2, then 4 - 2 >= 2 returns 3; rows 1, 1 give 2; no rows give 1.
			if (suffix - lastSuffix >= 2)
			{
				return lastSuffix + 1;
			}
			else
			{
				lastSuffix = suffix;
			}
		}
		return lastSuffix + 1;
	}
	
	public static int getUnusedFreeSuffix(RegClubForm<?> form, Category cat, String teamName, TeamSubPostWrapper tspw)
	{
		// Same gap search as getFreeSuffix, but over query_getSuffixes2, so a suffix held only by
		// a team whose last revision removed it can be reused.
		DataSet ds = query_getSuffixes2.runQuery(form, form.getTeamSubForm(), cat, teamName, tspw.getPost());

		int lastSuffix = 0;
		while (ds.next())
		{
			int suffix = ds.getInt("suffix");
			if (suffix - lastSuffix >= 2)
			{
				return lastSuffix + 1;
			}
			else
			{
				lastSuffix = suffix;
			}
		}
		return lastSuffix + 1;
	}
	
	
	public static int getHighestSuffix(RegClubForm<?> form, Category cat, String teamName)
	{
		// teamName is only lower-cased, not trimmed, before the exact comparison in SQL; no
		// matching team gives 0.
		DataSet ds = query_getSuffixes_noTeam.runQuery(form, form.getTeamSubForm(), cat, teamName.toLowerCase());

		int maxSuffix = 0;
		while (ds.next()) maxSuffix = Math.max(ds.getInt("suffix"), maxSuffix);
		return maxSuffix;
	}

	/**
	 * Find first free suffix for specified team and parent club within the team's category
	 * and set it on the team if it differs.
	 * The suffix for the specified team is ignored.
	 * @param tspw
	 * @return true if the suffix was changed
	 */
	public static boolean calcAndSetSuffix(TeamSubPostWrapper tspw)
	{
		// An empty team name leaves a trailing space that trim removes, so the lookup becomes the
		// club name alone, matching the query's fallback for blank team names.
		String lookupName = tspw.getParent().getName().get("name") + " " + tspw.getTeamName();
		
		lookupName = lookupName.trim().toLowerCase();
		
		int freeSuffix = getFreeSuffix(tspw.getParent().getForm(), tspw.getCategory(), lookupName, tspw);
		// Writes only on change; the return value tells the caller whether a write happened.
		if (tspw.getSuffix() != freeSuffix)
		{
			tspw.setSuffix(freeSuffix);
			return true;
		}
		else return false;
	}
	
	public static boolean calcAndSetUnusedSuffix(TeamSubPostWrapper tspw)
	{
		String lookupName = tspw.getParent().getName().get("name") + " " + tspw.getTeamName();
		
		lookupName = lookupName.trim().toLowerCase();
		
		// Same as calcAndSetSuffix but with removed teams left out of the taken set.
		int freeSuffix = getUnusedFreeSuffix(tspw.getParent().getForm(), tspw.getCategory(), lookupName, tspw);
		if (tspw.getSuffix() != freeSuffix)
		{
			tspw.setSuffix(freeSuffix);
			return true;
		}
		else return false;
	}
	
	/**
	 * Retrieve a list of all used suffixes on teams with given clubName and category
	 * @param form
	 * @param clubName
	 * @param category
	 */
	public static List<String> getUsedSuffixes(RegClubForm<?> form, String clubName, Category category)
	{
		HashListMap<String, String> map = new HashListMap<String, String>();
		// Starting the substring at clubName.length() + 1 drops the club name, and the trim below
		// drops the separating space. Example: club Oak with team Red yields " Red", stored as
		// Red.
		DataSet ds = query_getUsedSuffixes.runQuery(clubName.length() + 1, form, form.getTeamSubForm(), category, clubName + "%");

		while (ds.next()) map.add(ds.getString("suffix").trim(), ds.getString("index"));
		
		List<String> strings = new ArrayList<String>();
		
		for (String suffix : map.keySet())
		{
			List<String> numbers = map.get(suffix);
			// Text shared by several teams is listed once per team with its Suffix value, such as
			// Red 1 and Red 2; text used by one team is listed bare.
			if(numbers.size() > 1)
			{
				for(String number : numbers)
				{
					strings.add((suffix + " " + number).trim());
				}
			}
			else
			{
				strings.add(suffix);
			}
		}
			
		
		return strings;
	}
	
	
	
	/***
	 * Get a list of available colors in the given language for the given category and clubName
	 * @param form
	 * @param clubName
	 * @param category
	 * @param language
	 */
	public static List<Color> getFreeColorSuffixes(RegClubForm<?> form, String clubName, Category category, final Language language)
	{
		List<Color> colors = ColorImpl.getAll.getEntities(Color.class);
		
		final List<String> usedSuffixes = getUsedSuffixes(form,clubName,category);
		
		colors = Util.filter(colors, new Predicate<Color>(){

			@Override
			public boolean apply(Color input) {
				// A color counts as used only when its name in the given language equals one of
				// the strings exactly, including any number appended by getUsedSuffixes.
				return !usedSuffixes.contains(input.getNameString(language));
			}});
		
		return colors;
	}
	
	/***
	 * Whether any teams are used with given clubName and category
	 * @param form
	 * @param clubName
	 * @param category
	 */
	public static boolean hasOtherTeams(RegClubForm<?> form, String clubName, Category category)
	{
		DataSet ds = query_getUsedSuffixes.runQuery(clubName.length() + 1, form, form.getTeamSubForm(), category, clubName + "%");

		// True when the query returns at least one row; only the first row is fetched.
		return ds.next();
	}
	
	
	/**
	 * Club registration post whose teams are managed; it supplies the teams, the form and the club
	 * name.
	 */
	private RegClubPostWrapper rcpw;


	public RegClubTeamsWrapper(RegClubPostWrapper post)
	{
		this.rcpw = post;
	}
	
	/**
	 * Enabling manifestation also makes the status set by count changes APPROVED; otherwise it is
	 * PENDING.
	 */
	public RegClubTeamsWrapper(RegClubPostWrapper post, boolean affectManifestation)
	{
		this(post);
		this.manifest = affectManifestation;
		status = manifest ? Status.APPROVED : Status.PENDING;
	}
	


	public TeamSubPostWrapper addTeam(Category category, String name)
	{
		// Both flags are read before anything changes, so the standby decision uses the limit as
		// it was before this team is added.
		boolean full = rcpw.getForm().isTeamLimitReached(category);
		boolean autoStandby = rcpw.getForm().getStandbyStrategy().getEnum() == StandbyStrategy.Automatic;
		
		TeamSubPostWrapper tspw = null;
		
		// Reuses a removed team before creating one, trying in order: pending-removed with the
		// same category and name, pending-removed in the category, then the same two checks over
		// approved-removed teams. No loop breaks, so the last match in collection order wins.
		PostCollection<TeamSubPostWrapper> pc = rcpw.getTeams().where("pending", "removed");
		for (TeamSubPostWrapper pendingTeam : pc)
		{
			if(pendingTeam.getCategory().equals(category) && pendingTeam.getTeamName().equals(name))
			{
				tspw = pendingTeam;
			}			
		}
		
		if(tspw == null)
		{
			for (TeamSubPostWrapper pendingTeam : pc)
			{
				if(pendingTeam.getCategory().equals(category))
				{
					tspw = pendingTeam;
				}			
			}
		}
		
		if(tspw == null)
		{
			pc = rcpw.getTeams().where("approved", "removed");
			for (TeamSubPostWrapper approvedTeam : pc)
			{
				if(approvedTeam.getCategory().equals(category) && approvedTeam.getTeamName().equals(name))
				{
					tspw = approvedTeam;
				}			
			}
			
			if(tspw == null)
			{
				for (TeamSubPostWrapper approvedTeam : pc)
				{
					if(approvedTeam.getCategory().equals(category))
					{
						tspw = approvedTeam;
					}			
				}
			}
		}
		
			
		if(tspw != null)
		{
			tspw.front(Action.ADD);
			// The revision list returned by getRevisions is reversed so the loop scans it from the
			// end.
			List<PostRevision> revs = tspw.getPost().getRevisions(); Collections.reverse(revs);
			for (PostRevision rev : revs)
			{
				// Only the first approved revision found decides: an ADD approves the revived team
				// at once, otherwise it keeps the status it has after front(Action.ADD).
				if(rev.getStatus() != Status.APPROVED) continue;
				
				if(rev.getAction() == Action.ADD)
				{
					tspw.setStatus(Status.APPROVED);
				}
				
				break;
			}
			
			if (full && autoStandby)
			{
				StandbyList list = new StandbyList(tspw);
				list.removeTeam(tspw);
				list.addTeam(tspw);
			}
	
			return tspw;
		}
		else
		{
			tspw = rcpw.getForm().getTeamSubForm().createPost();
			tspw.setParent(rcpw);
			tspw.relateEntityPost(category, RelationTypes.TeamCategory);
			
			// The new post is not named yet, so its suffix is looked up with the club name alone.
			String lookupName = rcpw.getName().get("name");
			lookupName = lookupName.trim().toLowerCase();
			int freeSuffix = getFreeSuffix(rcpw.getForm(), category, lookupName, tspw);
			tspw.setSuffix(freeSuffix);
	
			if (full && autoStandby)
			{
				new StandbyList(tspw).addTeam(tspw);
			}
			
			return tspw;
		}
	}
	
	public SetTeamCountResult setTeamCount(Category category, int teamCount) {
		// The cast holds because SetTeamCount.run returns a SetTeamCountResult.
		SetTeamCountResult result = (SetTeamCountResult) TaskManager.me().run(new SetTeamCount(category, teamCount));
		return result;
	}
	
	

	/**
	 * This method removes all teams in the given category that are not already removed
	 * @param cat
	 */
	public void removeTeamsFor(Category cat) {
		init();

		// Passing the count of all non-removed teams makes delTeams drop pending additions first
		// and then remove the rest.
		PostCollection<TeamSubPostWrapper> teams = getTeamPosts(cat).without("removed");

		delTeams(cat, teams.size());
	}
	
	/**
	 * Fills count slots by reviving removed teams before creating any: pending-removed first, then
	 * approved-removed, then new posts. Example: count 3 with one team of each removed kind
	 * revives two and inserts one.
	 */
	private void addTeams(Category cat, int count, SetTeamCountResult result)
	{
		//re-add any pending removed and approved removed teams
		int left = count;
		int affected = addPendingRemoved(cat, left, result); left -= affected; if (left == 0) return;
		
		affected = addApprovedRemoved(cat, left, result);    left -= affected; if (left == 0) return;
		
		//left teams are inserted
		insertTeams(cat, left, result);
	}
	/**
	 * Stops once count teams are revived and returns how many were, which addTeams subtracts from
	 * what is left.
	 */
	private int addPendingRemoved(Category cat, int count, SetTeamCountResult result)
	{
		PostCollection<TeamSubPostWrapper> teams = getTeamPosts(cat);

		int affected = 0;
		for (TeamSubPostWrapper team : teams)
		{
			if(affected >= count) break;

			if(team.statusMatches(Status.PENDING, Action.REMOVE))
			{
				// front(Action.ADD) turns the removal back into an addition before the wrapper's
				// status is applied; revived teams are already in the cache, so they are not
				// observed again.
				team.front(Action.ADD);
				team.setStatus(status);
				manifest(team, result);
				
				affected++;
				addedTeams.add(team);
			}
		}
		
		return affected;
	}

	/**
	 * Same as addPendingRemoved for teams whose approved last change was a removal.
	 */
	private int addApprovedRemoved(Category cat, int count, SetTeamCountResult result) 
	{
		PostCollection<TeamSubPostWrapper> teams = getTeamPosts(cat);

		int affected = 0;
		for (TeamSubPostWrapper team : teams)
		{
			if(affected >= count) break;

			if(team.statusMatches(Status.APPROVED, Action.REMOVE))
			{
				team.front(Action.ADD);
				team.setStatus(status);
				manifest(team, result);
				
				affected++;
				addedTeams.add(team);
			}
		}

		return affected;
	}
	/**
	 * Creates count new unnamed posts, each getting the lowest free suffix for the club name in
	 * the category.
	 */
	private void insertTeams(Category cat, int count, SetTeamCountResult result)
	{
		TeamSubFormImpl tsf = rcpw.getForm().getTeamSubForm();
		for(int i=0; i<count; i++)
		{
			TeamSubPostWrapper tspw = tsf.createPost();
			tspw.setParent(rcpw);
			tspw.setTeamName("");
			
			String lookupName = rcpw.getName().get("name");
			lookupName = lookupName.trim().toLowerCase();
			int freeSuffix = getFreeSuffix(rcpw.getForm(), cat, lookupName, tspw);
			tspw.setSuffix(freeSuffix);
			
			tspw.relateEntityPost(cat, RelationTypes.TeamCategory);
			
			tspw.setStatus(status);
			manifest(tspw, result);
			
			// cacheObserveTeam keys by getCategory(), so it runs after the category relation is
			// set, letting later getTeamPosts(cat) calls see the new team.
			cacheObserveTeam(tspw);
		}
	}
	
	

	/**
	 * Pending additions are dropped before established teams are removed. Example: count 2 with
	 * one pending addition drops it and removes one other team.
	 */
	public void delTeams(Category cat, int count) 
	{
		//first drop pending added teams, then remove the rest
		int left = count;
		int affected = delPendingAdd(cat, left); left -= affected; if (left == 0) return;

		removeTeams(cat, left);
	}
	
	/**
	 * Drops teams whose pending change is an ADD, up to count, and records them in removedTeams.
	 */
	private int delPendingAdd(Category cat, int count)
	{
		PostCollection<TeamSubPostWrapper> teams = getTeamPosts(cat);

		int affected = 0;
		for (TeamSubPostWrapper team : teams)
		{
			if(affected >= count) break;

			if(team.statusMatches(Status.PENDING, Action.ADD))
			{
				team.remove();
				team.setStatus(status);
				unmanifest(team);

				affected++;
				removedTeams.add(team);
			}
		}

		return affected;
	}
	
	private int removeTeams(Category cat, int count)
	{
		PostCollection<TeamSubPostWrapper> teams = getTeamPosts(cat).without("removed");

		
		int removed = 0;

		// Reversed so teams at the end of the collection built by getTeamPosts are removed first;
		// these teams are not recorded in removedTeams.
		teams.reverse();

		for (TeamSubPostWrapper team : teams)
		{
			if(removed >= count) break;
			team.remove();
			team.setStatus(status);
			unmanifest(team);
			removed++;
		}

		return removed;
	}
	
	/**
	 * Manifests and records the team only when the manifest flag is set.
	 */
	private void manifest(TeamSubPostWrapper tspw, SetTeamCountResult result)
	{
		if(manifest)
		{
			tspw.manifest();
			result.manifestedTeams.add(tspw);
		}
	}
	private void unmanifest(TeamSubPostWrapper tspw)
	{
		if(manifest)
		{
			tspw.removeManifestation();
		}
	}
	
	
	
	/**
	 * Returns a new collection on each call, so callers can filter or reverse it without touching
	 * the cache; an unknown category gives an empty one.
	 */
	public PostCollection<TeamSubPostWrapper> getTeamPosts(Category cat)
	{
		init();
		if(!teamCache.containsKey(cat))
		{
			return new PostCollection<TeamSubPostWrapper>();
		}
		else
		{
			PostCollection<TeamSubPostWrapper> teamPosts = new PostCollection<TeamSubPostWrapper>();
			for(String teamName : teamCache.get(cat).keySet())
			{
				teamPosts.addAll(teamCache.get(cat).get(teamName));
			}
			
			return teamPosts;
		}
		
		
	}
	
	public PostCollection<TeamSubPostWrapper> getTeamPosts()
	{
		return rcpw.getTeams();
	}
	


	/**
	 * Builds teamCache on first use from the club's teams at that moment; after that, teams enter
	 * it only through cacheObserveTeam or code holding getTeamMap's map.
	 */
	public void init()
	{
		if (teamCache == null)
		{
			teamCache = new HashMap<Category, Map<String,PostCollection<TeamSubPostWrapper>>>();
			
			PostCollection<TeamSubPostWrapper> teams = getTeamPosts();
			
			for(TeamSubPostWrapper team : teams)
			{
				cacheObserveTeam(team);
			}
		}
		
		
		
	}

	
	/**
	 * Transient, so after deserialization it is null and init rebuilds it from the club post.
	 */
	private transient Map<Category, Map<String, PostCollection<TeamSubPostWrapper>>> teamCache;
	
	/**
	 * Be careful with this method. Gives direct access to the internal team cache;
	 * changing it might break stuff.
	 */
	public Map<Category, Map<String, PostCollection<TeamSubPostWrapper>>> getTeamMap()
	{
		init();
		return teamCache;
	}

	

	/**
	 * Adds the team under its category and team name, creating either map level on first use.
	 */
	private void cacheObserveTeam(TeamSubPostWrapper team) 
	{
		//map from team category to a map from teamName to team post wrappers
		Category cat = team.getCategory();
		String teamName = team.getTeamName();
		
		Map<String, PostCollection<TeamSubPostWrapper>> teamNameMap = getCacheTeamNameMap(cat);
		PostCollection<TeamSubPostWrapper> teamList = getCacheTeamList(teamNameMap, teamName);
		
		teamList.add(team);
		
	}

	private PostCollection<TeamSubPostWrapper> getCacheTeamList(Map<String, PostCollection<TeamSubPostWrapper>> teamNameMap,
			String teamName) 
	{
		if(!teamNameMap.containsKey(teamName))
		{
			teamNameMap.put(teamName, new PostCollection<TeamSubPostWrapper>());
		}
		
		return teamNameMap.get(teamName);
	}

	private Map<String, PostCollection<TeamSubPostWrapper>> getCacheTeamNameMap(Category cat) 
	{
		if(!teamCache.containsKey(cat))
		{
			teamCache.put(cat, new HashMap<String, PostCollection<TeamSubPostWrapper>>());	
		}
		
		return teamCache.get(cat);
	}

	/**
	 * Public and never cleared in this class, so they accumulate over all calls on one wrapper.
	 */
	public List<TeamSubPostWrapper> removedTeams = new ArrayList<TeamSubPostWrapper>();
	public List<TeamSubPostWrapper> addedTeams   = new ArrayList<TeamSubPostWrapper>();

	/**
	 * Set only by the two-argument constructor; the defaults leave manifestations untouched and
	 * statuses PENDING.
	 */
	private boolean manifest = false;
	private Status status = Status.PENDING;
}
