package modules.regman.wrap.team;

import com.google.common.base.Optional;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.cup.iface.Category;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.TeamSubFormImpl;

/**
 * Standby order is kept as an integer standbyIndex setting on each team post. A team's place is
 * computed from the indexes and is never stored, and the indexes may have gaps and go negative.
 */
public class StandbyList {
	/**
	 * Max and min cover every post with an index, including removed posts and posts with a team.
	 * New indexes are derived from them, so they never equal an existing index in this form and
	 * category.
	 */
	@Cached({Taints.general, Taints.post_formId}) @CachedId({-1,0})
	private static final Query query_getMaxMinStandbyIndex = new Query(StandbyList.class, 1,
		"SELECT " +
			"max(standbyIndex::integer) as max, min(standbyIndex::integer) AS min" +
		"\tFROM regman.view_teamPosts " +
		"\tWHERE formId = %d " +
		"\t\tAND categoryId = %d " +
		"\t\tAND standbyIndex IS NOT NULL " +
		"\t\tAND standbyIndex != ''");
	
	/**
	 * Place is 1 plus the number of waiting teams with a smaller index. For indexes -2, 3 and 7,
	 * the team at 7 gets place 3. Removed posts and posts with a teamId are not counted, so places
	 * have no gaps.
	 */
	@Cached({Taints.general, Taints.post_formId}) @CachedId({-1,0})
	private static final Query query_getStandbyIndex = new Query(StandbyList.class, 3,
		"SELECT count(*)+1 " +
		"\tFROM regman.view_teamPosts " +
		"\tWHERE formId = %d " +
		"\t\tAND categoryId = %d " +
		"\t\tAND standbyIndex::integer < %d" +
		"\t\tAND regman.isPostRemoved(id) = 0" +
		"\t\tAND teamId IS NULL" +
		"\t\tAND standbyIndex IS NOT NULL " +
		"    AND standbyIndex != ''");
	
	@Cached({Taints.general, Taints.post_formId}) @CachedId({-1,0})
	private static final Query query_getStandbyList = new Query(StandbyList.class, 4,
		"SELECT * " +
		"\tFROM regman.view_teamPosts " +
		"\tWHERE formId = %d " +
		"\t\tAND categoryId = %d " +
		"\t\tAND regman.isPostRemoved(id) = 0" +
		"\t\tAND teamId IS NULL" +
		"\t\tAND standbyIndex IS NOT NULL " +
		"    AND standbyIndex != ''" +
		"\tORDER BY standbyIndex::integer");
	
	private TeamSubFormImpl teamForm;
	private Category category;

	public StandbyList(TeamSubPostWrapper tspw) {
		this.teamForm = tspw.getForm();
		this.category = tspw.getCategory();
	}
	
	public StandbyList(TeamSubFormImpl teamForm, Category category) {
		this.teamForm = teamForm;
		this.category = category;
	}

	/**
	 * Adds the team at the end of the list and returns their place on the standby list.
	 * Does nothing if the team is already in the standby list (and returns their current place).
	 */
	public int addTeam(TeamSubPostWrapper tspw) {
		addToStandby(tspw, false);
			
		// addToStandby always leaves an index set, so get() finds a value here.
		return getStandbyPlace(tspw).get();
	}
	
	public void removeTeam(TeamSubPostWrapper tspw) {
		removeFromStandby(tspw);
	}
	
	public void insert(TeamSubPostWrapper tspw, int standByIndex) {
		throw new RuntimeException("Kalle har inte implementerat insert än!");
	}

	/**
	 * Adds the team to the beginning of the list and returns their place on the standby list.
	 * Does nothing if the team is already in the standby list (and returns their current place).
	 */
	public int addTeamFirst(TeamSubPostWrapper tspw) {
		addToStandby(tspw, true);
			
		return getStandbyPlace(tspw).get();
	}
	
	/**
	 * @return The team's number on the standby list or Optional.absent() if it's not on the list.
	 */
	public Optional<Integer> getStandbyPlace(TeamSubPostWrapper tspw) {
		Optional<Integer> index = getStandbyIndex(tspw);
		
		if (index.isPresent()) {
			// Teams with equal indexes get the same place.
			int place = query_getStandbyIndex.getIntValue(teamForm, category, index.get());
			return Optional.of(place);
		}
		return index;
	}
	
	public static boolean isStandby(TeamSubPostWrapper tspw) {
		// An index alone is not enough: the team must also be unmanifested and must not have an
		// approved removal.
		return getStandbyIndex(tspw).isPresent() && !tspw.isManifested() && !tspw
			.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE);
	}
	
	/**
	 * Gets the whole standby list in the correct order.
	 */
	public PostCollection<TeamSubPostWrapper> getTeams() {
		return new PostCollection<TeamSubPostWrapper>(query_getStandbyList.getEntities(Post.class, teamForm, category));
	}
	
	/**
	 * Adds all the teams to the beginning of the standby list.
	 */
	public void addAllFirst(List<TeamSubPostWrapper> teams) {
		for(TeamSubPostWrapper tspw : teams) {
			// Each call goes before the current first team, so the given order ends up reversed:
			// [A, B] puts B before A. Teams that already have an index keep their place.
			addTeamFirst(tspw);
		}
	}

	/**
	 * Removes the N first teams on the standby list.
	 */
	public void removeNFirst(int N) {
		// The list is read once before removing. An N larger than the list makes subList throw
		// IndexOutOfBoundsException.
		List<TeamSubPostWrapper> teams = getTeams().getWrappedList().subList(0, N);
		
		for(TeamSubPostWrapper tspw : teams) {
			removeTeam(tspw);
		}
	}
	
	/**
	 * Clears the whole standby list.
	 */
	public void clear() {
		for(TeamSubPostWrapper tspw : getTeams()) {
			removeTeam(tspw);
		}
	}

	public static Optional<Integer> getStandbyIndex(TeamSubPostWrapper tspw) {
		// Absent when the StandbyIndex setting's getInteger() returns null.
		return Optional.fromNullable(tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.StandbyIndex)
				.getInteger());
	}
	

	public static boolean hasStandbyIndex(TeamSubPostWrapper tspw) {
		return getStandbyIndex(tspw).isPresent();
	}
	
	private void setStandbyIndex(TeamSubPostWrapper tspw, int standbyIndex){
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.StandbyIndex).set(standbyIndex);
	}
		
	/**
	 * Adds a team. If it already has a standby index, that is returned.
	 * @param first If true, the team will be sorted before all other teams and vice versa. 
	 * @return the standby index of the team.
	 */
	private int addToStandby(TeamSubPostWrapper tspw, boolean first) {
		Optional<Integer> i = getStandbyIndex(tspw);
		
		if (i.isPresent()) {
			return i.get();
		}
		if(first){
			// One below the current lowest, so a lowest of 0 gives -1. Repeated front inserts keep
			// going further negative.
			int index = getLowestStandbyIndex();
			index--;
			setStandbyIndex(tspw, index);
			return index;
		}
		else{
			int index = getHighestStandbyIndex();
			index++;
			setStandbyIndex(tspw, index);
			return index;
		}
	}
	
	private void removeFromStandby(TeamSubPostWrapper tspw){
		// Clearing the index is what takes the team off the list.
		tspw.getPost().getValue(TeamSubPostWrapper.TeamFields.StandbyIndex).clear();
	}
	
	private int getHighestStandbyIndex(){
		DataSet ds =  query_getMaxMinStandbyIndex.runQuery(teamForm, category);
		ds.next();
		return ds.getInt("max");
	}
	
	private int getLowestStandbyIndex(){
		DataSet ds =  query_getMaxMinStandbyIndex.runQuery(teamForm, category);
		ds.next();
		return ds.getInt("min");
	}
}
