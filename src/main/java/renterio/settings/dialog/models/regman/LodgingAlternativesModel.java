/*
 * Edits the current edition's lodging alternatives in the settings dialog through mutable
 * templates and writes them back to the entities. build creates one template per alternative and
 * hides alternatives bound to a specific lodging unless the context is a developer one. manifest
 * applies one template's changed fields, or removes the entity and its booking posts, and records
 * affected alternatives in two sets. doHandleManifestationChange reads those sets, so it depends
 * on manifest having run first, and then recomputes post money, team down payments and post
 * manifestations. register links the model to the cup, category and edition-day models so that new
 * categories or days adjust existing templates.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.T;
import common.Util;
import common.Util.ListDiff;
import common.context.Context;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityDescriptionWrapper.EntityDescriptionContext;
import modules.cup.iface.Cup;
import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Edition;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision.Status;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.util.BookLodgingUtil;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.apache.commons.lang.ObjectUtils;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.EditionDaysModel.EditionDayTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.SuperModel.ForceBuild;
import renterio.settings.dialog.models.regman.CategoriesModel.CategoryModelTemplate;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class LodgingAlternativesModel extends ObjectTemplateModel<LodgingAlternativesModel.LodgingAlternativeTemplate> {

    /**
     * Filled by manifest with alternatives that were newly created or whose down payment, deposit,
     * price or fixed-price flag changed. Being a set, an alternative touched by several of these
     * fields is processed only once in doHandleManifestationChange.
     */
    private Set<LodgingAlternative> updateLodgingAlternativeMoney = new HashSet<LodgingAlternative>();
    /**
     * Filled by manifest with alternatives whose persons count changed; their booking posts later
     * get updateManifestation.
     */
    private Set<LodgingAlternative> personsChanged = new HashSet<LodgingAlternative>();
    private Cup cup;
    private Edition edition;
    /**
     * Gives access to the registration form and the sibling models; cup and edition are cached
     * from it in the constructor.
     */
    private SuperModel supermodel;

    /**
     * The entity being edited; null means the template was created in the dialog and manifest
     * still has to construct the entity.
     */
    public static class ParentLodgingAlternativeTemplate extends ObjectTemplate {

        public LodgingAlternative lodgingAlternative;
    }
    
    /**
     * manifest checks each field against the original by its name string through isChanged and
     * listChanged, so renaming a field also requires changing the matching string there.
     */
    public static class LodgingAlternativeTemplate extends ParentLodgingAlternativeTemplate {

        /**
         * Per-language names; manifest takes the default-language entry to build the alpha name of
         * a newly constructed entity.
         */
        @Validate(message = "Deltagaravgifter m\u00e5ste ha ett namn" +
                " p\u00e5 cupens standardspr\u00e5k", predicate = HasDefaultLanguagePredicate.class)
        public Map<Language, String> name = new HashMap<Language, String>();
        public Map<Language, String> description = new HashMap<Language, String>();
        
        /**
         * Categories that may book this alternative; the annotation raises a sidebar warning the
         * user must confirm instead of blocking the save.
         */
        @Validate(message = "Du har valt att inga klasser ska kunna anm\u00e4la sig till en deltagaravgift." +
                " Bekr\u00e4fta att du vill det s\u00e5 h\u00e4r.", confirm = true, type = SidebarTypes.warning)
        public Set<CategoryModelTemplate> categories;

        public EditionDayTemplate startDay;
        public EditionDayTemplate endDay;
        public LodgingType type;
        public List<Lodging> choosableLodgings = new ArrayList<Lodging>();
        public int deposit;
        public int downPayment;
        public int maxResidents;
        /**
         * Defaults used by the no-arg constructor for a new alternative: one person, room size 1
         * and a zero price.
         */
        public int persons = 1;
        public Price price = new Price(0.0, 0.0, 0);
        public int roomSize = 1;
        public int minBookings;
        public int maxBookingsPerTeam;
        public int maxTeams;
        public boolean hasFixedPrice;
        public boolean isForReferees;
        public boolean isFull;
        public boolean mustApply;
        public boolean mayChooseLodging;
        public BookkeepingAccount bookkeepingAccount;
        public boolean isPlayerAlternative;
        public boolean isLeaderAlternative;
        public boolean shouldCollectLodgingPersons;
        @OrderableRank
        public int rank;
        /**
         * When set, build shows the template only in a developer context, and toString puts the
         * lodging name and the stay dates in front of the name.
         */
        public Lodging forLodging;

        /**
         * Copies every setting from the entity, mapping categories and days to the sibling models'
         * own template objects so that listChanged and the change listeners compare identical
         * template instances.
         */
        public LodgingAlternativeTemplate(LodgingAlternative alt, SuperModel supermodel) {
            this.lodgingAlternative = alt;
            EntityDescriptionWrapper edw = new EntityDescriptionWrapper(alt);
            name = edw.getDescriptions(EntityDescriptionContext.LodgingAlternativeName);
            description = edw.getDescriptions(EntityDescriptionContext.LodgingAlternativeDescription);
            categories = supermodel.categoriesModel().getCategoryTemplates(alt.getCategories());
            startDay = supermodel.editionDayModel().getEditionDayTemplate(alt.getStartDay());
            endDay = supermodel.editionDayModel().getEditionDayTemplate(alt.getEndDay());
            type = alt.getLodgingType();
            choosableLodgings = alt.getChoosableLodgings();
            minBookings = alt.getMinBookings();
            maxBookingsPerTeam = alt.getMaxBookingsPerTeam();
            maxTeams = alt.getMaxTeams();
            // Deposit and down payment are narrowed to int by the casts.
            deposit = (int) alt.getDeposit();
            downPayment = (int) alt.getDownPayment();
            maxResidents = alt.getMaxResidents();
            persons = alt.getPersons();
            // Amount, no-VAT limit and VAT percentage are grouped in one Price so that manifest
            // treats them as a single "price" change.
            price = new Price(alt.getPrice(), alt.getNoVatLimit(), alt.getVatPercentage());
            roomSize = alt.getRoomSize();
            hasFixedPrice = alt.hasFixedPrice();
            isForReferees = alt.isForReferees();
            isFull = alt.isFull();
            mustApply = alt.mustApply();
            mayChooseLodging = alt.mayChooseLodging();
            rank = alt.getRank();
            bookkeepingAccount = alt.getBookkeepingAccount();
            forLodging = alt.getForLodging();
            isPlayerAlternative = alt.isPlayerAlternative();
            isLeaderAlternative = alt.isLeaderAlternative();
            shouldCollectLodgingPersons = alt.shouldCollectLodgingPersons();
        }

        public LodgingAlternativeTemplate() {}

        @Override
        public String toString() {
            // A missing default-language name becomes "" instead of "null".
            String _name = Util.coalesce(
                    name.get(Context.getContext().getCup().getDefaultLanguage()), "");
            // Example: lodging "School A", name "Floor bed", start 5/7 and end 8/7 give "School A
            // Floor bed 5/7-8/7".
            if(forLodging != null) {
                return String.format("%s %s %s-%s", forLodging.getName().get("name"),
                        _name,
                        startDay.day + "/" + startDay.month,
                        endDay.day + "/" + endDay.month);
            } else {
                return _name;
            }
        }

        @Override
        public Weight getWeight() {
            // The rank field becomes the sort weight, so templates are ordered by rank.
            return new Weight(rank);
        }
    }

    public LodgingAlternativesModel(SuperModel superModel) {
        super(superModel, LodgingAlternativeTemplate.class, new LodgingAlternativeTemplate[0]);
        this.supermodel = superModel;
        this.cup = superModel.getCup();
        this.edition = superModel.getEdition();
    }

    @Override
    public boolean allowRemove(LodgingAlternativeTemplate object) {
        // An alternative with one or more bookings cannot be removed; a template without an entity
        // can always be removed.
        if ((object.lodgingAlternative != null) &&
                (object.lodgingAlternative.getBookings() > 0)) {
            return false;
        }
        return true;
    }

    @Override
    protected void manifest(final LodgingAlternativeTemplate template, LodgingAlternativeTemplate original, ObjectProgressListener pl) {
        // Removal first removes every booking post of the alternative and marks it APPROVED, and
        // only then removes the alternative entity itself.
        if (template.removed) {
            List<LodgingSubPostWrapper> posts = supermodel.getForm()
                    .getTeamSubForm().getLodgingSubForm()
                    .getLodgingAlternativePosts(template.lodgingAlternative);
            for (LodgingSubPostWrapper lspw : posts) {
                lspw.remove();
                lspw.setStatus(Status.APPROVED);
            }
            template.lodgingAlternative.remove();
        } else {
            // A new entity is built from the default-language name, type and edition and queued
            // for a money update; the type setter is needed only for an existing entity, since
            // construction already receives the type.
            if (template.lodgingAlternative == null) {
                Language lang = cup.getDefaultLanguage();
                template.lodgingAlternative = EntityFactory
                .construct(LodgingAlternativeImpl.class, Util.toAlphaName(template.name.get(lang)), template.type, this.edition);
                updateLodgingAlternativeMoney.add(template.lodgingAlternative);
            } else if (isChanged(template, "type")) {
                template.lodgingAlternative.setLodgingType(template.type);
            }
            if (isChanged(template, "name")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.lodgingAlternative);
                edw.setDescriptions(EntityDescriptionContext.LodgingAlternativeName, template.name);
            }
            if (isChanged(template, "description")) {
                EntityDescriptionWrapper edw = new EntityDescriptionWrapper(template.lodgingAlternative);
                edw.setDescriptions(EntityDescriptionContext.LodgingAlternativeDescription, template.description);
            }
            // listChanged yields the items deleted from and added to the list compared with the
            // original; deletions are applied before additions.
            Util.ListDiff<CategoryModelTemplate> catdiff = listChanged(template, "categories");
            for (CategoryModelTemplate t : catdiff.deleted) {
                template.lodgingAlternative.removeCategory(t.category);
            }
            for (CategoryModelTemplate t : catdiff.added) {
                template.lodgingAlternative.addCategory(t.category);
            }
            ListDiff<Lodging> cldiff = listChanged(template, "choosableLodgings");
            for (Lodging l : cldiff.deleted) {
                template.lodgingAlternative.removeChoosableLodging(l);
            }
            for (Lodging l : cldiff.added) {
                template.lodgingAlternative.addChoosableLodging(l);
            }
            if (isChanged(template, "startDay")) {
                // The entity receives the edition day wrapped by the day template, not the
                // template itself.
                template.lodgingAlternative.setStartDay(template.startDay.editionDay);
            }
            if (isChanged(template, "endDay")) {
                template.lodgingAlternative.setEndDay(template.endDay.editionDay);
            }
            // Down payment, deposit, price and fixed-price changes all queue the alternative for
            // the money recalculation in doHandleManifestationChange.
            if (isChanged(template, "downPayment")) {
                template.lodgingAlternative.setDownPayment(template.downPayment);
                updateLodgingAlternativeMoney.add(template.lodgingAlternative);
            }
            if (isChanged(template, "deposit")) {
                template.lodgingAlternative.setDeposit(template.deposit);
                updateLodgingAlternativeMoney.add(template.lodgingAlternative);
            }
            if (isChanged(template, "maxResidents")) {
                template.lodgingAlternative.setMaxResidents(template.maxResidents);
            }
            // A persons change queues the alternative so that its booking posts are re-manifested
            // afterwards.
            if (isChanged(template, "persons")) {
                template.lodgingAlternative.setPersons(template.persons);
                this.personsChanged.add(template.lodgingAlternative);
            }
            if (isChanged(template, "price")) {
                // All three price parts are written together because they are compared as one
                // Price.
                template.lodgingAlternative.setPrice(template.price.amount);
                template.lodgingAlternative.setNoVatLimit(template.price.noVatLimit);
                template.lodgingAlternative.setVatPercentage(template.price.vatPercentage);
                updateLodgingAlternativeMoney.add(template.lodgingAlternative);
            }
            if (isChanged(template, "roomSize")) {
                template.lodgingAlternative.setRoomSize(template.roomSize);
            }
            if (isChanged(template, "minBookings")) {
                template.lodgingAlternative.setMinBookings(template.minBookings);
            }
            if (isChanged(template, "maxBookingsPerTeam")) {
                template.lodgingAlternative.setMaxBookingsPerTeam(template.maxBookingsPerTeam);
            }
            if (isChanged(template, "maxTeams")) {
                template.lodgingAlternative.setMaxTeams(template.maxTeams);
            }
            if (isChanged(template, "hasFixedPrice")) {
                template.lodgingAlternative.setHasFixedPrice(template.hasFixedPrice);
                updateLodgingAlternativeMoney.add(template.lodgingAlternative);
            }
            if (isChanged(template, "isForReferees")) {
                template.lodgingAlternative.setIsForReferees(template.isForReferees);
            }
            if (isChanged(template, "isFull")) {
                template.lodgingAlternative.setFull(template.isFull);
            }
            if (isChanged(template, "mustApply")) {
                template.lodgingAlternative.setMustApply(template.mustApply);
            }
            if (isChanged(template, "mayChooseLodging")) {
                template.lodgingAlternative.setMayChooseLodging(template.mayChooseLodging);
            }
            if (isChanged(template, "rank")) {
                template.lodgingAlternative.setRank(template.rank);
            }
            if (isChanged(template, "bookkeepingAccount")) {
                template.lodgingAlternative.setBookkeepingAccount(template.bookkeepingAccount);
            }
            if (isChanged(template, "forLodging")) {
                template.lodgingAlternative.setForLodging(template.forLodging);
            }
            if (isChanged(template, "isPlayerAlternative")) {
                template.lodgingAlternative.setIsPlayerAlternative(template.isPlayerAlternative);
            }
            if (isChanged(template, "isLeaderAlternative")) {
                template.lodgingAlternative.setIsLeaderAlternative(template.isLeaderAlternative);
            }
            if (isChanged(template, "shouldCollectLodgingPersons")) {
                template.lodgingAlternative.setCollectLodgingPersons(template.shouldCollectLodgingPersons);
            }
        }
    }

    @Override
    public void doHandleManifestationChange(ProgressListener pl, Set<LodgingAlternativeTemplate> manifestedTemplates) {
        // Money phase: gather the booking posts of every queued alternative and their parent team
        // posts, recompute each post's money, then team down payments if the cup uses that module.
        if (updateLodgingAlternativeMoney.size() > 0) {
            LodgingSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm();
            Set<TeamSubPostWrapper> tspws = new HashSet<TeamSubPostWrapper>();
            pl.begin(T.T("F\u00f6rbereder uppdatering av kostnader"), "", updateLodgingAlternativeMoney.size());
            
            // Gather updates for each lspw
            Set<LodgingSubPostWrapper> lspws = new HashSet<LodgingSubPostWrapper>();
            for (LodgingAlternative alt : updateLodgingAlternativeMoney) {
                lspws.addAll(form.getLodgingAlternativePosts(alt));

                // Get parents of lspws to change downpayment if needed
                for(LodgingSubPostWrapper lspw : lspws) {
                    tspws.add(lspw.getParent());
                }
                // One work unit per alternative, matching the total passed to begin.
                pl.work(1);
            }
            pl.end(null);
            pl.begin(T.T("Uppdaterar priser"), "", lspws.size());
            // Update
            for (LodgingSubPostWrapper lspw : lspws) {
                // Each post's money is recomputed once, since posts were collected in a set.
                lspw.getLodgingMoney().update();
                pl.work(1);
            }
            pl.end(null);
            // Down payments are recomputed per team post only when the cup has the downPayment
            // module.
            if(cup.has(Modules.downPayment)) {
                pl.begin(T.T("Uppdaterar handpenningar"), "", tspws.size());
                for(TeamSubPostWrapper tspw : tspws) {
                    BookLodgingUtil.updateDownPayment(tspw);
                    pl.work(1);
                }
                pl.end(null);
            }
        }        
        // Persons have changed
        if(this.personsChanged.size() > 0) {
            LodgingSubFormImpl form = supermodel.getForm().getTeamSubForm().getLodgingSubForm();
            pl.begin(T.T("F\u00f6rbereder uppdatering av bokningar"), "", this.personsChanged.size());
            
            // Gather updates for each lspw
            Set<LodgingSubPostWrapper> lspws = new HashSet<LodgingSubPostWrapper>();
            for (LodgingAlternative alt : this.personsChanged) {
                lspws.addAll(form.getLodgingAlternativePosts(alt));
                pl.work(1);
            }
            pl.end(null);
            pl.begin(T.T("Uppdaterar bokningar"), "", lspws.size());
            // Update
            for (LodgingSubPostWrapper lspw : lspws) {
                lspw.updateManifestation();
                pl.work(1);
            }
            pl.end(null);
        }
    }

    @Override
    public void build(SuperModel supermodel) {
        // Every alternative of the edition gets a template, except those bound to a lodging
        // outside a developer context.
        for (LodgingAlternative lodgingAlternative : LodgingAlternativeImpl.get(supermodel.getEdition())) {
            if (lodgingAlternative.getForLodging() == null ||
                    Context.getContext().isDeveloperContext()) {
                add(new LodgingAlternativeTemplate(lodgingAlternative, supermodel));
            }
        }
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registers this model as dependent on the cup model, with no change adapter.
        supermodel.register(this, supermodel.cupModel());
        supermodel.register(this, supermodel.categoriesModel(), new ModelChangeAdapter<CategoryModelTemplate>() {

            @ForceBuild
            @Override
            public void removed(CategoryModelTemplate template) {
                // Every template loses the removed category and is reported as changed, including
                // templates that did not contain it.
                Collection<LodgingAlternativeTemplate> changed = new HashSet<LodgingAlternativeTemplate>();
                for (LodgingAlternativeTemplate lat : current) {
                    lat.categories.remove(template);
                    changed.add(lat);
                }
                handleChange(changed);
            }

            @ForceBuild
            @Override
            public void added(CategoryModelTemplate template) {
                Collection<LodgingAlternativeTemplate> changed = new HashSet<LodgingAlternativeTemplate>();
                // Only templates that already hold every other current category receive the new
                // one. Example: with categories A and B and new C, a template with {A, B} gains C,
                // while one with {A} does not; when no other categories exist, every template
                // gains it.
                List<CategoryModelTemplate> categories = supermodel.categoriesModel().getCurrent(true);
                categories.remove(template);
                for (LodgingAlternativeTemplate lat : current) {
                    if (lat.categories.containsAll(categories)) {
                        lat.categories.add(template);
                        changed.add(lat);
                    }
                }
                handleChange(changed);
            }
        });
        supermodel.register(this, supermodel.editionDayModel(), new ModelChangeAdapter<EditionDayTemplate>() {

            @ForceBuild
            @Override
            public void removed(EditionDayTemplate template) {
            }

            @ForceBuild
            @Override
            public void added(EditionDayTemplate template) {
                Collection<LodgingAlternativeTemplate> changed = new HashSet<LodgingAlternativeTemplate>();
                for (LodgingAlternativeTemplate lat : current) {
                    // If a template starts on the day after the new day, or has no start day, its
                    // start moves to the new day. Example: a stay 6/7 to 8/7 and a new day 5/7
                    // give a start of 5/7.
                    EditionDayTemplate next = supermodel.editionDayModel().next(template);
                    if (Util.equalsIfNotNull(lat.startDay, next) || lat.startDay == null) {
                        lat.startDay = template;
                        changed.add(lat);
                    }
                    // Likewise the end moves to the new day when the template ends on the day
                    // before it or has no end day.
                    EditionDayTemplate prev = supermodel.editionDayModel().previous(template);
                    if (Util.equalsIfNotNull(lat.endDay, prev) || lat.endDay == null) {
                        lat.endDay = template;
                        changed.add(lat);
                    }
                }
                handleChange(changed);
            }
        });

    }

    /**
     * Linear search; returns null when no template matches, and a null argument matches a template
     * whose entity is still null.
     */
    public LodgingAlternativeTemplate getLodgingAlternativeTemplate(LodgingAlternative la) {
        for (LodgingAlternativeTemplate template : getCurrent(true)) {
            if (ObjectUtils.equals(template.lodgingAlternative, la)) {
                return template;
            }
        }
        return null;
    }

    /**
     * A null in the input adds null to the result, and because contains is used it also selects
     * templates whose entity is still null.
     */
    public Set<LodgingAlternativeTemplate> getLodgingAlternativeTemplates(List<LodgingAlternative> lodgingAlternatives) {
        Set<LodgingAlternativesModel.LodgingAlternativeTemplate> templates =
                new HashSet<LodgingAlternativesModel.LodgingAlternativeTemplate>();
        for (LodgingAlternativeTemplate template : getCurrent(true)) {
            if (lodgingAlternatives.contains(template.lodgingAlternative)) {
                templates.add(template);
            }
        }
        if(lodgingAlternatives.contains(null)) {
            templates.add(null);
        }
        return templates;
    }

    /**
     * Templates without an entity are skipped, since they have no id.
     */
    public Set<LodgingAlternativeTemplate>
            getLodgingAlternativeTemplatesByIds(Collection<Integer> ids) {
        Set<LodgingAlternativeTemplate> laTemplates = new HashSet<>();
        for (LodgingAlternativeTemplate laTemplate : getCurrent(true)) {
            if(laTemplate.lodgingAlternative != null &&
                    ids.contains(laTemplate.lodgingAlternative.getId())) {
                laTemplates.add(laTemplate);
            }
        }

        return laTemplates;
    }


    /**
     * Pairs a first and last edition day; toString prints e.g. "5/7 - 8/7".
     */
    public static class StayTemplate {

        public EditionDayTemplate from;
        public EditionDayTemplate to;

        public StayTemplate(EditionDayTemplate from, EditionDayTemplate to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return String.format("%d/%d - %d/%d", from.day, from.month, to.day, to.month);
        }
    }

    /**
     * One line per template: default-language name, type name in parentheses and the price
     * formatted in the cup's default currency, separated by six spaces; a missing name prints as
     * "null".
     */
    public String getAlternativesTable() {
        String table = "";
        for(LodgingAlternativeTemplate template : getCurrent(true)) {
            table += template.name.get(supermodel.getCup().getDefaultLanguage()) + "      " + "(" +
                    template.type.getNameString(supermodel.getCup().getDefaultLanguage()) + ")" + "      " +
                    T.moneyNice(template.price.amount, supermodel.getCup().getDefaultCurrency().getJavaCurrency()) + "\n";
        }
        return table;
    }
}
