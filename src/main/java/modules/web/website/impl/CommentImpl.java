/*
 * Represents one comment row from web.entityView_comments, tied to a context entity and a cup, and
 * optionally to an edition and a parent comment. Static Query constants fetch lists by context,
 * cup, edition, parent, uid or a generated condition string, and each is tagged with a cache
 * taint. The cache-key methods say which cached results a create, change or removal invalidates.
 * The constructor builds instances from a DataSet row, and the setters write a single column
 * through the inherited set while keeping the field in step.
 */
package modules.web.website.impl;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Query;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.web.website.iface.Comment;

@EntityTable("web.comments")
public class CommentImpl extends EntityImpl implements Comment {

	private static final long		serialVersionUID	= -385425609862164656L;

	@Cached(Taints.comment)
	public static final Query		SQL						= new Query(CommentImpl.class, 0, "SELECT * FROM web.entityView_comments WHERE id = %d");

	/**
	 * Queries tagged comment_id take contextId as their first placeholder, which matches the
	 * contextId carried by the comment_id keys returned further down.
	 */
	@Cached(Taints.comment_id) @CachedId(0)
	public static final Query		byContext				= new Query(CommentImpl.class, 1, "SELECT * FROM web.entityView_comments WHERE contextId = %d AND cupId = %d AND (editionId = %d OR editionId IS NULL) ORDER BY creation DESC LIMIT %d");

	@Cached(Taints.comment_id) @CachedId(0)
	public static final Query		byContextCup			= new Query(CommentImpl.class, 2, "SELECT * FROM web.entityView_comments WHERE contextId = %d AND cupId = %d ORDER BY creation DESC LIMIT %d");

	@Cached(Taints.comment)
	public static final Query		byCup					= new Query(CommentImpl.class, 3, "SELECT * FROM web.entityView_comments WHERE cupId = %d ORDER BY creation DESC LIMIT %d");

	@Cached(Taints.comment)
	public static final Query		byCupEdition			= new Query(CommentImpl.class, 4, "SELECT * FROM web.entityView_comments WHERE cupId = %d AND (editionId = %d OR editionId IS NULL) ORDER BY creation DESC LIMIT %d");

	/**
	 * The hidden placeholder is 0 or 1: with 0 the clause reduces to hidden = 0, and with 1 it
	 * admits both visible and hidden rows.
	 */
	@Cached(Taints.comment)
	private static final Query		byParent				= new Query(CommentImpl.class, 5, "SELECT * FROM web.entityView_comments WHERE parentId = %d AND (hidden = 0 OR hidden = %d) ORDER BY creation DESC");

	@Cached(Taints.comment)
	public static final Query		byUid					= new Query(CommentImpl.class, 6, "SELECT * FROM web.entityView_comments WHERE uid = '%s' ORDER BY creation DESC");

	@Cached(Taints.comment_id) @CachedId(0)
	public static final Query		byContextAndUid			= new Query(CommentImpl.class, 7, "SELECT * FROM web.entityView_comments WHERE contextId = %d AND uid = '%s' ORDER BY creation DESC");

	/**
	 * The first placeholder takes a raw condition, such as one from
	 * generate_ContextCupEdition_Condition, followed by the hidden switch and a row limit.
	 */
	@Cached(Taints.comment)
	public static final Query		byCondition				= new Query(CommentImpl.class, 8, "SELECT * FROM web.entityView_comments " + "\tWHERE %s " + "\tAND (hidden = 0 OR hidden = %d) ORDER BY creation DESC LIMIT %d");

	/**
	 * Keeps only comments that no row in web.comments names as its parentId, that is, comments
	 * without replies.
	 */
	@Cached(Taints.comment)
	public static final Query		query_noChildren_byCondition	= new Query(CommentImpl.class, 9, "SELECT * FROM web.entityView_comments AS c1 " + "\tWHERE NOT EXISTS (SELECT 1 FROM web.comments AS c2 WHERE c1.id = c2.parentId) " + "\tAND %s " + "\tAND (hidden = 0 OR hidden = %d) ORDER BY creation DESC LIMIT %d");

	/**
	 * Unlike the other condition queries this one has no limit, and rows with the most reports
	 * come first.
	 */
	@Cached(Taints.comment)
	public static final Query		query_getReportedComments	= new Query(CommentImpl.class, 10, "SELECT * FROM web.entityView_comments " + "\tWHERE %s " + "\tAND (hidden = 0 OR hidden = %d) " + "\tAND reports > 0" + "\tORDER BY reports DESC, creation DESC");

	// Builds the WHERE condition for the condition queries; without a context only comments longer than 3 characters match
	public static String generate_ContextCupEdition_Condition(Entity context, Cup cup, Edition edition) {
		// cup is dereferenced in every branch, so it must be non-null. Example: no context, no
		// edition and cup 7 give "cupId = 7 AND char_length(body) > 3".
		if (context == null) {
			if (edition == null) {
				return String.format("cupId = %d AND char_length(body) > 3", cup.getId());
			}
			return String.format("cupId = %d AND (editionId = %d OR editionId IS NULL) AND char_length(body) > 3", cup.getId(), edition.getId());
		}
		else {
			if (edition == null) {
				return String.format("contextId = %d AND cupId = %d", context.getId(), cup.getId());
			}
			return String.format("contextId = %d AND cupId = %d AND (editionId = %d OR editionId IS NULL)", context.getId(), cup.getId(), edition.getId());
		}
	}

	public static Comment create(String body, User adminUser, String ip, Entity context, Cup cup, Edition edition) {
		// The arguments after the class are body, uid, adminUser, ip, context, cup, edition and
		// creation millis, and getCreateCacheKey relies on context sitting at index 4. This
		// variant leaves uid null; the other leaves adminUser null.
		return EntityFactory.construct(CommentImpl.class, body, null, adminUser, ip, context, cup, edition, new Date().getTime());
	}

	public static Comment create(String body, String uid, String ip, Entity context, Cup cup, Edition edition) {
		return EntityFactory.construct(CommentImpl.class, body, uid, null, ip, context, cup, edition, new Date().getTime());
	}

	private int			contextId;
	private String		body;
	private Date			creation;
	private int			cupId;
	private int			editionId;
	private int			parentId;
	private int			adminUserId;
	private String		uid;
	private String		ip;
	private boolean		hidden;
	private int			reports;

	public CommentImpl(DataSet rs) {
		super(rs);
		contextId = rs.getInt("contextId");
		body = rs.getString("body");
		// creation is stored as epoch milliseconds, matching the getTime() value that create
		// passes.
		creation = new Date(rs.getLong("creation"));
		cupId = rs.getInt("cupId");
		editionId = rs.getInt("editionId");
		parentId = rs.getInt("parentId");
		adminUserId = rs.getInt("adminUserId");
		uid = rs.getString("uid");
		ip = rs.getString("ip");
		hidden = rs.isTrue("hidden");
		reports = rs.getInt("reports");
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public <T extends Entity> T getContext() {
		return EntityFactory.get(contextId);
	}

	@Override
	public Date getCreation() {
		return creation;
	}

	@Override
	public Cup getCup() {
		// The cup is resolved by id through CupImpl.SQL on each call rather than held as a
		// reference.
		return (Cup) CupImpl.SQL.getEntity(cupId);
	}

	@Override
	public Edition getEdition() {
		return (Edition) EditionImpl.SQL.getEntity(editionId);
	}

	@Override
	public void setParent(Comment parent) {
		// parentId 0 means no parent. The column is written only when the stored value actually
		// changes, and the field is updated after the write.
		if (parent == null && parentId != 0) {
			set("web.comments", "parentId", 0L);
			parentId = 0;
		}
		else if (parent != null && parent.getId() != parentId) {
			set("web.comments", "parentId", parent.getId());
			parentId = parent.getId();
		}
	}

	@Override
	public Comment getParent() {
		return (Comment) SQL.getEntity(parentId);
	}

	@Override
	public int getParentId() {
		return parentId;
	}

	@Override
	public List<Comment> getReplies() {
		return getReplies(false);
	}

	@Override
	public List<Comment> getReplies(boolean showHidden) {
		// Maps the flag onto the hidden placeholder of byParent.
		int hiddenValue = showHidden ? 1 : 0;
		List<Comment> replies = byParent.getEntities(Comment.class, this, hiddenValue);
		return replies;
	}

	@Override
	public User getAdminUser() {
		return EntityFactory.get(adminUserId, UserImpl.class);
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		// The cup id comes from the current Context, not from this comment's cupId field, and the
		// column names passed in are not consulted.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.comment_id, contextId)
		};
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.comment_id, contextId)
		};
	}

	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		// Index 4 of the construct argument list is the context. For example, create(body, uid,
		// ip, ctx, cup, ed) yields [body, uid, null, ip, ctx, …], so ctx.getId() is read here.
		int contextId = ((Entity)parameters.get(4)).getId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.comment_id, contextId)
		};
	}

	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		// Fetch uses the broad comment taint for the cup rather than a per-context key, and the
		// parameters are ignored.
		return new CacheKey[] {
			new CacheKey(cupId, Taints.comment)
		};
	}

	@Override
	public String getIp() {
		return ip;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		// Skips the write when the value is unchanged. The field is set before the column write.
		if (this.hidden != hidden) {
			this.hidden = hidden;
			set("web.comments", "hidden", hidden);
		}
	}

	@Override
	public int getReportCount() {
		return reports;
	}

	@Override
	public void report() {
		// Increments the in-memory count and writes the whole new total, so the column takes this
		// instance's count.
		reports += 1;
		set("web.comments", "reports", reports);
	}
}
