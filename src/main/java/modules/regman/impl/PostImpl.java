/*
 * Represents a registration post: a row from regman.entityView_posts holding its form, parent,
 * tree root (ancestorId), rank, and two hstore maps of latest and last approved field values.
 * Every read goes through a static Query whose @Cached/@CachedId annotations key results by post
 * id, ancestor id or form id. Writes (setValue, setParent, createRevision) name those same keys,
 * so the cached reads covering this post, its tree and its form are invalidated together. Revision
 * and sub-post lookups either run per post or load a whole form at once, through BulkCache or
 * through @Filter queries that are cached per form. Related entities are read from
 * regman.rel_entityPosts by a RelationTypes name.
 */
package modules.regman.impl;

import common.HashListMap;
import common.Util;
import common.cache.BulkCache;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.NoTaint;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.context.DeveloperWebContext;
import common.name.Name;

import db.DataSet;
import db.Database;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.EntityImpl;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionDayImpl;
import modules.referee.impl.LicenseImpl;
import modules.regman.iface.CupForm;
import modules.regman.iface.Form;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.forms.FormImpl;
import modules.regman.wrap.PostWrapper;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.posts")
@NoTaint
public class PostImpl extends EntityImpl implements Post {

	private static final long serialVersionUID = 8688636968431619203L;
	
	/**
	 * Each constant is passed as the relation name that fills ep.name = '%s' in the
	 * rel_entityPosts queries below.
	 */
	public static enum RelationTypes {
		Club,
		Person,
		TeamCategory,
		LodgingAlternative,
		LodgingAlternativeExtra,
		Team,
		RefereeTimeDay,
		ClubPerson,
		ContactPerson,
		Referee,
		License,
		RankEdition,
		Teamleader,
		Player,
		ShopProductVariant,
		RefereePartnerPost,
		ArrivalTransportAlternative,
		ArrivalTravelCenter, 
		DepartureTransportAlternative, 
		DepartureTravelCenter, 
		MealAlternative,
	}	
	
	
	
	/**
	 * Loads one post by id. The result is cached under post_id for that id, so it is dropped
	 * whenever setValue, setParent or createRevision names the same id.
	 */
	@Cached(Taints.post_id)
	@CachedId(0)
	public static Query SQL = new Query(PostImpl.class, 0, 
			"SELECT * FROM regman.entityView_posts WHERE id = %d\n");
	
	@Filter("id=%d")
	@Cached(Taints.post)
	private static Query SQLHash = new Query(PostImpl.class, 1, 
			"SELECT * FROM regman.entityView_posts WHERE %d BETWEEN id - 9999 AND id");
	
	public static int getAncestor(int postId){
		return EntityFactory.get(postId, PostImpl.class).getAncestorId();
	}

	public static PostImpl get(int id){
		if (Context.getContext().readInBulk()){
						
		}
		return (PostImpl) SQL.getEntity(id);
	}
	

	
	/**
	 * Two placeholders take the parent and the sub-form. getSubPosts passes ancestorId as a third
	 * argument, and CachedId(2) makes it the cache key, so any change inside the tree drops every
	 * list in it.
	 */
	@Cached(Taints.post_ancestorId)
	@CachedId(2)
	public final static Query getSubPosts = new Query(PostImpl.class, 2,
			"SELECT * FROM regman.entityView_posts WHERE parentId = %d AND formId = %d ORDER BY rank");
	
	/**
	 * Runs once per form and returns the revision dates of all its posts, oldest first. The filter
	 * then keeps the rows of the one post given as the first argument, so the first row is that
	 * post's earliest revision.
	 */
	@Filter("postId=%d")
	@Cached(Taints.post_formId)
	@CachedId(0)
	private final static Query getRegistrationDate = new Query(PostImpl.class, 4,
			"SELECT creationDate, postId FROM regman.entityView_postRevisions, regman.posts \n" +
			"		WHERE postId = posts.id AND posts.formId = %d ORDER BY creationDate ASC\n");
	
	
	/**
	 * Arguments are (post, name, value, ancestorId, formId), and TaintId {0, 3, 4} picks the post,
	 * its tree root and its form as the caches to invalidate. Name and value are embedded in
	 * '{"%s"}' literals, which is why doSet escapes them.
	 */
	@Taint({Taints.post_id, Taints.post_ancestorId, Taints.post_formId})
	@TaintId({0, 3, 4})
	private static Query setValue = new Query(PostImpl.class, 5, 
			"SELECT regman.setPostValue([uid], %d, '{\"%s\"}', '{\"%s\"}')\n"
			);
	
	/**
	 * Fetches every post's last revision for a whole form in one query, then narrows to one post
	 * with the filter; used by getLastRevision when bulk reading is on.
	 */
	@Filter("postId=%d")
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static Query getLastRevision = new Query(PostImpl.class, 6,
			"SELECT pr.* FROM regman.entityView_postRevisions AS pr," +
			"				  regman.posts As p " +
			"			WHERE pr.id = p.lastRevisionId AND " +
			"				  p.formId = %d");

	/**
	 * Same SQL as getLastRevision but without a filter. revisionBulk.fill uses it to collect the
	 * last revision of every post in a form.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static Query getAllLastRevisions = new Query(PostImpl.class, 12312356,
			"SELECT pr.* FROM regman.entityView_postRevisions AS pr," +
			"				  regman.posts As p " +
			"			WHERE pr.id = p.lastRevisionId AND " +
			"				  p.formId = %d");

	/**
	 * Like getLastRevision, but joins on lastApprovedRevisionId, so a post that was never approved
	 * yields no row.
	 */
	@Filter("postId=%d")
	@Cached(Taints.post_formId)
	@CachedId(0)
	private static Query getLastApprovedRevision = new Query(PostImpl.class, 7,
			"SELECT pr.* FROM regman.entityView_postRevisions AS pr," +
			"				  regman.posts As p " +
			"			WHERE pr.id = p.lastApprovedRevisionId " +
			"				AND p.formId = %d");

	/**
	 * All revisions of one post, newest first.
	 */
	@Cached(Taints.post_id)
	@CachedId(0)
	private static Query getRevisions = new Query(PostImpl.class, 8,
			"SELECT pr.* FROM regman.entityView_postRevisions AS pr " +
			"			WHERE pr.postId = %d	ORDER BY creationDate DESC");


	/**
	 * One-row lookup of a single post's last revision, used when loading the whole form is not
	 * wanted.
	 */
	@Cached(Taints.post_id)
	@CachedId(0)
	private static Query getLastRevision_fast = new Query(PostImpl.class, 9,
			"SELECT pr.* FROM regman.entityView_postRevisions AS pr," +
			"				  regman.posts As p " +
			"			WHERE pr.id = p.lastRevisionId AND " +
			"				  p.id = %d");
	
	/**
	 * All posts of a form in rank order. subPostBulk.fill scans it to find the parent entities.
	 */
	@Cached(Taints.post_formId)
	@CachedId(0)
	public static Query byForm = new Query(PostImpl.class, 10,
			"SELECT * FROM regman.entityView_posts WHERE formId = %d "
		+ " ORDER BY rank");

	/**
	 * Children of one parent in any form. Argument 0 fills parentId and argument 1, the ancestor
	 * id, is the cache key.
	 */
	@Cached(Taints.post_ancestorId)
	@CachedId(1)
	private static Query query_allSubPosts = new Query(PostImpl.class, 11,
			  "SELECT * FROM regman.entityView_posts "
			+ "WHERE parentId = %d "
			+ "ORDER BY rank");

	/**
	 * Every post whose parent belongs to the given form, with the parent id exposed as parentId so
	 * fill can group the rows.
	 */
	@Cached(Taints.post)
	private static final Query query_allSubPosts_bulk = new Query(PostImpl.class, 12,
			  "SELECT posts.*, parentPost.id AS parentId \n"
			+ "		FROM regman.entityView_posts AS posts,	 \n"
			+ "			 regman.posts AS parentPost\n"
			+ "  		WHERE posts.parentId = parentPost.id \n"
			+ "			 AND parentPost.formId = %d \n"
			+ "		ORDER BY rank");
	
	
	
	
	@Filter("postId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 0, -1})
	private static final Query getRelatedEntities_bulk = new Query(PostImpl.class, 934234,
			  "SELECT ep.entityId AS id, ep.postId FROM "
			+ "				regman.rel_entityPosts As ep,"
			+ "				regman.posts AS p "
			+ "				WHERE"
			+ "					ep.postId = p.id AND"
			+ "					p.formId = %d AND"
			+ "					ep.name = '%s'");

	/**
	 * Ids linked to one post under one relation name. The result is cached per post id.
	 */
	@Cached({Taints.post_entity_postId, Taints.post_id, Taints.general})
	@CachedId({0, 0, -1})
	private static final Query getRelatedEntities_single = new Query(PostImpl.class, 95464561,
			  "SELECT ep.entityId AS id FROM regman.rel_entityPosts AS ep "
			+ "				WHERE "
			+ "					ep.postId = %d AND"
			+ "					ep.name = '%s'");

	
	
	/**
	 * Like the single-post lookup, but it runs form-wide behind a filter and keeps only linked
	 * entities whose entities.class matches the last argument.
	 */
	@Filter("postId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 0, -1})
	private static final Query getRelatedEntities_classId = new Query(PostImpl.class, 23423692,
			  "SELECT ep.entityId AS id, ep.postId " +
			  "FROM regman.rel_entityPosts AS ep, regman.posts AS p, entities " +
			  "				WHERE " +
			  "					p.formId = %d AND " +
			  "					ep.postId = p.id AND"
			+ "					ep.name = '%s' AND"
			+ "					ep.entityId = entities.id AND entities.class = %d");


	
	@Filter("sourcePostId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 2, -1})
	private static final Query getEntitiesWithClass = new Query(PostImpl.class, 10123,
			  "SELECT e.*, ep.postId AS sourcePostId FROM %s.entityView_%s AS e,"
			+ "				regman.rel_entityPosts As ep,"
			+ "				regman.posts AS p "
			+ "				WHERE"
			+ "					ep.postId = p.id AND"
			+ "					p.formId = %d AND"
			+ "					e.id = ep.entityId AND"
			+ "					ep.name = '%s'");

	/**
	 * Edition days linked through posts of the form, limited to one edition.
	 */
	@Filter("sourcePostId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 2, -1})
	private static final Query getEntitiesWithEditionDays = new Query(PostImpl.class, 1086734587,
			  "SELECT e.*, ep.postId AS sourcePostId FROM cm.editionDays AS e,"
			+ "				regman.rel_entityPosts As ep,"
			+ "				regman.posts AS p "
			+ "				WHERE e.editionId = %d AND" // In order to return only days in the specified edition
			+ "					ep.postId = p.id AND"
			+ "					p.formId = %d AND"
			+ "					e.id = ep.entityId AND"
			+ "					ep.name = '%s'");
	
	/**
	 * Categories linked through posts of the form, limited to one cup.
	 */
	@Filter("sourcePostId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 2, -1})
	private static final Query getEntitiesWithCategories = new Query(PostImpl.class, 10867387,
			  "SELECT e.*, ep.postId AS sourcePostId FROM cm.categories AS e,"
			+ "				regman.rel_entityPosts As ep,"
			+ "				regman.posts AS p "
			+ "				WHERE e.cupId = %d AND" // In order to return only categories in the specified cup
			+ "					ep.postId = p.id AND"
			+ "					p.formId = %d AND"
			+ "					e.id = ep.entityId AND"
			+ "					ep.name = '%s'");
	
	/**
	 * Referee licenses linked through posts of the form, limited to one edition.
	 */
	@Filter("sourcePostId=%d")
	@Cached({Taints.post_entity, Taints.post_formId, Taints.general})
	@CachedId({-1, 2, -1})
	private static final Query getEntitiesWithLicenses = new Query(PostImpl.class, 10834587,
			  "SELECT e.*, ep.postId AS sourcePostId FROM cm.refereeLicenses AS e,"
			+ "				regman.rel_entityPosts As ep,"
			+ "				regman.posts AS p "
			+ "				WHERE e.editionid = %d  AND" // In order to return only licenses in the specified edition
			+ "					ep.postId = p.id AND"
			+ "					p.formId = %d AND"
			+ "					e.id = ep.entityId AND"
			+ "					ep.name = '%s'");

	
	
	
	/**
	 * ancestorId equals id for a root post (see isAncestor). rank orders the sub-post and by-form
	 * queries.
	 */
	private int formId, parentId, ancestorId, rank;
	/**
	 * Both maps go from field name to value. lastValues is changed in place by Setting.set.
	 * lastApprovedValues is replaced with a copy when a revision is approved.
	 */
	private Map<String, String> lastValues, lastApprovedValues;

	/**
	 * Copies the ids, rank and both hstore columns from the current row of the data set.
	 */
	public PostImpl(DataSet rs) {
		super(rs);
		
		formId = rs.getInt("formId");
		parentId = rs.getInt("parentId");
		ancestorId = rs.getInt("ancestorId");
		rank = rs.getInt("rank");
		lastValues = rs.getHstoreValues("lastValues");
		lastApprovedValues = rs.getHstoreValues("lastApprovedValues");
	}

	private void reloadValues() {
		DataSet ds = SQL.runQuery(id);
		lastValues = ds.getHstoreValues("lastValues");
		lastApprovedValues = ds.getHstoreValues("lastApprovedValues");
	}
	
	@Override
	public Form getForm() {
		// Looked up on every call through the form query, so no Form reference is held by the
		// post.
		return FormImpl.SQL.getEntity(formId);
	}
	
	public int getFormId(){
		return formId;
	}
	
	public int getAncestorId(){
		return ancestorId;
	}

	@Override
	public PostRevision getLastRevision() {
		// Client contexts always go through the bulk revision cache, whatever the bulk-read flag
		// says.
		if (Context.getContext() instanceof DeveloperClientContext || Context.getContext() instanceof ClientContext)
			return getBulkRevision();
		else if (!Context.getContext().readInBulk() || FormImpl.hasManyPosts(formId)){
			return getLastRevisionFast();
		} else {
			DataSet ds = getLastRevision.runQuery(this, formId);
			// Reports to FormImpl how many revisions the form-wide query returned.
			FormImpl.logPostCount(formId, ds.getRowCount());
			// Hands this instance to the revision through _setOwnerPost, as every non-bulk
			// revision path in this class does.
			PostRevision r = ds.next() ? ds.getEntity() : null;
			if (r != null)
				((PostRevisionImpl)r)._setOwnerPost(this);
			return r;			
		}
	}	
	
	/**
	 * Maps a post id to its last revision, grouped by form id. create loads one post's revision
	 * (which may be null) and fill loads the whole form's, both keyed under post_id.
	 */
	private static BulkCache.Bulk<Integer, PostRevision, Integer> revisionBulk = new BulkCache.Bulk<Integer, PostRevision, Integer>() {
		
		@Override
		public void create(Integer postId, BulkCache.BulkMap<Integer, PostRevision> map) {
			PostImpl post = EntityFactory.get(postId, PostImpl.class);
			PostRevision r = getLastRevision_fast.getEntity(post);
			if (r != null)
				((PostRevisionImpl)r)._setOwnerPost(post);
			map.put(postId, r, new CacheKey(Taints.post_id, new int[]{postId}));
		}
		
		@Override
		public void fill(Integer key, PostRevision context,
				BulkCache.BulkMap<Integer, PostRevision> map) {
			Post post = context.getPost();
			// The form is taken from the revision given as context, so fill needs one revision
			// that is already loaded.
			DataSet ds = PostImpl.getAllLastRevisions.runQuery(post.getFormId());
			while (ds.next()){
				int postId = ds.getInt("postId");
				map.put(postId, ds.getEntity(), new CacheKey(Taints.post_id, new int[]{postId}));
			}			
		}
		@Override
		public Integer groupBy(Integer postId, PostRevision value) {
			Post post = value.getPost();
			return post.getFormId();
		}
	};
	/**
	 * Maps a post to its list of children, grouped by form. create queries one parent, while fill
	 * builds the lists for every parent in the form at once; a parent with no children gets no
	 * entry from fill.
	 */
	public static BulkCache.Bulk<Post, List<Post>, Integer> subPostBulk = 
			new BulkCache.Bulk<Post, List<Post>, Integer>() {
		
		@Override
		public Integer groupBy(Post key, List<Post> value) {
			return key.getFormId();
		}
		
		@Override
		public void create(Post key, BulkCache.BulkMap<Post, List<Post>> map) {
			List<Post> posts = PostImpl.query_allSubPosts.getEntities(Post.class, key, key.getAncestorId());
			map.put(key, posts, new CacheKey(Taints.post_ancestorId, new int[]{key.getAncestorId()}));
		}
		
		@Override
		public void fill(Post key, List<Post> context,	BulkCache.BulkMap<Post, List<Post>> map) {
			DataSet ds = PostImpl.query_allSubPosts_bulk.runQuery(key.getFormId());
			// Example: form 7 has root post 1 with children 2 and 3. ds yields rows 2 and 3, each
			// with parentId 1. Filtering the form's posts to id 1 gives the parent, so the map
			// ends up as {1: [2, 3]}.
			DataSet posts = PostImpl.byForm.runQuery(key.getFormId());
			HashListMap<Post, Post> subPosts = new HashListMap<>();
			while (ds.next()){
				//Use table-scan to avoid lots of single row selects
				int parentId = ds.getInt("parentId");
				posts.filter(new QueryFilter("id", ""+parentId));
				if (posts.next()){
					Post parent = posts.getEntity();
					Post post = ds.getEntity();
					subPosts.add(parent, post);
				}
			}
			for (Map.Entry<Post, List<Post>> entry:subPosts.entrySet()){
				// Each list is keyed by the parent's ancestor id, which is the same taint that
				// setValue and setParent raise for the tree.
				map.put(entry.getKey(), entry.getValue(), new CacheKey(Taints.post_ancestorId, new int[]{entry.getKey().getAncestorId()}));
			}
		}
	};

	
	private PostRevision getBulkRevision() {
		// The key is this post's id, so one miss lets BulkCache fill the revisions of the rest of
		// the form.
		return BulkCache.me().getValue(revisionBulk, id);
	}	
	
	@Override
	public PostRevision getLastRevisionFast(){
		// Same client-context shortcut as getLastRevision; otherwise it always runs the one-row
		// query.
		if (Context.getContext() instanceof DeveloperClientContext || Context.getContext() instanceof ClientContext)
			return getBulkRevision();
		else {
			PostRevision r = getLastRevision_fast.getEntity(this);
			if (r != null)
				((PostRevisionImpl)r)._setOwnerPost(this);
			return r;
		}
	}
	
	@Override
	public PostRevision getLastApprovedRevision() {
		// The call passes this post for the filter and formId for the query, matching the
		// form-wide pattern used by getLastRevision.
		PostRevision r = getLastApprovedRevision.getEntity(this, formId);
		if (r != null)
			((PostRevisionImpl)r)._setOwnerPost(this);
		return r;
	}
	
	@Override
	public PostRevision createRevision(Revision.Action action) {
		// The editor recorded on the revision is the user of the current context.
		User editor = Context.getContext().getUser();

		// The three cache keys match those setValue taints, so creating a revision invalidates the
		// same post, tree and form caches.
		PostRevision rev = EntityFactory.startConstruction(PostRevisionImpl.class)
				.withCacheKeys(new CacheKey(Taints.post_id, new int[]{id}),
							   new CacheKey(Taints.post_ancestorId, new int[]{ancestorId}),
						       new CacheKey(Taints.post_formId, new int[]{formId}))
				.withParams(this, editor, action)
				.construct();
		((PostRevisionImpl)rev)._setOwnerPost(this);
		return rev;
	}
	
	
	/**
	 * Returns this Post's parent.
	 */
	@Override
	public Post getParent() {
		return get(parentId);		
	}
	
	public int getParentId(){
		return parentId;
	}
	
	/**
	 * Sets this post's parent.
	 */
	@Override
	public void setParent(Post post) {
		this.parentId = post.getId();
		// The new parent's root becomes this post's root. If the parent has no ancestor,
		// ancestorId stays as it was and key 0 is named.
		Post anc = post.getAncestor();
		set("regman.posts", "parentId", post.getId(), 
				new CacheKey(Taints.post_id, new int[]{id}),
				new CacheKey(Taints.post_ancestorId, new int[]{ancestorId}),
				new CacheKey(Taints.post_ancestorId, new int[]{(anc == null) ? 0 : anc.getId()}),
				new CacheKey(Taints.post_formId, new int[]{formId})
				);
		if (anc != null)
			this.ancestorId = anc.getId();
	}
	
	public int getRank(){
		return rank;
	}

	@Override
	public Post getAncestor() {
		return get(ancestorId);
	}

	@Override
	public boolean isAncestor() {
		// A root post is its own ancestor.
		return id == ancestorId;
	}
	
	@Override
	public Setting getValue(final String name){
		// Each call returns a fresh Setting bound to name. It reads and writes this instance's
		// lastValues, so every Setting for the same post sees the others' writes.
		return new AbstractSettingImpl() {
			private static final String QUOTE = "\"";
			private static final String ESCAPE = "\\";
			private static final String APOSTROPHE = "'";

			@Override
			protected String doGet() {
				// A field with no value reads as "" rather than null.
				return Util.coalesce(lastValues.get(name), "");
			}
			
			@Override
			protected void doSet(String value) {
				// Null is stored as "", matching how doGet reads a missing key.
				if (value == null)
					value = "";
				String currentValue = lastValues.get(name); 
				// The database is written only when the value changes, but the local map is
				// updated either way.
				if (!Util.equals(currentValue, value))
					setValue.runQuery(PostImpl.this, 
							name.replace(APOSTROPHE, APOSTROPHE + APOSTROPHE),
							value.replace(ESCAPE, ESCAPE + ESCAPE)
								 .replace(QUOTE, ESCAPE + QUOTE)
								 .replace(APOSTROPHE, APOSTROPHE + APOSTROPHE),
							ancestorId, 
							formId);
				lastValues.put(name, value);
			}			
		};
	}
	

	
	@Override
	public Setting getValue(Enum name) {
		return getValue(name.toString());
	}

	@Override
	public Name getName() {
		return getForm().wrap(this).getName();
	}

	@Override
	public boolean isChanged(Enum key) {
		return isChanged(key.name());
	}
	
	@Override
	public boolean isChanged(String key) {
		// Absent in both maps counts as unchanged. A value present in lastValues but not yet
		// approved counts as changed.
		return !StringUtils.equals(lastApprovedValues.get(key), lastValues.get(key));
	}

	@Override
	public Date getRegistrationDate() {
		// The post id drives the filter and formId drives the query, so the first row is this
		// post's oldest revision. creationDate is read as epoch milliseconds.
		DataSet ds = getRegistrationDate.runQuery(id, formId);
		ds.next();
		return new Date(ds.getLong("creationDate"));
	}
	
	// Callback function from revision when a status is changed
	void _revisionStatusChanged(Revision.Status status, PostRevision rev) {
		if (status == Revision.Status.APPROVED)
			lastApprovedValues = new HashMap<>(lastValues);
	}
	
	
	

	@Override
	public PostWrapper wrap() {
		return getForm().wrap(this);
	}

	@Override
	public List<PostRevision> getRevisions() {
		return getRevisions.getEntities(PostRevision.class, this);
	}

	public static class SubPosts{
		public int parentId;
		public int formId;
		private List<Post> posts;
		public SubPosts(int parentId, int formId, List<Post> posts) {
			this.parentId = parentId;
			this.formId = formId;
			this.posts = posts;
		}
	}

	@Override
	public List<Post> getSubPosts(Form<?> subForm) {
		// The post supplies the parentId, the sub-form supplies the formId, and ancestorId is the
		// cache key (see the query).
		return getSubPosts.getEntities(Post.class, this, subForm, ancestorId);
	}
	
	
	public static void main(String[] args){
		// Sets up a developer web context with bulk reading on and opens the database, then prints
		// the posts with ids 0 to 9.
		Context.setContext(new DeveloperWebContext());
		Context.getContext().setReadInBulk(true);
		Database.open();
		for (int i=0; i<10; i++)
			System.out.println(get(i));
	}
	
	@Override
	public void setTestMode(boolean testMode){
		// Stored as the TestMode field through the same Setting path as any other value, so it
		// goes through setValue.
		getValue(StandardForm.StandardFields.TestMode).set(testMode);
	}
	
	@Override
	public boolean isTestMode(){
		return getValue(StandardForm.StandardFields.TestMode).isTrue();
	}

	@Override
	public <T extends MoneyImpl> T getMoneyWithClass(Class<T> moneyClass) {
		return MoneyImpl.findPostMoneyWithClass.getEntity(id, moneyClass, formId);
	}

	@Override
	public List<Integer> getEntityIds(RelationTypes type) {
		List<Integer> entities = new ArrayList<>();
		// The relation type fills the ep.name placeholder. Ids come back in the order of the rows
		// the query returns.
		DataSet ds = getRelatedEntities_single.runQuery(this, type);
		while (ds.next()){
			entities.add(ds.getInt("id"));
		}
		return entities;
	}
	
	@Override
	public List<Integer> getEntityIds(RelationTypes type, Class<? extends EntityImpl> c) {
		List<Integer> entities = new ArrayList<>();
		// Runs form-wide behind the post filter and keeps only entities of the given class.
		DataSet ds = getRelatedEntities_classId.runQuery(this, getFormId(), type, c);
		while (ds.next()){
			entities.add(ds.getInt("id"));
		}
		return entities;
	}

	@Override
	public <T extends Entity> List<T> getEntities(RelationTypes type) {
		List<T> entities = new ArrayList<>();
		List<Integer> ids = getEntityIds(type);
		for (int id:ids){
			// Each id is resolved one at a time through EntityFactory, with the element type taken
			// from the caller's T.
			entities.add(EntityFactory.<T>get(id));
		}
		return entities;
	}

	@Override
	public <T extends EntityImpl> List<T> getEntities(RelationTypes type, Class<T> clazz) {
		// Edition days, categories and licenses are limited to the edition or cup of the form's
		// ancestor form, which is cast to CupForm for these three classes.
		if (clazz.equals(EditionDayImpl.class)){
			return getEntitiesWithEditionDays.overrideAnnotation(EntityFactory.getCached(clazz))
					.overrideCacheKey(EntityFactory.getFetchCacheKey(clazz))
					.getEntities(clazz, this, ((CupForm)getForm().getAncestorForm()).getEdition(), getFormId(), type);			
		}
		if (clazz.equals(CategoryImpl.class)){
			return getEntitiesWithCategories.overrideAnnotation(EntityFactory.getCached(clazz))
					.overrideCacheKey(EntityFactory.getFetchCacheKey(clazz))
					.getEntities(clazz, this, ((CupForm)getForm().getAncestorForm()).getEdition().getCup(), getFormId(), type);			
		}
		if (clazz.equals(LicenseImpl.class)){
			return getEntitiesWithLicenses.overrideAnnotation(EntityFactory.getCached(clazz))
					.overrideCacheKey(EntityFactory.getFetchCacheKey(clazz))
					.getEntities(clazz, this, ((CupForm)getForm().getAncestorForm()).getEdition(), getFormId(), type);			
		}
		
		// Example: @EntityTable("regman.posts") splits into regman and posts, which the query
		// turns into regman.entityView_posts. The override calls make results cache like the
		// class's own entities.
		String table = clazz.getAnnotation(EntityTable.class).value();
		String[] matches = table.split("\\.");
		return getEntitiesWithClass.overrideAnnotation(EntityFactory.getCached(clazz))
				.overrideCacheKey(EntityFactory.getFetchCacheKey(clazz))
				.getEntities(clazz, this, matches[0], matches[1], getFormId(), type);
	}

	@Override
	public boolean actionMatches(modules.regman.iface.Revision.Action action) {
		PostRevision revision = getLastRevision();
		
		// Compares the action of the latest revision, whether or not that revision was approved.
		return revision.getAction() == action;
	}


}
