/*
 * Builds the economy views for one club registration: the card-payment setup of a form, a summary
 * banner of costs, payments and invoices, a tree of cost rows for display, the discounts that
 * apply, and the receipt PDF link. Most views start from a Receipt taken from the club's money
 * wrapper, optionally limited by the request's session guard. FormattedReceipt then groups that
 * receipt, and the grouped parts are read back as amounts, counts and paid sums. getEconomyTree
 * hands each top-level group to outputReceipt, which picks a section writer by the group's pivot
 * type; every writer adds rows of cells under its own titled child node. Instance methods read
 * edition, user, session guard and language from the WebRequest given at construction, while
 * getPaymentConfig and the banner's make are static and use only their arguments.
 */
package modules.web.tools;

import common.Coupons;
import common.Util;
import common.name.Name;
import common.session.SessionGuard;
import common.stripe.StripeMode;
import common.stripe.StripeUtils;
import common.task.TaskManager;
import common.tree.TreeNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.StringTextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.LodgingAlternativeExtra;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.PaymentSettings;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory;
import modules.regman.impl.economy.CouponDiscountFactory;
import modules.regman.impl.economy.FirstTeamsDiscountFactory;
import modules.regman.impl.economy.FormDiscountFactory;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.TeamTypeDiscountFactory;
import modules.regman.impl.forms.club.TeamCostSubFormImpl;
import modules.regman.impl.forms.team.LodgingExtraSubFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.util.GetReceiptTask;
import modules.regman.util.ReceiptTaskResult;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.economy.ClubMoneyWrapper;
import modules.regman.wrap.economy.TransportMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RegistrationController;
import modules.web.core.rest.RegResource;
import modules.web.core.rest.model.reg.ExternalRegClubPost;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.core.rest.reg.TeamLodgingsResource;

public class EconomyTool {

    public EconomyTool(WebRequest wr) {
        this.wr = wr;
    }

    /**
     * Request context set once by the constructor; every instance method that needs the edition,
     * cup, user, session guard or language reads it from here.
     */
    private WebRequest wr;



    /**
     * Three-level card-payment policy for one kind of cost. Each constant carries a label string,
     * built through common.T.T, that human() returns.
     */
    public enum CardOptions {
        NotAllowed(common.T.T("Ej kortbetalning")), Allowed(common.T.T("Frivillig kortbetalning")), Required(common.T.T("Kräver kortbetalning"));

        private String human;

        CardOptions(String human) {
            this.human = human;
        }

        public String human() {
            return human;
        }

        /**
         * Card payment is offered for Allowed and Required and refused only for NotAllowed.
         * Whether bank payment stays open is decided elsewhere, as in mayPayWithBank.
         */
        public boolean accepts() {
            return this == Allowed || this == Required;
        }
    }

    /**
     * Payment setup of a form, filled by getPaymentConfig. A new instance starts inactive,
     * requires card for no association types and allows card for every cost kind until the
     * edition's settings overwrite these values.
     */
    public static class PaymentConfig {
        public boolean active = false;
        public Category.AllowedAssociationTypes requireForAssociationTypes = Category.AllowedAssociationTypes.none;

        public CardOptions payAllAtOnce = CardOptions.Allowed;

        public CardOptions payRegistrationCosts = CardOptions.Allowed;
        public CardOptions payOtherCosts = CardOptions.Allowed;

        public CardOptions payInternationalRegistrationCosts = CardOptions.Allowed;
        public CardOptions payInternationalOtherCosts = CardOptions.Allowed;

        public CardOptions payDownPayment = CardOptions.Allowed;

        /**
         * Set only when online payments are active, and then only from whether the cup uses the
         * invoices module.
         */
        public boolean usesInvoices;

        public String stripePublishableKey;

        /**
         * Due dates in epoch milliseconds, taken from Date.getTime() on the computed due date.
         */
        public long lastPaymentDateOther;
        public long lastPaymentDateRegistration;
    }

    public PaymentSettings getPaymentSettings() {
        Edition ed = wr.getEdition();
        return PaymentSettingsImpl.byEdition(ed);
    }

    /**
     * costType must exactly match a constant name of RegClubPostResource.CostType, because valueOf
     * throws IllegalArgumentException for any other string.
     */
    public boolean mayPayByCard(RegClubPostWrapper rcpw, String costType) {
        Edition ed = wr.getEdition();
        Cup cup = ed.getCup();
        return PaymentSettingsImpl.mayPayByCard(rcpw, cup, ed, RegClubPostResource.CostType.valueOf(costType));
    }

    /**
     * Produces an active configuration only when the cup uses the onlinePayments module. Otherwise
     * the result stays inactive with default card options, and only the two due dates are filled.
     */
    public static PaymentConfig getPaymentConfig(RegClubForm form) {
        Cup cup = form.getEdition().getCup();
            if (cup.uses(Cup.Modules.onlinePayments)) {
                OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byOrganizer(cup.getOrganizer(), StripeMode.getStripeMode(form));
                PaymentSettings psettings = PaymentSettingsImpl.byEdition(form.getEdition());
                // With online payments switched on, both the organizer's Stripe settings for the
                // form's Stripe mode and the edition's payment settings must exist. If either
                // lookup returns null, this throws instead of falling back to an inactive
                // configuration.
                if (settings == null || psettings == null) {
                    throw new RuntimeException("No CupStripeSettings/PaymentSettings in cup " + cup.getAlphaName());
                }
                PaymentConfig paymentConfig = new PaymentConfig();
                paymentConfig.active = true;
                paymentConfig.stripePublishableKey = StripeUtils.getPublishableKey(settings.getStripeMode(), settings.getStripeOwner());

                // The null argument asks the form for its due days and due date without a
                // reference time. The per-club banner passes each receipt's last-change time here
                // instead.
                paymentConfig.lastPaymentDateRegistration = Util.calculateDueDate(form.getDueDays_registrationFee(null).getInt(), form.getDueDate_registrationFee(null).getDate()).calculateDueDate().getTime();
                paymentConfig.lastPaymentDateOther = Util.calculateDueDate(form.getDueDays_other(null).getInt(), form.getDueDate_other(null).getDate()).calculateDueDate().getTime();


                paymentConfig.payRegistrationCosts = psettings.getPayRegistrationCostsOptions();
                paymentConfig.payOtherCosts = psettings.getPayOtherCostsOptions();
                // Without separate international settings, foreign clubs get the same options as
                // domestic ones. For example, domestic registration costs marked Required are also
                // Required for international registration costs.
                if(psettings.hasInternationalSettings()) {
                    paymentConfig.payInternationalRegistrationCosts = psettings.getPayInternationalRegistrationCostsOptions();
                    paymentConfig.payInternationalOtherCosts = psettings.getPayInternationalOtherCostsOptions();
                }
                else {
                    paymentConfig.payInternationalRegistrationCosts=paymentConfig.payRegistrationCosts;
                    paymentConfig.payInternationalOtherCosts=paymentConfig.payOtherCosts;
                }
                // payDownPayment is not set here and keeps its default Allowed.
                paymentConfig.payAllAtOnce = psettings.getPayAllAtOnceOptions();
                paymentConfig.requireForAssociationTypes = psettings.getRequireForAssociationTypes();
                paymentConfig.usesInvoices = cup.uses(Cup.Modules.invoices);
                return paymentConfig;
            }


        // Fallback for cups without online payments: active stays false and the card options keep
        // their field defaults. The due dates are computed exactly as in the active branch.
        PaymentConfig paymentConfig = new PaymentConfig();
        paymentConfig.active = false;
        paymentConfig.lastPaymentDateRegistration = Util.calculateDueDate(form.getDueDays_registrationFee(null).getInt(), form.getDueDate_registrationFee(null).getDate()).calculateDueDate().getTime();
        paymentConfig.lastPaymentDateOther = Util.calculateDueDate(form.getDueDays_other(null).getInt(), form.getDueDate_other(null).getDate()).calculateDueDate().getTime();
        return paymentConfig;
    }

    /**
     * View for team-economy jangular module.
     */
    public static class ExternalTeamAccountEconomyBanner {
        /**
         * Only these two fields are public. The others are package-private and are filled only by
         * make.
         */
        public boolean isTeamleader;
        public boolean usesInvoices;
        ExternalRegClubPost.ExternalCurrency currency;
        double totalCosts;
        double registrationCosts;
        double otherCosts;
        double totalPayed;
        double registrationPayed;
        double otherPayed;
        double uncategorizedPayed;
        /**
         * Payments not yet attributed to a cost. Its value depends on whether the cup uses
         * invoices; see make.
         */
        double restToCategorize;
        boolean hasUnpaidCosts;
        int nrOfUnpaidInvoices;
        double invoiceCostsLeftToPay;
        double costsLeftToInvoice;
        /**
         * 0 means no unpaid invoice was found. It starts at 0 and is read back as 0 by the
         * earliest-date loop.
         */
        Long firstInvoiceDueDate;
        String firstInvoiceReference;
        /**
         * Comma-separated ids of the rendered invoices, such as "12,15", or an empty string when
         * there are no invoices.
         */
        String invoiceIds;
        String account;
        String bic;
        String iban;
        String accountType;
        long registrationPaymentDueDate;
        long otherPaymentDueDate;
        CardOptions payRegistrationCostsWithCard;
        CardOptions payOtherCostsWithCard;
        List<TeamLodgingsResource.ExternalInvoice> invoices;

        public ExternalTeamAccountEconomyBanner() {
            invoices = new ArrayList<>();
        }

        /**
         * Fills the banner in a fixed order: cost split, payment rests, invoices, bank details,
         * due dates and card options. It uses two receipts: the team costs seen through the
         * session guard give the split amounts, and the unguarded team costs give the money rest
         * and the invoice rest.
         */
        public static ExternalTeamAccountEconomyBanner make(RegClubPostWrapper rcpw, SessionGuard sessionGuard) {
            ExternalTeamAccountEconomyBanner s = new ExternalTeamAccountEconomyBanner();

            Receipt receipt = rcpw.getMoneyWrapper().getTeamCosts(sessionGuard);
            FormattedReceipt fr = receipt.getFormatted();
            // Grouping by Form lets the team registration part be picked out by its
            // TeamSubFormImpl child. That child is null when there are no registration fees, which
            // is why every later use of registrationFees checks for null.
            fr.groupBy(Form.class);
            FormattedReceipt registrationFees = fr.getChildByClass(TeamSubFormImpl.class);
            // The other costs come from a second getFormatted() call with the TeamSubFormImpl part
            // removed. Unlike registrationFees, otherFees is used below without a null check.
            FormattedReceipt otherFees = receipt.getFormatted().remove(TeamSubFormImpl.class);
            Cup cup = rcpw.getForm().getEdition().getCup();
            s.isTeamleader = sessionGuard.isTeamleader(rcpw);
            s.usesInvoices  = cup.uses(Cup.Modules.invoices);
            s.currency = new ExternalRegClubPost.ExternalCurrency(rcpw.getJavaCurrency());
            s.totalCosts = receipt.amount();
            s.registrationCosts = registrationFees == null ? 0 : registrationFees.getReceipt().amount();
            s.otherCosts = otherFees.getReceipt().amount();
            s.registrationPayed = registrationFees == null ? 0 : registrationFees.getReceipt().payed();
            s.otherPayed = otherFees.getReceipt().payed();
            // Payment rest of the money wrapper plus the money rest of the full, unguarded
            // receipt. For example, 100 unallocated plus 50 receipt rest gives uncategorizedPayed
            // 150.
            double rest = rcpw.getMoneyWrapper().getPaymentRest();
            Receipt fullreceipt = rcpw.getMoneyWrapper().getTeamCosts();
            rest += fullreceipt.getMoneyRest();
            s.uncategorizedPayed = rest;
            // With invoices, only the money wrapper's payment rest still needs categorizing.
            // Without invoices, the receipt's money rest is added to it, as in uncategorizedPayed.
            if(rcpw.getForm().getEdition().getCup().uses(Cup.Modules.invoices)) {
                s.restToCategorize = rcpw.getMoneyWrapper().getPaymentRest();
            }
            else {
                s.restToCategorize = rest;
            }
            s.hasUnpaidCosts = rcpw.getMoneyWrapper().getTeamCosts().hasUnpaidCosts();
            // totalPayed adds only the payment rest to the categorized payments, not the receipt's
            // money rest that uncategorizedPayed also includes.
            s.totalPayed = s.registrationPayed + s.otherPayed + rcpw.getMoneyWrapper().getPaymentRest();
            // Cancelled invoices are left out, so they count neither toward unpaid invoices nor
            // toward the amount left to pay.
            List<Invoice> invoices = InvoiceImpl.byRootPostWithoutCancelled(rcpw);
            s.nrOfUnpaidInvoices = 0;
            s.firstInvoiceDueDate = 0l;
            s.invoiceCostsLeftToPay = 0;
            s.firstInvoiceReference = "none";
            s.invoiceIds = "";
            // For each invoice the loop appends its id, tracks the unpaid invoice with the
            // earliest due date and its reference, and adds toPay minus payed. A fully paid
            // invoice therefore adds its difference, normally 0.
            for (Invoice i : invoices) {
                s.invoiceIds += "," + i.getRenderedInvoice().getId();
                if (!i.isPayed()) {
                    s.nrOfUnpaidInvoices++;
                    long dueDate = i.getDueDate().getTime();
                    // The 0 sentinel makes the first unpaid invoice always win. After that, only a
                    // strictly earlier due date replaces it, so on a tie the earlier invoice in
                    // the list keeps its reference.
                    if (dueDate < s.firstInvoiceDueDate || s.firstInvoiceDueDate.longValue() == 0L) {
                        s.firstInvoiceDueDate = dueDate;
                        s.firstInvoiceReference = i.getReference();
                    }
                }
                s.invoiceCostsLeftToPay += i.getToPay() - i.getPayed();
                s.invoices.add(new TeamLodgingsResource.ExternalInvoice(i));
            }
            // Each id was added with a leading comma, so the first character is cut. For example,
            // ",12,15" becomes "12,15".
            if (!s.invoiceIds.isEmpty()) {
                s.invoiceIds = s.invoiceIds.substring(1);
            }

            CupInvoiceSettings cis = CupInvoiceSettingsImpl.byCup(cup);
            if (cis != null) {
                // Bankgiro is preferred, with postgiro as the fallback. accountType is "BG" when a
                // bankgiro number is present and "PG" when it is null or empty.
                s.account = Util.coalesce(cis.getOrgBankgiro(), cis.getOrgPostgiro());
                s.accountType = Util.isNullOrEmpty(cis.getOrgBankgiro()) ? "PG" : "BG";
                s.iban = cis.getOrgIBAN();
                s.bic = cis.getOrgBIC();
            }
            Invoice.InvoiceRest invoiceRest = fullreceipt.getInvoiceRest();
            // Costs not yet invoiced minus costs invoiced in excess. For example, 500 not invoiced
            // and 100 over-invoiced gives 400.
            s.costsLeftToInvoice = invoiceRest.notInvoicedCosts - invoiceRest.excessInvoicedCosts;

            // Each cost part's last-change time is the reference for its own due date. When a
            // receipt reports no change time, the current time is used.
            Date regLastChanged = registrationFees == null ? null : registrationFees.getReceipt().getLastChangedTime();
            if (regLastChanged == null) {
                regLastChanged = new Date();
            }
            Date otherLastChanged = otherFees.getReceipt().getLastChangedTime();
            if (otherLastChanged == null) {
                otherLastChanged = new Date();
            }
            // A due date is computed only when the form has one set for that reference time.
            // Otherwise 0 is stored, the same value used for no invoice due date.
            if (rcpw.getForm().hasSetRegistrationFeeDueDate(regLastChanged)) {
                Util.DueDate registrationFeeDueDate = Util.calculateDueDate(regLastChanged, rcpw.getForm().getDueDays_registrationFee(regLastChanged).getInt(), rcpw.getForm().getDueDate_registrationFee(regLastChanged).getDate());
                s.registrationPaymentDueDate = registrationFeeDueDate.calculateDueDate().getTime();
            } else {
                s.registrationPaymentDueDate = 0L;
            }
            if (rcpw.getForm().hasSetOtherFeeDueDate(otherLastChanged)) {
                Util.DueDate otherFeeDueDate = Util.calculateDueDate(otherLastChanged, rcpw.getForm().getDueDays_other(otherLastChanged).getInt(), rcpw.getForm().getDueDate_other(otherLastChanged).getDate());
                s.otherPaymentDueDate = otherFeeDueDate.calculateDueDate().getTime();
            } else {
                s.otherPaymentDueDate = 0L;
            }
            PaymentSettings paymentSettings = PaymentSettingsImpl.byEdition(rcpw.getForm().getEdition());
            // Card payment is refused for both cost kinds when the edition has no payment settings
            // or the cup does not use online payments.
            if (paymentSettings == null || ! cup.uses(Cup.Modules.onlinePayments)) {
                s.payRegistrationCostsWithCard = CardOptions.NotAllowed;
                s.payOtherCostsWithCard = CardOptions.NotAllowed;
            } else {
                // The international options apply only when the club's nation differs from the
                // cup's nation and the settings define international options. Otherwise the
                // domestic options are used.
                if(!Util.equals(cup.getNation(),rcpw.getNation())&&paymentSettings.hasInternationalSettings()) {
                    s.payRegistrationCostsWithCard = paymentSettings.getPayInternationalRegistrationCostsOptions();
                    s.payOtherCostsWithCard = paymentSettings.getPayInternationalOtherCostsOptions();
                }
                else {
                    s.payRegistrationCostsWithCard = paymentSettings.getPayRegistrationCostsOptions();
                    s.payOtherCostsWithCard = paymentSettings.getPayOtherCostsOptions();
                }

                // When the club may pay by bank, Required is relaxed to Allowed, so card remains
                // possible but no longer mandatory.
                if (rcpw.mayPayByBank()) {
                    if (s.payRegistrationCostsWithCard == CardOptions.Required) {
                        s.payRegistrationCostsWithCard = CardOptions.Allowed;
                    }
                    if (s.payOtherCostsWithCard == CardOptions.Required) {
                        s.payOtherCostsWithCard = CardOptions.Allowed;
                    }
                }
            }
            return s;
        }

        /**
         * Bank payment is possible if other costs exist and do not require card, or if
         * registration costs do not require card. For example, registration Required with other
         * costs 0 gives false, while registration Allowed gives true whatever the other costs are.
         */
        public boolean mayPayWithBank() {
            return (payOtherCostsWithCard != CardOptions.Required && otherCosts > 0) || (payRegistrationCostsWithCard != CardOptions.Required);
        }

    }

    public ExternalTeamAccountEconomyBanner getEconomyBanner(RegClubPostWrapper rcpw) {
        return ExternalTeamAccountEconomyBanner.make(rcpw, wr.getSessionGuard());
    }

    /**
     * Looks up the money entity of the post through MoneyImpl.getPostMoney, keyed by the post and
     * its ancestor id, and casts the result to Money.
     */
    public Money getMoney(Post post) {
        return (Money) MoneyImpl.getPostMoney.getEntity(post, post.getAncestorId());
    }

    /**
     * Chooses where the payment list comes from by who is asking. The contact person and cup
     * admins get the money wrapper's payments; everyone else gets the payments of the
     * session-guarded receipt.
     */
    public List<Payment> getPayments(RegClubPostWrapper rcpw, boolean useSession) {
        Receipt r = new ClubMoneyWrapper(rcpw).getTeamCosts(wr.getSessionGuard());
        boolean relyOnReceiptPayments = false;
        boolean isOwner = false;
        if (wr.getUser() != null) {
            // The user counts as owner if their email matches the club's current or previous
            // contact email, or if they are a cup admin holding the regman resource. With no
            // logged-in user, isOwner stays false.
            isOwner = Util.emailMatches(wr.getUser().getEmail(), rcpw.getContactEmail()) || Util.emailMatches(wr.getUser().getEmail(), rcpw.getOldContactEmail());
            CupAdmin ca = wr.getCup().getAdminInfo(wr.getUser());
            if (ca != null) {
                isOwner |= ca.hasResource(Cup.Resources.regman);
            }
        }
        if (isOwner) {
            relyOnReceiptPayments = false;
        } else {
            relyOnReceiptPayments = true;
        }
        // Only non-owners reach this branch, and they see only the payments attached to the
        // receipt they are allowed to view.
        if (relyOnReceiptPayments) {
            return r.getPayments();
        }
        return rcpw.getMoneyWrapper().getPayments();
    }

    /**
     * Includes cancelled invoices, unlike getActiveInvoices.
     */
    public List<Invoice> getInvoices(RegClubPostWrapper rcpw) {
        return InvoiceImpl.byRootPost(rcpw);
    }

    public List<Invoice> getActiveInvoices(RegClubPostWrapper rcpw) {
        return InvoiceImpl.byRootPostWithoutCancelled(rcpw);
    }

    /**
     * Uses the full receipt, without session filtering, and sums the paid amount from every
     * payment of the money wrapper.
     */
    public TreeNode getClubEconomy(RegClubPostWrapper rcpw) {
        return getClubEconomy(rcpw, false);
    }

    /**
     * With useSession, the receipt is limited by the session guard, and its own paid sum is used
     * only for team leaders. Everyone else gets the sum of the money wrapper's payments. Without
     * useSession, the full receipt and that payment sum are always used.
     */
    public TreeNode getClubEconomy(RegClubPostWrapper rcpw, boolean useSession) {
        if (useSession) {
            Receipt r = new ClubMoneyWrapper(rcpw).getTeamCosts(wr.getSessionGuard());
            boolean relyOnReceiptPayments = false;
            relyOnReceiptPayments = wr.getSessionGuard().isTeamleader(rcpw);
            return getEconomyTree(rcpw, r, relyOnReceiptPayments);
        } else {
            Receipt r = new ClubMoneyWrapper(rcpw).getTeamCosts();
            return getEconomyTree(rcpw, r, false);
        }
    }

    /**
     * Runs GetReceiptTask through TaskManager and checks the Discount part of the resulting
     * receipt. The answer is true as soon as one discount was produced by a CouponDiscountFactory.
     */
    public boolean hasCouponCodeDiscount(RegClubPostWrapper rcpw) {
        ReceiptTaskResult result = (ReceiptTaskResult) TaskManager.me()
                .run(new GetReceiptTask(rcpw));
        FormattedReceipt receipt = result.getReceipt();
        receipt.groupBy(Money.MoneyType.class);

        receipt = receipt.getChild(Money.MoneyType.Discount);

        List<Discount> discounts = null;
        // When the receipt has no Discount group, the discount list is empty and the method
        // returns false.
        if (receipt == null) {
            discounts = new ArrayList<Discount>();
        } else {
            discounts = Util.convertList(receipt.getReceipt().getMoneyLeaves());
        }

        Map<String, Long> found = new HashMap<String, Long>();
        for (Discount d : discounts) {
            if (d.getFactory() instanceof CouponDiscountFactory) {
                return true;
            }
        }
        return false;
    }

    /**
     * The classes given to groupBy are the grouping keys that outputReceipt and the section
     * writers later find as pivot objects: forms, lodging alternatives and extras, categories,
     * products, cost and player wrappers, transport directions and money types.
     */
    private TreeNode getEconomyTree(RegClubPostWrapper rcpw, Receipt r, boolean relyOnReceiptPayments) {
        FormattedReceipt fr = new FormattedReceipt(r);
        fr.groupBy(Form.class, LodgingAlternative.class, LodgingAlternativeExtra.class, Category.class, ShopProduct.class,
                TeamCostSubPostWrapper.class, TeamPlayerSubPostWrapper.class, TransportMoneyWrapper.TransportDirections.class, Money.MoneyType.class);
        TreeNode node = new TreeNode("Economy");
        for (FormattedReceipt fr2 : fr.getChildren()) {
            outputReceipt(rcpw, fr2, node);
        }
        // Paid comes either from the receipt itself or from the sum of all the money wrapper's
        // payments, as chosen by relyOnReceiptPayments.
        double paid = 0;
        if (relyOnReceiptPayments) {
            paid = r.payed();
        } else {
            for (Payment payment : rcpw.getMoneyWrapper().getPayments()) {
                paid += payment.amount();
            }
        }
        node.setAttribute("total", r.amount());
        node.setAttribute("payed", paid);
        // toPay keeps its sign, so an overpayment shows as a negative value, while
        // toPay_normalized is clamped at 0. For example, total 1000 and paid 1200 give toPay -200,
        // toPay_normalized 0 and allPayed true.
        double toPay = r.amount() - paid;
        node.setAttribute("toPay", toPay);
        if (toPay < 0) {
            toPay = 0;
        }
        node.setAttribute("toPay_normalized", toPay);
        node.setAttribute("partialPayed", paid > 0);
        node.setAttribute("allPayed", paid >= r.amount());

        // Discount, costs and deposit are each read from a fresh FormattedReceipt grouped only by
        // money type. An absent group is written as 0.
        FormattedReceipt frDiscount = new FormattedReceipt(r);
        frDiscount.groupBy(Money.MoneyType.class);
        frDiscount = frDiscount.getChildren(Money.MoneyType.Discount);
        if (frDiscount != null) {
            node.setAttribute("discount", frDiscount.getReceipt().amount());
        } else {
            node.setAttribute("discount", 0);
        }

        FormattedReceipt frMoney = new FormattedReceipt(r);
        frMoney.groupBy(Money.MoneyType.class);
        frMoney = frMoney.getChildren(Money.MoneyType.Money);
        if (frMoney == null) {
            node.setAttribute("costs", 0);
        } else {
            node.setAttribute("costs", frMoney.getReceipt().amount());
        }

        FormattedReceipt frDeposit = new FormattedReceipt(r);
        frDeposit.groupBy(Money.MoneyType.class);
        frDeposit = frDeposit.getChildren(Money.MoneyType.Deposit);
        if (frDeposit != null) {
            node.setAttribute("deposit", frDeposit.getReceipt().amount());
        } else {
            node.setAttribute("deposit", 0);
        }

        return node;
    }

    /**
     * Groups without a pivot object are only passed through: the method recurses into their
     * children. A group with a pivot goes to the section writer for its sub-form type, and pivots
     * of any other type add nothing to the tree.
     */
    private void outputReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        Object pivot = fr.getPivotObject();
        if (pivot == null) {
            for (FormattedReceipt fr2 : fr.getChildren()) {
                outputReceipt(rcpw, fr2, node);
            }
        } else {
            if (pivot instanceof TeamSubFormImpl) {
                outputTeamReceipt(rcpw, fr, node);
            }
            if (pivot instanceof LodgingSubFormImpl) {
                outputLodgingReceipt(rcpw, fr, node);
            }
            if (pivot instanceof LodgingExtraSubFormImpl) {
                outputLodgingExtraReceipt(rcpw, fr, node);
            }
            if (pivot instanceof ShoppingSubFormImpl) {
                outputProductsReceipt(rcpw, fr, node);
            }
            if (pivot instanceof TeamPlayerSubFormImpl) {
                outputOverageRequestReceipt(rcpw, fr, node);
            }
            if (pivot instanceof TeamCostSubFormImpl) {
                outputRegClubCostsReceipt(rcpw, fr, node);
            }
            if (pivot instanceof TeamArrivalSubFormImpl) {
                outputTeamArrivalReceipt(rcpw, fr, node);
            }
        }
    }

    /**
     * Writes one row per lodging group, with the cells name, unit price, count, discount, amount
     * and paid. The paid cell gets the class "paid" or "notpaid".
     */
    private void outputLodgingReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode lode = node.addChild("Lodging");
        lode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.LodgingTitle"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            Object pivot = fr2.getPivotObject();
            // frMoney is used below without a null check, so each lodging group is expected to
            // contain a Money part.
            FormattedReceipt frMoney = fr2.getChildren(Money.MoneyType.Money);
            TreeNode row = lode.addChild("Row");
            boolean isFixedPrice = false;
            // A pivot equal to the LodgingAlternative class object itself, rather than an
            // alternative, marks the deposit row. That row is never treated as fixed-price.
            if (pivot == LodgingAlternative.class) {
                row.addChild("Cell").setContent(Name.translate("Economy.Lodging.Deposit"));
            } else {
                LodgingAlternative alt = (LodgingAlternative) pivot;
                row.addChild("Cell").setContent(alt.getCompleteNameString());
                isFixedPrice = alt.hasFixedPrice();
                // The alternative's fixed price is switched off again when any team that is not
                // removed has a lodging of this alternative that carries its own fixed price.
                for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                    LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");
                    if (lspw != null && lspw.hasFixedPrice()) {
                        isFixedPrice = false;
                    }
                }
            }
            // A fixed-price row shows a fixed-price label instead of a unit price and "-" instead
            // of an amount. Otherwise the unit price is the single amount of the first money in
            // the group.
            if (isFixedPrice) {
                row.addChild("Cell").setContent(Name.translate("Economy.Lodging.FixedPrice"));
            } else {
                row.addChild("Cell").setContent(frMoney.getReceipt().getMoneys().get(0).singleAmount());
            }
            row.addChild("Cell").setContent(frMoney.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            // The discount cell stays an empty string when the group has no Discount part.
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = "" + r.amount();
            }
            row.addChild("Cell").setContent(content);
            if (isFixedPrice) {
                row.addChild("Cell").setContent(new StringTextImpl("-"));
            } else {
                row.addChild("Cell").setContent(fr2.getReceipt().amount());
            }
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * Same row layout as the lodging section. Each pivot is a LodgingAlternativeExtra, whose name
     * comes from its entity description, and the unit price is the single amount of the first
     * money in the group.
     */
    private void outputLodgingExtraReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode lode = node.addChild("LodgingExtra");
        lode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.LodgingExtraTitle"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            Object pivot = fr2.getPivotObject();
            FormattedReceipt frMoney = fr2.getChildren(Money.MoneyType.Money);
            TreeNode row = lode.addChild("Row");
            LodgingAlternativeExtra extra = (LodgingAlternativeExtra) pivot;
            row.addChild("Cell").setContent(new EntityDescriptionWrapper(extra).getText(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeExtraName));
            row.addChild("Cell").setContent(frMoney.getReceipt().getMoneys().get(0).singleAmount());
            row.addChild("Cell").setContent(frMoney.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = "" + r.amount();
            }
            row.addChild("Cell").setContent(content);
            row.addChild("Cell").setContent(fr2.getReceipt().amount());
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * Writes one row per transport direction, using the enum constant's name as the label. The
     * unit price and count come from the group's Money part, which must be present.
     */
    private void outputTeamArrivalReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode snode = node.addChild("Transport");
        snode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.TransportTitle"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            TreeNode row = snode.addChild("Row");
            FormattedReceipt frMoney = fr2.getChildren(Money.MoneyType.Money);
            TransportMoneyWrapper.TransportDirections td = (TransportMoneyWrapper.TransportDirections) fr2.getPivotObject();
            row.addChild("Cell").setContent(td.name());
            row.addChild("Cell").setContent(frMoney.getReceipt().singleAmount());
            row.addChild("Cell").setContent(frMoney.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = "" + r.amount();
            }
            row.addChild("Cell").setContent(content);
            row.addChild("Cell").setContent(fr2.getReceipt().amount());
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * The product label and price come from the "name" and "price" entries of the product's name.
     * The count is taken from the whole group's receipt, not from its Money part.
     */
    private void outputProductsReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode snode = node.addChild("Shopping");
        snode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.ShoppingTitle"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            TreeNode row = snode.addChild("Row");
            ShopProduct product = (ShopProduct) fr2.getPivotObject();
            row.addChild("Cell").setContent(product.getName().get("name"));
            row.addChild("Cell").setContent(product.getName().get("price"));
            row.addChild("Cell").setContent(fr2.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = r.amount() + "";
            }
            row.addChild("Cell").setContent(content);
            row.addChild("Cell").setContent(fr2.getReceipt().amount());
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * Writes one row per club cost wrapper, with its description in the request's language and the
     * cost the wrapper reports as unit price.
     */
    private void outputRegClubCostsReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode snode = node.addChild("ExtraCosts");
        snode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.ExtraCosts"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            TreeNode row = snode.addChild("Row");
            TeamCostSubPostWrapper product = (TeamCostSubPostWrapper) fr2.getPivotObject();
            row.addChild("Cell").setContent(product.getDescription(wr.getLanguage()));
            row.addChild("Cell").setContent(product.getCost());
            row.addChild("Cell").setContent(fr2.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = r.amount() + "";
            }
            row.addChild("Cell").setContent(content);
            row.addChild("Cell").setContent(fr2.getReceipt().amount());
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * The receipt here is nested two levels: categories, then players. Each row is labelled
     * "category name, player name", and every row uses the form's overage request cost as its unit
     * price.
     */
    private void outputOverageRequestReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode snode = node.addChild("OverageRequest");
        snode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.OverageRequestTitle"));
        TeamPlayerSubFormImpl playerForm = (TeamPlayerSubFormImpl) fr.getPivotObject();

        for (FormattedReceipt fr_category : fr.getChildren()) {
            Category category = (Category) fr_category.getPivotObject();

            for (FormattedReceipt fr2 : fr_category.getChildren()) {
                TreeNode row = snode.addChild("Row");
                TeamPlayerSubPostWrapper player = (TeamPlayerSubPostWrapper) fr2.getPivotObject();
                row.addChild("Cell").setContent(category.getName().get("name") + ", " + player.getNameString());
                row.addChild("Cell").setContent(playerForm.getOverageRequestCost().getInt());
                row.addChild("Cell").setContent(fr2.getReceipt().count());
                FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
                String content = "";
                if (frDiscount != null) {
                    Receipt r = frDiscount.getReceipt();
                    content = r.amount() + "";
                }
                row.addChild("Cell").setContent(content);
                row.addChild("Cell").setContent(fr2.getReceipt().amount());
                TreeNode paidCell = row.addChild("Cell");
                paidCell.setContent(fr2.getReceipt().payed());
                if (fr2.getReceipt().isPayed()) {
                    paidCell.setAttribute("class", "paid");
                } else {
                    paidCell.setAttribute("class", "notpaid");
                }
            }
        }
    }

    /**
     * Writes one row per category. The unit price is the category's local price for this form's
     * sub-cup and edition, and the count comes from the group's Money part.
     */
    private void outputTeamReceipt(RegClubPostWrapper rcpw, FormattedReceipt fr, TreeNode node) {
        TreeNode tode = node.addChild("Teams");
        tode.setAttribute("title", Name.translate("Web.Edit.EconomyTask.TeamsTitle"));

        for (FormattedReceipt fr2 : fr.getChildren()) {
            Category cat = (Category) fr2.getPivotObject();
            LocalCategory lcat = cat.getLocal(rcpw.getForm().getSubCup(), rcpw.getForm().getEdition());
            TreeNode row = tode.addChild("Row");
            FormattedReceipt frMoney = fr2.getChildren(Money.MoneyType.Money);
            row.addChild("Cell").setContent(cat.getName().format("<'name'>"));
            row.addChild("Cell").setContent(lcat.getPrice());
            row.addChild("Cell").setContent(frMoney.getReceipt().count());
            FormattedReceipt frDiscount = fr2.getChildren(Money.MoneyType.Discount);
            String content = "";
            if (frDiscount != null) {
                Receipt r = frDiscount.getReceipt();
                content = r.amount() + "";
            }
            row.addChild("Cell").setContent(content);
            row.addChild("Cell").setContent(fr2.getReceipt().amount());
            TreeNode paidCell = row.addChild("Cell");
            paidCell.setContent(fr2.getReceipt().payed());
            if (fr2.getReceipt().isPayed()) {
                paidCell.setAttribute("class", "paid");
            } else {
                paidCell.setAttribute("class", "notpaid");
            }
        }
    }

    /**
     * Collects the discounts of the club's form under fixed keys. firstTeamsDiscount is
     * overwritten by each later factory of that type, teamTypeDiscount gathers every team-type
     * factory into a list, and associationDiscount and couponDiscount are added only when they
     * match this club.
     */
    public Map<String, Object> getExternalDiscounts(RegClubPostWrapper rcpw) {
        RegClubForm form = rcpw.getForm();
        Map<String, Object> discounts = new HashMap<String, Object>();
        for (FormDiscountFactory f : FormDiscountFactory.getAllFormDiscounts(form)) {
            if (f instanceof FirstTeamsDiscountFactory) {
                FirstTeamsDiscountFactory ftdf = (FirstTeamsDiscountFactory) f;
                discounts.put("firstTeamsDiscount", new RegistrationController.ExternalFirstTeamsDiscountFactory(ftdf));
            }
            if (f instanceof TeamTypeDiscountFactory) {
                TeamTypeDiscountFactory ttdf = (TeamTypeDiscountFactory) f;
                if (!discounts.containsKey("teamTypeDiscount")) {
                    discounts.put("teamTypeDiscount", new ArrayList<RegistrationController.ExternalTeamTypeDiscountFactory>());
                }
                ((ArrayList<RegistrationController.ExternalTeamTypeDiscountFactory>) discounts.get("teamTypeDiscount"))
                        .add(new RegistrationController.ExternalTeamTypeDiscountFactory(ttdf));
            }
            if (f instanceof AssociationRegisterDiscountFactory) {
                AssociationRegisterDiscountFactory ardf = (AssociationRegisterDiscountFactory) f;
                String name = rcpw.getNameString();
                int nationId = rcpw.getNationId();
                // The association discount needs an entry that matches the club's name and nation
                // id. If there is none, the key is left out of the map.
                AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry entry = ardf.findEntry(name, nationId);
                if (entry != null) {
                    discounts.put("associationDiscount", new RegResource.ExternalAssociationRegisterDiscountFactory(ardf, entry));
                }
            }
            if (f instanceof CouponDiscountFactory) {
                CouponDiscountFactory cdf = (CouponDiscountFactory) f;
                // The coupon discount is added only when Coupons.matches accepts the club for the
                // factory's coupon code.
                if (Coupons.matches(rcpw, cdf.getCouponCode())) {
                    discounts.put("couponDiscount", new RegResource.ExternalCouponDiscountFactory(cdf));
                }
            }
        }

        return discounts;
    }

    /**
     * Returns a relative PdfService URL for this club's post. A cup nation code equal to "au",
     * ignoring case, selects the tax-invoice stylesheet; every other nation gets the
     * payment-request stylesheet.
     */
    public String getReceiptUrl(RegClubPostWrapper rcpw) {
        if(rcpw.getForm().getEdition().getCup().getNation().getCode().equalsIgnoreCase("au")) {
            return "/service/PdfService?pw=modules.regman.wrap.util.StandardPostPrintWrapper&xslt=clubForm_taxInvoice.xslt&ids=" +rcpw.getPost().getId();
        }
        else {
            return "/service/PdfService?pw=modules.regman.wrap.util.StandardPostPrintWrapper&xslt=clubForm_paymentRequest.xslt&ids=" + rcpw.getPost().getId();
        }
    }
}
