/*
 * Wraps one local-referee registration post and reads and writes its form fields by key, each
 * accessor going through getPost().getValue. Time, partner, sub-referee and license entries live
 * as sub-posts created from the form's sub-forms; they are marked removed rather than deleted, so
 * the find methods can bring them back. Manifesting creates or reuses a Referee entity related to
 * the post, copies the post's fields onto it and then manifests the sub-posts and partner links.
 * Static finders run cached SQL queries that return posts, and getName exposes the post's values
 * to templates and mail, many of them computed only when read.
 */
package modules.regman.wrap.referee;

import common.Birthdate;
import common.T;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.mail.RegistrationChangedEmail;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;
import common.translation.TranslationManager;

import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.common.iface.messages.Message;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.MessageWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.lodging.iface.Dorms;
import modules.lodging.impl.DormsImpl;
import modules.print.PrintWrapper;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.Referee.RefereeShirtSizes;
import modules.referee.iface.RefereeQuestion;
import modules.referee.iface.RefereeQuestion.RefereeQuestionOption;
import modules.referee.iface.RefereeQuestion.RefereeQuestionType;
import modules.referee.impl.RefereeImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeForm.LocalRefereeFields;
import modules.regman.iface.LocalRefereeForm.RefereeRole;
import modules.regman.iface.LocalRefereePartnerForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.PostRevision;
import modules.regman.iface.Revision.Action;
import modules.regman.iface.Revision.Status;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.PostImpl;
import modules.regman.impl.PostImpl.RelationTypes;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.util.RefereePostPrintWrapper;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

/**
 * Every getter and setter here works on the wrapped post's values, so a change is held only by the
 * post until manifestation copies it onto the Referee.
 */
public class LocalRefereePostWrapper extends RootPostWrapper {
    private static final long serialVersionUID = -8076651245752215310L;

    /**
     * Statuses that getRefereeStatus derives from manifestation, the rejection flag and the post's
     * revision status and action.
     */
    public enum LocalRefereeStatus {
        New, Edited, Read, Manifest, Rejected
    }

    /**
     * Matches the given address, ignoring case, against either the current or the previous email,
     * so a post is still found after changeEmail. There is no edition or sub-cup limit. The query
     * is cached and cleared by general and post taints.
     */
    @Cached({Taints.general, Taints.post})
    private static Query query_getLocalsByEmail = new Query(
            LocalRefereePostWrapper.class,
            0,
            "SELECT * FROM regman.view_localrefereeposts WHERE lower('%s') IN (lower(email), lower(oldEmail))");

    /**
     * Same email match limited to one edition and sub-cup; the arguments fill the placeholders in
     * order: email, edition, sub-cup.
     */
    @Cached({Taints.general, Taints.post})
    private static Query getLocalsByEmailEdSc = new Query(
            LocalRefereePostWrapper.class,
            1,
            "SELECT posts.* FROM regman.view_localrefereeposts AS posts, regman.view_forms AS forms "
                    +
                    " WHERE lower('%s') IN (lower(email), lower(oldEmail)) " +
                    "  AND posts.formId = forms.id AND forms.editionId = %d AND forms.subcupId = %d");

    /**
     * Finds posts on forms of a given class in one edition and sub-cup whose latest revision holds
     * a value with the given name and text. Values from older revisions are never matched.
     */
    @Cached({Taints.general, Taints.post})
    private static Query query_getGroupReferees = new Query(
            LocalRefereePostWrapper.class,
            2,
            "SELECT posts.* "
                    +
                    "	FROM regman.entityView_posts AS posts, "
                    +
                    "		regman.entityView_cupForms AS forms, "
                    +
                    "		regman.values AS v \n"
                    +
                    "WHERE posts.formId = forms.id AND forms.class = %d \n"
                    + //Referee form
                    "	AND forms.editionId = %d AND forms.subcupId = %d"
                    +
                    "	AND posts.lastRevisionId = v.revisionId "
                    +
                    "	AND v.name = '%s' "
                    +
                    "	AND v.value = '%s'");

    /**
     * Yields the highest purely numeric referee number below 10000 for an edition and sub-cup, or
     * 0 when there is none. Example: numbers "3", "12", "A5" and "10002" give 12, because "A5"
     * fails the digits-only pattern and 10002 is over the limit.
     */
    @Cached(Taints.post)
    private static Query getLastRefereeNbr = new Query(
            LocalRefereePostWrapper.class,
            4,
            "SELECT COALESCE(max(refereeNr::integer),0) FROM cm.referees AS r"
                    +
                    "	WHERE refereenr ~ E'^\\\\d+$' "
                    +
                    "		AND refereeNr::integer < 10000 AND "
                    +
                    "		editionId = %d AND subcupId = %d");

    /**
     * Exact, case-insensitive match on the full name within one edition and sub-cup.
     */
    @Cached({Taints.general, Taints.post})
    private static Query getLocalsByNameEdSc = new Query(
            LocalRefereePostWrapper.class,
            5,
            "SELECT posts.* FROM regman.view_localrefereeposts AS posts, regman.view_forms AS forms "
                    +
                    " WHERE lower(name) = lower('%s') " +
                    "  AND posts.formId = forms.id AND forms.editionId = %d AND forms.subcupId = %d");

    /**
     * Email match, current or old, within one edition across all its sub-cups.
     */
    @Cached({Taints.general, Taints.post})
    private static Query getLocalsByEmailEd = new Query(
            LocalRefereePostWrapper.class,
            6,
            "SELECT posts.* FROM regman.view_localrefereeposts AS posts, regman.view_forms AS forms "
                    +
                    " WHERE lower('%s') IN (lower(email), lower(oldEmail)) " +
                    "  AND posts.formId = forms.id AND forms.editionId = %d ");

    /**
     * Searches posts on every form, whatever the edition.
     */
    public static PostCollection<LocalRefereePostWrapper> getByEmail(String email) {
        List<Post> posts = query_getLocalsByEmail.getEntities(Post.class, email);
        return new PostCollection<LocalRefereePostWrapper>(posts);
    }

    public static PostCollection<LocalRefereePostWrapper> getByEmail(String email, Edition edition, SubCup subCup) {
        List<Post> posts = getLocalsByEmailEdSc.getEntities(Post.class, email, edition, subCup);
        return new PostCollection<LocalRefereePostWrapper>(posts);
    }

    public static PostCollection<LocalRefereePostWrapper> getByEmail(String email, Edition edition) {
        List<Post> posts = getLocalsByEmailEd.getEntities(Post.class, email, edition);
        return new PostCollection<LocalRefereePostWrapper>(posts);
    }

    public static PostCollection<LocalRefereePostWrapper> getByName(String name, Edition edition, SubCup subcup) {
        List<Post> posts = getLocalsByNameEdSc.getEntities(Post.class, name, edition, subcup);
        return new PostCollection<LocalRefereePostWrapper>(posts);
    }

    /**
     * Looks the import id up twice, once as given and once with ".0" appended. Plain-id matches
     * come first in the list, so they win. Example: "42" also finds a post that stored "42.0".
     * Returns null when neither search matches.
     */
    public static LocalRefereePostWrapper getRefereeWithImportId(String id, Edition edition, SubCup subcup) {
        List<Post> posts = query_getGroupReferees.getEntities(
                Post.class,
                LocalRefereeFormImpl.class,
                edition,
                subcup,
                LocalRefereeFields.ImportId,
                id);

        posts.addAll(query_getGroupReferees.getEntities(
                Post.class,
                LocalRefereeFormImpl.class,
                edition,
                subcup,
                LocalRefereeFields.ImportId,
                id + ".0")); // Import ids may also be stored as decimal numbers.

        if (posts.isEmpty())
            return null;
        return new LocalRefereePostWrapper(posts.get(0));
    }

    /**
     * Resolves the form for the referee's own edition and sub-cup, then returns the post related
     * to that referee through the Referee relation.
     */
    public static LocalRefereePostWrapper getLocal(Referee referee) {
        LocalRefereeForm form = LocalRefereeFormImpl.getForm(referee.getEdition(), referee.getSubCup());
        return findEntityPostsByRelationAndForm(referee, PostImpl.RelationTypes.Referee, form);
    }

    /**
     * Narrows the inherited form, so the sub-form getters used below are available.
     */
    @Override
    public LocalRefereeForm getForm() {
        return (LocalRefereeForm) super.getForm();
    }

    /**
     * Same lookup as getLocal through the bulk variant of the relation finder.
     */
    public static LocalRefereePostWrapper getLocalBulk(Referee referee) {
        LocalRefereeForm form = LocalRefereeFormImpl.getForm(referee.getEdition(), referee.getSubCup());
        return findEntityPostsByRelationAndFormBulk(referee, PostImpl.RelationTypes.Referee, form);
    }

    /**
     * Returns the Setting itself, not a boolean, so reject can both read and write the flag
     * through it.
     */
    public Setting isRejected() {
        return getPost().getValue(LocalRefereeFields.IsRejected);
    }

    public Setting getReasonForRejection() {
        return getPost().getValue(LocalRefereeFields.ReasonForRejection);
    }

    /**
     * The checks run in order of precedence. Manifested wins over rejected, and rejected wins over
     * any revision state. A post that is neither PENDING nor EDITING counts as Read. Otherwise an
     * ADD action gives New and any other action gives Edited. Example: a pending post that was
     * added and not yet manifested is New.
     */
    public LocalRefereeStatus getRefereeStatus() {
        if (isManifested())
            return LocalRefereeStatus.Manifest;
        if (isRejected().isTrue())
            return LocalRefereeStatus.Rejected;
        if (!statusMatches(Status.PENDING) && !statusMatches(Status.EDITING))
            return LocalRefereeStatus.Read;

        if (actionMatches(Action.ADD))
            return LocalRefereeStatus.New;
        return LocalRefereeStatus.Edited;
    }

    /**
     * Both branches approve the post. Rejecting also deletes the Referee through
     * removeManifestation, and un-rejecting does not re-create it; doManifest has to be called
     * again.
     */
    public void reject(boolean reject) {
        if (reject) {
            isRejected().set(true);
            setStatus(Status.APPROVED);
            removeManifestation();
        } else {
            isRejected().set(false);
            setStatus(Status.APPROVED);
        }
    }

    public LocalRefereePostWrapper(Post post) {
        super(post);
    }

    /**
     * Approving this post also approves every other post in its revised set. This post itself is
     * skipped, because the caller is already setting its status.
     */
    @Override
    protected void doSetStatus(Status status, PostRevision rev) {
        if (status == Status.APPROVED) {
            for (PostWrapper pw : this.getRevisedPosts()) {
                if (!pw.equals(this))
                    pw.setStatus(Status.APPROVED);
            }
        }
    }

    /**
     * Read by a fixed setting key, not by a form field.
     */
    public Setting canEditSubReferees() {
        return getPost().getSetting("LocalRefereePost.canEditSubReferees");
    }

    /**
     * The post counts as active until the edition has the finished tag for this form's sub-cup.
     */
    public boolean isActive() {
        return !getForm().getEdition().hasStatusTag(getForm().getSubCup(),
                Edition.EditionStatusTags.Edition_finished);
    }

    /**
     * Depends only on whether the cup has the regman module turned on.
     */
    public boolean isVisible() {
        return getForm().getEdition().getCup().uses(Cup.Modules.regman);
    }

    /**
     * Plain values are copied at once. Each holder is evaluated only when its key is read, so a
     * late lookup such as the Referee or the edit URL costs nothing unless a template uses it.
     * When a stored first or last name is blank, the matching part that Util.getFirstLastName
     * splits from the full name is used.
     */
    @Override
    public Name getName() {
        CompositeName name = new CompositeName();

        name.add("name", this.getNameString());

        Tuple<String, String> firstlast = Util.getFirstLastName(this.getNameString());

        String first = getFirstName();
        if (StringUtils.isBlank(first))
            first = firstlast.getFirst();

        String last = getLastName();
        if (StringUtils.isBlank(last))
            last = firstlast.getSecond();

        name.add("firstName", first);
        name.add("lastName", last);
        name.add("email", this.getEmail());
        name.add("phone", this.getPhone());
        name.add("personNr", this.getPersonNr());
        // Registration time in epoch milliseconds, as text.
        name.add("registrationDate", new NameValueHolder() {
            @Override
            public String get() {
                return "" + post.getRegistrationDate().getTime();
            }
        });
        // Gives "-" while the post is not manifested, because the schedule belongs to the Referee.
        name.add("refereeScheduleUrl", new NameValueHolder() {
            @Override
            public String get() {
                Referee referee = getReferee();
                if (referee == null)
                    return "-";
                return referee.getRefereeScheduleURL();
            }
        });
        // Builds the link from the cup, edition and sub-cup ids, adds the language only when one
        // is set, and points the path at editing this post.
        name.add("editUrl", new NameValueHolder() {
            @Override
            public String get() {
                LocalRefereeForm form = getForm();
                Edition edition = form.getEdition();
                SubCup subCup = form.getSubCup();
                modules.common.iface.Language language = getLanguage();

                UrlGenerator urlGenerator = new UrlGenerator();

                urlGenerator
                        .getIdsGenerator()
                        .cup(edition.getCup().getId())
                        .editionName(edition.getId())
                        .subCup(subCup.getId());
                if (language != null) {
                    urlGenerator.getIdsGenerator().lang(language);
                }

                urlGenerator.setPath(new EditPostPath(LocalRefereePostWrapper.this));

                return urlGenerator.getUrl();
            }
        });
        name.add("groupNr", new NameValueHolder() {
            @Override
            public String get() {
                Referee ref = getReferee();
                return (ref != null ? ref.getGroupNr() : null);
            }
        });
        // Before manifestation no Referee number exists, so the import id is shown in parentheses
        // instead, e.g. "(42)".
        name.add("refereeNr", new NameValueHolder() {
            @Override
            public String get() {
                Referee ref = getReferee();
                return (ref != null ? ref.getRefereeNr()
                        : "(" + LocalRefereePostWrapper.this.getPost()
                                .getValue(LocalRefereeFields.ImportId).get() + ")");
            }
        });
        name.add("form", new NameHolder() {

            @Override
            public Name get() {
                return getForm().getName();
            }
        });
        // Yields null when no lodging alternative is related to the post.
        name.add("la", new NameHolder() {

            @Override
            public Name get() {
                if (getLodgingAlternative() != null)
                    return getLodgingAlternative().getName();
                return null;
            }
        });
        // Gives "true" or null, never "false", so a template can test only for presence.
        name.add("hasAccomodation", new NameValueHolder() {

            @Override
            public String get() {
                if (hasOwnAccommodation())
                    return "true";
                return null;
            }
        });
        // Text of the rejection reason field, read when the key is used.
        name.add("reasonForRejection", new NameValueHolder() {

            @Override
            public String get() {
                return getReasonForRejection().get();
            }
        });
        // The role's readable form via human().
        name.add("refereeRole", new NameValueHolder() {

            @Override
            public String get() {
                return getRefereeRole().human();
            }
        });
        // Null-safe: yields null when getNation finds no nation.
        name.add("nation", new NameHolder() {
            @Override
            public Name get() {
                Nation nation = getNation();
                return nation == null ? null : nation.getName();
            }
        });

        return name;
    }

    public MessageWrapper getMessageWrapper() {
        return new MessageWrapper(getPost());
    }

    /**
     * The entity related through the Referee relation; null until doManifest relates one, which is
     * what isManifested tests.
     */
    public Referee getReferee() {
        return (Referee) getEntity(RelationTypes.Referee);
    }

    // /////////////**Time**//////////////////////
    public PostCollection<LocalRefereeTimePostWrapper> getTimePosts() {
        PostCollection<LocalRefereeTimePostWrapper> posts = getSubPosts(getForm().getTimeSubForm());
        // sort by earliest day, posts without a day last
        List<LocalRefereeTimePostWrapper> pwList = posts.getWrappedList();
        // Orders posts by day, with dayless posts last. Example: days [null, D2, D1] become [D1,
        // D2, null]; two dayless posts compare equal.
        Collections.sort(pwList, new Comparator<LocalRefereeTimePostWrapper>() {
            @Override
            public int compare(LocalRefereeTimePostWrapper t1, LocalRefereeTimePostWrapper t2) {
                if (t1.getDay() == null)
                    return (t2.getDay() == null) ? 0 : 1;
                if (t2.getDay() == null)
                    return -1;
                return t1.getDay().compareTo(t2.getDay());
            }
        });
        // The collection is built from raw posts, so the sorted wrappers are turned back into
        // posts in the same order.
        List<Post> postList = new ArrayList<Post>();
        for (LocalRefereeTimePostWrapper lrtpw : pwList) {
            postList.add(lrtpw.getPost());
        }
        return new PostCollection<LocalRefereeTimePostWrapper>(postList);
    }

    /**
     * Searches removed posts too, so addTimePost can revive an entry instead of adding a second
     * one for the same day. The day must not be null.
     */
    public LocalRefereeTimePostWrapper findTimePost(EditionDay day) {
        PostCollection<LocalRefereeTimePostWrapper> posts = getTimePosts();
        for (LocalRefereeTimePostWrapper lrtpw : posts) {
            if (day.equals(lrtpw.getDay())) {
                return lrtpw;
            }
        }
        return null;
    }

    /**
     * Keeps at most one time post per day when all changes go through here. A missing day gets a
     * new post. A removed one is brought back with front and set to PENDING. A live one just gets
     * the new interval. Example: calling twice for the same day changes the first post's interval.
     */
    public LocalRefereeTimePostWrapper addTimePost(EditionDay day, long from, long to) {
        LocalRefereeTimePostWrapper lrtpw = findTimePost(day);
        if (lrtpw == null) {
            lrtpw = getForm().getTimeSubForm().createPost();
            lrtpw.setParent(this);
            lrtpw.setDay(day);
            lrtpw.setInterval(from, to);
        } else {
            // The interval is set after front, so the revived post carries the new times rather
            // than the ones it had when removed.
            if (lrtpw.matches("remove")) {
                lrtpw.front();
                lrtpw.setInterval(from, to);
                lrtpw.setStatus(Status.PENDING);
            } else {
                lrtpw.setInterval(from, to);
            }
        }
        return lrtpw;
    }

    /**
     * Only marks the post removed; findTimePost still sees it.
     */
    public void removeTimePost(LocalRefereeTimePostWrapper post) {
        post.setRemoved();
    }

    // /////////////**Partners**//////////////////////
    public PostCollection<LocalRefereePartnerPostWrapper> getPartners() {
        return getSubPosts(getForm().getPartnerSubForm());
    }

    /**
     * Adds a new partner link on each call, with no check for an existing link to the same post.
     */
    public LocalRefereePartnerPostWrapper addPartner(LocalRefereePostWrapper other) {
        LocalRefereePartnerPostWrapper pl = getForm().getPartnerSubForm().createPost();
        pl.setParent(this);
        pl.setPartnerPost(other);
        return pl;
    }

    // /////////////**SubReferee**//////////////////////
    public PostCollection<LocalRefereeSubPostWrapper> getSubReferees() {
        return getSubPosts(getForm().getRefereeSubForm());
    }

    /**
     * Returns the first sub-referee post whose Referee equals the argument, or null.
     */
    public LocalRefereeSubPostWrapper findSubReferee(Referee referee) {
        PostCollection<LocalRefereeSubPostWrapper> posts = getSubReferees();
        for (LocalRefereeSubPostWrapper lrspw : posts) {
            if (lrspw.getReferee().equals(referee)) {
                return lrspw;
            }
        }
        return null;
    }

    /**
     * Creates a fresh sub-post on every call; nothing prevents two with the same name.
     */
    public LocalRefereeSubPostWrapper addSubReferee(String name) {
        LocalRefereeSubPostWrapper lrspw = getForm().getRefereeSubForm().createPost();
        lrspw.setParent(this);
        lrspw.setName(name);

        return lrspw;
    }

    // /////////////**Licenses**//////////////////////
    public PostCollection<LocalRefereeLicensePostWrapper> getLicensePosts() {
        return getSubPosts(getForm().getLicenseSubForm());
    }

    public LocalRefereeLicensePostWrapper findLicensePost(License license) {
        PostCollection<LocalRefereeLicensePostWrapper> posts = getLicensePosts();
        for (LocalRefereeLicensePostWrapper rlpw : posts) {
            if (license.equals(rlpw.getLicense()))
                return rlpw;
        }
        return null;
    }

    /**
     * A license post that is marked for removal counts as not held.
     */
    public boolean hasLicense(License license) {
        LocalRefereeLicensePostWrapper p = findLicensePost(license);
        if (p == null)
            return false;
        return p.getAction() != Action.REMOVE;
    }

    /**
     * Reuses any existing post for the license. A live one is returned unchanged, a removed one is
     * brought back with front, and only when none exists is a new sub-post created.
     */
    public LocalRefereeLicensePostWrapper addLicensePost(License license) {
        LocalRefereeLicensePostWrapper rlpw = findLicensePost(license);
        if (rlpw == null) {
            rlpw = getForm().getLicenseSubForm().createPost();
            rlpw.setParent(this);
            rlpw.setLicense(license);
        } else {
            if (rlpw.matches("!remove")) {
                return rlpw;
            }
            rlpw.front();
        }
        return rlpw;
    }

    public LocalRefereeLicensePostWrapper removeLicensePost(LocalRefereeLicensePostWrapper rlpw) {
        rlpw.setRemoved();
        return rlpw;
    }

    /**
     * Returns null when the post holds no entry for that license.
     */
    public LocalRefereeLicensePostWrapper removeLicensePost(License l) {
        LocalRefereeLicensePostWrapper lrlpw = findLicensePost(l);
        if (lrlpw == null)
            return null;
        return removeLicensePost(lrlpw);
    }

    // /////////////**Stuff**//////////////////////
    public void setIsFirstTime(boolean firstTime) {
        this.getPost()
                .getValue(LocalRefereeFields.IsFirstTimeInCup).set(firstTime);
    }

    public boolean isFirstTime() {
        return this.getPost()
                .getValue(LocalRefereeFields.IsFirstTimeInCup).isTrue();
    }

    public void setHasOwnAccommodation(boolean hasOwnAccommodation) {
        this.getPost()
                .getValue(LocalRefereeFields.HasOwnAccommodation).set(hasOwnAccommodation);
    }

    public boolean hasOwnAccommodation() {
        return this.getPost()
                .getValue(LocalRefereeFields.HasOwnAccommodation).isTrue();
    }

    /**
     * Manifestation is not a stored flag; it follows from a Referee being related to the post.
     */
    @Override
    public boolean isManifested() {
        return getReferee() != null;
    }

    /**
     * The Referee is related before updateManifestation runs, because that method reads
     * getReferee() and calls setters on it. Sub-posts that are not removed are then manifested.
     * Partner posts that name this post are manifested only when the post owning them is already
     * manifested, so whichever side is manifested second completes the link.
     */
    @Override
    protected Referee doManifest() {
        Edition edition = getForm().getEdition();
        SubCup subcup = getForm().getSubCup();

        Referee ref = getReferee();
        if (ref == null) {
            ref = EntityFactory.construct(RefereeImpl.class, edition, subcup);
            relateEntityPost(ref, RelationTypes.Referee);
        }

        updateManifestation();

        for (PostWrapper pw : getSubPosts().without("removed"))
            pw.manifest();

        PostCollection<LocalRefereePartnerPostWrapper> partnerPosts = LocalRefereePartnerPostWrapper
                .findPartnerPostWrapper(this);

        for (LocalRefereePartnerPostWrapper lrppw : partnerPosts.without("removed")) {
            if (lrppw.getParent().isManifested())
                lrppw.doManifest();
        }

        return ref;
    }

    /**
     * Needs a related Referee, so it runs after doManifest has set one up. The referee number is
     * the import id when present, otherwise the Referee's current number. Only when both are empty
     * is a new one drawn as max+1; for example, a highest number of 57 gives "58". A missing
     * import group id is stored as an empty string.
     */
    @Override
    public void updateManifestation() {
        Referee ref = getReferee();

        String groupNr = getPost().getValue(LocalRefereeFields.ImportGroupId).hasValue()
                ? getPost().getValue(LocalRefereeFields.ImportGroupId).get()
                : null;

        String refereeNr = getPost().getValue(LocalRefereeFields.ImportId).hasValue()
                ? getPost().getValue(LocalRefereeFields.ImportId).get()
                : ref.getRefereeNr();

        String name = getNameString();
        String email = getEmail();
        String phone = getPhone();
        String birthdate = getBirthDate();
        String pnr = getPersonNrSuffix();
        String bank = getBank();
        String bankAccount = getBankAccount();
        String clearing = getBankClearing();
        String bic = getBankBIC();
        String iban = getBankIBAN();
        boolean isPublic = getIsPublic();
        RefereeShirtSizes size = getShirtSize();
        RefereeRole refereeRole = getRefereeRole();
        String refereeClub = getClub();
        String districtCode = getDistrictCode();

        ref.setName(name);
        ref.setEmail(email);
        ref.setPhone(phone);
        ref.setBirthDate(birthdate);
        ref.setPersonNrSuffix(pnr);
        ref.setBank(bank);
        ref.setBankAccount(bankAccount);
        ref.setBankClearing(clearing);
        ref.setBankBIC(bic);
        ref.setBankIBAN(iban);
        ref.setShirtSize(size);
        ref.setRefereeRole(refereeRole);
        ref.setRefereeClub(refereeClub);
        ref.setDistrictCode(districtCode);
        ref.setIsPublic(isPublic);

        ref.setGroupNr(Util.coalesce(groupNr, ""));
        if (!Util.isNullOrEmpty(refereeNr)) {
            ref.setRefereeNr(refereeNr);
        } else {
            int number = getLastRefereeNbr.getIntValue(getForm().getEdition(),
                    getForm().getSubCup());
            ref.setRefereeNr("" + (number + 1));
        }
    }

    /**
     * Does nothing when not manifested. Otherwise it removes the Referee and then lets each
     * sub-referee post remove its own manifestation.
     */
    @Override
    public void removeManifestation() {
        if (isManifested()) {
            Referee ref = getReferee();
            ref.remove();

            for (LocalRefereeSubPostWrapper lrspw : getSubReferees()) {
                lrspw.removeManifestation();
            }
        }
    }

    /**
     * True when every time post that is not removed has the interval none; also true when there
     * are no such posts.
     */
    public boolean hasNoTime() {
        for (LocalRefereeTimePostWrapper lrtpw : getTimePosts().without("removed")) {
            if (lrtpw.getInterval() != LocalRefereeTimePostWrapper.Intervals.none) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when more than one sub-referee post is not removed.
     */
    public boolean hasSubReferees() {
        return getSubReferees().without("removed").size() > 1;
    }

    public LodgingAlternative getLodgingAlternative() {
        return (LodgingAlternative) getEntity(RelationTypes.LodgingAlternative);
    }

    /**
     * Passing null drops the relation instead of relating null.
     */
    public void setLodgingAlternative(LodgingAlternative alt) {
        if (alt == null)
            unrelateEntityPost(RelationTypes.LodgingAlternative);
        else
            relateEntityPost(alt, RelationTypes.LodgingAlternative);
    }

    /**
     * Read by the raw key "import.referee.group", not by a LocalRefereeFields constant.
     */
    public String getGroupNumber() {
        return getPost().getValue("import.referee.group").get();
    }

    //
    // Arrival
    //
    public ArrivalMethod getArrivalMethod() {
        // The stored text is turned back into a method by ArrivalMethod.parse; setArrivalMethod
        // stores toString().
        String methodStr = getPost().getValue(LocalRefereeFields.ArrivalMethod).get();
        return ArrivalMethod.parse(methodStr);
    }

    public void setArrivalMethod(ArrivalMethod method) {
        getPost().getValue(LocalRefereeFields.ArrivalMethod).set(method.toString());
    }

    public String getArrivalFlightNr() {
        return getPost().getValue(LocalRefereeFields.ArrivalFlightNr).get();
    }

    public void setArrivalFlightNr(String nr) {
        getPost().getValue(LocalRefereeFields.ArrivalFlightNr).set(nr);
    }

    /**
     * The time is stored as epoch milliseconds in text. Any value that Util.isNumeric rejects,
     * such as an empty field, gives null.
     */
    public Calendar getArrival() {
        EditionDay day = null;
        String timeStr = getPost().getValue(LocalRefereeFields.ArrivalTime).get();
        if (Util.isNumeric(timeStr)) {
            Calendar cal = Util.createFromMillis(Util.toLong(timeStr));
            return cal;
        }
        return null;
    }

    /**
     * Stores epoch milliseconds; the date must not be null.
     */
    public void setArrival(Date date) {
        getPost().getValue(LocalRefereeFields.ArrivalTime).set(date.getTime());
    }

    /**
     * Clears the arrival's time of day and compares the result with the calendar built from the
     * given day. Example: an arrival at 14:30 becomes 00:00 on that date. Calendar.equals also
     * compares the time zone and calendar settings, so both calendars must come from the same Util
     * factories.
     */
    public boolean arrivesOn(Date day) {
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
     * Returns -1 when no arrival time is stored, so callers can tell it from hour 0.
     */
    public int getArrivalHour() {
        Calendar cal = getArrival();
        if (cal == null)
            return -1;
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns -1 when no arrival time is stored.
     */
    public int getArrivalMinute() {
        Calendar cal = getArrival();
        if (cal == null)
            return -1;
        return cal.get(Calendar.MINUTE);
    }

    public String getArrivalInformation() {
        return getPost().getValue(LocalRefereeFields.ArrivalInformation).get();
    }

    public void setArrivalInformation(String information) {
        getPost().getValue(LocalRefereeFields.ArrivalInformation).set(information);
    }

    //
    // Departure
    //
    public ArrivalMethod getDepartureMethod() {
        // Departure fields mirror the arrival ones and use the same ArrivalMethod values.
        String methodStr = getPost().getValue(LocalRefereeFields.DepartureMethod).get();
        return ArrivalMethod.parse(methodStr);
    }

    public void setDepartureMethod(ArrivalMethod method) {
        getPost().getValue(LocalRefereeFields.DepartureMethod).set(method.toString());
    }

    public String getDepartureFlightNr() {
        return getPost().getValue(LocalRefereeFields.DepartureFlightNr).get();
    }

    public void setDepartureFlightNr(String nr) {
        getPost().getValue(LocalRefereeFields.DepartureFlightNr).set(nr);
    }

    /**
     * Same millisecond text format as getArrival; null when the value is not numeric.
     */
    public Calendar getDeparture() {
        String timeStr = getPost().getValue(LocalRefereeFields.DepartureTime).get();
        if (Util.isNumeric(timeStr)) {
            Calendar cal = Util.createFromMillis(Util.toLong(timeStr));
            return cal;
        }
        return null;
    }

    public void setDeparture(Date date) {
        getPost().getValue(LocalRefereeFields.DepartureTime).set(date.getTime());
    }

    /**
     * Same midnight truncation and Calendar.equals comparison as arrivesOn.
     */
    public boolean departsOn(Date day) {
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
     * Returns -1 when no departure time is stored.
     */
    public int getDepartureHour() {
        Calendar cal = getDeparture();
        if (cal == null)
            return -1;
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns -1 when no departure time is stored.
     */
    public int getDepartureMinute() {
        Calendar cal = getDeparture();
        if (cal == null)
            return -1;
        return cal.get(Calendar.MINUTE);
    }

    public String getDepartureInformation() {
        return getPost().getValue(LocalRefereeFields.DepartureInformation).get();
    }

    public void setDepartureInformation(String information) {
        getPost().getValue(LocalRefereeFields.DepartureInformation).set(information);
    }

    /**
     * 
     * Answer Referee Questionnaire Questions
     * 
     */
    public void setQuestionAnswer(RefereeQuestion q, boolean answer) {
        // Each question's answer lives under "QuestionAnswer_" plus the question id. The three
        // overloads write the same key, so only the last value written is kept.
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    public void setQuestionAnswer(RefereeQuestion q, int answer) {
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    public void setQuestionAnswer(RefereeQuestion q, String answer) {
        getPost().getValue("QuestionAnswer_" + q.getId()).set(answer);
    }

    public String getQuestionAnswer(RefereeQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).get();
    }

    /**
     * Reads the same key as a number; use it with the int overload of setQuestionAnswer.
     */
    public int getQuestionAnswerNumber(RefereeQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).getInt();
    }

    public boolean getQuestionAnswerBoolean(RefereeQuestion q) {
        return getPost().getValue("QuestionAnswer_" + q.getId()).isTrue();
    }

    /**
     * Looks the stored text up among the question's options.
     */
    public RefereeQuestionOption getQuestionAnswerOption(RefereeQuestion q) {
        return q.getOption(getQuestionAnswer(q));
    }

    /**
     * A blank answer prints as "-". Yes/no answers become the translated "Ja" or "Nej". Choice
     * answers show the option name in the current translation language, or "-" when the stored
     * text matches no option. Any other type prints the raw text.
     */
    public String getQuestionAnswer_printable(RefereeQuestion q) {
        RefereeQuestionType qtype = q.getQuestionType();
        String answer = getQuestionAnswer(q);
        if (StringUtils.isBlank(answer))
            return "-";
        if (qtype == RefereeQuestionType.yesno) {
            return getQuestionAnswerBoolean(q) ? T.T("Ja") : T.T("Nej");
        } else if (q.getQuestionType() == RefereeQuestionType.choice) {
            RefereeQuestionOption opt = getQuestionAnswerOption(q);
            if (opt == null)
                return "-";
            return opt.getNameString(TranslationManager.getLanguage());
        } else {
            return getQuestionAnswer(q);
        }
    }

    /**
     * Falls back to the cup's default language when the post has no chosen language id.
     */
    @Override
    public Language getLanguage() {
        Integer id = getPost().getValue(LocalRefereeFields.ChosenLanguageId)
                .getInteger();
        if (id == null) {
            return getForm().getEdition().getCup().getDefaultLanguage();
        } else {
            return EntityFactory.get(id, LanguageImpl.class);
        }
    }

    public void setLanguage(Language lang) {
        getPost().getValue(LocalRefereeFields.ChosenLanguageId)
                .set(lang.getId());
    }

    /**
     * Bundles the contact details, the resolved language and the extra addresses into one
     * receiver.
     */
    @Override
    public Receiver getContactReceiver() {
        return Receiver.full(new Message.PostOrCup(this),
                getNameString(),
                getEmail(),
                getPhone(),
                getLanguage(), getExtraEmails());

    }

    public List<String> getExtraEmails() {
        List<String> emails = new ArrayList<String>();
        String value = getPost().getValue(LocalRefereeFields.ExtraEmails).get();
        if (!StringUtils.isBlank(value)) {
            String[] parts = value.split(",");
            for (String part : parts) {
                String email = part.trim();
                if (email.contains("@"))
                    emails.add(email);
            }
        }
        return emails;
    }

    public String getPhone() {
        return getPost().getValue(LocalRefereeFields.Phone).get();
    }

    public void setPhone(String phone) {
        getPost().getValue(LocalRefereeFields.Phone).set(phone);
    }

    public String getEmail() {
        return getPost().getValue(LocalRefereeFields.Email).get();
    }

    public void setEmail(String email) {
        getPost().getValue(LocalRefereeFields.Email).set(email);
    }

    public String getOldEmail() {
        return getPost().getValue(LocalRefereeFields.OldEmail).get();
    }

    public void setOldEmail(String email) {
        getPost().getValue(LocalRefereeFields.OldEmail).set(email);
    }

    public String getNameString() {
        return getPost().getValue(LocalRefereeFields.Name).get();
    }

    public void setName(String name) {
        getPost().getValue(LocalRefereeFields.Name).set(name);
    }

    /**
     * Also rewrites the full name from the parts, e.g. "Anna" and "Berg" give "Anna Berg", so
     * getNameString stays in step.
     */
    public void setName(String firstName, String lastName) {
        getPost().getValue(LocalRefereeFields.FirstName).set(
                firstName);
        getPost().getValue(LocalRefereeFields.LastName).set(lastName);
        getPost().getValue(LocalRefereeFields.Name).set(
                firstName + " " + lastName);
    }

    public String getFirstName() {
        return getPost().getValue(LocalRefereeFields.FirstName).get();
    }

    public String getLastName() {
        return getPost().getValue(LocalRefereeFields.LastName).get();
    }

    /**
     * Rebuilds the full name from the stored first and last names; use it after those fields
     * change on their own.
     */
    public void syncName() {
        String firstName = getPost().getValue(LocalRefereeFields.FirstName).get();
        String lastName = getPost().getValue(LocalRefereeFields.LastName).get();
        setName(firstName, lastName);
    }

    public String getStreet() {
        return getPost().getValue(LocalRefereeFields.Street).get();
    }

    public String getPostal() {
        return getPost().getValue(LocalRefereeFields.Postal).get();
    }

    public String getCity() {
        return getPost().getValue(LocalRefereeFields.City).get();
    }

    public Nation getNation() {
        // The id is read as an int and resolved through EntityFactory.
        int id = getPost().getValue(LocalRefereeFields.NationId).getInt();
        return EntityFactory.get(id, NationImpl.class);
    }

    public void setStreet(String street) {
        getPost().getValue(LocalRefereeFields.Street).set(street);
    }

    public void setPostal(String postal) {
        getPost().getValue(LocalRefereeFields.Postal).set(postal);
    }

    public void setCity(String city) {
        getPost().getValue(LocalRefereeFields.City).set(city);
    }

    public void setNation(Nation nation) {
        getPost().getValue(LocalRefereeFields.NationId).set(nation.getId());
    }

    public String getDistrictCode() {
        return getPost()
                .getValue(LocalRefereeFields.DistrictCode).get();
    }

    public void setDistrictCode(String code) {
        getPost().getValue(LocalRefereeFields.DistrictCode).set(code);
    }

    public String getClub() {
        return getPost().getValue(LocalRefereeFields.Club).get();
    }

    public void setClub(String club) {
        getPost().getValue(LocalRefereeFields.Club).set(club);
    }

    public RefereeRole getRefereeRole() {
        return getPost().getValue(LocalRefereeFields.RefereeRole).getEnum(RefereeRole.class);
    }

    public void setRefereeRole(RefereeRole role) {
        getPost().getValue(LocalRefereeFields.RefereeRole).setEnum(role);
    }

    public String getBirthDate() {
        return getPost().getValue(LocalRefereeFields.BirthDate).get();
    }

    public void setBirthDate(String birth) {
        getPost().getValue(LocalRefereeFields.BirthDate).set(birth);
    }

    public String getPersonNrSuffix() {
        return getPost().getValue(LocalRefereeFields.PersonNrSuffix).get();
    }

    public void setPersonNrSuffix(String nr) {
        getPost().getValue(LocalRefereeFields.PersonNrSuffix).set(nr);
    }

    /**
     * Joins the birth date and the suffix with "-" when a suffix exists; for example, "900101" and
     * "1234" give "900101-1234". Otherwise only the birth date is returned.
     */
    public String getPersonNr() {
        String pnr = getPersonNrSuffix();
        if (!StringUtils.isBlank(pnr)) {
            return getBirthDate() + "-" + pnr;
        } else {
            return getBirthDate();
        }
    }

    public RefereeShirtSizes getShirtSize() {
        return getPost().getValue(LocalRefereeFields.ShirtSize)
                .getEnum(Referee.RefereeShirtSizes.class);
    }

    public void setShirtSize(RefereeShirtSizes size) {
        getPost().getValue(LocalRefereeFields.ShirtSize).setEnum(size);
    }

    // SECTION: BANKING INFO
    public boolean hasBankingInfo() {
        // Only the account number is checked; the other bank fields do not count.
        return !StringUtils.isBlank(getBankAccount());
    }

    public String getBank() {
        return getPost().getValue(LocalRefereeFields.Bank).get();
    }

    public void setBank(String bank) {
        getPost().getValue(LocalRefereeFields.Bank).set(bank);
    }

    public String getBankAccount() {
        return getPost().getValue(LocalRefereeFields.BankAccount).get();
    }

    public void setBankAccount(String bankAccount) {
        getPost().getValue(LocalRefereeFields.BankAccount).set(bankAccount);
    }

    public String getBankClearing() {
        return getPost().getValue(LocalRefereeFields.BankClearing).get();
    }

    public void setBankClearing(String bankClearing) {
        getPost().getValue(LocalRefereeFields.BankClearing).set(bankClearing);
    }

    public String getBankBIC() {
        return getPost().getValue(LocalRefereeFields.BankBIC).get();
    }

    public void setBankBIC(String bankBIC) {
        getPost().getValue(LocalRefereeFields.BankBIC).set(bankBIC);
    }

    public String getBankIBAN() {
        return getPost().getValue(LocalRefereeFields.BankIBAN).get();
    }

    public void setBankIBAN(String bankIban) {
        getPost().getValue(LocalRefereeFields.BankIBAN).set(bankIban);
    }

    public boolean changeEmail(String email) {
        String oldEmail = getEmail();

        if (!StringUtils.equalsIgnoreCase(StringUtils.trim(email),
                StringUtils.trim(oldEmail))) {
            setEmail(email);
            setOldEmail(oldEmail);

            UserCupManager.me().createUser(email);

            RegistrationChangedEmail.mail(this);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isMuted() {
        return getPost().getValue(LocalRefereeFields.Muted)
                .isTrue();
    }

    @Override
    public void setMuted(boolean muted) {
        getPost().getValue(LocalRefereeFields.Muted)
                .set(muted);
    }

    @Override
    public PrintWrapper<? extends RootPostWrapper> getPrintWrapper() {
        return new RefereePostPrintWrapper(this);
    }

    /**
     * A local referee post is never treated as empty.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    public String getTimeNotes() {
        return getPost().getValue(LocalRefereeFields.TimeNotes).get();
    }

    public void setTimeNotes(String notes) {
        getPost().getValue(LocalRefereeFields.TimeNotes).set(notes);
    }

    public boolean hasParentConfirmed() {
        return getPost().getValue(LocalRefereeFields.ParentConfirmed)
                .isTrue();
    }

    public int getAge() {
        return new Birthdate(this.getBirthDate()).getAge();
    }

    public void setIsPublic(boolean b) {
        getPost().getValue(LocalRefereeFields.IsPublic)
                .set(b);
    }

    /**
     * Counts as public when the field has never been set.
     */
    public boolean getIsPublic() {
        Setting s = getPost().getValue(LocalRefereeFields.IsPublic);
        if (s.hasValue())
            return s.isTrue();
        return true;
    }

    /**
     * Needs a stored value above 0; undoCheckIn clears the date, so this turns false again.
     */
    public boolean hasCheckedIn() {
        return getPost().getValue(LocalRefereeFields.CheckinDate).hasValue()
                && getPost().getValue(LocalRefereeFields.CheckinDate)
                        .getLong() > 0;
    }

    /**
     * Reads the stored milliseconds without checking them; check hasCheckedIn first.
     */
    public Date getCheckinDate() {
        return new Date(
                getPost().getValue(LocalRefereeFields.CheckinDate).getLong());
    }

    public User getCheckinByUser() {
        int id = getPost().getValue(LocalRefereeFields.CheckinByUser).getInt();

        return EntityFactory.get(id, UserImpl.class);
    }

    /**
     * A null user clears the stored checker, so it never keeps a stale id from an earlier
     * check-in.
     */
    public void checkIn(Date date, User user) {
        getPost().getValue(LocalRefereeFields.CheckinDate).set(
                date.getTime());

        if (user != null)
            getPost().getValue(LocalRefereeFields.CheckinByUser).set(
                    user.getId());
        else
            getPost().getValue(LocalRefereeFields.CheckinByUser).clear();
    }

    /**
     * A null user clears the stored checker.
     */
    public void checkOut(Date date, User user) {
        getPost().getValue(LocalRefereeFields.CheckoutDate).set(
                date.getTime());

        if (user != null)
            getPost().getValue(LocalRefereeFields.CheckoutByUser).set(
                    user.getId());
        else
            getPost().getValue(LocalRefereeFields.CheckoutByUser).clear();
    }

    /**
     * Clears only the date; the checker id stays, but hasCheckedIn already reports false.
     */
    public void undoCheckIn() {
        getPost().getValue(LocalRefereeFields.CheckinDate).clear();
    }

    /**
     * Same rule as hasCheckedIn: a stored value above 0.
     */
    public boolean hasCheckedOut() {
        return getPost().getValue(LocalRefereeFields.CheckoutDate).hasValue()
                && getPost().getValue(LocalRefereeFields.CheckoutDate).getLong() > 0;
    }

    /**
     * Reads the stored milliseconds without checking them; check hasCheckedOut first.
     */
    public Date getCheckoutDate() {
        return new Date(
                getPost().getValue(LocalRefereeFields.CheckoutDate).getLong());
    }

    public User getCheckoutByUser() {
        int id = getPost().getValue(LocalRefereeFields.CheckoutByUser).getInt();

        return EntityFactory.get(id, UserImpl.class);
    }

    /**
     * Writes the same values as checkOut, including clearing the checker when user is null.
     */
    public void checkOun(Date date, User user) {
        getPost().getValue(LocalRefereeFields.CheckoutDate).set(
                date.getTime());

        if (user != null)
            getPost().getValue(LocalRefereeFields.CheckoutByUser).set(
                    user.getId());
        else
            getPost().getValue(LocalRefereeFields.CheckoutByUser).clear();
    }

    /**
     * Clears only the checkout date, not who checked out.
     */
    public void undoCheckOut() {
        getPost().getValue(LocalRefereeFields.CheckoutDate).clear();
    }

    /**
     * Clearing a dorm that is not set is skipped. Otherwise a null dorm is stored as id 0 and the
     * index is still written.
     */
    public void setDorm(Dorms dorm, int index) {
        if (dorm == null && getDorm() == null)
            return; // Nothing to change when no dorm is given and none is set.

        getPost().getValue(LocalRefereeFields.DormId).set(
                dorm == null ? 0 : dorm.getId());
        getPost().getValue(LocalRefereeFields.DormIndex).set(index);
    }

    public Dorms getDorm() {
        int dormId = getPost()
                .getValue(LocalRefereeFields.DormId).getInt();
        return EntityFactory.get(dormId, DormsImpl.class);
    }

    /**
     * Unlike setDorm(null, ...), this clears both values instead of storing 0.
     */
    public void removeDorm() {
        getPost().getValue(LocalRefereeFields.DormId).clear();
        getPost().getValue(LocalRefereeFields.DormIndex).clear();
    }

    public int getDormIndex() {
        return getPost().getValue(LocalRefereeFields.DormIndex)
                .getInt();
    }

    /**
     * Collects partners in both directions. First come the posts this post names through its own
     * partner entries that are not removed, skipping any whose partner wrapper has no post. Then
     * come the owners of every live partner entry on the form that names this post.
     */
    public PostCollection<LocalRefereeSubPostWrapper> getPartnerRootPosts() {
        LocalRefereePartnerForm form = getForm().getPartnerSubForm();

        PostCollection<LocalRefereePartnerPostWrapper> allPartners = form
                .getFormPosts().without("removed");
        PostCollection<LocalRefereeSubPostWrapper> partners = new PostCollection<LocalRefereeSubPostWrapper>();

        for (LocalRefereePartnerPostWrapper partner : getPartners().without("removed")) {
            if (partner.getPartnerPost().getPost() != null)
                partners.add(partner.getPartnerPost());
        }

        for (LocalRefereePartnerPostWrapper partner : allPartners) {
            if (Util.equals(partner.getPartnerPost().getPost(), this.getPost()))
                partners.add(partner.getParent());
        }

        return partners;
    }
}
