/*
 * Registers a club and its teams on one registration form from a posted request body, replying 400
 * for bad input, 409 when capacity, lodging, product or price data the client sent no longer match
 * the server, and 402 when a card payment still needs a token. The flow first normalizes the input
 * and checks it without locks, then fixes the payment type. Inside a per-form lock it rechecks
 * capacity and creates the user, the club post and each team, then handles payment, removing the
 * post again if payment answers with an error. After the lock it approves teams, may record a full
 * admin payment, mails a confirmation and publishes an event. It then puts the new post id in the
 * session and returns that id with an edit or thank-you URL.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.CountMap;
import common.Coupons;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Referral;
import common.Syncer;
import common.Tuple;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.consent.Consent;
import common.consent.Consents;
import common.events.HappeningManager;
import common.events.payloads.NewRegistrationPayload;
import common.log.Logga;
import common.mail.util.Receiver;
import common.session.Session;
import common.session.SessionManager;
import common.stripe.StripeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.CommonAssociationRegister;
import modules.common.iface.Color;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.ColorImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.TextImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Tournament;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.Form;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.TeamType;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.TeamTypeImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.shop.ShopProductImpl;
import modules.regman.impl.shop.ShopProductVariantImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.regman.wrap.team.TeamUtils;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RegistrationController;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.ThankYouPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.service.SendRegMailService;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

/**
 * The request-scoped context and request fields are injected by JAX-RS, while the static
 * formSyncer is shared by every instance, so registrations on the same form are serialized no
 * matter which instance handles them.
 */
public class RegistrationResource
{
    /**
     * A fresh Registration defaults to standard, and register() may turn that into card or
     * invoice. handlePayment only acts on card, and on invoice when the cup uses invoices, so
     * transfer, delayed and any remaining standard reach no payment step here.
     */
    public static enum RegPaymentType
    {
        card,
        invoice,
        transfer,
        delayed,
        standard
    }
    /**
     * Request body as sent by the client; id fields arrive as strings and are parsed with
     * Util.toInt where used.
     */
    public static class Registration
    {
        /**
         * Defaulted to empty, trimmed and normalized by register() before validate_simple reads
         * it.
         */
        public String email;
        public String clubName;
        public boolean claimsAssociation;
        public boolean claimsRecreational;
        public boolean claimsNewAssociation;
        public boolean claimsComboAssociation;

        public int shirtColorId;
        public String name;
        public String phone;

        /**
         * Must be non-empty; validate_simple rejects an empty list before any other method
         * iterates it.
         */
        public List<RegistrationTeam> teams;

        public static class RegistrationTeamPlayer
        {
            public String name;
            public String birthDate;
            public Integer shirtNr;
        }
        public static class RegistrationTeamLeader
        {
            public String name;
            public String email;
            public String phone;
        }
        public static class RegistrationTeam
        {
            public String categoryId;
            public String teamTypeId;
            public String name;
            /**
             * Checked to lie in 1..50 only when the chosen team type auto-books; it is then stored
             * on the team and used for lodging bookings.
             */
            public int personCount;
            /**
             * The client's own standby guess; validate_standbyTeams recomputes it and answers 409
             * on any difference.
             */
            public boolean standby;
            public RegistrationTeamLeader leader;
            public List<RegistrationTeamPlayer> players;

            /**
             * Product id mapped to variant id mapped to count, all as strings; validate_products
             * reads only the inner maps, createTeam uses both keys.
             */
            public Map<String,Map<String,String>> products;
            /**
             * Lodging alternatives the client chose; booked only when the team type has no primary
             * lodging alternative.
             */
            public List<RegistrationController.RegExternalTeamTypeAlternative> alternatives;

            public int getCategoryId()
            {
                return Util.toInt(categoryId);
            }

            public int getTeamTypeId()
            {
                return Util.toInt(teamTypeId);
            }
        }

        public String street;
        public String postal;
        public String city;

        public String nationId;
        /**
         * Must equal email unless email already belongs to an existing user.
         */
        public String email2;

        /**
         * Answers keyed by question id; validate_simple type-checks only required questions, and
         * createRegClubPost casts each answer by its question type.
         */
        public Map<Integer,Object> questions = new HashMap();

        public String referralKey;
        public String couponCode;

        public String stripeToken;
        public RegPaymentType paymentType = RegPaymentType.standard;
        /**
         * For card payment, true charges the whole receipt instead of only the team sub-form part;
         * for invoices, true creates a complete invoice instead of a registration-fee one.
         */
        public boolean paymentIncludeAll;
        /**
         * Stays -1 unless the client sends a value; on a card payment it is compared exactly with
         * the computed amount, and any difference gives a 409 carrying the real amount.
         */
        public double expectedAmount = -1;
        public boolean shouldSendConfirmationMail = true;

        /**
         * Honored only when the request comes from an admin; see register().
         */
        public boolean admin_registerFullPayment;

        /**
         * Dereferenced without null checks: consentDelegation whenever the request is admin,
         * consent always, leaderConsent when any team has a leader, playerConsent when any team
         * has a non-empty player list.
         */
        public ConsentPayload consentDelegation;
        public ConsentPayload consent;
        public ConsentPayload leaderConsent;
        public ConsentPayload playerConsent;
    }
    public static class ConsentPayload
    {
        public String text;
        public Long timestamp;
    }
    /**
     * Success body: the new post id and the URL the client should go to next.
     */
    public static class Registered
    {
        public final int registrationId;
        public final String editUrl;
        public Registered(int registrationId, String editUrl)
        {
            super();
            this.registrationId = registrationId;
            this.editUrl = editUrl;
        }
    }
    /**
     * The constructor sets only post and amount, so count, singleAmount, total and discounts stay
     * at their default of zero.
     */
    public static class ReceiptTableRow
    {
        public String post;
        public int count;
        public double singleAmount;
        public double total;
        public double discounts;
        public double amount;

        public ReceiptTableRow(String postName, double amount)
        {
            this.post = postName;
            this.amount = amount;
        }
    }
    /**
     * Flattens a formatted receipt tree into labelled rows for the client.
     */
    public static class ReceiptTable
    {
        
        public List<ReceiptTableRow> rows;
        public ReceiptTable(FormattedReceipt fr)
        {
            rows = new ArrayList();
            row(fr);
        }
        
        /**
         * Nodes with no pivot object are only descended into. A node with a pivot yields one row
         * if the pivot is a team, lodging or shopping sub-form, and is otherwise dropped together
         * with its children. A root without pivot whose children are a team sub-form costing 1200
         * and a lodging sub-form costing 800 gives two rows: registration fees 1200 and
         * accommodation 800.
         */
        public void row(FormattedReceipt fr)
        {
            Object pivot = fr.getPivotObject();
            if(pivot == null)
            {
                for(FormattedReceipt fr_child : fr.getChildren())
                    row(fr_child);
            }
            else
            {
                TextImpl.getStatic("Web.RegistrationResource.Receipt.RegFees");
                TextImpl.getStatic("Web.RegistrationResource.Receipt.Accomodation");
                TextImpl.getStatic("Web.RegistrationResource.Receipt.Products");
                
                if(pivot instanceof TeamSubFormImpl)
                    row(TextImpl.getStatic("Web.RegistrationResource.Receipt.RegFees").get(), fr.getReceipt().amount());

                if(pivot instanceof LodgingSubFormImpl)
                    row(TextImpl.getStatic("Web.RegistrationResource.Receipt.Accomodation").get(), fr.getReceipt().amount());

                if(pivot instanceof ShoppingSubFormImpl)
                    row(TextImpl.getStatic("Web.RegistrationResource.Receipt.Products").get(), fr.getReceipt().amount());
            }
        }
        private void row(String name, double amount) {rows.add(new ReceiptTableRow(name, amount));}
    }
    /**
     * Sent with status 402 when a card payment is due but no token came; reference is left empty.
     */
    public static class PaymentRequiredResponse
    {
        public final String reference;
        public final double amount;
        public final ReceiptTable receipt;
        public PaymentRequiredResponse(String reference, double amount, ReceiptTable receipt)
        {
            this.reference = reference;
            this.amount = amount;
            this.receipt = receipt;
        }
    }
    /**
     * Body of every 409 reply: each builder method raises one flag and attaches fresh server data
     * (receipt, categories, team types or products) so the client can redisplay the current state.
     */
    public static class ConflictResponse
    {
        public boolean amountMismatch;
        public double expectedAmount;
        public double actualAmount;
        public ReceiptTable receipt;

        public boolean standbyMismatch;
        public List<RegistrationController.ExternalCategory> categories = null;

        public boolean lodgingMismatch;
        public List<RegistrationController.RegExternalTeamType> teamTypes = null;

        public boolean productMismatch;
        public List<RegistrationController.RegExternalShopProduct> products = null; 

        public ConflictResponse amountMismatch(double expectedAmount, double actualAmount, ReceiptTable rt)
        {
            amountMismatch = true;
            this.expectedAmount = expectedAmount;
            this.actualAmount = actualAmount;
            this.receipt = rt;
            return this;
        }

        public ConflictResponse standbyMismatch(List<LocalCategory> cats, RegClubForm<?> form, Language lang)
        {
            standbyMismatch = true;
            categories = new ArrayList();
            for(LocalCategory lc : cats)
                categories.add(new RegistrationController.ExternalCategory(lc, form, lang));
            return this;
        }

        public ConflictResponse lodgingMismatch(Collection<TeamType> collection, RegClubForm<?> form, Language lang)
        {
            this.lodgingMismatch = true;
            this.teamTypes = new ArrayList();
            for(TeamType tt : collection)
                this.teamTypes.add(new RegistrationController.RegExternalTeamType(form, tt, lang));
            return this;
        }

        /**
         * Returns Object instead of ConflictResponse, which is enough here because the result only
         * ever becomes a response entity.
         */
        public Object productMismatch(List<ShopProduct> products, RegClubForm<?> form, Language lang)
        {
            this.productMismatch = true;
            this.products = new ArrayList();
            for(ShopProduct sp : products)
                this.products.add(new RegistrationController.RegExternalShopProduct(sp, lang));
            return this;
        }
    }
    /**
     * Turned into a 400 reply whose body is the message.
     */
    public static class RegistrationValidationException extends Exception
    {
        private static final long serialVersionUID = -3800851399863124177L;
        public RegistrationValidationException(String message) {super(message);}
    }
    /**
     * Carries the user and any generated password from createUser to the mail step; password stays
     * null when the user had already received one.
     */
    public static class RegistrationSession
    {
        public String password;
        public User user;
        public boolean createdUser;
    }
    /**
     * Holds no state; it is only the value type of the per-team map built in register().
     */
    public static class TeamRegistrationSession
    {
    }

    @Context ResourceContext context;
    @Context WebRequest wr;
    
    /**
     * get(form) returns the object register() synchronizes on, so the capacity checks and the
     * creation of posts for one form run one request at a time in this JVM.
     */
    public static Syncer<RegClubForm> formSyncer = Syncer.forEntities();
    
    /**
     * formId comes from the path; all failures reach the client as WebApplicationException replies
     * with 400, 402 or 409, or whatever status a payment failure carries.
     */
    @POST
    public Registered register(@PathParam("formId") int formId, Registration registration) throws InterruptedException
    {
        ProgressListener pl = new ProgressAdapter();
        // No null check, so an unknown form id fails on the next line.
        RegClubForm<?> form = EntityFactory.get(formId);
        Edition edition = form.getEdition();
        form.getSubCup();
        Cup cup = edition.getCup();

        try
        {
            // Normalizing before validation makes the blank checks and the email comparison work
            // on trimmed values; a null registration skips this and is rejected as the first step
            // of validate_simple.
            if(registration != null)
            {
                registration.email = StringUtils.defaultString(registration.email);
                registration.email = Util.normalizeEmail(registration.email.trim());
                registration.name = StringUtils.defaultString(registration.name).trim();
                registration.clubName = StringUtils.defaultString(registration.clubName).trim();
            }
            
            validate_simple(registration, form);
        }
        catch(RegistrationValidationException e)
        {
            Response r = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
            throw new WebApplicationException(r);
        }

        // Non-admins are forced to card when needsToPayByCard holds; otherwise only a
        // still-standard type is switched to invoice when the cup uses invoices, so an explicit
        // client choice such as card or transfer is kept.
        if(needsToPayByCard(registration, form, cup) && !wr.isAdmin())
        {
            registration.paymentType = RegPaymentType.card;
        }
        else if(registration.paymentType == RegPaymentType.standard && cup.uses(Cup.Modules.invoices))
        {
            registration.paymentType = RegPaymentType.invoice;
        }
        
        // Teams are remembered here so approval can run in handleTeams after the lock is released.
        Map<TeamSubPostWrapper,TeamRegistrationSession> teamMemory = new HashMap();

        RegistrationSession s = new RegistrationSession();
        RegClubPostWrapper rcpw;
        // Capacity validation shares the lock with creation, so counts checked for one request
        // cannot be changed by another request on the same form before its posts are stored.
        synchronized(formSyncer.get(form))
        {
            validate_preconditions(registration, form, wr.getLanguage());

            pl.begin("Registration", "", 8);

            createUser(registration, pl, s);
            pl.work(1);

            rcpw = createRegClubPost(registration, pl, form, edition, cup);
            pl.work(1);

            pl.begin("Save teams", "", registration.teams.size());    
            Map<Integer, TeamType> teamTypeIds = new HashMap();
            Collection<TeamType> collection = TeamTypeImpl.getAll(form.getEdition());
            for(TeamType tt : collection)
                teamTypeIds.put(tt.getId(), tt);
            boolean hasTeamTypes = !teamTypeIds.isEmpty();
            
            // Counts, per category, teams in this request that the approval strategy will approve,
            // so isTeamLimitReached sees them before they are stored as approved.
            CountMap<Category> extraApprovedTeams = new CountMap();
            for(Registration.RegistrationTeam team : registration.teams)
            {
                TeamRegistrationSession ts = new TeamRegistrationSession();
                TeamSubPostWrapper tspw = createTeam(registration, pl, form, rcpw, teamTypeIds, extraApprovedTeams, hasTeamTypes, team, ts);

                teamMemory.put(tspw, ts);
            }
            pl.work(1);
            pl.end(null);
            
            pl.work(1);
            
            // Runs before handlePayment, which reads the team-cost receipt to decide the amount.
            rcpw.getMoneyWrapper().manifestFormDiscounts();

            // A 402 or 409 from handlePayment must not leave a half-registered club: the post is
            // removed and the general, post, ancestor and form cache entries for this cup are
            // cleared locally and broadcast before the same reply is rethrown for the client to
            // retry.
            try
            {
                handlePayment(registration, form, rcpw, cup);  
            }
            catch (WebApplicationException e)
            {
                int postId = rcpw.getPost().getId();
                rcpw.getPost().remove();
                
                CacheManager.me().clear(new CacheKey(cup.getId(), Taints.general));
                CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.general));
                CacheManager.me().clear(new CacheKey(cup.getId(), Taints.post_id, postId));
                CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.post_id, postId));
                CacheManager.me().clear(new CacheKey(cup.getId(), Taints.post_ancestorId, postId));
                CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.post_ancestorId, postId));
                CacheManager.me().clear(new CacheKey(cup.getId(), Taints.post_formId, form.getId()));
                CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.post_formId, form.getId()));

                throw e;
            }
            catch (PaymentFailedException e)
            {
                rcpw.remove();
                rcpw.setStatus(Revision.Status.APPROVED);
                rcpw.removeManifestation();
                throw e.getCause();
            }
        }
        
        handleTeams(teamMemory);

        // Auto-approval of the club is skipped only when it claims association membership that was
        // not confirmed against the association register.
        if(form.shouldMarkAsReadAutomatically().isTrue())
        {
            if(!rcpw.getClaimsAssociation() || rcpw.isConfirmedAssociation())
            {
                rcpw.setStatus(Revision.Status.APPROVED);
            }
        }

        // Records a bank payment covering all team costs, so an admin can register a club that is
        // already fully paid.
        if(wr.isAdmin() && registration.admin_registerFullPayment)
        {
            Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts();

            double amount = receipt.amount();
            Payment p = PaymentImpl.construct(
                rcpw.getContactName(),
                rcpw.getContactEmail(),
                rcpw,
                amount,
                false
            );
            p.setPaymentContext(Payment.PaymentContext.Registration);
            p.setPaymentMethod(Payment.PaymentMethod.Bank);
            p.setCurrency(rcpw.getCurrency());
            receipt.pay(p);
        }
        
        // s.password may be null when the user had received a password before;
        // setUserHasReceivedPassword then prevents a new one on later registrations.
        if(form.shouldSendConfirmation().isTrue() && registration.shouldSendConfirmationMail)
        {
            pl.begin("Send reg mail", "", 1);
            Receiver receiver = rcpw.getContactReceiver();
            Tuple<String, String> content = SendRegMailService.getContent(
                rcpw,
                receiver, 
                s.user, 
                s.password, 
                rcpw.getLanguage());
            SendRegMailService.sendMail(content, receiver, rcpw, rcpw.getLanguage());
            UserCupManager.me().setUserHasReceivedPassword(s.user);
            pl.work(1);
            pl.end(null);
        }
        
        pl.work(1);
        pl.end(null);
        
        HappeningManager.me().publishSafe(new NewRegistrationPayload(rcpw));

        int registrationId = rcpw.getPost().getId();
        // Editing is offered unless the edition carries the EditRegistration_Stop tag for this
        // sub-cup; this choice drives both the session setup and the returned URL.
        boolean doEdit = !form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.EditRegistration_Stop);
        if(doEdit)
        {
            // Storing the post id in a session, created if needed, lets the client open the edit
            // page right away.
            Session session = wr.getSession(true);
            SessionManager.me().setPostId(session, registrationId);
            if(s.createdUser)
                SessionManager.me().setUserId(session, s.user.getId());
        }

        UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
        urlgen.getIdsGenerator().rest(false);
        if(doEdit)
        {
            urlgen.setPath(new EditPostPath(rcpw));
            urlgen.addParam("registered", "true");
        }
        else
        {
            urlgen.setHostType(UrlGenerator.HostType.Registration);
            urlgen.setPath(new ThankYouPath(rcpw, cup));
        }

        // Sets a debug marker; any exception is swallowed so the marker can never fail a completed
        // registration.
        try { rcpw.getPost().getValue("Debug").set("RegistrationResource:Done"); }
        catch (Exception e) {}
        
        return new Registered(registrationId, urlgen.getUrl());
    }
    
    /**
     * Checks run in this order, and the first conflict found is thrown as a 409.
     */
    private void validate_preconditions(Registration registration, RegClubForm<?> form, Language lang)
    {
        this.validate_standbyTeams(registration, form, lang);
        this.validate_lodging(registration, form, lang);
        this.validate_products(registration, form, lang);
    }
    /**
     * Starts each variant from its already booked count and adds every team's requested quantity
     * in turn. A request is refused when one entry is below the variant's per-team minimum, or
     * when a running total passes a positive count limit. With limit 10 and 8 booked, two teams
     * asking 1 and 2 reach 9 and then 11, so the second entry fails.
     */
    public void validate_products(Registration registration, RegClubForm<?> form, Language lang)
    {
        List<ShopProduct> products = ShopProductImpl.byForm(form.getTeamSubForm().getShoppingSubForm());

        Map<Integer,ShopProductVariant> variantById = new HashMap();
        Map<Integer,Integer> bookings = new HashMap();

        for(ShopProduct p : products)
        {
            for(ShopProductVariant v : p.getVariants())
            {
                variantById.put(v.getId(), v);
                bookings.put(v.getId(), v.getBookedCount());
            }
        }

        for(Registration.RegistrationTeam t : registration.teams)
        {
            if(t.products != null)
            {
                for(Map<String,String> m : t.products.values())
                {
                    for(Map.Entry<String,String> e : m.entrySet())
                    {
                        String _variantId = e.getKey();
                        String _value = e.getValue();
                        int variantId = Util.toInt(_variantId);
                        int value = Util.toInt(_value);

                        ShopProductVariant v = variantById.get(variantId);

                        // Applies to every submitted entry, including a count of 0, so a zero
                        // entry for a variant with minimum 1 is refused.
                        if(value < v.getMinPerTeam())
                            throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().productMismatch(products ,form, lang)).build());
                        
                        bookings.put(v.getId(), bookings.get(v.getId()) + value);
                        
                        if(v.getCountLimit() > 0 && bookings.get(v.getId()) > v.getCountLimit())
                            throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().productMismatch(products ,form, lang)).build());
                    }
                }
            }
        }
    }
    /**
     * For each lodging alternative a team picked, the team's person count must reach the
     * alternative's minimum and not pass a positive per-team maximum. Running totals of residents
     * and teams are also checked against positive limits.
     */
    public void validate_lodging(Registration registration, RegClubForm<?> form, Language lang)
    {
        Collection<TeamType> teamTypes = TeamTypeImpl.getAll(form.getEdition());
        Map<Integer,TeamType> teamTypeIds = new HashMap();
        for(TeamType tt : teamTypes)
        {
            teamTypeIds.put(tt.getId(), tt);
        }

        List<LodgingAlternative> alts = LodgingAlternativeImpl.get(form.getEdition());
        Map<Integer,LodgingAlternative> altIds = new HashMap();
        Map<Integer,Tuple<Integer,Integer>> bookings = new HashMap();
        for(LodgingAlternative la : alts)
        {
            altIds.put(la.getId(), la);
            bookings.put(la.getId(), Tuple.create(la.getBookings(), la.getDistinctTeamsBooked()));
        }

        for(Registration.RegistrationTeam t : registration.teams)
        {
            TeamType teamType = teamTypeIds.get(t.getTeamTypeId());
            List<RegistrationController.RegExternalTeamTypeAlternative> teamAlts = t.alternatives;
            if(teamAlts != null)
            {
                for(RegistrationController.RegExternalTeamTypeAlternative retta : teamAlts)
                {
                    LodgingAlternative alt = altIds.get(retta.id);
                    Tuple<Integer, Integer> booking = bookings.get(retta.id);

                    if(t.personCount < alt.getMinBookings())
                        throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().lodgingMismatch(teamTypes, form, lang)).build());
                    
                    if(t.personCount > alt.getMaxBookingsPerTeam() && alt.getMaxBookingsPerTeam() > 0)
                        throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().lodgingMismatch(teamTypes, form, lang)).build());
                                        
                    // The tuple is mutated in place inside the map, so later teams in the same
                    // request see earlier ones. With maxResidents 100, 90 booked and two teams of
                    // 6, totals reach 96 and then 102, and the second team triggers the conflict.
                    booking.setFirst(booking.getFirst() + t.personCount);
                    booking.setSecond(booking.getSecond() + 1);
                    if(alt.getMaxResidents() > 0 && booking.getFirst() > alt.getMaxResidents())
                        throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().lodgingMismatch(teamTypes, form, lang)).build());
                    if(alt.getMaxTeams() > 0 && booking.getSecond() > alt.getMaxTeams())
                        throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().lodgingMismatch(teamTypes, form, lang)).build());
                }
            }
        }
    }

    /**
     * Recomputes standby per team: it starts from the form's current team count for each category
     * (approved teams only under the Approved strategy) and adds this request's teams one by one.
     */
    public void validate_standbyTeams(Registration registration, RegClubForm<?> form, Language lang)
    {
        List<LocalCategory> categories = TournamentImpl.get(form.getEdition(), form.getSubCup()).getRegistrationCategories();

        Map<Integer,LocalCategory> catById = Util.mapUnique(categories, new Util.Mapper<Integer,LocalCategory>() {@Override public Integer map(LocalCategory c) {return c.getId();}});
        Map<LocalCategory,Integer> teamCounts = new HashMap();
        for (LocalCategory cat : categories)
        {
            final int booked = form.getTeamCount(cat, form.getTeamCountStrategy().getEnum() == RegClubForm.TeamCountStrategy.Approved);
            teamCounts.put(cat, booked);
        }

        for(Registration.RegistrationTeam t : registration.teams)
        {
            LocalCategory cat = catById.get(t.getCategoryId());
            if(!teamCounts.containsKey(cat))
                teamCounts.put(cat, 0);

            int incat = teamCounts.get(cat) +1;
            teamCounts.put(cat,incat);
            
            // A team is standby once its running count exceeds a positive limit. With limit 16 and
            // 15 booked, three teams get counts 16, 17 and 18 and should be not standby, standby,
            // standby. The Application_ToStandby tag forces standby for all.
            boolean shouldBeStandby = incat > cat.getTeamLimit() && cat.getTeamLimit() > 0;
            if(form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Application_ToStandby))
                shouldBeStandby = true;
            if(shouldBeStandby != t.standby)
                throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().standbyMismatch(categories, form, lang)).build());
        }
    }
    
    /**
     * True for one cup, matched by its alpha name, and only when the club claims to be
     * recreational.
     */
    private boolean needsToPayByCard(Registration registration, RegClubForm<?> form, Cup cup)
    {
        if(cup.getAlphaName().equals("ahusbeachhandbollfestival") && registration.claimsRecreational)
            return true;
        return false;
    }
    
    private void handlePayment(Registration registration, RegClubForm<?> form, RegClubPostWrapper rcpw, Cup cup) throws WebApplicationException, PaymentFailedException
    {
        // Only the card branch compares amounts and charges; when paymentIncludeAll is false, the
        // receipt is grouped by form and narrowed to the team sub-form part.
        if(registration.paymentType == RegPaymentType.card)
        {
            Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts();
            FormattedReceipt fr = receipt.getFormatted();
            if(!registration.paymentIncludeAll)
            {
                fr.groupBy(Form.class);
                fr = fr.getChildByClass(TeamSubFormImpl.class);
            }
            // Nothing is charged and no conflict is raised when there is no team sub-form part or
            // its amount is zero.
            if(fr == null || fr.getReceipt().amount() == 0)
                return;

            // Regrouping by these classes shapes the tree that ReceiptTable flattens into rows.
            fr.groupBy(
                Form.class,
                LodgingAlternative.class,
                LodgingAlternativeExtra.class,
                Category.class,
                ShopProduct.class,
                TeamCostSubPostWrapper.class,
                TeamPlayerSubPostWrapper.class,
                TransportMoneyWrapper.TransportDirections.class,
                Money.MoneyType.class);

            ReceiptTable table = new ReceiptTable(fr);

            // From here the charge covers only the selected subtree's receipt, not the whole
            // team-cost receipt.
            receipt = fr.getReceipt();
            
            double amount = receipt.amount();
            double expectedAmount = registration.expectedAmount;
            // Exact double comparison: the client must send the same amount the server computes,
            // or the default -1 always mismatches.
            if(amount != expectedAmount)
            {   
                throw new WebApplicationException(Response.status(409).entity(new ConflictResponse().amountMismatch(expectedAmount, amount, table)).build());
            }

            if(amount > 0)
            {
                // The first card attempt usually ends here: the client receives the amount and
                // table with a 402, and the post is removed by the caller, before it resubmits
                // with a token.
                if(StringUtils.isBlank(registration.stripeToken))
                {
                    PaymentRequiredResponse response = new PaymentRequiredResponse("", amount, table);
                    Response r = Response.status(402).entity(response ).build();
                    throw new WebApplicationException(r);
                }

                StripeUtils.payWithStripe(rcpw, receipt, registration.stripeToken, cup);
            }
        }
        else if(registration.paymentType == RegPaymentType.invoice && cup.uses(Cup.Modules.invoices))
        {
            // shouldAutoInvoice returns true, so every invoice registration in a cup with invoices
            // gets one here.
            if(shouldAutoInvoice(rcpw))
                try
                {
                    // Due days and due date are both read from the form's registration-fee
                    // settings and passed on together.
                    int dueDays = form.getDueDays_registrationFee(null).getInt();
                    Date dueDate = form.getDueDate_registrationFee(null).getDate();
                    
                    if(registration.paymentIncludeAll)
                        InvoiceFactory.createCompleteRegistrationInvoice(rcpw, dueDays, dueDate);
                    else
                        InvoiceFactory.createRegistrationFeeInvoice(rcpw, dueDays, dueDate);
                }
                catch (InvoiceException e)
                {
                    // Invoice errors are only logged, so the registration still succeeds without
                    // an invoice.
                    Logga.Crash(e);
                }
        }
    }

    private boolean shouldAutoInvoice(RegClubPostWrapper rcpw)
    {
        return true;
    }

    /**
     * Carries a WebApplicationException so its status and entity can be rethrown or rewrapped.
     */
    public static class PaymentFailedException extends Exception
    {
        private static final long serialVersionUID = -8791809185945385715L;
        public PaymentFailedException(WebApplicationException e) {super(e);}
        @Override public WebApplicationException getCause() {return (WebApplicationException) super.getCause();}
        public WebApplicationException getWebApplicationException()
        {
            // Builds a new reply with the same status whose body is a PaymentErrorResponse made
            // from the original entity's string form.
            return new WebApplicationException(Response.status(getCause().getResponse().getStatus()).entity(new RegClubPostResource.PaymentErrorResponse(getCause().getResponse().getEntity().toString())).build());
        }
    }

    /**
     * Standby teams are left pending; each other team is approved and manifested only if its
     * form's approval strategy approves it.
     */
    private void handleTeams(Map<TeamSubPostWrapper, TeamRegistrationSession> teamMemory)
    {
        for(Map.Entry<TeamSubPostWrapper, TeamRegistrationSession> e : teamMemory.entrySet())
        {
            TeamSubPostWrapper tspw = e.getKey();
            TeamRegistrationSession s = e.getValue();
            
            if(!tspw.isStandby())
            {
                boolean shouldApprove = tspw.getParent().getForm().getTeamApprovalStrategy().getEnum().shouldApproveTeam(tspw);
                if(shouldApprove)
                {
                    tspw.setStatus(Revision.Status.APPROVED);
                    tspw.manifest();
                }
            }
        }
    }

    /**
     * The category is full when a positive limit, minus teams already approved earlier in this
     * request, is at or below the stored count. With limit 10, 8 approved and 2 extra, 10 - 2 = 8
     * <= 8 means full. Extra teams count only under the Approved strategy.
     */
    private boolean isTeamLimitReached(RegClubForm<?> form, Category category, int extraApprovedTeams)
    {
        LocalCategory lc = category.getLocal(form.getSubCup(), form.getEdition());
        
        RegClubForm.TeamCountStrategy strat = form.getTeamCountStrategy().getEnum();
        boolean approved = strat == RegClubForm.TeamCountStrategy.Approved;
        if(!approved)
            extraApprovedTeams = 0;
        
        int limit = lc.getTeamLimit();
        return limit > 0 && limit - extraApprovedTeams <= form.getTeamCount(category, approved);
    }

    private TeamSubPostWrapper createTeam(
        Registration registration,
        ProgressListener pl,
        RegClubForm<?> form,
        RegClubPostWrapper rcpw,
        Map<Integer, TeamType> teamTypeIds,
        CountMap<Category> extraApprovedTeams,
        boolean hasTeamTypes,
        Registration.RegistrationTeam team,
        TeamRegistrationSession session)
    {
        pl.begin("Save a team", "", 1);

        Category category = EntityFactory.get(team.getCategoryId(), CategoryImpl.class);
        boolean teamTypeFull = false;
        // Evaluated before this team is stored, using the approvals counted for earlier teams in
        // the request.
        boolean full = isTeamLimitReached(form, category, extraApprovedTeams.get(category));
        boolean autoStandby = form.getStandbyStrategy().getEnum() == RegClubForm.StandbyStrategy.Automatic;

        TeamSubPostWrapper tspw = form.getTeamSubForm().createPost();
        tspw.setParent(rcpw);
        tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
        // A given name is combined with the club name by suggestTeamName; a suffix is computed
        // when setTeamName returns true or when no name was given, and skipped when it returns
        // false.
        if(!StringUtils.isBlank(team.name))
        {
            team.name = TeamUtils.suggestTeamName(registration.clubName, team.name);

            boolean suffixed = !tspw.setTeamName(team.name);
            if(!suffixed)
                RegClubTeamsWrapper.calcAndSetSuffix(tspw);
        }
        else
            RegClubTeamsWrapper.calcAndSetSuffix(tspw);
        
        if(hasTeamTypes)
        {
            // The id was checked in validate_simple, so the lookup finds a team type whenever
            // hasTeamTypes holds.
            TeamType teamType = teamTypeIds.get(team.getTeamTypeId());
            teamTypeFull = teamType.isFullyBooked(form);
            tspw.setTeamType(teamType);
            
            // Person count and lodging are recorded only for auto-booking team types, and lodging
            // only while the type is not fully booked.
            if(teamType.shouldAutoBook())
            {
                tspw.setPersonCount(team.personCount);
                
                if(!teamTypeFull)
                {
                    // Book the primary lodging alternative if it has room //
                    LodgingAlternative la = teamType.getPrimaryLodgingAlternative();
                    // When a primary alternative exists it is the only one tried, and nothing is
                    // booked if it lacks room; client-chosen alternatives are used only without a
                    // primary one.
                    if(la != null)
                    {
                        if(la.available(team.personCount))
                        {
                            LodgingSubPostWrapper lspw = tspw.addLodging(la, null);
                            lspw.setPersons(team.personCount);
                            lspw.setStatus(Revision.Status.PENDING);
                        }
                    }
                    else
                    {
                        // One random group id ties together every alternative booked for this
                        // team.
                        String bookingGroupId = UUID.randomUUID().toString();

                        if(team.alternatives != null)
                        {
                            // Book each available alternative in a shared booking group //
                            for(RegistrationController.RegExternalTeamTypeAlternative _alt : team.alternatives)
                            {
                                LodgingAlternative alt = EntityFactory.get(_alt.id, LodgingAlternativeImpl.class);
                                if(alt.available(team.personCount))
                                {
                                    LodgingSubPostWrapper lspw = tspw.addLodging(alt, bookingGroupId);
                                    lspw.setPersons(team.personCount);
                                    lspw.setStatus(Revision.Status.PENDING);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // In single-team mode the registration contact becomes the team leader and any team.leader
        // is ignored.
        if(tspw.getForm().singleTeamMode().isTrue())
        {
            TeamTeamleaderSubPostWrapper ttspw = tspw.addTeamleader(registration.name);
            ttspw.setEmail(registration.email);
            ttspw.setPhone(registration.phone);
            ttspw.setStatus(Revision.Status.PENDING);
        }
        else
        {
            if(team.leader != null)
            {
                team.leader.email = Util.normalizeEmail(StringUtils.defaultString(team.leader.email));

                TeamTeamleaderSubPostWrapper ttspw = tspw.addTeamleader(team.leader.name);
                ttspw.setEmail(team.leader.email);
                ttspw.setPhone(team.leader.phone);
                ttspw.setStatus(Revision.Status.PENDING);
            }
        }
        
        if(team.players != null)
        {
            for(Registration.RegistrationTeamPlayer rtp : team.players)
            {
                // A blank player name is stored as "Unnamed" so each player still gets a post.
                if(StringUtils.isBlank(rtp.name))
                    rtp.name = "Unnamed";
                
                TeamPlayerSubPostWrapper tpspw = tspw.addPlayer(rtp.name);
                tpspw.setBirthDate(rtp.birthDate);
                tpspw.setShirtNr(rtp.shirtNr);
            }
        }

        if(team.products != null)
            for(Map.Entry<String,Map<String,String>> e : team.products.entrySet())
            {
                String _productId = e.getKey();
                int productId = Util.toInt(_productId);
                Map<String,String> bookings = e.getValue();
                for(Map.Entry<String,String> variantEntry : bookings.entrySet())
                {
                    String _variantId = variantEntry.getKey();
                    String _count = variantEntry.getValue();

                    int variantId = Util.toInt(_variantId);
                    int count = Util.toInt(_count);

                    // Only entries where product id, variant id and count are all positive become
                    // shopping lines, so zero counts are dropped.
                    if(productId > 0 && variantId > 0 && count > 0)
                    {
                        ShopProductVariantImpl variant = EntityFactory.get(variantId, ShopProductVariantImpl.class);
                        ShoppingSubPostWrapper sspw = tspw.addShopping(variant);
                        sspw.setQuantity(count);
                        sspw.setStatus(Revision.Status.PENDING);
                    }
                }
            }
        
        // Every new team starts pending; approval happens later in handleTeams.
        tspw.setStatus(Revision.Status.PENDING);

        // A full category, a fully booked team type or the Application_ToStandby tag sends the
        // team to the standby list, but only under the Automatic standby strategy.
        if(full || teamTypeFull || form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.Application_ToStandby))
        {
            if(autoStandby)
                new StandbyList(tspw).addTeam(tspw);
        }
        else
        {
            // Counting the approval here lets isTeamLimitReached treat this team as approved for
            // later teams in the same request.
            boolean shouldApprove = form.getTeamApprovalStrategy().getEnum().shouldApproveTeam(tspw);
            if(shouldApprove)
                extraApprovedTeams.increase(category);
        }        
        pl.work(1);
        pl.end(null);
        
        return tspw;
    }
    
    /**
     * Builds the club post: contact data, consent logs, referral, coupon, association claims,
     * address, language, question answers and shirt color, then manifests it as pending.
     */
    private RegClubPostWrapper createRegClubPost(Registration registration, ProgressListener pl,
        RegClubForm<?> form,
        Edition edition,
        Cup cup)
    {
        Tournament tournament = form.getTournament();

        pl.begin("Create reg club", "", 1);
        RegClubPostWrapper rcpw = form.createPost();
        rcpw.setName(registration.clubName);
        rcpw.setContactName(registration.name);
        rcpw.setContactEmail(registration.email);
        rcpw.setContactPhone(registration.phone);
        
        boolean isAdmin = wr.isAdmin();
        User user = common.context.Context.getContext().getUser();
        
        // Admin registrations also log that consent was delegated, with the text and time the
        // client sent.
        if(isAdmin)
            Consents.build(Consent.ConsentType.AdminRegistration, Consent.ConsentAction.Delegate, registration.consentDelegation.text)
                .consentAt(registration.consentDelegation.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost())
                .log();

        // The club consent covers the contact fields plus each registration question that needs
        // consent, named QuestionAnswer_ followed by the question id.
        List<Object> regfields = new ArrayList();
        regfields.add(RegClubFormImpl.RegClubFields.ContactName);
        regfields.add(RegClubFormImpl.RegClubFields.ContactEmail);
        regfields.add(RegClubFormImpl.RegClubFields.ContactPhone);
        for(RegistrationQuestion rq : RegistrationQuestionImpl.getQuestions(form.getEdition(), form.getSubCup()))
            if(rq.needsConsent())
                regfields.add(RegClubFormImpl.RegClubFields.QuestionAnswer_.name() + rq.getId());

        Consents.build(Consent.ConsentType.ClubRegistration, Consent.ConsentAction.Accept, registration.consent.text)
            .consentAt(registration.consent.timestamp)
            .user(isAdmin, user, cup)
            .post(rcpw.getPost(), regfields)
            .log();
        
        // Leader consents are logged only when at least one team has a leader: once as a
        // delegation and once as acceptance of the name, email and phone fields.
        boolean hasLeaders = false;
        for(Registration.RegistrationTeam team : registration.teams)
            if(team.leader != null)
                hasLeaders = true;

        if(hasLeaders)
        {
            Consents.build(Consent.ConsentType.LeaderRegistratorConsent, Consent.ConsentAction.Delegate, registration.leaderConsent.text)
                .consentAt(registration.leaderConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost())
                .log();

            Consents.build(Consent.ConsentType.LeaderRegistratorConsent, Consent.ConsentAction.Accept, registration.leaderConsent.text)
                .consentAt(registration.leaderConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost(),
                    TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Name,
                    TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Email,
                    TeamTeamleaderSubPostWrapper.TeamTeamleaderFields.Phone)
                .log();
        }
        
        // Player consents are logged only when some team has players: registration and public
        // consent, each as a delegation and as acceptance or consent of the player name field.
        boolean hasPlayers = false;
        for(Registration.RegistrationTeam team : registration.teams)
            if(team.players != null)
                if(team.players.size() > 0)
                    hasPlayers = true;
        
        if(hasPlayers)
        {
            Consents.build(Consent.ConsentType.PlayerRegistration, Consent.ConsentAction.Delegate, registration.playerConsent.text)
                .consentAt(registration.playerConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost())
                .log();

            Consents.build(Consent.ConsentType.PlayerRegistration, Consent.ConsentAction.Accept, registration.playerConsent.text)
                .consentAt(registration.playerConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost(),
                    TeamPlayerSubPostWrapper.TeamPlayerFields.Name)
                .log();

            Consents.build(Consent.ConsentType.PlayerPublicConsent, Consent.ConsentAction.Delegate, registration.playerConsent.text)
                .consentAt(registration.playerConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost())
                .log();

            Consents.build(Consent.ConsentType.PlayerPublicConsent, Consent.ConsentAction.Consent, registration.playerConsent.text)
                .consentAt(registration.playerConsent.timestamp)
                .user(isAdmin, user, cup)
                .post(rcpw.getPost(),
                    TeamPlayerSubPostWrapper.TeamPlayerFields.Name)
                .log();
        }
        
        if(cup.uses(Cup.Modules.referral) && !StringUtils.isBlank(registration.referralKey))
        {
            Referral.setReferrer(rcpw, registration.referralKey);
        }
        if(!StringUtils.isBlank(registration.couponCode))
        {
            // validate_simple already required the code to be a form coupon or a valid invoice
            // coupon. A form coupon wins; an invoice coupon also allows bank payment.
            if(Coupons.exists(form, registration.couponCode))
                Coupons.setCouponCode(rcpw, registration.couponCode);
            
            else if(PaymentSettingsImpl.isValidInvoiceCoupon(edition, registration.couponCode))
            {
                Coupons.setCouponCode(rcpw, registration.couponCode);
                rcpw.setMayPayByBank(true);
            }
        }

        if(wr.isAdmin())
            rcpw.setRegisteredByAdmin(true);

        // The nation id was checked to resolve in validate_simple, so nation.getId() below has a
        // value.
        Nation nation = EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class);
        // Association flags are stored only when the cup uses the association register; the claim
        // is confirmed when the register has an entry for this tournament, nation and club name.
        if(cup.uses(Cup.Modules.associationRegister))
        {
            if(registration.claimsAssociation)
            {
                rcpw.setClaimsAssociation(true);

                CommonAssociationRegister.CommonAssociationEntry entry = CommonAssociationRegister.find(tournament, nation, registration.clubName);
                if(entry != null)
                    rcpw.setIsConfirmedAssociation(true);

                if(registration.claimsNewAssociation)
                    rcpw.setClaimsNewAssociation(true);
                
                if(registration.claimsComboAssociation)
                    rcpw.setClaimsComboAssociation(true);
            }
            if(registration.claimsRecreational)
            {
                rcpw.setClaimsRecreational(true);
            }
        }

        rcpw.setStreet(registration.street);
        rcpw.setPostal(registration.postal);
        rcpw.setCity(registration.city);
        rcpw.setNationId(nation.getId());
        // Language is derived from the nation, the cup and the request language, and it is later
        // used for the confirmation mail.
        rcpw.setLanguage(nation.getUsableLanguage(cup, wr.getLanguage()));

        for(RegistrationQuestion q : form.getQuestions())
        {
            // Unanswered questions are skipped; each answer is cast according to its question
            // type, and question types outside these four are ignored.
            Object v = registration.questions.get(q.getId());
            if(v == null)
                continue;
            
            if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.yesno)
                rcpw.setQuestionAnswer(q, (boolean)v);
            else if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.number)
                rcpw.setQuestionAnswer(q, ((Number)v).intValue());
            else if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.text)
                rcpw.setQuestionAnswer(q, (String)v);
            else if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.choice)
                rcpw.setQuestionAnswer(q, (String)v);
        }
        
        rcpw.setStatus(Revision.Status.PENDING);
        // An id that does not resolve, for example when the form has no shirt color part, falls
        // back to the standard color.
        Color color = EntityFactory.get(registration.shirtColorId, ColorImpl.class);
        if(color == null)
            color = ColorImpl.getStandardColor();
        rcpw.setColor1(color);
        
        RegistrationClub regClub = (RegistrationClub) rcpw.manifest();
        pl.work(1);
        pl.end(null);
        
        return rcpw;
    }
    
    /**
     * createUser returns the user for this email, which is used even when it already existed. A
     * password is generated and set only when that user has not yet received one, so s.password
     * otherwise stays null.
     */
    private void createUser(Registration registration, ProgressListener pl, RegistrationSession s)
    {
        pl.begin("Create user", "", 1);

        // Create user
        {
            s.createdUser = false;
            s.user = UserCupManager.me().createUser(registration.email);
            s.password = null;
            if(!UserCupManager.me().getUserHasReceivedPassword(s.user))
            {
                s.password = Util.generatePassword();
                UserCupManager.me().setUserPassword(s.user, s.password);
            }
        }
        
        pl.work(1);
        pl.end(null);
    }
    /**
     * Checks run in this order: data present, email confirmation, required contact fields and
     * nation, shirt color, coupon, required answers, teams present, then each team's category,
     * team type and person count. The first failure becomes a 400.
     */
    private void validate_simple(Registration registration, RegClubForm<?> form) throws RegistrationValidationException
    {
        if(registration == null)
            throw new RegistrationValidationException("Server did not receive any data");

        boolean emailExists = UserImpl.getUser(registration.email) != null;
        boolean emailConfirmed = StringUtils.equals(registration.email, registration.email2);
        if(!emailExists && !emailConfirmed)
            throw new RegistrationValidationException("Email addresses not entered correctly");

        if(
            // Club info //
            !StringUtils.isBlank(registration.email) &&
            !StringUtils.isBlank(registration.clubName) &&
            
            // Leader //
            !StringUtils.isBlank(registration.name) &&
            !StringUtils.isBlank(registration.phone) &&
            
            StringUtils.isBlank(registration.street) == false &&
            StringUtils.isBlank(registration.postal) == false &&
            StringUtils.isBlank(registration.city) == false &&
            
            EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class) != null
        )
        {
            // Shirt color //
            if(form.getFormParts().contains(StandardForm.FormParts.ShirtColorPart))
            {
                Color color = EntityFactory.get(registration.shirtColorId, ColorImpl.class);
                if(color == null)
                    throw new RegistrationValidationException("No shirt color selected");
            }

            // A coupon is accepted if it is either a valid invoice coupon for the edition or a
            // coupon of this form.
            if(!StringUtils.isBlank(registration.couponCode) && 
               !PaymentSettingsImpl.isValidInvoiceCoupon(form.getEdition(), registration.couponCode) && 
               !Coupons.exists(form, registration.couponCode))
            {
                throw new RegistrationValidationException("Discount code does not exist");
            }

            for(RegistrationQuestion q : form.getQuestions())
            {
                if(q.isRequired())
                {
                    // Only presence and runtime type are checked; choice questions are only
                    // checked for presence.
                    Object answer = registration.questions.get(q.getId());
                    
                    if(answer == null)
                        throw new RegistrationValidationException("You must answer '" + q.getQuestion(wr.getLanguage()) +"'");
                    
                    if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.text && !(answer instanceof String))
                        throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) +"' must be text");

                    if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.number && !(answer instanceof Number))
                        throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) +"' must be numeric");

                    if(q.getQuestionType() == RegistrationQuestion.RegistrationQuestionType.yesno && !(answer instanceof Boolean))
                        throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) +"' must be yes/no");
                }
            }

            if(registration.teams.isEmpty())
                throw new RegistrationValidationException("You have no teams");

            // These are the same registration categories validate_standbyTeams later reads, so a
            // team passing here is found there.
            List<LocalCategory> categories = TournamentImpl.get(form.getEdition(), form.getSubCup()).getRegistrationCategories();
            List<Integer> categoryIds = new ArrayList();
            for(Category cat : categories)
                categoryIds.add(cat.getId());
            
            Collection<TeamType> teamTypes = TeamTypeImpl.getAll(form.getEdition());
            Map<Integer, TeamType> teamTypeIds = new HashMap();
            for(TeamType tt : teamTypes)
                teamTypeIds.put(tt.getId(), tt);
            // When the edition defines team types, every team must name a valid one that includes
            // its category; without team types the team type id is ignored.
            boolean hasTeamTypes = !teamTypes.isEmpty();
            
            for(Registration.RegistrationTeam team : registration.teams)
            {
                if(!categoryIds.contains(team.getCategoryId()))
                    throw new RegistrationValidationException("Invalid category");
                
                if(hasTeamTypes)
                {
                    TeamType tt = teamTypeIds.get(team.getTeamTypeId());
                    if(tt != null)
                    {
                        boolean containsCategory = false;
                        for(Category c : tt.getCategories())
                            if(team.getCategoryId() == c.getId())
                            {
                                containsCategory = true;
                                break;
                            }
                        if(!containsCategory)
                            throw new RegistrationValidationException("Team type not valid for category");
                        
                        if(tt.shouldAutoBook())
                        {
                            if(team.personCount <= 0)
                                throw new RegistrationValidationException("You must have more than 0 persons");
                            
                            // Applies only to auto-booking team types, which book lodging for that
                            // many persons.
                            if(team.personCount > 50)
                                throw new RegistrationValidationException("More than 50 persons in a team is a bit much");
                        }
                    }
                    else throw new RegistrationValidationException("Invalid team type");
                }
            }
        }
        else throw new RegistrationValidationException("Some field is empty");
    }
}
