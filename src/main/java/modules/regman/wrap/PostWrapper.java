/*
 * Base wrapper around a Post that gives each post type its own behaviour. Static queries link
 * posts to other entities through rel_entityPosts and read per-relation data and field change
 * history. Revision status changes go through the inner SetPostStatusTask, run by TaskManager; it
 * writes the status, then lets the subclass react and refresh the post's manifested counterpart.
 * The deep "is revised" check walks the sub-post tree, either one post at a time or in bulk per
 * form, depending on the current Context. Subclasses supply the name, manifestation, removal of
 * manifestation and the reaction to status changes.
 */
package modules.regman.wrap;

import common.EntityWrapper;
import common.Util;
import common.cache.BulkCache;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.name.Name;
import common.task.BooleanResult;
import common.task.BulkTaskManager;
import common.task.CachedTask;
import common.task.EntityResult;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.Task;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.Filter;
import db.Query;

import java.util.Collections;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.EntityImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision;
import modules.regman.iface.SubForm;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;

public abstract class PostWrapper implements EntityWrapper<Post> {

    private static final long serialVersionUID = -1779312997439330783L;
    
    /**
     * Inner, non-static task, so it works on the enclosing wrapper's post; the public
     * setStatus(Status) submits it through TaskManager.
     */
    @Local
    @LocalWhenDeveloping
    private class SetPostStatusTask extends Task {

        private static final long serialVersionUID = 50673531085539662L;
        private Revision.Status status;

        public SetPostStatusTask(Revision.Status status) {
            this.status = status;
        }

        @Override
        public TaskResult run(TaskListener pl) throws Exception {
            PostWrapper pw = PostWrapper.this; // TODO can we find a more readable way to write this?
            PostRevision revision = pw.post.getLastRevisionFast();
            if( revision.getStatus() == Revision.Status.APPROVED && status == Revision.Status.PENDING ){
                // Do not store pending revision of manifested post
                return null;
            }
            // Goes through the private setStatus, which may first record PENDING when an EDITING
            // revision jumps straight to APPROVED.
            pw.setStatus( status, revision );
            // Only PENDING and APPROVED refresh the manifested counterpart. isManifested returns
            // true in this class, so here it is updateManifestation (a no-op unless overridden)
            // that decides whether anything happens.
            if( (status == Revision.Status.PENDING || status == Revision.Status.APPROVED) && pw.isManifested() ){
                pw.updateManifestation() ;
            }
            return null;
        }

    }
    
    
    /**
     * Lets manifest() run doManifest through TaskManager and hand back the created entity inside
     * an EntityResult. It logs the post id and the concrete wrapper class.
     */
    @LocalWhenDeveloping
    private class ManifestPostTask extends Task {

        private static final long serialVersionUID = 5749029025350L;

        @Override
        public TaskResult run(TaskListener pl) throws Exception {
            Logga.Debug("Regman", String.format("Manifested post. post.id=%d, postwrapper=%s", PostWrapper.this.getPost().getId(), PostWrapper.this.getClass().getSimpleName()));
            PostWrapper pw = PostWrapper.this; // TODO can we find a more readable way to write this?
            Entity entity = pw.doManifest();
            return new EntityResult(entity);
        }

    }
    
    
    /**
     * Deep revised check for a single wrapper: true when the post has a pending EDIT or REMOVE
     * revision, or when getRevisedPosts finds any revised post in its subtree. The result is
     * cached per post through getKey and registered under the ancestor id, tying it to the
     * post_ancestorId taint used by status writes.
     */
    @Local
    private static class IsRevisedTask extends CachedTask {

        private static final long serialVersionUID = -6645629881120538230L;
        private PostWrapper pw;

        public IsRevisedTask(PostWrapper pw) {
            this.pw = pw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {

            boolean selfIsRevised = pw.statusMatches( Revision.Status.PENDING, Revision.Action.EDIT ) || 
                pw.statusMatches(Revision.Status.PENDING, Revision.Action.REMOVE);
            // getRevisedPosts already includes this post when it is revised, so the short-circuit
            // only saves the walk over sub-posts.
            boolean result = selfIsRevised || pw.getRevisedPosts().size() > 0;

            cs.cacheMe( Taints.post_ancestorId, pw.getPost().getAncestorId() );

            return new BooleanResult(result);
        }

        public CacheKey getCacheKey() {
            return new CacheKey();
        }

        @Override
        public Object getKey() {
            return createKey(pw.getPost());
        }
        
    }


    /**
     * Bulk form of IsRevisedTask with the same computation per wrapper. getBulkKeys widens a
     * request for one post to every post of its form, so a single pass fills values for the whole
     * form, grouped by form id.
     */
    @Local
    private static class IsRevisedTaskBulk extends BulkTaskManager.BulkTask<PostWrapper, Boolean, Integer> {

        private static final long serialVersionUID = -6645629881120538230L;

        public IsRevisedTaskBulk() {
        }

        @Override
        protected Boolean createValue(PostWrapper pw, TaskListener listener, TaskCacheSession cs) throws Exception {
 
            boolean selfIsRevised = pw.statusMatches( Revision.Status.PENDING, Revision.Action.EDIT ) || 
                pw.statusMatches(Revision.Status.PENDING, Revision.Action.REMOVE);
            boolean result = selfIsRevised || pw.getRevisedPosts().size() > 0;

            cs.cacheMe( Taints.post_ancestorId, pw.getPost().getAncestorId() );

            return result;
        }

        @Override
        protected Integer groupBy(PostWrapper pw, Boolean value) {
            return pw.getPost().getFormId();
        }

        @Override
        protected List<? extends PostWrapper> getBulkKeys(PostWrapper key, Boolean context) {
            return key.getForm().getFormPosts().getWrappedList();
        }
        
        
    }
    
    
    /**
     * Creates a relation row from entity to post under a relation name. It is tagged
     * post_entity_postId, the same tag getEntityPostData is cached under.
     */
    @Taint( Taints.post_entity_postId )
    @TaintId({1})
    private static final Query relateEntityPost =
            new Query(PostWrapper.class, 0,
            "SELECT regman.relate_entityPost(0, %d, %d, '%s')"
    );
    
    /**
     * Deletes the relation between one entity and this post.
     */
    @Taint( Taints.post_entity_postId )
    @TaintId({1})
    private static final Query unrelateEntityPost =
            new Query(PostWrapper.class, 2,
            "SELECT regman.unrelate_entityPost(0, %d, %d)"
    );
    
    /**
     * Deletes this post's relations that carry a given relation name, whatever the entity.
     */
    @Taint( Taints.post_entity_postId )
    @TaintId({1})
    private static final Query unrelateEntityRel =
            new Query(PostWrapper.class, 3,
            "SELECT regman.unrelate_entityRel(0, '%s', %d)"
    );
    
    /**
     * Posts linked to an entity within one form; any relation name qualifies.
     */
    @Cached({Taints.post_entity,Taints.post_formId, Taints.general })
    @CachedId({-1,1,-1})
    private static final Query findEntityPosts =
            new Query(PostWrapper.class, 4,
            "--Hamta posts for entity och form\n"+
            "SELECT posts.* \n"+
            "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel\n"+
            "   WHERE posts.id = rel.postId\n"+
            "       AND rel.entityId = %d AND posts.formId = %d\n"
    );
    
    /**
     * Posts linked to an entity under one relation name, across all forms.
     */
    @Cached({Taints.post,Taints.general})
    private static final Query findEntityPostsByRelation =
            new Query(PostWrapper.class, 5,
            "--Hamta posts for entity och relations-namn\n"+
            "SELECT posts.* \n"+
            "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel\n"+
            "   WHERE posts.id = rel.postId\n"+
            "       AND rel.entityId = %d AND rel.name = '%s' \n"
    );
    
    /**
     * Narrowest lookup: entity, relation name, form and parent post together; getEntityPost takes
     * the first row.
     */
    @Cached({Taints.post_entity,Taints.general})
    private static final Query findEntityPostsByRelationFormAndParent =
            new Query(PostWrapper.class, 51234,
            "--Hamta posts for entity och relations-namn\n"+
            "SELECT posts.* \n"+
            "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel\n"+
            "   WHERE posts.id = rel.postId\n"+
            "       AND rel.entityId = %d AND rel.name = '%s' AND posts.formId = %d AND posts.parentId = %d \n"
    );
    
    
    @Cached({Taints.post_entity, Taints.post })
    private static final Query findEntityPostsByRelationAndForm =
            new Query(PostWrapper.class, 512340001,
            "--Hamta posts for entity och relations-namn\n"+
            "SELECT posts.* \n"+
            "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel\n"+
            "   WHERE posts.id = rel.postId\n"+
            "       AND rel.entityId = %d AND rel.name = '%s' AND posts.formId = %d "
    );
    
    @Cached( Taints.post_entity )
    @Filter( "entityId = %d" )
    private static final Query findEntityPostsByRelationAndForm_bulk =
            new Query(PostWrapper.class, 512340009,
            "--Hamta posts for entity och relations-namn\n"+
            "SELECT rel.entityid, posts.* \n"+
            "   FROM regman.entityView_posts AS posts, regman.rel_entityPosts AS rel\n"+
            "   WHERE posts.id = rel.postId\n"+
            "       AND rel.name = '%s' AND posts.formId = %d "
    );
    
    @Filter("postId=%d")
    @Cached(Taints.post)
    private static final Query getSubPosts =
            new Query(PostWrapper.class, 6,
            "SELECT posts.*, parentPost.id AS postId \n" +
            "\t\tFROM regman.entityView_posts AS posts,\t \n" +
            "\t\t\t regman.posts AS parentPost\n" +
            "  \t\tWHERE posts.parentId = parentPost.id \n" +
            "\t\t\t AND parentPost.formId = %d \n" +
            "\t\tORDER BY rank"
    );
    
    @Filter( "parentId=%d" ) @Cached( Taints.post_formId ) @CachedId(0)
    private static final Query getSubPostsInForm_bulk =
            new Query(PostWrapper.class, 7,
            "SELECT * FROM regman.entityView_posts AS posts \n" +
            "   WHERE formId = %d \n" +
            "   ORDER BY rank"
    );
    
    @Cached( Taints.post_formId ) @CachedId({1}) 
    private static final Query getSubPostsInForm_single =
            new Query(PostWrapper.class, 71,
            "SELECT * FROM regman.entityView_posts AS posts \n" +
            "   WHERE parentId = %d \n" +
            "   AND formId = %d \n" +
            "   ORDER BY rank"
    );
    
    /**
     * Lists post ids linked to an entity under a relation name; the postId filter narrows this to
     * one post, and isRelated asks whether any row remains.
     */
    @Filter("postId=%d")
    @Cached({Taints.post_entity, Taints.general})
    private static final Query hasRelation =
            new Query(PostWrapper.class, 8,
            "SELECT postId FROM regman.rel_entityPosts WHERE entityId = %d AND name = '%s'"
    );
    
    /**
     * Writes the free-form data column of an existing entity-post relation row, read back by
     * getEntityPostData below.
     */
    @Taint( Taints.post_entity_postId )
    @TaintId({1})
    private static final Query setEntityPostData =
            new Query(PostWrapper.class, 11,
            "SELECT regman.setEntityPostData(0, %d, %d, '%s');"
    );
    
    /**
     * Generic column update used for revision status. In PostgreSQL, dollar quoting passes the
     * formatted value, single quotes included, as one text literal.
     */
    @Taint( { Taints.post_id, Taints.post_formId, Taints.post_ancestorId })
    @TaintId({ 4, 5, 6 })
    private static final Query query_setPostRevisionStatus = 
            new Query( PostWrapper.class, 13, 
            "SELECT public.update_entities(0,'%s','%s',$$'%s'$$,%d)\n"
    );
    
    /**
     * Reads the data column of the relation row for one entity and one post.
     */
    @Cached( Taints.post_entity_postId ) @CachedId({1})
    private static final Query getEntityPostData =
            new Query( PostWrapper.class, 12,
            "SELECT data FROM regman.rel_entityPosts WHERE entityId = %d AND postId = %d"
    );

    /**
     * Newest revision of the post whose stored value for the named field differs from the given
     * value.
     */
    @Cached( Taints.post_id ) @CachedId({0})
    private static final Query getLastChange = 
            new Query( PostWrapper.class, 11234564, 
            "SELECT entityView_postRevisions.*, postId FROM" +
            "\t\tregman.entityView_postRevisions, " +
            "\t\tregman.values \n" +
            "\t\tWHERE postId = %d " +
            "\t\t  AND entityView_postRevisions.id = values.revisionId " +
            "\t      AND values.name = '%s'" +
            "\t\t  AND values.value <> '%s' " +
            "\t\t\tORDER BY creationDate DESC LIMIT 1\n"
    );
    /**
     * Oldest revision of the post that stored any value for the named field.
     */
    @Cached( Taints.post_id ) @CachedId({0})
    private static final Query getFirstChange = 
            new Query( PostWrapper.class, 11564, 
            "SELECT entityView_postRevisions.*, postId FROM" +
            "\t\tregman.entityView_postRevisions, " +
            "\t\tregman.values \n" +
            "\t\tWHERE postId = %d " +
            "\t\t  AND entityView_postRevisions.id = values.revisionId " +
            "\t      AND values.name = '%s'" +
            "\t\t\tORDER BY creationDate ASC LIMIT 1\n"
    );
    
    /**
     * May be null; hasPost, equals and hashCode allow for that, but most other members dereference
     * it directly.
     */
    protected Post post;

    /**
     * Wraps every matching post in a PostCollection; no relation-name filter is applied.
     */
    public static <P extends PostWrapper> PostCollection<P> getEntityPosts(int entityId, Form<P> form) {
        List<Post> posts = findEntityPosts.getEntities(Post.class, entityId, form);
        return new PostCollection<P>(posts);
    }    
    
    public static <P extends PostWrapper> PostCollection<P> getEntityPosts(Entity e, Form<P> form) {
        return getEntityPosts(e.getId(), form);
    }
    
    public static <P extends PostWrapper> PostCollection<P> getEntityPosts(int entityId, PostImpl.RelationTypes rel) {
        List<Post> posts = findEntityPostsByRelation.getEntities(Post.class, entityId, rel);
        return new PostCollection<P>(posts);
    }

    /**
     * Returns the first matching post wrapped by the form, or null when nothing matches.
     */
    public static <P extends PostWrapper> P getEntityPost(Entity entity, PostImpl.RelationTypes rel, Form<P> form, Post parentPost){
        List<Post> posts = findEntityPostsByRelationFormAndParent.getEntities(Post.class, entity, rel, form, parentPost);
        if( posts.isEmpty() ){
            return null;
        }
        return form.wrap(posts.get(0));
    }

    public static <P extends PostWrapper> P findEntityPostsByRelationAndForm(Entity entity, PostImpl.RelationTypes rel, Form<P> form) {
        List<Post> posts = findEntityPostsByRelationAndForm.getEntities(Post.class, entity, rel, form);
        if( posts.isEmpty() ){
            return null;
        }
        return form.wrap(posts.get(0));
    }

    public static <P extends PostWrapper> P findEntityPostsByRelationAndFormBulk(Entity entity, PostImpl.RelationTypes rel, Form<P> form) {
        List<Post> posts = findEntityPostsByRelationAndForm_bulk.getEntities(Post.class, entity, rel, form);
        if( posts.isEmpty() ){
            return null;
        }
        return form.wrap(posts.get(0));
    }
    
    /**
     * Returns null for an unknown id. The wrapper class comes from post.wrap() and is cast
     * unchecked, so a wrong T fails only where the result is used.
     */
    public static <T extends PostWrapper> T byId( int id ){
        Post post = PostImpl.get( id );
        if( post == null ){
            return null;
        }
        return (T) post.wrap();
    }
 
    /**
     * Order matters: for club root posts, payments and then invoices tied to the post are removed
     * before anything else. Then the manifested counterpart is removed, and only then the post
     * itself.
     */
    public static void clearAndRemovePost(PostWrapper pw){
        if( pw instanceof RegClubPostWrapper ){
            ClubMoneyWrapper cmw = new ClubMoneyWrapper((RegClubPostWrapper) pw);
            for( Payment p : cmw.getPayments() ){
                p.remove();
            }
            List<Invoice> invoices = InvoiceImpl.byRootPost((RegClubPostWrapper) pw);
            for( Invoice i : invoices ){
                i.remove();
            }
        }
        if( pw.isManifested() ){
            pw.removeManifestation();
        }
        pw.getPost().remove();
    }
    
        
    public PostWrapper(Post post) {
        this.post = post;
    }

    public Post getPost() {
        return post;
    }
    
    public int getRank() {
        return post.getRank();
    }    
    
    public Form<? extends PostWrapper> getForm(){
        return post.getForm();
    }
    
    public abstract Name getName();
    
    public boolean hasPost(){
        return post != null;
    }

    public boolean isValidType() {
        // True when the wrapper the post's form would build is this class or a subclass of it.
        return getClass().isAssignableFrom(post.getForm().wrap( post ).getClass());
    }
    
    /**
     * Recursively marks every sub-post removed and sets each to PENDING. It then adds a REMOVE
     * revision to this post without changing this post's status; setRemoved does both steps for a
     * single post.
     */
    public void remove(){
        for( PostWrapper pw : getSubPosts() ){
            pw.remove();
            pw.setStatus(Revision.Status.PENDING);

        }
        front(Revision.Action.REMOVE);
    }
    
    public void setRemoved(){
        front(Revision.Action.REMOVE);
        setStatus(Revision.Status.PENDING);
    }

    // A Post may be in two states:
    // Manifested: The postwrapper concrete counterpart (e.g. Region, 
    //                  Webpage etc) exist in the application scope
    // Unmanifested: The postwrapper concrete counterpart do not exist in the 
    //                  application
    //
    // isManifested determines if the system is a manifested or unmanifested state
    // manifest() makes sure that the system is in a manifested state
    // removeManifestation makes sure that the system is in an unmanifested state

    public boolean isManifested() {
        // Base default: every post counts as manifested unless a subclass overrides this, so
        // clearAndRemovePost always calls removeManifestation here.
        return true;
    }
    
    protected abstract <E extends Entity> E doManifest();
    
    public final <E extends Entity> E manifest() {
        // Runs doManifest through ManifestPostTask; the cast to E is unchecked.
        EntityResult result = (EntityResult) TaskManager.me().run(new ManifestPostTask());
        return (E) result.getResult();
    }
    
    public abstract void removeManifestation();

    public void updateManifestation(){
         // default implementation does nothing. subclasses may implement...
    }
    
    @Override
    public int hashCode() {
        // Hash and equality follow the wrapped post, so two wrappers of the same post are equal.
        // With a null post, equals returns false even against the same object.
        return post == null ? 0 : post.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof PostWrapper)) {
            return false;
        }
        if (post == null) {
            return false;
        }
        PostWrapper pw = (PostWrapper) o;
        return post.equals(pw.post);
    }
    
    public boolean statusMatches(Revision.Status status, Revision.Action action){
        // When the newest revision is an ERASE, another revision is used instead. The reversed
        // list is scanned, keeping the last non-ERASE element seen. For getRevisions order [r1
        // EDIT, r2 ADD, r3 ERASE], the reversed list is [r3, r2, r1], which ends on r1. If every
        // revision is ERASE, the ERASE one stays.
        PostRevision revision = post.getLastRevision();
        if( revision.getAction() == Revision.Action.ERASE ){
            List<PostRevision> revisions = post.getRevisions(); Collections.reverse(revisions);
            for( PostRevision r : revisions )
                if( r.getAction() != Revision.Action.ERASE )
                    revision = r;
        }
        return revision.getAction() == action && revision.getStatus() == status;
    }
    
    public boolean statusMatches(Revision.Status status){
        // Unlike the two-argument form, this checks the newest revision as is, including an ERASE.
        PostRevision revision = post.getLastRevision();
        return revision.getStatus() == status;
    }
    
    public Revision.Status getStatus(){
        PostRevision revision = post.getLastRevision();
        return revision.getStatus();
    }

    
    public boolean actionMatches(Revision.Action action){
        return post.actionMatches(action);
    }
    
    public Revision.Action getAction(){
        PostRevision revision = post.getLastRevision();
        return revision.getAction();
    }

    public boolean matches( String... criterias ){
        // Checks this single wrapper against the where-criteria by filtering a one-element
        // collection and testing whether it is non-empty.
        PostCollection<PostWrapper> pc = new PostCollection<PostWrapper>();
        pc.add(this);
        pc = pc.where(criterias);
        return !pc.isEmpty();
    }
    

    public PostRevision front(){
        // Without an action, a new revision is recorded as ADD.
        return front( Revision.Action.ADD );
    }
    
    public PostRevision front( Revision.Action action ){
        return getPost().createRevision( action );
    }

    @Override
    public Post getEntity() {
        return getPost();
    }
    
    public void relateEntityPost(Entity e, PostImpl.RelationTypes type) {
        relateEntityPost.runQuery( e, post, type.toString() );
    }
    
    public Setting getEntityPostData(final Entity e){
        // Returns a Setting that keeps no value of its own: every read and write goes straight to
        // the relation row for this entity and post.
        return new AbstractSettingImpl(){

            @Override
            protected String doGet() {
                return PostWrapper.getEntityPostData.getValue(e, PostWrapper.this.post);
            }

            @Override
            protected void doSet(String value) {
                PostWrapper.setEntityPostData.runQuery(e, PostWrapper.this.post, value);
            }
            
        };
    }

    public void unrelateEntityPost(Entity e) {
        unrelateEntityPost.runQuery(e, post);
    }
    
    public void unrelateEntityPost(PostImpl.RelationTypes rel) {
        unrelateEntityRel.runQuery(rel, post);
    }
    
    public boolean isRelated(Entity e, PostImpl.RelationTypes t) {
        return hasRelation.exist(post, e, t);
    }

    public <T extends Entity> T getEntity(PostImpl.RelationTypes type) {
        return (T) Util.first(post.getEntities(type));
    }
    
    public <T extends EntityImpl> T getEntity(PostImpl.RelationTypes type, Class<T> clazz) {
        return Util.first(post.getEntities( type, clazz ));
    }
    
    public Integer getEntityId(PostImpl.RelationTypes type) {
        return Util.first(post.getEntityIds(type));
    }

    public Integer getEntityId(PostImpl.RelationTypes type, Class clazz) {
        List<Integer> list = post.getEntityIds(type, clazz);
        return Util.first(list);
    }
    
    protected abstract void doSetStatus(Revision.Status status, PostRevision rev);
    
    private void setStatus(Revision.Status status, PostRevision rev){
        // Going from EDITING straight to APPROVED first records PENDING on the same revision. The
        // inner call sees EDITING with PENDING, so it does not recurse again. After it, the
        // revision's internal status is PENDING, so the outer call writes APPROVED, and
        // doSetStatus runs twice: PENDING, then APPROVED.
        if( rev.getStatus() == Revision.Status.EDITING && status == Revision.Status.APPROVED ){
            setStatus(Revision.Status.PENDING,rev); //make sure intermediate status pending is registered
        }
        query_setPostRevisionStatus.runQuery("regman.revisions", "status", status, rev, post, post.getFormId(), post.getAncestorId());
        // Keeps the in-memory revision in step with the database write, so later checks in the
        // same flow see the new status.
        rev.setInternalStatus(status);
        doSetStatus(status,rev);
    }

    public final void setStatus(Revision.Status status){
    	// Without a post there is no revision to update, so the call returns quietly.
    	if( !hasPost() ){
    		return;
    	}
        TaskManager.me().run(new SetPostStatusTask(status)) ;
    }

    public final void setStatusPending(){
        setStatus(Revision.Status.PENDING);
    }

    public boolean isRevised(Enum<?> name) {
        return isRevised(name.name() );
    }
    
    public boolean isRevised(String key) {
        // A field counts as revised only if the post reports it changed and its newest revision is
        // PENDING.
        return post.isChanged(key) && statusMatches(Revision.Status.PENDING);
    }
    
    public boolean isRevised() {
        return isRevised(false);
    }
    
    public PostRevision getLastChange(Enum<?> name){
        Post p = getPost();
        // Current value of the field, used to find the newest revision that held something else.
        String lastValue = p.getValue(name).get();
        PostRevision lastChanged = (PostRevision) getLastChange.getEntity( this, name, lastValue);
        // If an older, different value exists, next() of that revision is returned as the point
        // where the current value took over. Otherwise the value never differed, and the earliest
        // revision that stored the field is returned.
        if( lastChanged != null ){
            return lastChanged.next();
        }else{
            return (PostRevision) getFirstChange.getEntity(this, name);
        }
    }
    public boolean isRevised(boolean deep) {
        if (deep) {
            // The deep revision check is done in bulk only for ClientContext and DeveloperClientContext.
            if( Context.getContext() instanceof DeveloperClientContext
            || Context.getContext() instanceof ClientContext ){
                // In client contexts the check goes through the bulk task, computing every post of
                // the form in one pass. Other contexts run the per-post cached task.
                return BulkTaskManager.me().getValue(IsRevisedTaskBulk.class, this);
            }else{
                BooleanResult result = (BooleanResult) TaskManager.me().run( new IsRevisedTask(this) );
                return result.getResult();
            }
        } else {
            // Shallow check: only this post's own state counts, not its sub-posts.
            boolean selfIsRevised = statusMatches( Revision.Status.PENDING, Revision.Action.EDIT ) || 
                statusMatches(Revision.Status.PENDING, Revision.Action.REMOVE);
            return selfIsRevised;
        }
    }    
    
    public PostCollection<PostWrapper> getSubPosts(){
        // Sub-posts come from the bulk cache keyed by this post; no query in this class is run for
        // them.
        return new PostCollection<PostWrapper>(BulkCache.me().getValue(PostImpl.subPostBulk,post));
    }
    
    public <W extends PostWrapper> PostCollection<W> getSubPosts(final SubForm<W,?> subForm) {
        List<Post> subposts = BulkCache.me().getValue(PostImpl.subPostBulk,post);
        // Keeps sub-posts whose form id equals the sub-form's id; all others are mapped to null.
        subposts = Util.filterList(subposts, new Util.Converter<Post, Post>() {

            @Override
            public Post convert(Post s) {
                if( s.getFormId() == subForm.getId()){
                    return s;
                }else{
                    return null;
                }
            }
        });
        return new PostCollection<W>(subposts);
    }
    
    public <W extends PostWrapper> W getOnlySubPost(final SubForm<W,?> subForm) {
        PostCollection<W> pw = getSubPosts(subForm);
        // Returns null when no sub-post of that form exists; when there are several, the first in
        // collection order wins.
        if( pw.isEmpty() ){
            return null;
        }
        return pw.get(0);
    }
    
    public PostCollection<PostWrapper> getRevisedPosts() {
        PostCollection<PostWrapper> list = new PostCollection<PostWrapper>();
        // Collects revised posts depth-first, parent before children. Sub-posts filtered out by
        // without("approved","remove") are not descended into.
        if (isRevised(false)) {
            list.add(this);
        }
        PostCollection<PostWrapper> subposts = getSubPosts().without("approved","remove");
        for (PostWrapper subpost : subposts) {
            PostCollection<PostWrapper> lista = subpost.getRevisedPosts();
            list.addAll(lista);
        }
        return list;
    }

    public void reload() {
        // Replaces only the entity; the wrapper keeps its class, unlike erase() in
        // EditionErasurePostWrapper, which wraps the reloaded post again.
        post = EntityFactory.reload(post);
    }
    
    @Override
    public String toString() {
        // Needs a non-null post, because it reads the post id.
        return super.toString() + "(" + post.getId() + ")";
    }
    
    /**
     * Sets the test mode of the underlying post.
     */
    public void setTestMode( boolean testMode ){
        post.setTestMode(testMode);
    }
    
}
