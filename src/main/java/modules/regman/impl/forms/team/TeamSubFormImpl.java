/*
 * Represents a club form's team subform. It views stored posts as team posts, reaches its nested
 * subforms and settings, and queries team posts by category. getForm locates it through the club
 * form for an edition and sub cup. The two count methods run aggregate queries that skip removed
 * posts and posts whose parent post is removed; TeamSubFormCount carries the totals and can add
 * them across forms.
 */
package modules.regman.impl.forms.team;

import common.CountMap;
import common.T;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.common.impl.EnumSettingImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.SubFormImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.impl.list.FormEntityList;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.forms")
public class TeamSubFormImpl extends SubFormImpl<TeamSubPostWrapper, RegClubForm> {
	/**
	 * Whether teams may remove their own registration: always, never, or only while not approved;
	 * description holds the translated label for each choice.
	 */
	public static enum TeamSelfRemovalStrategy {
		Yes(T.T("Ja")),
		No(T.T("Nej")),
		NotApproved(T.T("Bara ej godkända lag"));

		public final String description;
		TeamSelfRemovalStrategy(String d) {
			description = d;
		}
	}
	
	/**
	 * Static lookup that resolves the club form for the edition and sub cup, then returns that
	 * form's team subform.
	 */
	public static TeamSubFormImpl getForm(Edition e, SubCup sc) {
		return RegClubFormImpl.getForm(e, sc).getTeamSubForm();
	}
	
	public TeamSubFormImpl(DataSet rs) {
		super(rs);
	}
	
	/**
	 * Turns on approval confirmation mails and stores the self-removal setting before delegating
	 * to the superclass init.
	 */
	public void init() {
		shouldSendApprovalConfirmation().set(true) ;
		getTeamSelfRemovalStrategy().set(false);
		super.init();
	}
	
	/**
	 * Every nested subform getter below follows this pattern, looking up the child by its
	 * implementing class and passing true.
	 */
	public TeamPlayerSubFormImpl getPlayerSubForm() {
		return getSubForm(TeamPlayerSubFormImpl.class,true);
	}
	
	public TeamTeamleaderSubFormImpl getTeamleaderSubForm() {
		return getSubForm(TeamTeamleaderSubFormImpl.class,true);
	}

	public LodgingSubFormImpl getLodgingSubForm() {
		return getSubForm(LodgingSubFormImpl.class,true);
	}
	
	public LodgingPersonSubFormImpl getLodgingPersonSubForm() {
		return getSubForm(LodgingPersonSubFormImpl.class,true);
		
	}
	
	public SpecialFoodFormImpl getSpecialFoodSubForm() {
		return getSubForm(SpecialFoodFormImpl.class,true);
	}
	
	public IndividualSpecialFoodFormImpl getIndividualSpecialFoodSubForm() {
		return getSubForm(IndividualSpecialFoodFormImpl.class,true);
	}
	
	public ShoppingSubFormImpl getShoppingSubForm() {
		return getSubForm(ShoppingSubFormImpl.class,true);
	}

	public TimeSubFormImpl getTimeSubForm() {
		return getSubForm(TimeSubFormImpl.class,true);
	}
	
	public TeamCostSubFormImpl getCostSubForm() {
		return getSubForm(TeamCostSubFormImpl.class,true);
	}

	@Override
	public TeamSubPostWrapper wrap(Post post) {
		return new TeamSubPostWrapper(post);
	}

	private static final long serialVersionUID = -1051340456575938032L;
	
	/**
	 * Selects this form's team posts in one category from the team posts view. The first %d is the
	 * form id and the second is the category id. Removed posts are not filtered out by this query.
	 */
	private final static Query query_getCategoryPosts = new Query(TeamSubFormImpl.class, 0,
			"SELECT p.* " + 
			"\tFROM regman.view_teamposts AS p " + 
			"\tWHERE p.formId = %d " + 
			"\tAND categoryId = %d" + 
			"\t--AND regman.isPostRemoved(p.id) = 0"
	);
	/**
	 * @return Posts in this form which has registered their teams for
	 * the given category
	 */
	public PostCollection<TeamSubPostWrapper> getCategoryPosts(Category c) {
		return new PostCollection<TeamSubPostWrapper>(query_getCategoryPosts.getEntities(Post.class, this, c));
	}
	
	/**
	 * Editions linked to this form under the RankEdition relation name.
	 */
	public FormEntityList<Edition> getRankEditions() {
		return new FormEntityList<Edition>(this, "RankEdition");
	}

	/**
	 * Whether to assume that each club only registers a single team.
	 */
	public Setting singleTeamMode() {
		return getSetting("singleTeamMode");
	}
	
	/** Teams must have a name before registration is complete. */
	public Setting requireTeamName() {
		return getSetting("requireTeamName");
	}

	/**
	 * Whether to send mails to new teams after their registration has been approved.
	 */
	public Setting shouldSendApprovalConfirmation() {
		return getSetting("sendApprovalConfirmation");
	}

	public Setting shouldSendEconomyInfoInTeamsApproved() {
		return getSetting("sendEconomyInfoInTeamsApproved");
	}
	
	public Setting shouldAllowTeamNumbers() {
		return getSetting("allowTeamNumbers");
	}
	
	public EnumSetting<TeamSelfRemovalStrategy> getTeamSelfRemovalStrategy() {
		return new EnumSettingImpl<TeamSelfRemovalStrategy>(getValueSetting("teamSelfRemovalStrategy"),TeamSelfRemovalStrategy.NotApproved);
	}	
	
	/**
	 * Matches posts of this form that are linked to the category through the TeamCategory
	 * relation. The third placeholder is a flag: with 1 the OR holds for every row, so removed
	 * posts are kept; with 0, only posts for which isPostRemoved returns 0 remain.
	 */
	@Cached({Taints.general, Taints.post_formId, Taints.post_entity})
	@CachedId({-1,0,-1})
	private final static Query query_getTeamsForFormAndCategory = new Query(TeamSubFormImpl.class, 1,
			"SELECT posts.* FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS ep "
			+ " WHERE posts.formId = %d "
			+ " AND posts.id = ep.postId "
			+ " AND ep.name = 'TeamCategory' "
			+ " AND ep.entityId = %d "
			+ " AND (%d=1 OR regman.isPostRemoved(posts.id) = 0)" );
	/**
	 * The one-argument version includes removed posts, so callers that want only active teams must
	 * pass false.
	 */
	public PostCollection<TeamSubPostWrapper> getTeamsForCategory(Category c) {
		return getTeamsForCategory(c,true);
	}
	public PostCollection<TeamSubPostWrapper> getTeamsForCategory(Category c, boolean includeRemoved) {
		java.util.List<Post> posts = query_getTeamsForFormAndCategory.getEntities(Post.class, this, c, includeRemoved ? 1 : 0);
		
		return new PostCollection<TeamSubPostWrapper>(posts);
	}
	
	public TeamArrivalSubFormImpl getTeamArrivalSubForm()  {
		return getSubForm(TeamArrivalSubFormImpl.class,true);
	}
	
	/**
	 * Totals for one form. count covers all live team posts, manifested covers those with a team
	 * id, and lotted covers those joined to a division.
	 */
	public static class TeamSubFormCount {
		public final int count;
		public final int manifested;
		public final int lotted;
		public TeamSubFormCount(DataSet ds) {
			count     = ds.getInt("count");
			manifested = ds.getInt("manifested");
			lotted     = ds.getInt("lotted");
		}
		
		public TeamSubFormCount(int c, int m, int l) {
			count = c;
			manifested = m;
			lotted = l;
		}
		
		public int getCount() {
			return count;
		}
		public int getManifested() {
			return manifested;
		}
		
		public int getLotted() {
			return lotted;
		}
		
		/**
		 * Adds the fields one by one into a new object and leaves both operands unchanged; for
		 * example, (3,2,1) plus (4,4,0) gives (7,6,1).
		 */
		public TeamSubFormCount plus(TeamSubFormCount c) {
			return new TeamSubFormCount(count+c.count, manifested+c.manifested, lotted+c.lotted);
		}
	}
	
	/**
	 * count(teamid) and count(divisionId) skip nulls. A post with no team, or with no division
	 * match through the left join, therefore adds only to count.
	 */
	@Cached({Taints.general, Taints.post_formId, Taints.post_entity})
	@CachedId({-1,0,-1})
	private final static Query query_count = new Query(TeamSubFormImpl.class,2,
			"SELECT count(id) AS count, count(tspw.teamid) AS manifested, count(rel.divisionId) AS lotted FROM regman.view_teamposts AS tspw " + 
			" LEFT JOIN cm.view_teamDivisions AS rel ON rel.teamId = tspw.teamId " + 
			" WHERE formid=%d " + 
			" AND regman.ispostremoved(id)=0 " + 
			" AND regman.ispostremoved(parentid)=0");
	public TeamSubFormCount count() {
		DataSet ds = query_count.runQuery(this);
		// An aggregate without GROUP BY always yields exactly one row, even when there are no
		// posts. One next() is therefore enough, and zero posts give 0, 0, 0.
		ds.next();
		return new TeamSubFormCount(ds);
	}

	/**
	 * Uses the same removal filters as query_count, grouped by category id.
	 */
	@Cached({Taints.general, Taints.post_formId, Taints.post_entity})
	@CachedId({-1,0,-1})
	private final static Query query_countPerCategory = new Query(TeamSubFormImpl.class,3,
			"SELECT tspw.categoryId, count(*) AS count FROM regman.view_teamposts AS tspw " + 
			" WHERE formid=%d " + 
			" AND regman.ispostremoved(id)=0 " + 
			" AND regman.ispostremoved(parentid)=0"
			+ " GROUP BY categoryId");
	/**
	 * Maps each category id to its number of live team posts; categories with no posts have
	 * nothing added.
	 */
	public CountMap<Integer> countPerCategory() {
		DataSet ds = query_countPerCategory.runQuery(this);
		CountMap<Integer>CountMap = new CountMap<Integer>();
		while(ds.next()) {
			CountMap.add(ds.getInt("categoryId"), ds.getInt("count"));
		}
		return CountMap;
	}
}
