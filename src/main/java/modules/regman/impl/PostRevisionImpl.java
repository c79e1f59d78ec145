/*
 * Loads one revision of a post from a data-set row and reads its field values through cached
 * queries keyed by revision id or form id. getValue runs a name-filtered query for one field,
 * while getValues gathers every name and value row into a fresh map. previous and next run
 * form-wide queries that pair each revision with its neighbours, filtered down to this revision's
 * id. When an owner post has been attached through _setOwnerPost, getPost returns it without a
 * lookup, and status changes made through setInternalStatus are reported back to it.
 */
package modules.regman.impl;

import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;

/**
 * One revision of a registration post, holding its field values.
 */
@EntityTable("regman.postRevisions")
public class PostRevisionImpl extends RevisionImpl implements PostRevision {

    /**
     * Loads the revision row from the revisions view by id. Results are cached under the post
     * taint.
     */
    @Cached(Taints.post)
    static private Query SQL = new Query(PostRevisionImpl.class, 0, "SELECT * FROM regman.entityView_postRevisions WHERE id = %d");

    /**
     * getValue(String) calls this with the field name first and the revision id second. The name
     * fills the filter and the id fills the query.
     */
    @Filter("name='%s'")
    @Cached(Taints.post)
    private static Query getValue = new Query(PostRevisionImpl.class, 1, "SELECT value, name FROM regman.values WHERE revisionId = %d\n");
        
    @Cached(Taints.post_formId)
	@CachedId(0)
    private static Query getValueBulk = new Query(PostRevisionImpl.class, 1876345, "SELECT name, value, postrevisions.id AS revisionId FROM"+
        " regman.values, regman.postrevisions, regman.posts "+
        "\tWHERE values.revisionId = postrevisions.id "+
        "\t\tAND postrevisions.postId = posts.id "+
        "\t\tAND posts.formId = %d ORDER BY postrevisions.id");
    
    /**
     * For each revision pr2 of a post in the form, lists every earlier revision pr1 of that same
     * post, newest first, and tags each row with pr2's id as rId. The rid filter then keeps only
     * the rows for one revision. For example, for revisions 1, 2 and 3 of a post, the rows for
     * revision 3 are 2 and then 1, so the immediate predecessor comes first.
     */
    @Filter("rid=%d")
    @Cached(Taints.post_formId)
	@CachedId(0)
    private static Query getPrevious = new Query(PostRevisionImpl.class, 4,
        "SELECT pr1.*, pr2.id AS rId \n"+
        "\t\t\t\tFROM regman.entityView_postRevisions AS pr1, \n"+
        "\t\t\t\t\tregman.entityView_postRevisions AS pr2, \n"+
        "\t\t\t\t\tregman.posts AS p\n"+
        "\tWHERE pr1.postId = pr2.postId \t\t\t\n"+
        "\t\t\tAND pr2.postId = p.id \n"+
        "\t\t\tAND p.formId = %d \t\t\t\t\n"+
        "\t\t\tAND pr2.revisionNr > pr1.revisionNr\t\n"+
        "\tORDER BY pr1.revisionNr DESC\n"
    );
    /**
     * Mirror of getPrevious. It lists later revisions of the same post in ascending order, so for
     * revision 1 of revisions 1, 2 and 3 the rows are 2 and then 3.
     */
    @Filter("rid=%d")
    @Cached(Taints.post_formId)
	@CachedId(0)
    private static Query getNext = new Query(PostRevisionImpl.class, 463,
        "SELECT pr1.*, pr2.id AS rId \n"+
        "\t\t\t\tFROM regman.entityView_postRevisions AS pr1, \n"+
        "\t\t\t\t\tregman.entityView_postRevisions AS pr2, \n"+
        "\t\t\t\t\tregman.posts AS p\n"+
        "\tWHERE pr1.postId = pr2.postId \t\t\t\n"+
        "\t\t\tAND pr2.postId = p.id \n"+
        "\t\t\tAND p.formId = %d \t\t\t\t\n"+
        "\t\t\tAND pr2.revisionNr < pr1.revisionNr\t\n"+
        "\tORDER BY pr1.revisionNr ASC\n"
    );
    @Cached(Taints.post)
    static private Query getAllValues = new Query(PostRevisionImpl.class, 5 , "SELECT * FROM regman.values WHERE revisionId = %d");

    private String motivation;
    /** ID of the post. */
    private int postId;
    /** ID of the user behind this revision. */
    private int userId;
    
    /** If this PostRevision has an owner post, reference it here. The advantage
     * of referencing the owner here is that we avoid additional lookups */
    private PostImpl currentOwnerPost;
    
    /**
     * The base class reads the shared revision columns first. The motivation, post id and user id
     * then come from the same row.
     */
    public PostRevisionImpl(DataSet rs)
    {
        super(rs);
        motivation = rs.getString("motivation");
        postId = rs.getInt("postId");
        userId = rs.getInt("userId");
    }

    @Override
    public String getMotivation()
    {
        return motivation;
    }


    /**
     * Prefers the owner post attached by _setOwnerPost, which avoids the PostImpl lookup by
     * postId.
     */
    @Override
    public Post getPost()
    {
        if( currentOwnerPost != null ) {
            return currentOwnerPost;
        }
        else {
            return PostImpl.get(postId);
        }
    }


    /**
     * Holds a revision id together with its name-to-value map. The constructor consumes the whole
     * data set, and if a name repeats, the later row overwrites the earlier one.
     */
    public static class PostRevisionValues
    {
        public PostRevisionValues(int postRevisionId, DataSet ds)
        {
            this.id = postRevisionId;
            while (ds.next()) {
                values.put(ds.getString("name"), ds.getString("value"));
            }
        }

        public int id;
        public Map<String, String> values = new HashMap<>();
    }


    @Override
    public String getValue(String name)
    {
        DataSet ds = getValue.runQuery(name, id);
        if (ds.next()) {
            return ds.getString("value");
        }
        // A field with no stored row reads as an empty string rather than null.
        return "";
    }


    @Override
    public String getValue(Enum name)
    {
        return getValue(name.toString());
    }


    @Override
    public void setInternalStatus(Revision.Status status)
    {
        // The status is stored first, so this revision already holds the new status by the time
        // the owner post is told.
        this.status = status.name();

        // If a revision changes its state, the post must also change its cached state.
        if ( currentOwnerPost != null ) {
            currentOwnerPost._revisionStatusChanged(status, this);
        }
    }


    @Override
    public PostRevision previous()
    {
        // The revision id fills the rid filter and the post's form fills the query, so getPost()
        // runs first and may trigger a post lookup.
        return (PostRevision)getPrevious.getEntity(getId(),getPost().getForm());
    }
    @Override
    public PostRevision next()
    {
        return (PostRevision)getNext.getEntity(getId(),getPost().getForm());
    }


    /**
     * Package-private so that the owning post can register itself. Once set, getPost and
     * setInternalStatus use this reference.
     */
    void _setOwnerPost(PostImpl post)
    {
        currentOwnerPost = post;
    }

    @Override
    public User getUser() {
        return EntityFactory.get(userId,UserImpl.class);
    }

    @Override
    public Map<String,String> getValues() {
        // Builds a new map on every call. When a name appears twice, the last row read wins.
        DataSet ds = getAllValues.runQuery(this);
        Map<String,String> map = new HashMap<>();
        while(ds.next()) {
            map.put(ds.getString("name"),ds.getString("value"));
        }
        return map;
    }

}
