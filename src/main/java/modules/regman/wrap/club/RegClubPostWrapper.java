/*
 * Wraps a club registration root post and exposes its stored form values, its team sub-posts and
 * totals built from them. Scalar data lives in the post's values keyed by RegClubFields, so most
 * accessors read or write through getPost().getValue(...). Team lists come from a SQL query,
 * either run directly for this post or, in client contexts, through a bulk task keyed by form id.
 * Per-club totals run as cached tasks that register cache taints for their results. Manifestation
 * copies the post's values into a RegistrationClub entity, and getName builds a lazily evaluated
 * composite name whose entries are computed only when read.
 */
package modules.regman.wrap.club;

import common.CountMap;
import common.OCR;
import common.OCR.OCRException;
import common.T;
import common.Tuple;
import common.Util;
import common.Util.DueDate;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.ClientContext;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.log.Logga;
import common.mail.RegistrationChangedEmail;
import common.mail.UrlShortener;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.NameImpl;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.session.SessionGuard;
import common.task.BulkTaskManager;
import common.task.BulkTaskManager.BulkTask;
import common.task.CachedTask;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.MapResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modules.EntityFactory;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.iface.messages.Message.Concerns;
import modules.common.iface.messages.Message.PostOrCup;
import modules.common.impl.ColorImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.MessageWrapper;
import modules.cup.iface.Category;
import modules.cup.iface.Category.AllowedAssociationTypes;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryComparator;
import modules.cup.impl.ClubUtils.ShirtTypes;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.EnterPlayersMail;
import modules.regman.ExternalEconomyMail;
import modules.regman.TeamSchedulingMail;
import modules.regman.collection.PostCollection;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegClubForm.OCRControlMethod;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.RegistrationQuestion.RegistrationQuestionOption;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFields;
import modules.regman.impl.forms.team.SpecialFoodFormImpl.SpecialFoods;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.SpecialFoodSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.OverageRequestStatus;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.util.generator.EditPostLodgingPersonsPath;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The only instance state is the wrapped post inherited from RootPostWrapper, so two wrappers of
 * the same post see the same values. Aggregating methods reload teams through getTeams() on every
 * call rather than keeping them here.
 */
public abstract class RegClubPostWrapper extends RootPostWrapper {
    
    private static final long serialVersionUID = 9059336480007361470L;

    /**
     * Counts player posts whose latest revision carries an OverageStatus other than 'None'. The
     * join runs from club post (rcp) to child team posts (tp) to grandchild player posts (pp),
     * using each post's last revision and skipping team or player posts whose last revision action
     * is REMOVE. The three %d placeholders are the club, team and player form ids, in that order.
     * GROUP BY gives at most one row per club post, and no row when no player qualifies. Example:
     * three Pending players and one Approved give Total 4, Pending 3, Approved 1, Rejected 0,
     * Invalid 0.
     */
    @Filter("regclubPostId='%s'")
    @Cached(Taints.post)
    private static final Query getOverageInformation = new Query(
            RegClubPostWrapper.class,
            0,
            "SELECT rcp.id AS regClubPostId, "
                    + "count(*) AS Total, "
                    + "			COALESCE(SUM(CASE WHEN pv.value = 'Approved' THEN 1 ELSE 0 END),0) AS Approved,"
                    + "			COALESCE(SUM(CASE WHEN pv.value = 'Rejected' THEN 1 ELSE 0 END),0) AS Rejected,"
                    + "			COALESCE(SUM(CASE WHEN pv.value = 'Pending' THEN 1 ELSE 0 END),0) AS Pending,"
                    + "			COALESCE(SUM(CASE WHEN pv.value = 'Invalid' THEN 1 ELSE 0 END),0) AS Invalid " +
                    "FROM " +
                    "	regman.posts AS rcp, regman.posts AS tp, regman.posts AS pp," +
                    "			regman.revisions AS tr, regman.revisions AS pr, regman.values AS pv " +
                    "WHERE " +
                    "	rcp.id = tp.parentId AND " +
                    "			tp.id = pp.parentId AND " +
                    "			tr.id = tp.lastRevisionId AND " +
                    "			pr.id = pp.lastRevisionId AND " +
                    "			tr.action != 'REMOVE' AND " +
                    "			pr.action != 'REMOVE' AND " +
                    "			pr.id = pv.revisionId AND " +
                    "			pv.name = 'OverageStatus' AND " +
                    "			pv.value != 'None' AND " +
                    "			rcp.formId = %d AND " +
                    "			tp.formId = %d AND " +
                    "			pp.formId = %d" +
                    "		GROUP BY rcp.id");
    
    /**
     * Loads team sub-posts whose parent is the given post and whose form is the team form. The
     * inner join through rel_entityposts to cm.categories means only team posts linked to a
     * category row are returned. Results are ordered by category gender, then age, then the post's
     * rank, and every caller of getTeams inherits this order.
     */
    @Cached({Taints.post_entity, Taints.post_formId})
    @CachedId({-1, 1})
    private static final Query query_getTeamSubPosts = new Query(
            RegClubPostWrapper.class,
            1,
            "SELECT tp.* FROM regman.posts AS tp, regman.rel_entityposts AS rel, cm.categories " +
            "	WHERE tp.parentId = %d  " +
            "		AND tp.formid = %d " +
            "		AND tp.id = rel.postid AND rel.entityId = categories.id " +
            "	ORDER BY categories.gender, categories.age, tp.rank");
    
    /**
     * Matches the current or the previous contact email, ignoring case, across every edition. The
     * address sits inside quotes in the SQL, so callers pass it already trimmed and SQL-escaped.
     */
    @Cached(Taints.post)
    private static final Query query_getByEmail = new Query(
            RegClubPostWrapper.class,
            2,
            "SELECT * FROM regman.view_regclubposts WHERE lower('%s') IN (lower(contactEmail), lower(oldContactEmail))");
    
    /**
     * Same email match as above, limited to posts whose form belongs to the given edition.
     */
    @Cached(Taints.post)
    private static final Query query_getByEmailEd = new Query(
            RegClubPostWrapper.class,
            3,
            "SELECT posts.* FROM regman.view_regclubposts AS posts, regman.view_forms AS forms " +
            "	WHERE lower('%s') IN (lower(contactEmail), lower(oldContactEmail)) " +
            "	  AND formId = forms.id " +
            "	  AND forms.editionId = %d");
    
    /**
     * Same email match, limited to forms of the given edition and the given sub cup.
     */
    @Cached(Taints.post)
    private static final Query query_getByEmailEdSc = new Query(
            RegClubPostWrapper.class,
            4,
            "SELECT posts.* FROM regman.view_regclubposts AS posts, regman.view_forms AS forms " +
            "	WHERE lower('%s') IN (lower(contactEmail), lower(oldContactEmail)) " +
            "	  AND formId = forms.id " +
            "	  AND forms.editionId = %d AND forms.subCupId = %d");

    /**
     * The email is trimmed, then escaped before it goes into the quoted SQL literal; a null email
     * fails on trim().
     */
    public static PostCollection<RegClubPostWrapper> getByContactEmail(String email) {
        List<Post> posts = query_getByEmail.getEntities(Post.class, StringEscapeUtils.escapeSql(email.trim()));
        return new PostCollection<RegClubPostWrapper>(posts);
    }

    /**
     * Edition-scoped lookup; the escaped address and the edition fill the query's '%s' and %d in
     * order.
     */
    public static PostCollection<RegClubPostWrapper> getByContactEmail(String email, Edition edition) {
        List<Post> posts = query_getByEmailEd.getEntities(Post.class, StringEscapeUtils.escapeSql(email.trim()), edition);
        return new PostCollection<RegClubPostWrapper>(posts);
    }

    /**
     * Edition- and sub-cup-scoped lookup; the arguments fill '%s', then the edition %d, then the
     * sub-cup %d.
     */
    public static PostCollection<RegClubPostWrapper> getByContactEmail(String email, Edition edition, SubCup subCup) {
        List<Post> posts = query_getByEmailEdSc.getEntities(Post.class, StringEscapeUtils.escapeSql(email.trim()), edition, subCup);
        return new PostCollection<RegClubPostWrapper>(posts);
    }

    /**
     * Non-bulk path of the manifest check, used outside client contexts. It returns both team
     * collections so the caller can ask either question from one cached run.
     */
    private static class ExamineManifestTeamsTask extends CachedTask {

        private static final long serialVersionUID = -1143251581854758901L;
        private RegClubPostWrapper rcpw;

        public ExamineManifestTeamsTask(RegClubPostWrapper rcpw) {
            this.rcpw = rcpw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {
            // Both splits start from the same team list. Removed keeps teams matching "remove" and
            // "manifest". Added keeps teams that do not match "remove" and do not match
            // "manifest".
            PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams();
            PostCollection<TeamSubPostWrapper> removed = teams.where("remove","manifest");
            PostCollection<TeamSubPostWrapper> added = teams.without("remove").where("!manifest");

            // Ties the cached result to this club post's post_ancestorId taint and to post_entity,
            // so it is dropped when either taint is cleared.
            cs.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
            cs.cacheMe(Taints.post_entity);

            return new ExamineManifestTeamsResult(removed, added);
        }

        @Override
        public Object getKey() {
            // The key depends only on the club post, so every wrapper of the same post shares one
            // cached result.
            return createKey(rcpw.getPost());
        }
    }

    /**
     * Bulk version of the manifest check. It returns a Tuple whose first element is "has added
     * unmanifested teams" and whose second is "has removed manifested teams". Values are grouped
     * by form id, and the bulk keys are all posts of the same form.
     */
    @Local
    private static class ExamineManifestTeamsTaskBulk extends BulkTask<RegClubPostWrapper, 
    Tuple<Boolean, Boolean>, Integer> {

        private static final long serialVersionUID = -11432515854758901L;

        public ExamineManifestTeamsTaskBulk() {
        }

        @Override
        protected Tuple<Boolean, Boolean> createValue(RegClubPostWrapper key, TaskListener listener, TaskCacheSession cs) throws Exception {
            // Uses the same filters as ExamineManifestTeamsTask so both paths give the same
            // answers.
            PostCollection<TeamSubPostWrapper> teams = key.getTeams();
            PostCollection<TeamSubPostWrapper> removed = teams.where("remove","manifest");
            PostCollection<TeamSubPostWrapper> added = teams.without("remove").where("!manifest");

            // This is for the previous getTeams() call.
            cs.cacheMe(Taints.post_ancestorId, key.getPost().getId());
            
            // This is for any future entity calls that may be made for TeamSubPostWrappers
            for(TeamSubPostWrapper tspw : teams)
                cs.cacheMe(Taints.post_entity_postId, tspw.getPost().getId());
            
            // The order is (added, removed). hasAddedUnmanifestTeams reads getFirst and
            // hasRemovedManifestTeams reads getSecond, so swapping them would swap the two
            // answers.
            return Tuple.create(!added.isEmpty(), !removed.isEmpty());
        }

        @Override
        protected Integer groupBy(RegClubPostWrapper key, Tuple<Boolean, Boolean> value) {
            // Club posts of the same form fall into one group, which matches the key list returned
            // by getBulkKeys.
            return key.getPost().getFormId();
        }

        @Override
        protected List<? extends RegClubPostWrapper> getBulkKeys(RegClubPostWrapper key, Tuple<Boolean, Boolean> context) {
            // Every post of this club post's form is offered as a key to compute together with the
            // requested one. The cast is unchecked and relies on the form's posts being club post
            // wrappers.
            return (List<? extends RegClubPostWrapper>) key.getForm().getFormPosts().getWrappedList();
        }
    }

    /**
     * Holds both collections so one cached run can answer hasAdded and hasRemoved without running
     * the task again.
     */
    private static class ExamineManifestTeamsResult extends TaskResult {
        private static final long serialVersionUID = 4900762062537676172L;

        private PostCollection<TeamSubPostWrapper> removed;
        private PostCollection<TeamSubPostWrapper> added;

        public ExamineManifestTeamsResult(PostCollection<TeamSubPostWrapper> removed, PostCollection<TeamSubPostWrapper> added) {
            this.removed = removed;
            this.added = added;
        }

        /**
         * True when at least one team is neither flagged for removal nor manifested.
         */
        public boolean hasAdded() {
            return !added.isEmpty();
        }

        /**
         * True when at least one team is flagged for removal while still manifested.
         */
        public boolean hasRemoved() {
            return !removed.isEmpty();
        }
    }

    /**
     * Sums persons per lodging alternative over teams and lodging posts not matching "removed".
     * Example: team A books 10 persons and team B books 5 persons at the same alternative, giving
     * that alternative 15.
     */
    private static class GetClubLodgingTask extends CachedTask {

        private static final long serialVersionUID = 49007620625376761L;
        private RegClubPostWrapper rcpw;

        public GetClubLodgingTask(RegClubPostWrapper rcpw) {
            this.rcpw = rcpw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {
            Map<LodgingAlternative, Integer> lodgings = new HashMap<LodgingAlternative, Integer>();
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                for (LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
                    LodgingAlternative la = lspw.getLodgingAlternative();
                    // The first sighting of an alternative stores its persons; later sightings add
                    // to the running total, so the map never holds a zero placeholder.
                    if (!lodgings.containsKey(la))
                        lodgings.put(la, lspw.getPersons());
                    else
                        lodgings.put(la, lodgings.get(la)+lspw.getPersons());
                }
            }
            // Only the ancestor taint is registered, so the cached totals follow changes to posts
            // under this club post.
            cs.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
            return new MapResult<LodgingAlternative, Integer>(lodgings);
        }

        @Override
        public Object getKey() {
            return createKey(rcpw.getPost());
        }
    }
    
    /**
     * Sums ordered quantities per product, merging all variants of a product. Example: variant S
     * with quantity 2 and variant M with quantity 3 of the same product give that product 5.
     */
    @LocalWhenDeveloping
    private static class GetClubProductsTask extends CachedTask {

        private static final long serialVersionUID = 49007620625376761L;
        private RegClubPostWrapper rcpw;

        public GetClubProductsTask(RegClubPostWrapper rcpw) {
            this.rcpw = rcpw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {
            Map<ShopProduct, Integer> products = new HashMap<ShopProduct, Integer>();
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                for (ShoppingSubPostWrapper lspw : tspw.getShoppingPosts().without("removed")) {
                    ShopProduct product = lspw.getVariant().getProduct();
                    // Product equality decides whether variants merge into one entry, so HashMap
                    // relies on ShopProduct's equals and hashCode.
                    if (!products.containsKey(product))
                        products.put(product, lspw.getQuantity());
                    else
                        products.put(product, products.get(product).intValue()+lspw.getQuantity());
                }
            }
            // Tied to this club post's ancestor taint, like the lodging totals.
            cs.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
            return new MapResult<ShopProduct, Integer>(products);
        }

        @Override
        public Object getKey() {
            return createKey(rcpw.getPost());
        }
    }
    
    /**
     * Same walk as GetClubProductsTask, but keeps one total per variant instead of merging them
     * per product. Example: S with 2 and M with 3 stay as two entries, 2 and 3.
     */
    @LocalWhenDeveloping
    private static class GetClubVariantTask extends CachedTask {

        private static final long serialVersionUID = 49007620625376761L;
        private RegClubPostWrapper rcpw;

        public GetClubVariantTask(RegClubPostWrapper rcpw) {
            this.rcpw = rcpw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {
            Map<ShopProductVariant, Integer> products = new HashMap<ShopProductVariant, Integer>();
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                for (ShoppingSubPostWrapper lspw : tspw.getShoppingPosts().without("removed")) {
                    ShopProductVariant variant = lspw.getVariant();
                    if (!products.containsKey(variant))
                        products.put(variant, lspw.getQuantity());
                    else
                        products.put(variant, products.get(variant).intValue()+lspw.getQuantity());
                }
            }
            cs.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
            return new MapResult<ShopProductVariant, Integer>(products);
        }

        @Override
        public Object getKey() {
            return createKey(rcpw.getPost());
        }
    }
    
    /**
     * Sums persons per special food over teams and special-food posts not matching "removed".
     */
    @Local
    private static class GetClubFoodTask extends CachedTask {

        private static final long serialVersionUID = 4900762062536761L;
        private RegClubPostWrapper rcpw;

        public GetClubFoodTask(RegClubPostWrapper rcpw) {
            this.rcpw = rcpw;
        }

        @Override
        public TaskResult run(TaskListener listener, TaskCacheSession cs) throws Exception {
            Map<SpecialFoods, Integer> foods = new HashMap<SpecialFoods, Integer>();
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                for (SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood().without("removed")) {
                    // getPersons() returns a value holder, so the count is read with getInt()
                    // before it is added.
                    SpecialFoods food = sfspw.getFood();
                    if (!foods.containsKey(food))
                        foods.put(food, sfspw.getPersons().getInt());
                    else
                        foods.put(food, foods.get(food).intValue()+sfspw.getPersons().getInt());
                }
            }
            // Registers post_entity as well as the ancestor taint, so entity relation changes also
            // drop these cached totals.
            cs.cacheMe(Taints.post_ancestorId, rcpw.getPost().getId());
            cs.cacheMe(Taints.post_entity);
            return new MapResult<SpecialFoods, Integer>(foods);
        }

        @Override
        public Object getKey() {
            return createKey(rcpw.getPost());
        }
    }

    /**
     * A non-static inner class, so it reads the enclosing wrapper's post and form. Every count
     * method fetches its DataSet again and reads only the first row, which the grouped query makes
     * the only row.
     */
    public class RegClubOverageWrapper {

        public boolean hasOveragePlayers() {
            return getTotalCount() > 0;
        }

        /**
         * Adds the columns named by each status's enum name, which match the query's aliases.
         * Example: on a row with Pending 3 and Approved 1, getCount(Pending, Approved) returns 4.
         * When there is no row, or no statuses are passed, the result is 0.
         */
        public int getCount(OverageRequestStatus... statuses) {
            DataSet ds = getDataSet();

            int count = 0;
            if (ds.next()) {
                for (OverageRequestStatus status : statuses)
                    count += ds.getInt(status.name());
            }
            return count;
        }

        /**
         * Passes the club post, then the club, team and player forms; the forms fill the query's
         * three form-id placeholders in that order.
         */
        private DataSet getDataSet() {
            RegClubForm<?> clubForm = getForm();
            TeamSubFormImpl teamForm = clubForm.getTeamSubForm();
            TeamPlayerSubFormImpl playerForm = teamForm.getPlayerSubForm();

            DataSet ds = getOverageInformation.runQuery(getPost(), clubForm, teamForm, playerForm);
            return ds;
        }

        /**
         * Returns 0 when the query gives no row, which happens when no player has an overage
         * status other than 'None'.
         */
        public int getTotalCount() {
            DataSet ds = getDataSet();

            if (ds.next()) {
                return ds.getInt("Total");
            }
            return 0;
        }

        /**
         * Each entry's value is computed only when read, and each read runs its own count.
         * Pending, approved, invalid and rejected each read one status column, while total reads
         * the Total column.
         */
        public Name getName() {
            CompositeName name = new CompositeName();

            name.add("total", new NameValueHolder() {
                @Override
                public String get() {
                    return ""+getTotalCount();
                }
            });

            name.add("pending", new NameValueHolder() {
                @Override
                public String get() {
                    return ""+getCount(OverageRequestStatus.Pending);
                }
            });

            name.add("approved", new NameValueHolder() {
                @Override
                public String get() {
                    return ""+getCount(OverageRequestStatus.Approved);
                }
            });

            name.add("invalid", new NameValueHolder() {
                @Override
                public String get() {
                    return ""+getCount(OverageRequestStatus.Invalid);
                }
            });

            name.add("rejected", new NameValueHolder() {
                @Override
                public String get() {
                    return ""+getCount(OverageRequestStatus.Rejected);
                }
            });

            return name;
        }
    }

    public RegClubPostWrapper(Post post) {
        super(post);
    }

    /**
     * The cast assumes club posts always belong to a RegClubForm; any other form type fails with
     * ClassCastException here.
     */
    @Override
    public RegClubForm<?> getForm() {
        return (RegClubForm<?>) post.getForm();
    }

    /**
     * Bulk loader for getTeams in client contexts. For each club post it runs the team query
     * against that post's team sub-form, and it groups keys by form id so all posts of one form
     * can be loaded together.
     */
    @Local
    public static class GetTeamsTask extends BulkTask<RegClubPostWrapper, PostCollection<TeamSubPostWrapper>, Integer> {
        private static final long serialVersionUID = -1133329654916981594L;

        public GetTeamsTask() {
        }

        @Override
        protected PostCollection<TeamSubPostWrapper> createValue(RegClubPostWrapper key, TaskListener listener, TaskCacheSession cs) throws Exception {
            TeamSubFormImpl teamForm = key.getForm().getTeamSubForm();
                        
            List<Post> teamSubPosts = query_getTeamSubPosts.getEntities(Post.class, key.getPost(), teamForm);
            
            // Taints the cached value with the ancestor id of the club post, so changes under that
            // ancestor drop the cached team list.
            cs.cacheMe(Taints.post_ancestorId, key.getPost().getAncestorId());
            
            return new PostCollection<TeamSubPostWrapper>(teamSubPosts);
        }

        @Override
        protected Integer groupBy(RegClubPostWrapper key, PostCollection<TeamSubPostWrapper> value) {
            return key.getPost().getFormId();
        }

        @Override
        protected List<? extends RegClubPostWrapper> getBulkKeys(RegClubPostWrapper key, PostCollection<TeamSubPostWrapper> context) {
            return (List<? extends RegClubPostWrapper>) key.getForm().getFormPosts().getWrappedList();
        }
    }

    /**
     * Both branches return all team sub-posts, including ones flagged removed, in the query's
     * category-then-rank order. Many callers therefore apply without("removed") themselves.
     */
    public PostCollection<TeamSubPostWrapper> getTeams() {
        // teams are expensive to load individually, bulk if we are running from a client
        boolean shouldBulk = (Context.getContext() instanceof DeveloperClientContext) || 
                (Context.getContext() instanceof ClientContext);
        
        if ( !shouldBulk ) {
            TeamSubFormImpl teamForm = getForm().getTeamSubForm();
            // Direct path: runs one query for this post only, with no bulk cache.
            List<Post> teamSubPosts = query_getTeamSubPosts.getEntities(Post.class, post, teamForm);
            return new PostCollection<TeamSubPostWrapper>(teamSubPosts);
        } else {
            return BulkTaskManager.me().getValue(GetTeamsTask.class, this);
        }
    }

    /**
     * Both branches answer whether any team is flagged for removal while still manifested; the
     * bulk branch reads the second element of the (added, removed) tuple.
     */
    public boolean hasRemovedManifestTeams() {
        // The bulk task is used when running from a client
        if ( !(Context.getContext() instanceof DeveloperClientContext) &&
                !(Context.getContext() instanceof ClientContext) ) {
            
            ExamineManifestTeamsResult result = (ExamineManifestTeamsResult) TaskManager.me().run(new ExamineManifestTeamsTask(this));
            return result.hasRemoved();
        } else {
                    
            Tuple<Boolean, Boolean> addRemoved = BulkTaskManager.me().getValue(ExamineManifestTeamsTaskBulk.class, this);
            return addRemoved.getSecond();
        }
    }

    /**
     * Both branches answer whether any team is neither flagged for removal nor manifested; the
     * bulk branch reads the first element of the tuple.
     */
    public boolean hasAddedUnmanifestTeams() {
        // The bulk task is used when running from a client
        if ( !(Context.getContext() instanceof DeveloperClientContext) &&
                !(Context.getContext() instanceof ClientContext) ) {
            
            ExamineManifestTeamsResult result = (ExamineManifestTeamsResult) TaskManager.me().run(new ExamineManifestTeamsTask(this));
            return result.hasAdded();
        } else {
            
            Tuple<Boolean, Boolean> addRemoved = BulkTaskManager.me().getValue(ExamineManifestTeamsTaskBulk.class, this);
            return addRemoved.getFirst();
        }
    }

    /**
     * A null email returns every team. Otherwise an unmanifested club yields an empty collection
     * even when teams exist, and a manifested club yields only the teams that the SessionGuard
     * built for that email may edit.
     */
    public PostCollection<TeamSubPostWrapper> getTeams(String email) {
        PostCollection<TeamSubPostWrapper> teams = getTeams();
        if (email == null)
            return teams;

        if (!isManifested())
            return new PostCollection<TeamSubPostWrapper>();

        SessionGuard sg = SessionGuard.Build.from(email);
        List<Post> myTeams = new ArrayList<Post>();
        for (TeamSubPostWrapper tspw : teams) {
            if (sg.mayEdit(tspw))
                myTeams.add(tspw.getPost());
        }

        return new PostCollection<TeamSubPostWrapper>(myTeams);
    }

    /**
     * Every team not matching "removed" must be manifested. With no such teams the result is true,
     * and the loop checks every team rather than stopping at the first unmanifested one.
     */
    public boolean allTeamsApproved() {
        boolean allTeamsApproved = true;
        for (TeamSubPostWrapper tspw : getTeams().without("removed")) {
            if (!tspw.isManifested())
                allTeamsApproved = false;
        }
        return allTeamsApproved;
    }

    /**
     * Returns false at the first non-removed team that has no non-removed team leader; a club with
     * no teams returns true.
     */
    public boolean hasLeadersForAllTeams() {
        for (TeamSubPostWrapper tspw : getTeams().without("removed")) {
            if (tspw.getTeamleaders().without("removed").size() == 0)
                return false;
        }
        return true;
    }

    /**
     * The contact getters and setters read and write post values directly; they do not touch the
     * manifested RegistrationClub until updateManifestation copies the values across.
     */
    public String getContactName() {
        return getPost().getValue(RegClubFields.ContactName).get();
    }

    public String getContactPhone() {
        return getPost().getValue(RegClubFields.ContactPhone).get();
    }

    public String getContactEmail() {
        return getPost().getValue(RegClubFields.ContactEmail).get();
    }

    public String getOldContactEmail() {
        return getPost().getValue(RegClubFields.OldContactEmail).get();
    }

    public void setContactName(String name) {
        getPost().getValue(RegClubFields.ContactName).set(name);
    }

    public void setContactEmail(String email) {
        getPost().getValue(RegClubFields.ContactEmail).set(email);
    }

    public void setOldContactEmail(String email) {
        getPost().getValue(RegClubFields.OldContactEmail).set(email);
    }

    public void setContactPhone(String phone) {
        getPost().getValue(RegClubFields.ContactPhone).set(phone);
    }
    
    public boolean changeContactEmail(String email) {
        String oldEmail = getContactEmail();
        email = email.trim();
        if ( !StringUtils.equalsIgnoreCase(email.trim(),oldEmail.trim())) {
            setContactEmail(email);
            setOldContactEmail(oldEmail);
            UserCupManager.me().createUser(email);
            RegistrationChangedEmail.mail(this);
            return true;
        }
        return false;
    }

    public String getStreet() {
        return getPost().getValue(RegClubFields.Street).get();
    }

    public void setStreet(String value) {
        getPost().getValue(RegClubFields.Street).set(value);
    }

    public String getPostal() {
        return getPost().getValue(RegClubFields.Postal).get();
    }

    public void setPostal(String value) {
        getPost().getValue(RegClubFields.Postal).set(value);
    }

    public String getCity() {
        return getPost().getValue(RegClubFields.City).get();
    }

    public void setCity(String value) {
        getPost().getValue(RegClubFields.City).set(value);
    }

    /**
     * Reads the stored nation id as an int; getNation resolves it to an entity.
     */
    public int getNationId() {
        return getPost().getValue(RegClubFields.NationId).getInt();
    }

    /**
     * Returns the nation chosen for this post, or the cup's nation if none is
     * set.
     * 
     * @return {@link Nation}
     */
    public Nation getNation() {
        // An id that resolves to no entity falls back to the cup's nation, so callers always get
        // the edition's cup nation when nothing usable is stored.
        Nation nation = EntityFactory.get(getNationId(), NationImpl.class);
        if (nation == null) {
            nation = getForm().getEdition().getCup().getNation();
        }
        return nation;
    }

    public void setNationId(int value) {
        getPost().getValue(RegClubFields.NationId).set(value);
    }
    
    /**
     * A null nation stores the id from NationImpl.getSweden() rather than clearing the field, so a
     * later getNation returns that nation and not the cup's nation.
     */
    public void setNation(Nation nation) {
        if (nation == null) {
            setNationId(NationImpl.getSweden().getId());
        } else {
            setNationId(nation.getId());
        }
    }
    
    /**
     * Every answer for a question is stored under the key "QuestionAnswer_" plus the question id;
     * for example, question id 17 uses "QuestionAnswer_17". The boolean, int and String setters
     * share that key, so the last write wins whatever its type.
     */
    public void setQuestionAnswer(RegistrationQuestion q, boolean answer) {
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    public void setQuestionAnswer(RegistrationQuestion q, int answer) {
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    public void setQuestionAnswer(RegistrationQuestion q, String answer) {
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    /**
     * Reads the same per-question key as text; the number and boolean readers below interpret the
     * same stored value.
     */
    public String getQuestionAnswer(RegistrationQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).get();
    }

    public int getQuestionAnswerNumber(RegistrationQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).getInt();
    }

    public boolean getQuestionAnswerBoolean(RegistrationQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).isTrue();
    }

    /**
     * Resolves the stored text answer to one of the question's options through the question
     * itself.
     */
    public RegistrationQuestionOption getQuestionAnswerOption(RegistrationQuestion q) {
        return q.getOption(getQuestionAnswer(q));
    }
    
    /**
     * Tri-state read: null when the question has never been answered, otherwise the boolean
     * interpretation of the stored value.
     */
    public Boolean getQuestionAnswerBooleanObj(RegistrationQuestion q) {
        Setting s = getPost().getValue("QuestionAnswer_" + q.getId());
        if ( s.hasValue() ) {
            return s.isTrue();
        }
        return null;
    }

    /**
     * Looks up the club entity linked to this post; a null result is what isManifested treats as
     * not manifested.
     */
    public RegistrationClub getRegClub() {
        return RegistrationClubImpl.byPost(post);
    }

    /**
     * A club stays active until its edition carries the finished status tag for this form's sub
     * cup.
     */
    public boolean isActive() {
        return !getForm().getEdition().hasStatusTag(getForm().getSubCup(), Edition.EditionStatusTags.Edition_finished);
    }

    @Override
    public boolean isManifested() {
        return getRegClub() != null;
    }

    /**
     * Approving the club approves every other revised post in its tree. Because && binds tighter
     * than ||, a post is skipped when it is a direct child of this post pending removal, or when
     * it is this wrapper itself. Any status other than APPROVED does nothing here.
     */
    @Override
    protected void doSetStatus(Revision.Status status, PostRevision revision) {
        if (status == Revision.Status.APPROVED) {
            for (PostWrapper pw : getRevisedPosts()) {
                if (Util.equals(getPost(), pw.getPost().getParent()) && 
                        pw.statusMatches(Revision.Status.PENDING, Revision.Action.REMOVE) ||
                        Util.equals(pw, this))
                    continue;
                
                pw.setStatus(Revision.Status.APPROVED);
            }
        }
    }

    /**
     * Reuses the linked club entity when one exists, otherwise constructs one for this post,
     * edition and sub cup. Either way the post's current values are then copied in, so calling it
     * again refreshes rather than duplicates the entity.
     */
    @Override
    protected RegistrationClub doManifest() {
        RegistrationClub regClub = getRegClub();

        System.out.println("doManifest() :: regclub = " + regClub);
        if (regClub == null)
            regClub = EntityFactory.construct(RegistrationClubImpl.class, getPost(), getForm().getEdition(), getForm().getSubCup());

        updateManifestation(regClub);

        return regClub;

    }

    /**
     * Does nothing for an unmanifested club; otherwise it unlinks the entity from the post and
     * then removes the entity.
     */
    @Override
    public void removeManifestation() {
        if (isManifested()) {
            unrelateEntityPost(getRegClub());
            getRegClub().remove();
        }
    }

    /**
     * Marks the post removed instead of deleting it, so filters such as without("removed") still
     * see it.
     */
    @Override
    public void remove() {
        setRemoved();
    }

    /**
     * Copies the post's values into the club entity. Shirt type and colours overwrite the entity
     * only when the post holds a value, so clearing them on the post leaves the entity unchanged.
     * Persistent caches are cleared across the cluster when shirt or address nation data was
     * written, and team registrators are updated when contact details differ.
     */
    private void updateManifestation(RegistrationClub regClub) {
        Color color1 = null;
        Color color2 = null;
        Color color3 = null;

        ShirtTypes shirtType = ShirtTypes.unknown;
        // The club name is trimmed before it is stored on the entity; the short name is copied as
        // it stands.
        String name = post.getValue(RegClubFields.Name).get().trim();
        String shortName = post.getValue(RegClubFields.ShortName).get();

        String contactName = getContactName();
        String contactEmail = getContactEmail();
        String contactPhone = getContactPhone();

        // The entity's current contact values are captured before the setters at the end overwrite
        // them; the comparison below depends on this order.
        String oldContactName = regClub.getContactName();
        String oldContactEmail = regClub.getContactEmail();
        String oldContactPhone = regClub.getContactPhone();
        
        String street = post.getValue(RegClubFields.Street).get();
        String postal = post.getValue(RegClubFields.Postal).get();
        String city = post.getValue(RegClubFields.City).get();
        int nationId = post.getValue(RegClubFields.NationId).getInt();

        Setting setting = post.getValue(RegClubFields.ShirtType);
        // An unrecognised stored shirt type maps to unknown, which later means the entity's shirt
        // type is left alone.
        if (setting.hasValue())
            shirtType = Util.toEnum(setting.get(), ShirtTypes.unknown);

        setting = post.getValue(RegClubFields.ShirtColor1);
        // Colour ids of zero or below mean no colour was chosen, so the colour stays null and is
        // not written.
        if (setting.getInt() > 0)
            color1 = (Color) ColorImpl.SQL.getEntity(setting.getInt());

        setting = post.getValue(RegClubFields.ShirtColor2);
        if (setting.getInt() > 0)
            color2 = (Color) ColorImpl.SQL.getEntity(setting.getInt());

        setting = post.getValue(RegClubFields.ShirtColor3);
        if (setting.getInt() > 0)
            color3 = (Color) ColorImpl.SQL.getEntity(setting.getInt());

        // An id that matches no nation falls back to NationImpl.getSweden(), so the entity never
        // receives a null nation.
        Nation nation = (Nation) NationImpl.SQL.getEntity(nationId);
        if (nation == null)
            nation = NationImpl.getSweden();

        // Set whenever any shirt value is written, even if it equals the entity's existing value,
        // so the cache clear below may run without a real change.
        boolean shirtChanged = false;

        if (shirtType != ShirtTypes.unknown) {
            regClub.setShirtType(shirtType);
            shirtChanged = true;
        }
        if (color1 != null) {
            regClub.setColor1(color1);
            shirtChanged = true;
        }
        if (color2 != null) {
            regClub.setColor2(color2);
            shirtChanged = true;
        }
        if (color3 != null) {
            regClub.setColor3(color3);
            shirtChanged = true;
        }

        boolean nationChanged = false;
        
        EntityAddressWrapper addr = regClub.getAddress();
        addr.getStreet();
        addr.setStreet(street);
        addr.setCity(city);
        addr.setPostal(postal);
        // Only an address nation that differs from the resolved nation is written and counted as a
        // change; street, city and postal code are always written.
        if (!Util.equals(addr.getNation(), nation)) {
            addr.setNation(nation);
            nationChanged = true;
        }

        // Shirt and nation data changes clear caches tagged with the persistant taint through a
        // cluster-wide broadcast.
        if (shirtChanged || nationChanged)
            CacheManager.me().broadcastClear(new CacheKey(Taints.persistant));

        // Coordinates are regenerated only when the address reports them dirty after the setters
        // above.
        if (addr.isCoordinatesDirty())
            addr.generateCoordinates();

        regClub.setNation(nation);
        regClub.setName(name);
        regClub.setShortName(shortName);

        // Any difference in name, email or phone pushes the new contact details to every
        // manifested team as its registrator. This must run before the entity's contact setters,
        // or old and new values would always match.
        if (!Util.equals(contactName, oldContactName) ||
                !Util.equals(contactEmail, oldContactEmail) ||
                !Util.equals(contactPhone, oldContactPhone)) {
            for (TeamSubPostWrapper tspw : getTeams().where("manifest")) {
                TeamleaderImpl.setTeamRegistrator(tspw, contactName, contactEmail, contactPhone);
            }
        }
        regClub.setContactName(contactName);
        regClub.setContactEmail(contactEmail);
        regClub.setContactPhone(contactPhone);
    }

    /**
     * Refreshes the linked entity from the post; nothing happens for an unmanifested club.
     */
    @Override
    public void updateManifestation() {
        if (isManifested()) {
            RegistrationClub club = getRegClub();
            updateManifestation(club);
        }
    }

    /**
     * Stores the name on the post only; the entity's name changes at the next manifestation
     * update.
     */
    public void setName(String name) {
        getPost().getValue(RegClubFields.Name).set(name);
        System.out.println("SET NAME: " + name);
    }

    public void setShortName(String name) {
        getPost().getValue(RegClubFields.ShortName).set(name);
    }

    /**
     * Colour accessors store the colour's id; reading resolves the stored id back through
     * EntityFactory. The setters need a non-null colour because they call getId().
     */
    public Color getColor1() {
        return EntityFactory.get(getPost().getValue(RegClubFields.ShirtColor1).getInt(), ColorImpl.class);
    }

    public void setColor1(Color c) {
        getPost().getValue(RegClubFields.ShirtColor1).set(c.getId());
    }

    public Color getColor2() {
        return EntityFactory.get(getPost().getValue(RegClubFields.ShirtColor2).getInt(), ColorImpl.class);
    }

    public void setColor2(Color c) {
        getPost().getValue(RegClubFields.ShirtColor2).set(c.getId());
    }

    public Color getColor3() {
        return EntityFactory.get(getPost().getValue(RegClubFields.ShirtColor3).getInt(), ColorImpl.class);
    }

    public void setColor3(Color c) {
        getPost().getValue(RegClubFields.ShirtColor3).set(c.getId());
    }

    /**
     * Unset or unparseable values read back as unknown.
     */
    public ShirtTypes getShirtType() {
        return getPost().getValue(RegClubFields.ShirtType).getEnum(ShirtTypes.unknown);
    }

    /**
     * The enum is stored as its string form, which getShirtType parses back.
     */
    public void setShirtType(ShirtTypes type) {
        getPost().getValue(RegClubFields.ShirtType).set("" + type);
    }

    /**
     * The raw, untrimmed name from the post, even when a manifested entity holds a trimmed copy.
     */
    public String getNameString() {
        return post.getValue(RegClubFields.Name).get();
    }
    
    /**
     * The root name is the entity's name once manifested, otherwise the post's Name value. Entries
     * built with holders are evaluated only when read, while registrationNumber, rank and postId
     * are computed at build time. The cup's formats are applied to the result.
     */
    @Override
    public Name getName() {
        CompositeName name = new CompositeName(new NameHolder() {
            @Override
            public Name get() {
                RegistrationClub e = getRegClub();
                if (e == null)
                    return new NameImpl("name", post.getValue(RegClubFields.Name).get());
                else
                    return e.getName();
            }
        });

        name.add("form", new NameHolder() {
            @Override
            public Name get() {
                return getForm().getName();
            }
        });
        
        // Yields "[TEST]" for test-mode posts and null otherwise.
        name.add("test", new NameValueHolder() {
            @Override
            public String get() {
                if ( getPost().isTestMode() )
                    return "[TEST]";
                
                return null;
            }
        });

        name.add("admin", new NameHolder() {
            @Override
            public Name get() {
                CompositeName adminname = new CompositeName();
                adminname.add("name", getContactName());
                adminname.add("phone", getContactPhone());
                adminname.add("email", getContactEmail());

                return adminname;
            }
        });

        // Builds an edit link from cup, edition and sub-cup ids, adds the post's language when one
        // resolves, sets the edit path for this post and returns the shortened URL.
        name.add("editUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = form.getEdition();
                SubCup subCup = form.getSubCup();
                Language language = getLanguage();
                
                UrlGenerator urlGenerator = new UrlGenerator();
                urlGenerator.getIdsGenerator().cup(edition.getCup().getId()).
                    editionName(edition.getId()).
                    subCup(subCup.getId());
                
                if ( language != null ) {
                    urlGenerator.getIdsGenerator().lang(language);
                }

                urlGenerator.setPath(new EditPostPath(RegClubPostWrapper.this));
                return UrlShortener.shorten(urlGenerator.getUrl());
            }
        });

        // Same id setup as editUrl, pointing at the lodging-persons edit path.
        name.add("lodgingPersonsUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = form.getEdition();
                SubCup subCup = form.getSubCup();
                Language language = getLanguage();
                
                UrlGenerator urlGenerator = new UrlGenerator();
                urlGenerator.getIdsGenerator().cup(edition.getCup().getId()).
                    editionName(edition.getId()).
                    subCup(subCup.getId());
                
                if ( language != null ) {
                    urlGenerator.getIdsGenerator().lang(language);
                }
                
                urlGenerator.setPath(new EditPostLodgingPersonsPath(RegClubPostWrapper.this));
                return UrlShortener.shorten(urlGenerator.getUrl());
            }
        });
        
        // Points at the PdfService on the service host with the print wrapper class, a stylesheet
        // and this post's id. Cups whose nation code equals "au", ignoring case, get the
        // tax-invoice stylesheet; all others get the payment-request stylesheet. The language is
        // added after the other parameters.
        name.add("paymentRequestUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = form.getEdition();
                SubCup subCup = form.getSubCup();
                Language language = getLanguage();

                UrlGenerator urlGenerator = new UrlGenerator();
                urlGenerator.getIdsGenerator().cup(edition.getCup().getId()).
                editionName(edition.getId()).
                subCup(subCup.getId()).service(true);

                urlGenerator.setPath("PdfService");
                urlGenerator.addParam("pw", "modules.regman.wrap.util.StandardPostPrintWrapper");
                if ( edition.getCup().getNation().getCode().equalsIgnoreCase("au")) {
                    urlGenerator.addParam("xslt", "clubForm_taxInvoice.xslt");
                }
                else {
                    urlGenerator.addParam("xslt", "clubForm_paymentRequest.xslt");    
                }
                
                urlGenerator.addParam("ids", ""+getPost().getId());
                urlGenerator.setHostType(UrlGenerator.HostType.Service);

                if ( language != null ) {
                    urlGenerator.getIdsGenerator().lang(language);
                }
                return UrlShortener.shorten(urlGenerator.getUrl());
            }
        });

        // Builds the club results path from the manifested club's name-club id, so getRegClub()
        // must be non-null when this entry is read.
        name.add("scheduleUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = form.getEdition();
                SubCup subCup = form.getSubCup();
                Language language = getLanguage();
                
                UrlGenerator urlGenerator = new UrlGenerator();
                urlGenerator.getIdsGenerator().cup(edition.getCup().getId()).
                    editionName(edition.getId()).
                    subCup(subCup.getId());
                
                if ( language != null ) {
                    urlGenerator.getIdsGenerator().lang(language);
                }

                urlGenerator.setPath("/result/club/"+getRegClub().getNameClub().getId());
                return UrlShortener.shorten(urlGenerator.getUrl());
            }
        });

        // Uses the cup's default language rather than the post's language, and the current contact
        // email, to build the players link.
        name.add("editPlayerUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = getForm().getEdition();
                Cup cup = edition.getCup();
                SubCup subCup = form.getSubCup();
                String email = getContactEmail();
                String url = EnterPlayersMail.url(cup.getDefaultLanguage(), edition, subCup, email, form);
                        
                return UrlShortener.shorten(url);
            }
        });
        
        // Same inputs as editPlayerUrl, passed to the team scheduling link builder.
        name.add("teamSchedulingUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = getForm().getEdition();
                Cup cup = edition.getCup();
                SubCup subCup = form.getSubCup();
                String email = getContactEmail();
                String url = TeamSchedulingMail.url(cup.getDefaultLanguage(), edition, subCup, email, form);
                        
                return UrlShortener.shorten(url);
            }
        });
        
        // Also passes this wrapper, so the economy link can refer to this specific club post.
        name.add("externalEconomyUrl", new NameValueHolder() {
            @Override
            public String get() {
                RegClubForm<?> form = getForm();
                Edition edition = getForm().getEdition();
                Cup cup = edition.getCup();
                SubCup subCup = form.getSubCup();
                String email = getContactEmail();
                String url = ExternalEconomyMail.url(cup.getDefaultLanguage(), edition, subCup, email, form, RegClubPostWrapper.this);
                        
                return UrlShortener.shorten(url);
            }
        });

        name.add("registrationNumber", getRegistrationNumber());
        name.add("ocr", new NameValueHolder() {
            @Override
            public String get() {
                return getOCRNumber();
            }
        });
        
        // When the cup uses the invoices module, the first ACTIVE invoice's reference wins, or ""
        // when none is active. Otherwise the OCR number is used when the form enables OCR, and the
        // registration number when it does not.
        name.add("paymentReference", new NameValueHolder() {
            @Override
            public String get() {
                if ( getForm().getEdition().getCup().uses(Cup.Modules.invoices)) {
                    List<Invoice> invoices = InvoiceImpl.byRootPost(RegClubPostWrapper.this);
                    for(Invoice i : invoices) {
                        if ( i.getStatus() == Invoice.InvoiceStatus.ACTIVE ) {
                            return i.getReference();
                        }
                    }
                    return "";
                } else if (getForm().isOCREnabled().isTrue()) {
                    return getOCRNumber();
                } else {
                    return getRegistrationNumber();
                }
            }
        });
        
        name.add("rank", getRank());
        name.add("postId", getPost().getId());

        // Milliseconds since the epoch, as text.
        name.add("registrationDate", new NameValueHolder() {
            public String get() {
                return "" + post.getRegistrationDate().getTime();
            }
        });

        // Collects distinct trimmed team names from teams not matching "removed" and drops blanks.
        // No names gives null, and more than two gives "...". Otherwise the names are joined with
        // a comma; HashSet order is not defined, so {A, B} may come out as "A,B" or "B,A".
        name.add("teamSuffix", new NameValueHolder() {
            public String get() {
                PostCollection<TeamSubPostWrapper> tspws = getTeams().without("removed");
                Set<String> teamNames = new HashSet<String>();
                for (TeamSubPostWrapper tspw : tspws) {
                    teamNames.add(Util.coalesceString(tspw.getTeamName(), "").trim());
                }
                
                teamNames.remove("");
                if (teamNames.isEmpty())
                    return null;
                
                if (teamNames.size() > 2) {
                    return "...";
                }
                
                return Util.join(teamNames, ",");
            }
        });
        
        // Epoch milliseconds of the payment date once the club counts as paid, otherwise null.
        name.add("paymentDate", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);

                if (cmw.isPayed())
                    return "" + cmw.getPaymentDate().getTime();
                else
                    return null;
            }
        });

        // A nested name whose two entries hold formatted due dates, each null when no due date
        // applies.
        name.add("dueDate", new NameHolder() {
            @Override
            public Name get() {
                CompositeName name = new CompositeName();
                name.add("registrationFee", new NameValueHolder() {
                    @Override
                    public String get() {
                        Date date = getRegistrationFeeDueDate();
                        if (date == null)
                            return null;
                        else
                            return ""+T.date_12july(date);
                    }
                });

                name.add("otherFee", new NameValueHolder() {
                    @Override
                    public String get() {
                        Date date = getOtherFeeDueDate();
                        if (date == null)
                            return null;
                        else
                            return ""+T.date_12july(date);
                    }
                });

                return name;
            }
        });

        // Epoch milliseconds of the latest payment, or null when there is none.
        name.add("lastPaymentDate", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);
                Date d = cmw.getLastPaymentDate();
                if (d != null) {
                    return "" + d.getTime();
                } else {
                    return null;
                }
            }
        });

        // The int cast truncates toward zero; for example, costs of 1499.75 render as "1499".
        name.add("total", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);
                return "" + (int)(cmw.getTeamCosts().amount());
            }
        });
        
        name.add("payed", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);
                return "" + (int)(cmw.payed());
            }
        });
        
        // Can go negative when the club has overpaid. Example: costs 1000 and paid 1200 give
        // "-200" here, while topay_normalized below gives "0".
        name.add("topay", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);
                return "" + (int)(cmw.getTeamCosts().amount()-cmw.payed());
            }
        });
        
        name.add("topay_normalized", new NameValueHolder() {
            public String get() {
                ClubMoneyWrapper cmw = new ClubMoneyWrapper(RegClubPostWrapper.this);
                double rest = cmw.getTeamCosts().amount()-cmw.payed();
                if (rest < 0)
                    rest = 0;
                return "" + (int)rest;
            }
        });
        
        // Zero renders as an empty string rather than "0"; recievedMessages does the same.
        name.add("unansweredMessages", new NameValueHolder() {
            public String get() {
                int count = getUnansweredMessageCount();
                if ( count == 0 )
                    return "";
                else
                    return "" + count;
            }
        });
        
        name.add("recievedMessages", new NameValueHolder() {
            public String get() {
                int count = getReceivedMessageCount();
                if ( count == 0 )
                    return "";
                else
                    return "" + count;
            }
        });
        
        // Present only when the player form's overage strategy is not Allow, otherwise null.
        name.add("overage", new NameHolder() {
            @Override
            public Name get() {
                if( getForm().getTeamSubForm().getPlayerSubForm().getOverageStrategy().getEnum() !=
                        TeamPlayerSubFormImpl.OverageStrategy.Allow )
                    return getOverageWrapper().getName();
                else
                    return null;
            }
        });
        
        return name.setFormats(getForm().getEdition().getCup().getFormats());
    }

    /**
     * A manifested club with an import id uses that id. Otherwise the number is rank plus the
     * form's start value; for example, rank 12 with start 1000 gives "1012".
     */
    public String getRegistrationNumber() {
        if ( isManifested() && getPost().getValue(RegClubFields.ImportId).hasValue() ) {
            String value = getImportId(); 
            return value;
        } else {
            return ""+(getRank()+getForm().getRegistrationNumberStart().getInt());
        }
    }

    public ClubMoneyWrapper getMoneyWrapper() {
        return new ClubMoneyWrapper(this);
    }

    /**
     * Each call fetches message counts again; nothing is kept between calls.
     */
    public int getUnansweredMessageCount() {
        return MessageImpl.getMessagesCount(post).unread;
    }
    
    public int getReceivedMessageCount() {
        return MessageImpl.getMessagesCount(post).received;
    }
    
    public int getMessageCount(Concerns concern) {
        return MessageImpl.getMessagesCount(post).countConcerns(concern);
    }

    /**
     * The TreeMap orders categories by CategoryComparator, and categories it compares as equal
     * share one entry. Teams keep their input order within each category.
     */
    public static Map<Category, PostCollection<TeamSubPostWrapper>> getCategorizedTeams(PostCollection<TeamSubPostWrapper> teams) {
        Map<Category, PostCollection<TeamSubPostWrapper>> catTeams = new TreeMap<Category, PostCollection<TeamSubPostWrapper>>(new CategoryComparator());
        for (TeamSubPostWrapper team : teams) {
            Category category = team.getCategory();
            if (!catTeams.containsKey(category))
                catTeams.put(category, new PostCollection<TeamSubPostWrapper>());

            catTeams.get(category).add(team);
        }
        return catTeams;
    }

    /**
     * Collects distinct, non-empty free-text descriptions from special-food entries of type other.
     */
    public Set<String> getSpecialFoodDescriptions() {
        Set<String> descriptions = new HashSet<String>();
        for (TeamSubPostWrapper tspw : getTeams()) {
            for (SpecialFoodSubPostWrapper sfspw : tspw.getSpecialFood()) {
                if (sfspw.getFood() == SpecialFoods.other) { // a special "label"
                    String desc = sfspw.getDescription().get();
                    if (!Util.isNullOrEmpty(desc))
                        descriptions.add(desc);
                }
            }
        }
        return descriptions;
    }

    /**
     * Lists each available food except other with an empty label, then one other entry per
     * distinct description. Example: available foods F1 and other with description D give [(F1,
     * ""), (other, D)].
     */
    public List<Tuple<SpecialFoods, String>> getSpecialFoodLabels() {
        List<Tuple<SpecialFoods, String>> list = new ArrayList<Tuple<SpecialFoods, String>>();
        
        for(SpecialFoods food : getForm().getTeamSubForm().getSpecialFoodSubForm().getAvailableFoods()) {
            if ( food != SpecialFoods.other )
                list.add(Tuple.create(food, ""));
        }
        
        for (String description : getSpecialFoodDescriptions()) {
            list.add(Tuple.create(SpecialFoods.other, description));
        }

        return list;
    }

    /**
     * Delegates to a new RegClubTeamsWrapper with the category and count.
     */
    public void setTeamCount(Category cat, String teamName, int teamCount) {
        new RegClubTeamsWrapper(this).setTeamCount(cat, teamCount);
    }

    public RegClubTeamsWrapper getTeamWrapper() {
        return new RegClubTeamsWrapper(this);
    }

    public MessageWrapper getMessageWrapper() {
        return new MessageWrapper(getPost());
    }

    /**
     * Parses the stored text; hasArrivalInformation checks only that the stored text is not blank.
     */
    public ArrivalMethod getArrivalMethod() {
        String methodStr = getPost().getValue(RegClubFields.ArrivalMethod).get();
        return ArrivalMethod.parse(methodStr);
    }
    
    public boolean hasArrivalInformation() {
        String methodStr = getPost().getValue(RegClubFields.ArrivalMethod).get();
        return !StringUtils.isBlank(methodStr);
    }

    public void setArrivalMethod(ArrivalMethod method) {
        getPost().getValue(RegClubFields.ArrivalMethod).set(method.toString());
    }

    public String getArrivalFlightNr() {
        return getPost().getValue(RegClubFields.ArrivalFlightNr).get();
    }

    public void setArrivalFlightNr(String nr) {
        getPost().getValue(RegClubFields.ArrivalFlightNr).set(nr);
    }

    /**
     * Times are stored as epoch-millisecond text. Empty or non-numeric text gives null, and every
     * call builds a new Calendar, so callers may modify the result.
     */
    public Calendar getArrival() {
        String timeStr = getPost().getValue(RegClubFields.ArrivalTime).get();
        if (Util.isNumeric(timeStr)) {
            Calendar cal = Util.createFromMillis(Util.toLong(timeStr));
            return cal;
        }
        
        return null;
    }

    /**
     * Stores the instant as milliseconds; the date must not be null.
     */
    public void setArrival(Date date) {
        getPost().getValue(RegClubFields.ArrivalTime).set(date.getTime());
    }

    /**
     * @param day
     * @return true if the arrival is on the date 'day'
     */
    public boolean arrivesOn(Date day) {
        // Truncates the arrival to midnight and compares it with Calendar.equals, which also
        // compares calendar settings such as time zone. So this is true only when
        // Util.createFromDate(day) yields that exact midnight with matching settings.
        Calendar arrival = getArrival();
        if (arrival == null)
            return false;

        Calendar dayCal = Util.createFromDate(day);
        arrival.set(Calendar.HOUR_OF_DAY, 0);
        arrival.set(Calendar.MINUTE, 0);
        arrival.set(Calendar.SECOND, 0);
        arrival.set(Calendar.MILLISECOND, 0);

        return arrival.equals(dayCal);
    }

    /**
     * Returns -1 when no arrival time is stored, so callers can tell it apart from hour 0;
     * getArrivalMinute does the same.
     */
    public int getArrivalHour() {
        Calendar cal = getArrival();
        if (cal == null)
            return -1;
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getArrivalMinute() {
        Calendar cal = getArrival();
        if (cal == null)
            return -1;
        return cal.get(Calendar.MINUTE);
    }

    public String getArrivalInformation() {
        return getPost().getValue(RegClubFields.ArrivalInformation).get();
    }

    public void setArrivalInformation(String information) {
        getPost().getValue(RegClubFields.ArrivalInformation).set(information);
    }

    /**
     * Departure values mirror the arrival ones and are also parsed as ArrivalMethod.
     */
    public ArrivalMethod getDepartureMethod() {
        String methodStr = getPost().getValue(RegClubFields.DepartureMethod).get();
        return ArrivalMethod.parse(methodStr);
    }

    public boolean hasDepartureInformation() {
        String methodStr = getPost().getValue(RegClubFields.DepartureMethod).get();
        return !StringUtils.isBlank(methodStr);
    }
    
    public void setDepartureMethod(ArrivalMethod method) {
        getPost().getValue(RegClubFields.DepartureMethod).set(method.toString());
    }

    public String getDepartureFlightNr() {
        return getPost().getValue(RegClubFields.DepartureFlightNr).get();
    }

    public void setDepartureFlightNr(String nr) {
        getPost().getValue(RegClubFields.DepartureFlightNr).set(nr);
    }

    public Calendar getDeparture() {
        String timeStr = getPost().getValue(RegClubFields.DepartureTime).get();
        if (Util.isNumeric(timeStr)) {
            Calendar cal = Util.createFromMillis(Util.toLong(timeStr));
            return cal;
        }

        return null;
    }

    public void setDeparture(Date date) {
        getPost().getValue(RegClubFields.DepartureTime).set(date.getTime());
    }

    /**
     * @param day
     * @return true if the departure is on the date 'day'
     */
    public boolean departsOn(Date day) {
        // Same midnight comparison as arrivesOn, applied to the departure time.
        Calendar departure = getDeparture();
        if (departure == null)
            return false;

        Calendar dayCal = Util.createFromDate(day);
        departure.set(Calendar.HOUR_OF_DAY, 0);
        departure.set(Calendar.MINUTE, 0);
        departure.set(Calendar.SECOND, 0);
        departure.set(Calendar.MILLISECOND, 0);

        return departure.equals(dayCal);
    }

    /**
     * Returns -1 when no departure time is stored; getDepartureMinute does the same.
     */
    public int getDepartureHour() {
        Calendar cal = getDeparture();
        if (cal == null)
            return -1;
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getDepartureMinute() {
        Calendar cal = getDeparture();
        if (cal == null)
            return -1;
        return cal.get(Calendar.MINUTE);
    }

    public String getDepartureInformation() {
        return getPost().getValue(RegClubFields.DepartureInformation).get();
    }

    public void setDepartureInformation(String information) {
        getPost().getValue(RegClubFields.DepartureInformation).set(information);
    }

    /**
     * A duration in milliseconds, stored as a long.
     */
    public long getArrivalPause() {
        return getPost().getValue(RegClubFields.ArrivalPause).getLong();
    }

    public void setArrivalPause(long pauseMs) {
        getPost().getValue(RegClubFields.ArrivalPause).set(pauseMs);
    }

    /**
     * Together with getNotCheckedInTeams this splits the teams not matching "removed" into two
     * disjoint collections.
     */
    public PostCollection<TeamSubPostWrapper> getCheckedInTeams() {
        PostCollection<TeamSubPostWrapper> teams = new PostCollection<TeamSubPostWrapper>();
        for (TeamSubPostWrapper tspw : getTeams().without("removed")) {
            if (tspw.hasCheckedIn())
                teams.add(tspw);
        }
        return teams;
    }

    public PostCollection<TeamSubPostWrapper> getNotCheckedInTeams() {
        PostCollection<TeamSubPostWrapper> teams = new PostCollection<TeamSubPostWrapper>();
        for (TeamSubPostWrapper tspw : getTeams().without("removed")) {
            if (!tspw.hasCheckedIn())
                teams.add(tspw);
        }
        return teams;
    }

    /**
     * The totals come from the cached GetClubLodgingTask result, so repeated calls reuse it until
     * its taints are cleared.
     */
    public Map<LodgingAlternative, Integer> getLodgings() {
        MapResult<LodgingAlternative, Integer> result = (MapResult<LodgingAlternative, Integer>) TaskManager.me().run(new GetClubLodgingTask(this));
        return result.getMap();
    }

    /**
     * Per-product quantity totals from the cached GetClubProductsTask.
     */
    public Map<ShopProduct, Integer> getProducts() {
        MapResult<ShopProduct, Integer> result = (MapResult<ShopProduct, Integer>) TaskManager.me().run(new GetClubProductsTask(this));
        return result.getMap();
    }

    /**
     * Per-variant quantity totals from the cached GetClubVariantTask.
     */
    public Map<ShopProductVariant, Integer> getVariants() {
        MapResult<ShopProductVariant, Integer> result = (MapResult<ShopProductVariant, Integer>) TaskManager.me().run(new GetClubVariantTask(this));
        return result.getMap();
    }

    /**
     * Persons per special food from the cached GetClubFoodTask.
     */
    public Map<SpecialFoods, Integer> getSpecialFood() {
        MapResult<SpecialFoods, Integer> result = (MapResult<SpecialFoods, Integer>) TaskManager.me().run(new GetClubFoodTask(this));
        return result.getMap();
    }

    /**
     * Scans all teams, removed ones included, and returns the first whose team equals the given
     * one, or null; team must not be null.
     */
    public TeamSubPostWrapper getTeamPost(Team team) {
        for (TeamSubPostWrapper tspw : getTeams()) {
            if (team.equals(tspw.getTeam()))
                return tspw;
        }
        return null;
    }
    
    /**
     * Builds a new wrapper each call; it holds no counts of its own.
     */
    public RegClubOverageWrapper getOverageWrapper() {
        return new RegClubOverageWrapper();
    }

    public boolean isVisible() {
        return getForm().getEdition().getCup().uses(Cup.Modules.regman);
    }

    /**
     * Builds the OCR number from the form's prefix, length and check method applied to the
     * registration number. If OCR.make throws, the error is logged and a translated message string
     * is returned instead of a number.
     */
    public String getOCRNumber() {
        String prefix = getForm().getOCRPrefix().get();
        int length = getForm().getOCRLength().getInt();
        OCRControlMethod control = getForm().getOCRControlMethod().getEnum();

        try {
            return OCR.make(prefix, length, control, getRegistrationNumber());
        } catch (OCRException e) {
            Logga.Crash(e);
            return T.T("[Gick ej att generera. Kontakta oss.]");
        }
    }

    /**
     * Both currency accessors come from the cup's default currency, not from anything stored on
     * the post.
     */
    public Currency getJavaCurrency() {
        return getForm().getEdition().getCup().getDefaultCurrency().getJavaCurrency();
    }
    
    public modules.common.iface.Currency getCurrency() {
        return getForm().getEdition().getCup().getDefaultCurrency();
    }

    @Override
    public Language getLanguage() {
        // An unset or unknown chosen language falls back to the nation's default language, and the
        // nation itself falls back to the cup's nation in getNation.
        Language lang = (Language) LanguageImpl.SQL.getEntity(getPost().getValue(RegClubFields.ChosenLanguageId).getInt());
        if (lang == null)
            lang = getNation().getDefaultLanguage();
        return lang;
    }

    public void setLanguage(Language lang) {
        getPost().getValue(RegClubFields.ChosenLanguageId).set(lang.getId());
    }

    /**
     * Counts the contact name when the email matches the contact address, plus each non-removed
     * team leader's name whose email matches, then returns the most frequent name. Example: a
     * contact named X and two leaders named X and Y, all sharing the email, give X with count 2.
     */
    public String inferPersonName(String email) {
        CountMap<String> nameCounts = new CountMap<String>();
        
        if (Util.emailMatches(email, getContactEmail())) {
            nameCounts.increase(getContactName());
        }
        
        for(TeamSubPostWrapper tspw : getTeams().without("removed")) {
            for(TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders().without("removed")) {
                if (Util.emailMatches(email, ttspw.getEmail())) {
                    nameCounts.increase(ttspw.getNameString());
                }
            }
        }
        
        return nameCounts.mostPopular();
    }

    @Override
    public Receiver getContactReceiver() {
        // The contact receiver carries this post, the contact details and the resolved language.
        return Receiver.full(new PostOrCup(this), getContactName(), getContactEmail(), getContactPhone(), getLanguage());
    }
    
    /**
     * LinkedHashSet keeps the contact receiver first and drops team receivers equal to one already
     * added.
     */
    public Set<Receiver> getReceivers() {
        Set<Receiver> recvs = new LinkedHashSet<Receiver>();
        recvs.add(getContactReceiver());
        for(TeamSubPostWrapper tspw : getTeams().without("removed")) {
            recvs.addAll(tspw.getReceivers(this));
        }
        return recvs;
    }

    /**
     * An association claim takes precedence over a recreational claim; with neither claimed, any
     * type is allowed.
     */
    public AllowedAssociationTypes getAssociationType() {
        if ( getClaimsAssociation() ) {
            return AllowedAssociationTypes.association;
        } else if ( getClaimsRecreational() ) {
            return AllowedAssociationTypes.recreational;
        } else {
            return AllowedAssociationTypes.any;
        }
    }

    /**
     * Each association flag is a boolean post value; unset values read as false through isTrue().
     */
    public void setClaimsAssociation(boolean b) {
        getPost().getValue(RegClubFields.ClaimsAssociation).set(b);
    }
    
    public boolean getClaimsAssociation() {
        return getPost().getValue(RegClubFields.ClaimsAssociation).isTrue();
    }
    
    public void setClaimsRecreational(boolean b) {
        getPost().getValue(RegClubFields.ClaimsRecreational).set(b);
    }
    
    public boolean getClaimsRecreational() {
        return getPost().getValue(RegClubFields.ClaimsRecreational).isTrue();
    }
    
    public void setIsConfirmedAssociation(boolean b) {
        getPost().getValue(RegClubFields.IsConfirmedAssociation).set(b);
    }
    
    public boolean isConfirmedAssociation() {
        return getPost().getValue(RegClubFields.IsConfirmedAssociation).isTrue();
    }
    
    public void setClaimsNewAssociation(boolean b) {
        getPost().getValue(RegClubFields.ClaimsNewAssociation).set(b);
    }
    
    public boolean getClaimsNewAssociation() {
        return getPost().getValue(RegClubFields.ClaimsNewAssociation).isTrue();
    }
    
    public void setClaimsComboAssociation(boolean b) {
        getPost().getValue(RegClubFields.ClaimsComboAssociation).set(b);
    }
    
    public boolean getClaimsComboAssociation() {
        return getPost().getValue(RegClubFields.ClaimsComboAssociation).isTrue();
    }

    /**
     * Counts only teams not matching "removed", so a club whose teams are all removed is empty.
     */
    @Override
    public boolean isEmpty() {
        return getTeams().without("removed").size() == 0;
    }
    
    /**
     * getRegistrationNumber uses this value only when the club is manifested and the value is set.
     */
    public String getImportId() {
        return this.getPost().getValue(RegClubFields.ImportId).get();
    }

    public void setImportId(String id) {
        getPost().getValue(RegClubFields.ImportId).set(id);
    }
    
    public void setRegisteredByAdmin(boolean b) {
        getPost().getValue(RegClubFields.RegisteredByAdmin).set(b);
    }
    
    public boolean wasRegisteredByAdmin() {
        return getPost().getValue(RegClubFields.RegisteredByAdmin).isTrue();
    }

    /**
     * Stored as a boolean post value; mayPayByBank reads it back.
     */
    public void setMayPayByBank(boolean b) {
        getPost().getValue(RegClubFields.MayPayByBank).set(b);
    }

    public boolean mayPayByBank() {
        return getPost().getValue(RegClubFields.MayPayByBank).isTrue();
    }

    
    /**
     * Finds payments by post id and bank reference; the reference sits inside quotes, so callers
     * escape it.
     */
    @Cached({Taints.invoice_postId, Taints.payment_postId})
    @CachedId({0, 0})
    public static final Query getBgPayment = new Query(RegClubPostWrapper.class, 1299237,
            "SELECT p.* FROM regman.payments AS p " +
            "WHERE postId = %d AND " +
            " p.bgReference = '%s'");
    
    /**
     * Escapes the reference before the lookup; this wrapper fills the post id placeholder.
     */
    public Payment getPayment(String id) {
        return (Payment) getBgPayment.getEntity(this, StringEscapeUtils.escapeSql(id));
    }
    
    /**
     * Groups the team-cost receipt by form and takes the team sub-form's part. Its last-changed
     * time, or now when there is no part or no time, selects the form's due rules. When the form
     * defines a registration fee due date for that time, the due date is computed from its due
     * days and fixed date; otherwise null.
     */
    public Date getRegistrationFeeDueDate() {
        Receipt receipt = getMoneyWrapper().getTeamCosts();
        FormattedReceipt fr = receipt.getFormatted();
        fr.groupBy(Form.class);

        FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
        Date regLastChanged = (registrationFees == null ? null : registrationFees.getReceipt().getLastChangedTime());
        if (regLastChanged == null) 
            regLastChanged = new Date();

        if ( getForm().hasSetRegistrationFeeDueDate(regLastChanged) ) {
            DueDate registrationFeeDueDate = Util.calculateDueDate(regLastChanged,
                    getForm().getDueDays_registrationFee(regLastChanged).getInt(),
                    getForm().getDueDate_registrationFee(regLastChanged).getDate());
            return registrationFeeDueDate.calculateDueDate();
        } else {
            return null;
        }
    }

    public Date getOtherFeeDueDate() {
        Receipt receipt = getMoneyWrapper().getTeamCosts();
        FormattedReceipt fr = receipt.getFormatted();
        fr.groupBy(Form.class);

        // Takes the team-cost receipt without the team sub-form part, leaving only the other fees.
        FormattedReceipt otherFees = receipt.getFormatted().remove(TeamSubFormImpl.class);

        // Exactly zero other fees means no due date.
        if (otherFees.getReceipt().amount() == 0 )
            return null;
        
        // Missing change times fall back to now before the form's rules for other fees are
        // checked.
        Date otherLastChanged = otherFees.getReceipt().getLastChangedTime();
        if (otherLastChanged == null)
            otherLastChanged = new Date();
        
        // The due days and fixed date for other fees are read for the same time that selected the
        // rule.
        if ( getForm().hasSetOtherFeeDueDate(otherLastChanged) ) {
            DueDate otherFeeDueDate = Util.calculateDueDate(otherLastChanged,
                    getForm().getDueDays_other(otherLastChanged).getInt(),
                    getForm().getDueDate_other(otherLastChanged).getDate());
            return otherFeeDueDate.calculateDueDate();
        } else {
            return null;
        }
    }
}
