/*
 * Builds the set of registration filters offered for a form whose posts carry teams, and wraps
 * posts so that filters see a team list without removed teams. The constructor makes a single pass
 * that decides which filters to register from the cup's enabled modules, the selected edition and
 * the form's own settings. Each filter is added under a translated heading, often with a
 * translated label. A cached query supplies the distinct nations of clubs registered on the form,
 * which yields one nation filter per nation. convertElement turns raw posts or existing club
 * wrappers into the nested filtered wrapper.
 */
package renterio.regman.manager.filters;

import common.T;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;

import db.Query;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.messages.Message;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;
import modules.lodging.iface.LodgingType;
import modules.print.PrintWrapper;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.impl.ArenaImpl;

import renterio.SelectionHandler;
import renterio.regman.manager.filters.general.DueDateFilter;
import renterio.regman.manager.filters.general.LottedFilter;
import renterio.regman.manager.filters.general.PayedZeroFilter;
import renterio.regman.manager.filters.general.PaymentFilter;
import renterio.regman.manager.filters.general.PaymentRegFeeFilter;
import renterio.regman.manager.filters.general.PaymentRestFilter;
import renterio.regman.manager.filters.general.PaymentToMuchFilter;
import renterio.regman.manager.filters.general.UserLoginLogFilter;
import renterio.regman.manager.filters.invoices.ExcessInvoicedFilter;
import renterio.regman.manager.filters.invoices.NotInvoicedByFormFilter;
import renterio.regman.manager.filters.invoices.NotInvoicedFilter;
import renterio.regman.manager.filters.invoices.NotPayedInvoicesFilter;
import renterio.regman.manager.filters.invoices.OverdueDownPaymentInvoices;
import renterio.regman.manager.filters.invoices.OverdueInvoicesFilter;
import renterio.regman.manager.filters.standard.AdminArea1sFilter;
import renterio.regman.manager.filters.standard.AdminArea2sFilter;
import renterio.regman.manager.filters.standard.AgeCheckSignedFilter;
import renterio.regman.manager.filters.standard.ApprovedOverageFilter;
import renterio.regman.manager.filters.standard.ArrivalInfoFilter;
import renterio.regman.manager.filters.standard.AssignedLodgingFilter;
import renterio.regman.manager.filters.standard.CategoriesFilter;
import renterio.regman.manager.filters.standard.CategoryFilter;
import renterio.regman.manager.filters.standard.CheckedInTeamsFilter;
import renterio.regman.manager.filters.standard.EmptyRegistrationFilter;
import renterio.regman.manager.filters.standard.GothiaInnebandyHandedInFilter;
import renterio.regman.manager.filters.standard.IncompleteLodgingPersonsFilter;
import renterio.regman.manager.filters.standard.IncompletePlayersFilter;
import renterio.regman.manager.filters.standard.InvalidOverageFilter;
import renterio.regman.manager.filters.standard.IsAssociationFilter;
import renterio.regman.manager.filters.standard.LeadersFilter;
import renterio.regman.manager.filters.standard.LodgingAlternativeFilter;
import renterio.regman.manager.filters.standard.LodgingAlternativesFilter;
import renterio.regman.manager.filters.standard.LodgingCountFilter;
import renterio.regman.manager.filters.standard.LodgingTypeFilter;
import renterio.regman.manager.filters.standard.MessageConcernsFilter;
import renterio.regman.manager.filters.standard.MessagesFilter;
import renterio.regman.manager.filters.standard.NationFilter;
import renterio.regman.manager.filters.standard.OverageFilter;
import renterio.regman.manager.filters.standard.PaymentLodgingFilter;
import renterio.regman.manager.filters.standard.PendingOverageFilter;
import renterio.regman.manager.filters.standard.PlayerCountFilter;
import renterio.regman.manager.filters.standard.PlayersFilter;
import renterio.regman.manager.filters.standard.ProductsFilter;
import renterio.regman.manager.filters.standard.RegisteredLodgingFilter;
import renterio.regman.manager.filters.standard.RegisteredThisYearFilter;
import renterio.regman.manager.filters.standard.RegistrationDateFilter;
import renterio.regman.manager.filters.standard.RejectedOverageFilter;
import renterio.regman.manager.filters.standard.RemovedTeamsFilter;
import renterio.regman.manager.filters.standard.ShoppingFilter;
import renterio.regman.manager.filters.standard.SpecialFoodFilter;
import renterio.regman.manager.filters.standard.TeamArenaFilter;
import renterio.regman.manager.filters.standard.TeamManifestedFilter;
import renterio.regman.manager.filters.standard.TeamNotHandledFilter;
import renterio.regman.manager.filters.standard.TeamStandbyFilter;
import renterio.regman.manager.filters.standard.TeamTypeFilter;
import renterio.regman.manager.filters.standard.TooManyParticipantsFilter;
import renterio.regman.manager.filters.standard.UnconfirmedAssociationFilter;

/**
 * Filter collection for forms that extends
 * {@link StandardForm}, i.e. where posts have teams.
 */
public class StandardFormFilterCollection
        extends
        FilterCollection<RegClubPostWrapper, PostWrapperFilter<? extends RegClubPostWrapper>> {

    // //////////////////////////////////////////////////////////////////////
    // SERIAL VERSIONING

    private static final long serialVersionUID = 6246546812844530655L;

    // ///////////////////////////////////////////////////////////////
    // CONSTRUCTOR

    public StandardFormFilterCollection(StandardForm form, SelectionHandler sh) {
        // Both module flags are read once up front. The lodging flag gates the lodging payment
        // filters, the team type and participant fee sections, and the lodging and food message
        // filters.
        boolean lodging = sh.getCup().uses(Cup.Modules.lodging);
        boolean simple = sh.getCup().uses(Cup.Modules.simple);

        // The arrival info filter is registered in both its true and false variants, but only for
        // cups not running in simple mode.
        if (!simple) {
            add(new ArrivalInfoFilter(true));
            add(new ArrivalInfoFilter(false));
        }

        // Comparison filters appear only when the selected edition is not the cup's latest one.
        // The form for the latest edition and the same sub-cup is looked up once and shared by
        // both comparison filters. The latest edition's "name" entry fills the X in their labels.
        Edition latestEdition = sh.getCup().getLatestEdition();
        if (!latestEdition.equals(sh.getEdition())) {
            RegClubForm<?> f = RegClubFormImpl.getForm(latestEdition, sh
                    .getSubCup());
            add(new RegisteredThisYearFilter(f, true),
                    T.T("Jämfört med nu"), T.T("Anmälda X också", latestEdition
                            .getName().get("name")));
            add(new RegisteredThisYearFilter(f, false),
                    T.T("Jämfört med nu"), T.T("Inte anmälda X", latestEdition
                            .getName().get("name")));
        }

        // The true and false variants of the date filter are labelled as teams registered before
        // and after a chosen date.
        add(new RegistrationDateFilter(true), T.T("Anmälningsdatum"), T
                .T("Lag anmälda före <datum>"));
        add(new RegistrationDateFilter(false), T.T("Anmälningsdatum"), T
                .T("Lag anmälda efter <datum>"));

        add(new AssignedLodgingFilter());

        // All team status filters share one heading, so they are grouped under it, whatever their
        // variant.
        add(new EmptyRegistrationFilter(), T.T("Lag baserat på status"));
        add(new TeamStandbyFilter(true), T.T("Lag baserat på status"));
        add(new TeamStandbyFilter(false), T.T("Lag baserat på status"));

        add(new TeamManifestedFilter(true), T.T("Lag baserat på status"));
        add(new TeamManifestedFilter(false), T.T("Lag baserat på status"));

        add(new TeamNotHandledFilter(), T.T("Lag baserat på status"));
        add(new RemovedTeamsFilter(), T.T("Lag baserat på status"));

        // The association filters are added only when the cup uses the association register
        // module.
        if (sh.getCup().uses(Cup.Modules.associationRegister)) {
            add(new UnconfirmedAssociationFilter(), T.T("Förening"));
            add(new IsAssociationFilter(false), T.T("Förening"));
            add(new IsAssociationFilter(true), T.T("Förening"));
        }

        if (sh.getCup().uses(Cup.Modules.agecheck))
            add(new AgeCheckSignedFilter(false), T.T("Ålderskontroll"));

        if (sh.getCup().uses(Cup.Modules.checkin)) {
            add(new CheckedInTeamsFilter(true), T.T("Incheckade lag"));
            add(new CheckedInTeamsFilter(false), T.T("Incheckade lag"));
        }

        add(new LottedFilter(true), T.T("Lottning"));
        add(new LottedFilter(false), T.T("Lottning"));
        // The arena filter receives the arenas active in the selected edition, as well as the
        // selection handler itself.
        add(new TeamArenaFilter(ArenaImpl.getActiveByEdition(sh.getEdition()),
                sh), T.T("Lottning"), T.T("Spelar på [spelplan]"));

        // Once invoicing is on, each sub-form chain below is dereferenced without a null check.
        // The form must therefore return every sub-form (team, lodging, lodging extra, player,
        // shopping), even when the lodging module is off.
        boolean usesInvoices = sh.getCup().uses(Cup.Modules.invoices);
        if (usesInvoices) {
            add(new NotInvoicedFilter(), T.T("Ofakturerat"));
            // One not-invoiced filter is added per sub-form, so that uninvoiced items can be
            // narrowed to a single part of the registration.
            add(new NotInvoicedByFormFilter(form.getTeamSubForm()), T
                    .T("Ofakturerat"));
            add(new NotInvoicedByFormFilter(form.getTeamSubForm()
                    .getLodgingSubForm()), T.T("Ofakturerat"));
            add(new NotInvoicedByFormFilter(form.getTeamSubForm()
                    .getLodgingSubForm().getLodgingExtraSubForm()), T
                    .T("Ofakturerat"));
            add(new NotInvoicedByFormFilter(form.getTeamSubForm()
                    .getPlayerSubForm()), T.T("Ofakturerat"));
            add(new NotInvoicedByFormFilter(form.getTeamSubForm()
                    .getShoppingSubForm()), T.T("Ofakturerat"));
            add(new ExcessInvoicedFilter(), T.T("Ofakturerat"));

            add(new NotPayedInvoicesFilter(), T.T("Fakturor"));
            add(new OverdueInvoicesFilter(), T.T("Fakturor"));
            add(new OverdueDownPaymentInvoices(), T.T("Fakturor"));
        }

        // This check is equivalent to !usesInvoices. The due date filter is offered only without
        // invoices, and only when the form has a registration fee or other fee due date set,
        // checked with a null argument.
        if (!sh.getCup().uses(Cup.Modules.invoices)
                && (form.hasSetRegistrationFeeDueDate(null) || form
                        .hasSetOtherFeeDueDate(null)))
            add(new DueDateFilter(), T.T("Betalningar"));

        // The payment filters below are always added, whether or not invoices are used.
        add(new PaymentToMuchFilter(), T.T("Betalningar"));

        add(new PaymentFilter(true), T.T("Betalningar"));
        add(new PaymentFilter(false), T.T("Betalningar"));

        add(new PayedZeroFilter(), T.T("Betalningar"));
        add(new PaymentRegFeeFilter(true), T.T("Betalningar"), T
                .T("Betalt anmälningsavgift"));
        add(new PaymentRegFeeFilter(false), T.T("Betalningar"), T
                .T("Inte betalt anmälningsavgift"));

        // The lodging payment filters exist only when lodging is enabled, matching the fees they
        // check.
        if (lodging) {
            add(new PaymentLodgingFilter(true), T.T("Betalningar"), T
                    .T("Betalt deltagaravgifter"));
            add(new PaymentLodgingFilter(false), T.T("Betalningar"), T
                    .T("Behöver betala deltagaravgift"));
        }

        add(new PaymentRestFilter(), T.T("Betalningar"), T
                .T("Har rester (okategoriserad betalning)"));

        add(new ExtraCostsFilter(), T.T("Lag med tillagda kostnader"));

        if (lodging) {
            // One team type filter is added per team type of the selected edition, labelled with
            // the filter's own toString(). A filter built with null follows under the same
            // heading.
            for (TeamType tt : TeamTypeImpl.getAll(sh.getEdition())) {
                TeamTypeFilter ttf = new TeamTypeFilter(tt);
                add(ttf, T.T("Lagtyper"), ttf.toString());
            }
            add(new TeamTypeFilter(null), T.T("Lagtyper"));

            add(new SpecialFoodFilter(), T.T("Specialmat"));

            add(new RegisteredLodgingFilter(true), T.T("Deltagaravgifter"), T
                    .T("Bokat några deltagaravgifter"));
            add(new RegisteredLodgingFilter(false), T.T("Deltagaravgifter"), T
                    .T("Inte bokat några deltagaravgifter"));
            add(new LodgingExtraFilter(), T.T("Deltagaravgifter"), T
                    .T("Bokat något tillägg"));
            add(new LodgingCountFilter(), T.T("Deltagaravgifter"), T
                    .T("Mindre än <x> deltagaravgifter/lag"));
            add(new TooManyParticipantsFilter(), T.T("Deltagaravgifter"));

            // The insertion-ordered set keeps one entry per lodging type, in the order first met
            // among the alternatives. For example, alternatives A (type H), B (type S) and C (type
            // H) give the types H then S, so exactly two type filters are added.
            Set<LodgingType> lodgingTypes = new LinkedHashSet<LodgingType>();

            // The alternatives are fetched twice: once for the combined multi-alternative filter
            // and again to build one filter per alternative.
            add(new LodgingAlternativesFilter(LodgingAlternativeImpl.get(sh
                    .getEdition())), T.T("Deltagaravgifter"), T
                    .T("Lag som beställt [Flera avgifter]"));

            for (LodgingAlternative la : LodgingAlternativeImpl.get(sh
                    .getEdition())) {
                add(new LodgingAlternativeFilter(la), T.T("Deltagaravgifter"),
                        T.T("Lag som bokat X", la.getCompleteNameString()));
                lodgingTypes.add(la.getLodgingType());
            }
            for (LodgingType lt : lodgingTypes)
                add(new LodgingTypeFilter(lt), T.T("Deltagaravgifter"), T
                        .T("Lag som bokat någon avgift av typ X", lt.getName()
                                .get("name")));

            // Incomplete lodging persons is checked only inside the lodging branch, so it requires
            // both the lodging and lodgingPersons modules.
            if (sh.getCup().uses(Cup.Modules.lodgingPersons))
                add(new IncompleteLodgingPersonsFilter(), T
                        .T("Deltagaravgifter"));
        }

        // Player filters require the players module. The overage filters inside need a player
        // sub-form whose overage strategy is set.
        if (sh.getCup().uses(Cup.Modules.players)) {
            add(new PlayersFilter(true), T.T("Spelare"));
            add(new PlayersFilter(false), T.T("Spelare"));
            add(new PlayerCountFilter(), T.T("Spelare"), T.T("Har <x> spelare"));
            add(new IncompletePlayersFilter(), T.T("Spelare"));

            // With the Allow strategy every overage passes, so the five overage state filters are
            // added only for the other strategies.
            if (form.getTeamSubForm().getPlayerSubForm().getOverageStrategy()
                    .getEnum() != TeamPlayerSubFormImpl.OverageStrategy.Allow) {
                add(new OverageFilter(), T.T("Spelare"));
                add(new ApprovedOverageFilter(), T.T("Spelare"));
                add(new RejectedOverageFilter(), T.T("Spelare"));
                add(new InvalidOverageFilter(), T.T("Spelare"));
                add(new PendingOverageFilter(), T.T("Spelare"));
            }
        }

        // Leader filters are always present, with true meaning the team has leaders and false
        // meaning it has none, per their labels.
        add(new LeadersFilter(true), T.T("Ledare"), T.T("Har ledare"));
        add(new LeadersFilter(false), T.T("Ledare"), T.T("Har inga ledare"));

        // Categories come from the tournament of the selected edition and sub-cup. One combined
        // filter is added for several categories, then one filter per category, named by its
        // "name" entry.
        List<LocalCategory> categories = TournamentImpl.get(sh.getEdition(),
                sh.getSubCup()).getRegistrationCategories();
        add(new CategoriesFilter(categories), T.T("Klasser"), T
                .T("Anmälda till [Flera klasser]"));
        for (Category c : categories)
            add(new CategoryFilter(c), T.T("Klasser"), T.T("Anmälda till X", c
                    .getName().get("name")));

        // These hand-in filters are registered only for the cup whose alpha name equals this exact
        // string.
        if (sh.getCup().getAlphaName().equals("gothiaib")) {
            add(new GothiaInnebandyHandedInFilter(true), T.T("Spelarlista"), T
                    .T("Har lämnat in spelare"));
            add(new GothiaInnebandyHandedInFilter(false), T.T("Spelarlista"), T
                    .T("Har inte lämnat in spelare"));
        }

        // Per the labels, false selects teams that have sent messages and true selects teams with
        // unanswered messages.
        add(new MessagesFilter(false), T.T("Meddelanden"), T
                .T("Har skickat in meddelanden"));
        add(new MessagesFilter(true), T.T("Meddelanden"), T
                .T("Har obesvarade meddelanden"));

        // Lodging and food message topics are offered only with lodging. Lot, scheduling and
        // economy topics are always offered.
        if (lodging) {
            add(new MessageConcernsFilter(Message.Concerns.Lodging),
                    T.T("Meddelanden"), T.T("Har meddelanden om Boende"));
            add(new MessageConcernsFilter(Message.Concerns.Food),
                    T.T("Meddelanden"), T.T("Har meddelanden om Mat"));
        }
        add(new MessageConcernsFilter(Message.Concerns.Lot), T
                .T("Meddelanden"), T.T("Har meddelanden om Lottning"));
        add(new MessageConcernsFilter(Message.Concerns.Scheduling),
                T.T("Meddelanden"), T.T("Har meddelanden om Schemaläggning"));
        add(new MessageConcernsFilter(Message.Concerns.Economy), T
                .T("Meddelanden"), T.T("Har meddelanden om Ekonomi"));

        // Both address filters take the form itself, with the heading split between the two
        // administrative area levels.
        add(new AdminArea1sFilter(form), T.T("Adress"), T
                .T("Lag från valda landskap"));
        add(new AdminArea2sFilter(form), T.T("Adress"), T
                .T("Lag från valda kommuner"));

        // The cached query is run with this form, and one filter is added per nation that any
        // registered club on the form belongs to. If no clubs are registered, no nation filters
        // are added.
        List<Nation> nations = getNations.getEntities(Nation.class, form);
        for (Nation n : nations)
            add(new NationFilter(n), T.T("Ursprungsland"), T.T(
                    "Kommer ifrån X", n.getName().get("name")));

        // Shopping filters need the shopping task on the form. As with categories, a combined
        // products filter comes first, then one filter per product.
        if (form.containsAll(StandardForm.FormTasks.ShoppingTask)) {
            List<ShopProduct> products = form.getTeamSubForm()
                    .getShoppingSubForm().getProducts();
            add(new ProductsFilter(products), T.T("Produkter"), T
                    .T("Lag som beställt [Flera produkter]"));
            for (ShopProduct product : products)
                add(new ShoppingFilter(product), T.T("Produkter"));
        }

        // One language filter is added for each language the cup offers.
        List<Language> langs = sh.getCup().getLanguages();
        for (Language lang : langs)
            add(new LanguageFilter(lang), T.T("Språk"));

        // The login log filter is added with a null heading, unlike every other filter here.
        add(new UserLoginLogFilter(), null);
    }

    /**
     * A club post wrapper whose filteredTeams list is fixed when it is constructed. Changes made
     * afterwards to the post's teams are not reflected until a new wrapper is built.
     */
    public static class FilteredStandardPostWrapper extends
            RegClubPostWrapper {

        // ///////////////////////////////////////////////////////////////
        // CONSTRUCTOR

        public List<TeamSubPostWrapper> filteredTeams;

        public FilteredStandardPostWrapper(final Post post) {
            super(post);

            // A post whose removal is approved keeps all its teams; otherwise
            // removed teams are left out
            boolean removed = statusMatches(Revision.Status.APPROVED,
                    Revision.Action.REMOVE);
            if (removed)
                filteredTeams = getTeams().getWrappedList();
            else
                filteredTeams = getTeams().without("removed").getWrappedList();
        }

        // ///////////////////////////////////////////////////////////////
        // POST WRAPPER METHODS

        @Override
        public boolean isValidType() {
            // This returns true when the class the form wraps this post into is this class or one
            // of its superclasses. For example, a form that wraps posts as RegClubPostWrapper
            // passes, because this class extends it.
            return post.getForm().wrap(post).getClass().isAssignableFrom(
                    this.getClass());
        }

        // ///////////////////////////////////////////////////////////////
        // STANDARD FORM METHODS

        /**
         * Sets notes for the post
         * 
         * @param notes
         *            the notes to set
         */
        public void setNotes(final String notes) {
            // The notes are written straight into the post's Notes standard field.
            getPost().getValue(StandardForm.StandardFields.Notes).set(notes);
        }

        /**
         * @see modules.regman.wrap.RootPostWrapper#isMuted()
         */
        @Override
        public boolean isMuted() {
            // The muted state is stored in the post's Muted club field. It is read with isTrue()
            // and written by setMuted with the boolean.
            return getPost().getValue(RegClubFormImpl.RegClubFields.Muted)
                    .isTrue();
        }

        /**
         * @see modules.regman.wrap.RootPostWrapper#setMuted(boolean)
         */
        @Override
        public void setMuted(final boolean muted) {
            getPost().getValue(RegClubFormImpl.RegClubFields.Muted)
                    .set(muted);
        }

        /**
         * Printing is delegated to the wrapper the post itself produces. The cast fails if that
         * wrapper is not a RegClubPostWrapper.
         */
        @Override
        public PrintWrapper<? extends RootPostWrapper> getPrintWrapper() {
            return ((RegClubPostWrapper) getPost().wrap())
                    .getPrintWrapper();
        }

    }

    /**
     * The cached result is invalidated by the registration club and post form id taints. The %d is
     * filled with the form passed to getEntities. DISTINCT makes each nation appear once, even
     * when many clubs share it.
     */
    @Cached({Taints.registrationClub, Taints.post_formId})
    @CachedId({-1, 0})
    private static final Query getNations = new Query(
            StandardFormFilterCollection.class, 4,
            "SELECT DISTINCT nations.* FROM nations, "
                    + " regman.posts, club.registrationClubs AS rc "
                    + "\t\tWHERE %d = posts.formId AND posts.id = rc.postId "
                    + "\t\tAND rc.nationId = nations.id");

    /**
     * Any wrapper extending RegClubPostWrapper, including one of this class, is unwrapped to its
     * post and rewrapped, so a new list of teams is always computed. Any other element must be a
     * Post, or the cast throws ClassCastException.
     */
    @Override
    public FilteredStandardPostWrapper convertElement(final Object element) {
        if (element instanceof RegClubPostWrapper)
            return new FilteredStandardPostWrapper(
                    ((RegClubPostWrapper) element).getPost());
        else
            return new FilteredStandardPostWrapper(((Post) element));
    }

}
