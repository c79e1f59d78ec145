/*
 * Wraps Stripe Connect for organizers. It charges registration payments to a connected account,
 * with the platform keeping an application fee. It creates and edits connected accounts, bank
 * accounts and identity documents, and issues refunds and payouts. It also traces payouts back to
 * orders. API keys, publishable keys and webhook secrets are read from the stripe password entry
 * by mode and owner, and each call builds its RequestOptions from the OrganizerStripeSettings
 * found for the organizer or the managed account id. A daemon thread refreshes a per-mode cache of
 * connected accounts every ten minutes; searchForManagedAccounts reads that cache and
 * addManagedAccountToCache adds to it.
 */
package common.stripe;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Account;
import com.stripe.model.AccountCollection;
import com.stripe.model.Balance;
import com.stripe.model.BalanceTransaction;
import com.stripe.model.BalanceTransactionCollection;
import com.stripe.model.BankAccount;
import com.stripe.model.Charge;
import com.stripe.model.ExternalAccount;
import com.stripe.model.FileUpload;
import com.stripe.model.Money;
import com.stripe.model.Payout;
import com.stripe.model.Refund;
import com.stripe.model.Transfer;
import com.stripe.net.RequestOptions;

import common.DaemonThreadFactory;
import common.MapBuilder;
import common.Password;
import common.PasswordManager;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.StripeTransferImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.rest.RegistrationResource;

import org.apache.commons.lang.StringUtils;

public class StripeUtils {
    /**
     * Fetches the stripe entry from PasswordManager on every call; every key, secret and base URL
     * in this class is read through it.
     */
    private static Password getPassword() {
        Password pwd = PasswordManager
                .get(PasswordManager.PasswordDomain.stripe);
        return pwd;
    }

    // A baseUrl in the stripe entry takes the place of Stripe's address (a stand-in).
    static {
        // Runs once when the class loads, before any Stripe call made through this class.
        // Stripe.overrideApiBase and overrideUploadBase set static fields of the Stripe library,
        // so the redirect applies to every Stripe request in the JVM. When baseUrl is absent, the
        // library's own defaults stay.
        String baseUrl = getPassword().getData("baseUrl");
        if (baseUrl != null) {
            Stripe.overrideApiBase(baseUrl);
            Stripe.overrideUploadBase(baseUrl);
        }
    }

    /**
     * The entry name is built from the enums' toString values, so mode live with owner X reads
     * "live_X_key". The same key serves both platform calls and calls made on behalf of a
     * connected account.
     */
    public static String getApiKey(StripeMode mode, StripeOwner owner) {
        return getPassword().getData(mode + "_" + owner + "_key");
    }

    // The signing secret of the webhook endpoint stripe/webhooks/<webhook> (StripeResource).
    public static String getWebhookSecret(String webhook) {
        return getPassword().getData("webhook_" + webhook + "_secret");
    }

    public static String getPublishableKey(StripeMode mode, StripeOwner owner){
        // Returns an empty string when PasswordManager has no stripe entry at all; otherwise it
        // reads "<mode>_<owner>_publishableKey".
        if (getPassword() == null)
            return "";
        return getPassword().getData(mode + "_" + owner + "_publishableKey");
    }

    /**
     * Shared by both constructTransfer overloads, so that the lookup by Stripe id and the
     * construct that follows it run as one step within this JVM. Without the lock, two threads
     * handling the same transfer or payout could each miss the lookup and create duplicate
     * StripeTransfer entities.
     */
    private static Object lock = new Object();

    public static StripeTransfer constructTransfer(Organizer organizer,
            Transfer transfer) {
        synchronized (lock) {
            // if exist re-use
            StripeTransfer st = StripeTransferImpl.byStripeTransferId(transfer
                    .getId());
            if (st != null) {
                return st;
            }
            // else create
            return EntityFactory.construct(StripeTransferImpl.class,
                    transfer.getId(), new Gson().toJson(transfer),
                    transfer.getDate() * 1000L, organizer);
        }
    }

    public static StripeTransfer constructTransfer(Organizer organizer,
            Payout payout) {
        synchronized (lock) {
            // if exist re-use
            StripeTransfer st = StripeTransferImpl.byStripeTransferId(payout
                    .getId());
            if (st != null) {
                return st;
            }
            // else create
            return EntityFactory.construct(StripeTransferImpl.class,
                    payout.getId(), new Gson().toJson(payout),
                    payout.getArrivalDate() * 1000L, organizer);
        }
    }

    /**
     * Lists every balance transaction swept into the given payout on the organizer's connected
     * account. For each payment it follows the chain back to the platform charge:
     * connected-account charge, then its source transfer, then that transfer's source transaction,
     * which is the platform charge. The order_id in that charge's metadata, written by
     * payWithStripe, gives the Order. Each invoice paid by the order's payment is then added to
     * the summary with its number, amount paid, amount due and currency.
     */
    public static NeutralStuff.TransferSummary transfer(StripeMode mode,
            Organizer organizer, String transferId)
            throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {

        NeutralStuff.TransferSummary result = new NeutralStuff.TransferSummary();

        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl
                .byOrganizer(organizer, mode);
        String apiKey = getApiKey(settings.getStripeMode(),
                settings.getStripeOwner());
        // cm_options carries only the platform key and reads platform objects. cust_options adds
        // the Stripe-Account header, so its calls read objects on the connected account named in
        // the settings.
        RequestOptions cm_options = RequestOptions.builder().setApiKey(apiKey)
                .build();
        RequestOptions cust_options = RequestOptions.builder()
                .setApiKey(apiKey)
                .setStripeAccount(settings.getManagedAccountId()).build();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("payout", transferId);
        BalanceTransactionCollection bts = BalanceTransaction.list(params,
                cust_options);
        // autoPagingIterable requests further pages from Stripe as the loop advances, so every
        // transaction in the payout is visited, not just the first page.
        for (BalanceTransaction bt : bts.autoPagingIterable()) {
            String type = bt.getType();
            // Only balance transactions of type payment lead to an order; all other types are
            // skipped.
            if (type.equals("payment")) {

                String source = bt.getSource();
                // A destination charge shows up on the connected account as a payment whose source
                // transfer lives on the platform, so the transfer must be fetched with cm_options,
                // not cust_options.
                Charge c = Charge.retrieve(source, cust_options);
                String chargeSourceTransfer = c.getSourceTransfer();
                Transfer sourceTransfer = Transfer.retrieve(
                        chargeSourceTransfer, cm_options);
                String sourceTransferTxID = sourceTransfer
                        .getSourceTransaction();
                Charge cupmanCharge = Charge.retrieve(sourceTransferTxID,
                        cm_options);

                String order_id = cupmanCharge.getMetadata().get(
                        "order_id");
                // Util.toInt parses the metadata string; the order must still exist locally for
                // getPayment and the invoice lookup to succeed.
                Order order = EntityFactory.get(Util.toInt(order_id),
                        OrderImpl.class);
                Payment p = order.getPayment();
                List<Invoice> invoices = InvoiceImpl.byPayment(p);
                for (Invoice i : invoices) {
                    double paid = i.getPayed(p);
                    double toPay = i.getToPay();
                    int invoiceNr = i.getInvoiceNr();
                    String currency = i.getCurrency().getCode();
                    result.add(invoiceNr, paid, toPay, currency);
                    System.out.println("Betalade " + paid + " p\u00e5 faktura " + i.getInvoiceNr());
                }
            }
        }
        return result;
    }

    /**
     * Follows the same charge-to-transfer-to-charge chain as transfer, but attaches each found
     * Order to the given StripeTransfer entity instead of summarising invoices. The key comes from
     * the mode and owner passed in, while the connected account id comes from the settings of the
     * transfer's organizer for that mode.
     */
    public static void fillTransfer(StripeMode mode, StripeOwner stripeOwner,
            StripeTransfer transfer) throws AuthenticationException,
            InvalidRequestException, APIConnectionException, CardException,
            APIException {

        String apiKey = getApiKey(mode, stripeOwner);
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl
                .byOrganizer(transfer.getOrganizer(), mode);
        RequestOptions cm_options = RequestOptions.builder().setApiKey(apiKey)
                .build();
        RequestOptions cust_options = RequestOptions.builder()
                .setApiKey(apiKey)
                .setStripeAccount(settings.getManagedAccountId()).build();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("payout", transfer.getStripeId());
        BalanceTransactionCollection bts = BalanceTransaction.list(params,
                cust_options);
        for (BalanceTransaction bt : bts.autoPagingIterable()) {
            String type = bt.getType();
            if (type.equals("payment")) {

                String source = bt.getSource();
                Charge c = Charge.retrieve(source, cust_options);
                String chargeSourceTransfer = c.getSourceTransfer();
                Transfer sourceTransfer = Transfer.retrieve(
                        chargeSourceTransfer, cm_options);
                String sourceTransferTxID = sourceTransfer
                        .getSourceTransaction();
                Charge cupmanCharge = Charge.retrieve(sourceTransferTxID,
                        cm_options);

                String order_id = cupmanCharge.getMetadata().get(
                        "order_id");
                Order order = EntityFactory.get(Util.toInt(order_id),
                        OrderImpl.class);
                transfer.addOrder(order);
            }
        }
    }

    /**
     * Club registration entry point: the club wrapper both owns the order and supplies the post
     * that is flagged while the payment is pending.
     */
    public static Order payWithStripe(RegClubPostWrapper rcpw, Receipt receipt,
            String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        return payWithStripe(rcpw, rcpw.getPost(), receipt, stripeToken, cup);
    }

    public static Order payWithStripe(TeamSubPostWrapper tspw, Receipt receipt,
            String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        // A team sub-post pays through its parent club wrapper, which supplies the contact
        // details, currency and form; the sub-post is the post flagged as waiting for payment.
        return payWithStripe(tspw.getParent(), tspw.getPost(), receipt,
                stripeToken, cup);
    }

    public static Order payInvoiceRestWithStripe(TeamSubPostWrapper tspw,
            Receipt receipt, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        // Same split as above, but the order covers only the remaining invoice balance.
        return payInvoiceRestWithStripe(tspw.getParent(), tspw.getPost(),
                receipt, stripeToken, cup);
    }

    public static Order payWithStripe(RegClubPostWrapper rcpw,
            List<Invoice> invoices, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        return payWithStripe(rcpw, rcpw.getPost(), invoices, stripeToken, cup);
    }

    /**
     * The post is flagged WaitingForRegPayment before the order exists. The flag is cleared only
     * after Stripe reports the charge as paid, so any failure before that leaves it set.
     */
    private static Order payWithStripe(RegClubPostWrapper rcpw, Post post,
            Receipt receipt, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        post.getSetting(RegClubFormImpl.RegClubFields.WaitingForRegPayment).set(true);
        Order o = OrderImpl.construct(rcpw.getContactName(), rcpw.getContactEmail(), rcpw, receipt, rcpw.getCurrency(),
                    cup);
        payWithStripe(rcpw, post, o, stripeToken, cup);
        return o;
    }

    private static Order payInvoiceRestWithStripe(RegClubPostWrapper rcpw,
            Post post, Receipt receipt, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        post.getSetting(RegClubFormImpl.RegClubFields.WaitingForRegPayment).set(true);
        // constructForOnlyInvoiceRest builds the order from the receipt for the unpaid invoice
        // rest; the charge path after it is shared.
        Order o = OrderImpl.constructForOnlyInvoiceRest(rcpw.getContactName(), rcpw.getContactEmail(),
                rcpw, receipt, rcpw.getCurrency(), cup);
        payWithStripe(rcpw, post, o, stripeToken, cup);
        return o;
    }

    private static Order payWithStripe(RegClubPostWrapper rcpw,
            Post post, List<Invoice> invoices, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        post.getSetting(RegClubFormImpl.RegClubFields.WaitingForRegPayment).set(true);
        // Builds the order from explicit invoices rather than a receipt; the Stripe charge that
        // follows is the same.
        Order o = OrderImpl.construct(rcpw.getContactName(), rcpw.getContactEmail(), rcpw, invoices, rcpw.getCurrency(),
                    cup);
        payWithStripe(rcpw, post, o, stripeToken, cup);
        return o;
    }

    /**
     * Builds and sends one destination charge for the order, recording request, response and
     * errors on the order. The order is first stamped with mode, connected account, gateway,
     * method and payment context. Amount and fee go to Stripe in cents, with the fee as
     * application_fee and the connected account as destination. Every Stripe failure ends in
     * PaymentFailedException with a BAD_REQUEST response, while the order keeps a more specific
     * response code.
     */
    private static void payWithStripe(RegClubPostWrapper rcpw, Post post,
            Order o, String stripeToken, Cup cup)
            throws RegistrationResource.PaymentFailedException {
        // The mode comes from the registration form, and the settings belong to the cup's
        // organizer for that mode; both the API key and the destination account follow from them.
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl
                .byOrganizer(cup.getOrganizer(),
                        StripeMode.getStripeMode(rcpw.getForm()));
        o.setLiveMode(settings.getStripeMode().toString());
        o.setManagedAccount(settings.getManagedAccountId());
        o.setPaymentGateway("stripe");
        o.setOnlinePaymentMethod("card");
        o.setPaymentContext(Payment.PaymentContext.Registration);
        // Math.round on the scaled double, then an int cast. For example, 123.456 becomes 12345.6
        // and rounds to 12346 cents.
        int amount_cents = (int) Math.round(o.amount() * 100);
        String currencyCode = o.getCurrency().getCode();
        CupStripeSettings cupStripeSettings = CupStripeSettingsImpl
                .byCup(cup);
        // Fees are computed separately for registration and other amounts with the cup's two fee
        // settings, each rounded to cents before summing. For example, fees of 2.346 and 1.114
        // become 235 + 111 = 346 cents of application_fee.
        int registrationFee_cents = (int) Math.round(Price.calculateFee(o.getRegistrationAmount(), cupStripeSettings.getRegistrationTransactionFee(), o.getCurrency()) * 100);
        int otherFee_cents = (int) Math.round(Price.calculateFee(o.getOtherAmount(), cupStripeSettings.getOtherTransactionFee(), o.getCurrency()) * 100);
        int fee_cents = registrationFee_cents + otherFee_cents;
        Map<String, Object> chargeParams = new HashMap<String, Object>();
        chargeParams.put("amount", amount_cents);
        chargeParams.put("currency", currencyCode);
        chargeParams.put("source", stripeToken);
        chargeParams.put(
                "description",
                String.format("%s / %s", settings.getOrganizer()
                        .getNameString(), cup.getNameString()));
        // Stripe keeps application_fee on the platform and moves the rest of amount to the
        // destination account; this split is what amount_club in the metadata reports.
        chargeParams.put("application_fee", fee_cents);
        chargeParams.put("destination", settings.getManagedAccountId());
        chargeParams.put("statement_descriptor",
                cupStripeSettings.getStatementDescriptor());
        // Stripe metadata values are strings, hence the "" + concatenations. order_id here is what
        // transfer and fillTransfer read back to find the order.
        Map<String, String> initialMetadata = new HashMap<String, String>();
        initialMetadata.put("order_id", o.getId() + "");
        initialMetadata.put("registration_id", "" + rcpw.getPost().getId());
        initialMetadata.put("registration_name", ""
                + rcpw.getNameString() + " ("
                + rcpw.getRegistrationNumber() + ")");
        // The cast truncates, so team and product costs of 149.99 are stored as "149".
        initialMetadata.put("team_costs", ""+(int)o.getRegistrationAmount());
        initialMetadata.put("product_costs", ""+(int)o.getOtherAmount());
        // Double division, so an amount of 0 cents gives NaN or Infinity here instead of throwing.
        // For example, 346 fee cents over 10000 gives 0.0346, and perc_fee becomes 3.46.
        double fee_fraction = (double)fee_cents / (double)(amount_cents);
        initialMetadata.put("cup_name"
                , "" + cup.getNameString());
        initialMetadata.put("cup_id"
                , "" + cup.getId());
        initialMetadata.put("app",
                "cupmanager");
        initialMetadata.put("flat_fee"
                , "0");
        initialMetadata.put("perc_fee"
                , "" + Util.round(100*fee_fraction, 2));
        // The cup's stored fee setting is divided by 10 and rounded to two decimals; a stored 25
        // becomes "2.5".
        initialMetadata.put("cm_perc_fee_reg"
                , "" + Util.round(cupStripeSettings.getRegistrationTransactionFee()/10.0, 2));
        initialMetadata.put("cm_perc_fee_other"
                , "" + Util.round(cupStripeSettings.getOtherTransactionFee()/10.0, 2));
        initialMetadata.put("amount_club"
                , ""
                        + (((double) (amount_cents - fee_cents)) / 100.0));
        initialMetadata.put("amount_discount_club"
                , ""
                        + 0);
        // The key is built from the owner enum's toString, and the value is the application fee in
        // currency units, for example "3.46" for 346 cents.
        initialMetadata.put("amount_"+settings.getStripeOwner()
                , "" + (((double) fee_cents) / 100.0));
        initialMetadata.put("amount_original", ""
                + (((double) amount_cents) / 100.0));
        initialMetadata.put("amount_total", ""
                + (((double) amount_cents) / 100.0));

        chargeParams.put("metadata", initialMetadata);
        // Keying the request on the order id means a repeated create for the same order returns
        // the first charge instead of charging the card again. The key and the full payload are
        // stored on the order before the call, so they are kept even when the call throws.
        String idempotencyKey = "ORDER_" + o.getId();
        o.setRequestKey(idempotencyKey);
        o.setRequestPayload(new Gson().toJson(chargeParams));

        RequestOptions options = RequestOptions
                .builder()
                .setApiKey(
                        getApiKey(settings.getStripeMode(),
                                settings.getStripeOwner()))
                .setIdempotencyKey(idempotencyKey).build();
        try {
            Charge c;
            // Logged before the request and again with the charge id and response, so the order
            // shows how far the attempt got.
            o.log_requestCharge();
            c = Charge.create(chargeParams, options);
            o.log_chargeResponse(c.getId(), c.toString());
            // A charge that comes back unpaid is treated like a failure with response code 499.
            // The PaymentFailedException thrown here is not a Stripe exception, so none of the
            // catches below handle it and it goes straight to the caller.
            if (!c.getPaid()) {
                o.setResponseCode(499);
                Exception e = new Exception("Charge.create() didnt crash, but Charge getPaid() is false");
                o.setError(e.getMessage());
                Logga.Crash(e);
                throw new RegistrationResource.PaymentFailedException(
                        new WebApplicationException(
                                Response.status(Response.Status.BAD_REQUEST)
                                        .entity("Could not perform payment")
                                        .build()));
            }
            o.setResponseCode(200);
            // Cleared only once Stripe has reported the charge as paid; the local payment is
            // created after that.
            post.getSetting(RegClubFormImpl.RegClubFields.WaitingForRegPayment).clear();
            try {
                o.createPayment();
                o.log_done();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                o.setError(sw.toString());
                Logga.Crash(e);
                throw new RegistrationResource.PaymentFailedException(
                        new WebApplicationException(
                                Response.status(Response.Status.BAD_REQUEST)
                                        .entity(e.getMessage()).build()));
            }
        } catch (AuthenticationException e) {
            Logga.Crash(e);
            o.setResponseCode(403);
            o.setError(e.getMessage());
            throw new RegistrationResource.PaymentFailedException(new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(e.getMessage()).build()));
        } catch (InvalidRequestException e) {
            Logga.Crash(e);
            o.setResponseCode(400);
            o.setError(e.getMessage());
            throw new RegistrationResource.PaymentFailedException(new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(e.getMessage()).build()));
        } catch (APIConnectionException e) {
            Logga.Crash(e);
            o.setResponseCode(503);
            o.setError(e.getMessage());
            throw new RegistrationResource.PaymentFailedException(new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(e.getMessage()).build()));
        } catch (CardException e) {
            Logga.Crash(e);
            // For card declines, Stripe's decline code and message are written both to the order
            // and to the post's FailedRegPaymentInfo setting, so the registration keeps the
            // reason.
            String error = String.format("Status: " + e.getCode() + "\n"
                    + "Message: " + e.getMessage());
            o.setResponseCode(406);
            o.setError(error);
            post.getSetting(RegClubFormImpl.RegClubFields.FailedRegPaymentInfo).set(error);
            throw new RegistrationResource.PaymentFailedException(new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(e.getMessage()).build()));
        } catch (APIException e) {
            Logga.Crash(e);
            o.setResponseCode(500);
            o.setError(e.getMessage());
            throw new RegistrationResource.PaymentFailedException(new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST)
                            .entity(e.getMessage()).build()));
        }
    }

    /**
     * Creates a custom Connect account on Stripe for the nation's ISO country, with manual payouts
     * and the organizer's organisation number as metadata. Nothing is stored locally; the caller
     * gets a StripeManagedAccount built from the created Account.
     */
    public static StripeManagedAccount createManagedAccountOnly(
            Organizer organizer, StripeMode stripeMode,
            StripeOwner stripeOwner, Nation nation, String email)
            throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {
        validateUser(organizer);

        String apiKey = getApiKey(stripeMode, stripeOwner);
        RequestOptions reqopts = RequestOptions.builder()
                .setApiKey(apiKey).build();

        Map<String, Object> payout_schedule_params = new HashMap<String, Object>();
        payout_schedule_params.put("interval", "manual");

        Map<String, Object> accountParams = new HashMap<String, Object>();
        accountParams.put("type", "custom");
        accountParams.put("country", nation.getIsoCode());
        accountParams.put("payout_schedule", payout_schedule_params);
        Map<String, String> metadata = MapBuilder.hash("organisation_number", organizer.getOrgNumber()).build();
        accountParams.put("metadata", metadata);

        Account account = Account.create(accountParams, reqopts);

        return new StripeManagedAccount(account, stripeMode, stripeOwner);
    }

    /**
     * Creates the Stripe account first and then stores settings pointing at its id. If the Stripe
     * call throws, no settings are created.
     */
    public static OrganizerStripeSettings createManagedAccount(
            Organizer organizer, StripeMode stripeMode,
            StripeOwner stripeOwner, Nation nation, String email)
            throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {

        StripeManagedAccount acc = createManagedAccountOnly(organizer, stripeMode, stripeOwner, nation, email);

        return createOrganizerStripeSettingsFromManagedAccount(organizer, stripeMode, stripeOwner, nation, email, acc.id);
    }

    /**
     * Only stores an OrganizerStripeSettings entity linking the organizer, mode, owner, nation,
     * email and an existing account id; it makes no Stripe request.
     */
    public static OrganizerStripeSettings createOrganizerStripeSettingsFromManagedAccount(
            Organizer organizer, StripeMode stripeMode,
            StripeOwner stripeOwner, Nation nation, String email, String managedAccountId)
            throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {
        validateUser(organizer);

        OrganizerStripeSettings settings = EntityFactory.construct(OrganizerStripeSettingsImpl.class, organizer.getId(), stripeMode, stripeOwner, nation.getId(), email, managedAccountId);

        return settings;
    }

    /**
     * Returns null for any failure of the retrieve, whether the account is missing, the key is
     * rejected or the connection fails.
     */
    public static Account getManagedAccount(StripeMode stripeMode,
                                            StripeOwner stripeOwner, String managedAccountId)
            throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {
        String apiKey = getApiKey(stripeMode, stripeOwner);
        RequestOptions reqopts = RequestOptions.builder()
                .setApiKey(apiKey).build();
        try {
            Account account = Account.retrieve(managedAccountId, reqopts);
            return account;
        } catch (Exception e) {
            // not found
            return null;
        }
    }

    /**
     * Deletes the account on Stripe first. The local settings lose their account id only if that
     * deletion succeeds, and a missing local settings row is ignored.
     */
    public static void removeManagedAccount(StripeMode stripeMode, StripeOwner stripeOwner, String managedAccountId) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        String apiKey = getApiKey(stripeMode, stripeOwner);
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();
        Account account = Account.retrieve(managedAccountId, reqopts);
        account.delete(null, reqopts);
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        if(settings != null)
            settings.setManagedAccountId(null);
    }

    /**
     * Authorization is checked against the organizer of the settings found by the managed account
     * id, not the organizer argument. The bank account is attached as an external account of the
     * connected account, and a routing number is sent only when it is non-blank. The IP, current
     * user, organizer and description are stored as metadata.
     */
    public static StripeAccount addBankAccount(
            Organizer organizer, String managedAccountId,
            String routingNr, String accountNumber, String description, Nation nation,
            String currency, String ip) throws AuthenticationException, InvalidRequestException,
            APIConnectionException, CardException, APIException {
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();

        Account account = Account.retrieve(managedAccountId, reqopts);

        Map<String, Object> ext_account = new HashMap<String, Object>();
        ext_account.put("object", "bank_account");
        if(!StringUtils.isBlank(routingNr))
            ext_account.put("routing_number", routingNr);
        ext_account.put("account_number", accountNumber);
        ext_account.put("country", nation.getIsoCode());
        ext_account.put("currency", currency);
        Map<String, Object> requestdata = new HashMap<String, Object>();
        requestdata.put("external_account", ext_account);
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("ip", ip);
        metadata.put("user_id", Context.getContext().getUser().getId());
        metadata.put("user_email", Context.getContext().getUser().getEmail());
        metadata.put("org_name", settings.getOrganizer().getNameString());
        metadata.put("org_id", settings.getOrganizer().getId());
        metadata.put("description", description);
        requestdata.put("metadata", metadata);
        // The cast relies on Stripe returning a bank account, which the "object" value of
        // bank_account requests.
        BankAccount ba = (BankAccount) account.getExternalAccounts().create(requestdata, reqopts);

        return new StripeAccount(ba.getId(), ba.getObject(), ba.getAccount(), ba.getCurrency(), ba.getCustomer(), ba.getMetadata(), ba.getAccountHolderName(), ba.getAccountHolderType(), ba.getFingerprint(), ba.getLast4(), ba.getBankName(), ba.getValidated(), ba.getStatus());
    }

    /**
     * The external account is fetched and deleted through the connected account found by id, after
     * the same authorization check against that account's organizer.
     */
    public static void removeBankAccount(Organizer organizer, String managedAccountId, String bankAccountId) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();

        Account account = Account.retrieve(managedAccountId, reqopts);
        account.getExternalAccounts().retrieve(bankAccountId, reqopts).delete(reqopts);
    }

    /**
     * Returns Stripe's lazy iterable, so later pages are fetched while the caller iterates, using
     * the options captured here.
     */
    public static Iterable<ExternalAccount> listBankAccounts(Organizer organizer, String managedAccountId) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();

        Account account = Account.retrieve(managedAccountId, reqopts);

        return account.getExternalAccounts().autoPagingIterable();
    }

    /**
     * Sends the settings' business and personal details as one account update under legal_entity.
     * Blank text fields are left out and the others are trimmed. The personal address is sent only
     * when the personal street and nation are both set, the business address only when the address
     * street and nation are both set, and the date of birth only when year, month and day are all
     * present. additional_owners is always sent as an empty list.
     */
    public static void updateManagedAccount(OrganizerStripeSettings settings) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Organizer organizer = settings.getOrganizer();
        validateUser(organizer);

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();

        Account account = Account.retrieve(settings.getManagedAccountId(), reqopts);
        Map<String, Object> aparams = new HashMap<String, Object>();
        Map<String, Object> leparams = new HashMap<String, Object>();
        Map<String, Object> pers_addr = new HashMap<String, Object>();
        Map<String, Object> addr = new HashMap<String, Object>();
        Map<String, Object> dob = new HashMap<String, Object>();

        aparams.put("legal_entity", leparams);
        if(!StringUtils.isBlank(settings.getBusinessName()))
            aparams.put("business_name", StringUtils.trimToNull(settings.getBusinessName()));
        leparams.put("type", settings.getBusinessType()+"");
        leparams.put("additional_owners", new ArrayList<Object>());
        if(!StringUtils.isBlank(settings.getBusinessName()))
            leparams.put("business_name", StringUtils.trimToNull(settings.getBusinessName()));
        if(!StringUtils.isBlank(settings.getBusinessTaxId()))
            leparams.put("business_tax_id",  StringUtils.trimToNull(settings.getBusinessTaxId()));
        if(!StringUtils.isBlank(settings.getPersonalStreet()) && settings.getPersonalNation() != null){
            leparams.put("personal_address", pers_addr);
            if (!StringUtils.isBlank(settings.getPersonalStreet()))
                pers_addr.put("line1", StringUtils.trimToNull(settings.getPersonalStreet()));
            if (!StringUtils.isBlank(settings.getPersonalPostal()))
                pers_addr.put("postal_code", StringUtils.trimToNull(settings.getPersonalPostal()));
            if (!StringUtils.isBlank(settings.getPersonalCity()))
                pers_addr.put("city", StringUtils.trimToNull(settings.getPersonalCity()));
            if (settings.getPersonalNation() != null)
                pers_addr.put("country", settings.getPersonalNation().getIsoCode());
        }
        if(!StringUtils.isBlank(settings.getAddressStreet()) && settings.getAddressNation() != null){
            leparams.put("address", addr);
            if (!StringUtils.isBlank(settings.getAddressStreet()))
                addr.put("line1", StringUtils.trimToNull(settings.getAddressStreet()));
            if (!StringUtils.isBlank(settings.getAddressStreet()))
                addr.put("postal_code", StringUtils.trimToNull(settings.getAddressPostal()));
            if (!StringUtils.isBlank(settings.getAddressStreet()))
                addr.put("city", StringUtils.trimToNull(settings.getAddressCity()));
            if (settings.getAddressNation() != null)
                addr.put("country", settings.getAddressNation().getIsoCode());
        }
        if(settings.getDobYear() != null && settings.getDobMonth() != null && settings.getDobDay() != null) {
            leparams.put("dob", dob);
            dob.put("year", settings.getDobYear());
            dob.put("month", settings.getDobMonth());
            dob.put("day", settings.getDobDay());
        }
        Map<String, String> metadata = MapBuilder.hash("organisation_number", settings.getOrganizer().getOrgNumber()).build();
        aparams.put("metadata", metadata);
        if(!StringUtils.isBlank(settings.getFirstName()))
            leparams.put("first_name", StringUtils.trimToNull(settings.getFirstName()));
        if(!StringUtils.isBlank(settings.getLastName()))
            leparams.put("last_name", StringUtils.trimToNull(settings.getLastName()));

        account.update(aparams, reqopts);

    }

    /**
     * Records terms-of-service acceptance on Stripe with the date in epoch seconds and the given
     * IP. The same values are stored in the local settings only after Stripe accepts the update.
     */
    public static void acceptTOS(OrganizerStripeSettings settings, Date date, String ip) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();
        Map<String, Object> aparams = new HashMap<String, Object>();
        Map<String, Object> tosparams = new HashMap<String, Object>();
        aparams.put("tos_acceptance", tosparams);
        tosparams.put("date", date.getTime()/1000L);
        tosparams.put("ip", ip);

        Account account = Account.retrieve(settings.getManagedAccountId(), reqopts);
        account.update(aparams, reqopts);

        settings.setTosAcceptDate(date);
        settings.setTosAcceptIp(ip);
    }

    /**
     * Lists every connected account of the platform for the mode using the key of owner ethos, 50
     * per page with automatic paging. Accounts with a blank business name are dropped, so the
     * cache holds only named accounts.
     */
    private static List<StripeManagedAccount> getAllManagedAccounts(StripeMode mode) throws StripeException {
        String apiKey = getApiKey(mode, StripeOwner.ethos);
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("limit", 50);
        List<StripeManagedAccount> results = new ArrayList<StripeManagedAccount>();
        AccountCollection it = Account.list(params, reqopts);
        for (Account a : it.autoPagingIterable()) {
            String name = a.getBusinessName();
            if (!StringUtils.isBlank(name)) {
                results.add(new StripeManagedAccount(a, mode, StripeOwner.ethos));
            }
        }
        return results;
    }

    /**
     * Maps each mode to its cached account list. A mode has no entry until its first successful
     * refresh, and each refresh replaces the list object instead of changing it in place.
     */
    private static Map<StripeMode, List<StripeManagedAccount>> stripeManagedAccountsCache = new ConcurrentHashMap<StripeMode, List<StripeManagedAccount>>();

    // refreshes the connected account cache every ten minutes
    static {
        // One daemon thread, so the refresh never keeps the JVM alive. The first run starts right
        // away, and later runs follow every ten minutes.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new DaemonThreadFactory("Stripe connected account cache thread"));
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Live is stored before test is fetched, so a failure fetching test still
                    // leaves the new live list in place.
                    stripeManagedAccountsCache.put(StripeMode.live, getAllManagedAccounts(StripeMode.live));
                    stripeManagedAccountsCache.put(StripeMode.test, getAllManagedAccounts(StripeMode.test));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 10, TimeUnit.MINUTES);
    }

    /**
     * Does nothing until the mode has been cached once. It skips an account whose name matches an
     * existing one, ignoring case. It locks the same list object that searchForManagedAccounts
     * locks. Because the next refresh swaps in a new list from Stripe, an account added here stays
     * only if Stripe also returns it.
     */
    public static void addManagedAccountToCache(StripeManagedAccount acc ) {
        List<StripeManagedAccount> list = stripeManagedAccountsCache.get(acc.mode);
        if (list == null)
            return;
        synchronized (list) {
            for (StripeManagedAccount a : list) {
                if (a.name.toLowerCase().equals(acc.name.toLowerCase()))
                    return;
            }
            list.add(acc);
        }
    }

    /**
     * Matches cached accounts by case-insensitive name substring or by organisation-number prefix
     * after stripping non-digits from both sides. For example, a query "12-34" becomes "1234" and
     * matches an organisation number "1234-5678". A query without digits matches on name only, and
     * an empty query matches every cached account. Before the first refresh it returns an empty
     * list.
     */
    public static List<StripeManagedAccount> searchForManagedAccounts(StripeMode mode, String name) throws StripeException {
        List<StripeManagedAccount> results = new ArrayList<StripeManagedAccount>();

        List<StripeManagedAccount> accs = stripeManagedAccountsCache.get(mode);
        if (accs != null) {
            synchronized (accs) {
                for (StripeManagedAccount a : accs) {
                    String orgnr = Util.coalesce(a.meta_organisation_number,"");
                    String aname = Util.coalesce(a.name,"");
                    if (aname.toLowerCase().contains(name.toLowerCase()) || (!name.replaceAll("[^0-9]","").isEmpty() && orgnr.replaceAll("[^0-9]","").startsWith(name.replaceAll("[^0-9]","")))) {
                        results.add(a);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Uploads the file to the organizer's connected account and links it as the identity document;
     * the local upload date is set only after both Stripe calls succeed.
     */
    public static void uploadVerification(OrganizerStripeSettings settings, File file) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).build();
        Account account = Account.retrieve(settings.getManagedAccountId(), reqopts);
        sendVerificationDocument(account, file, reqopts);
        settings.setUploadedVerificationDate();
    }

    /**
     * Two requests: the file upload returns an id, and an account update then places that id under
     * legal_entity.verification.document.
     */
    private static void sendVerificationDocument(Account account, File file, RequestOptions reqopts) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Map<String, Object> fileUploadParams = new HashMap<String, Object>();
        fileUploadParams.put("purpose", "identity_document");
        fileUploadParams.put("file", file);
        FileUpload upload = FileUpload.create(fileUploadParams, reqopts);
        System.out.println(upload);
        Map<String, Object> aparams = new HashMap<String, Object>();
        Map<String, Object> leparams = new HashMap<String, Object>();
        Map<String, Object> verification = new HashMap<String, Object>();
        aparams.put("legal_entity", leparams);
        leparams.put("verification", verification);
        verification.put("document", upload.getId());
        account.update(aparams, reqopts);
    }

    /**
     * Refunds part or all of the order's charge for a payment that must be negative, then returns
     * the Stripe refund id. reverse_transfer always takes the refunded amount back from the
     * connected account. The platform fee is returned only when refundTransactionFee is set. The
     * cup in the metadata comes from the current context.
     */
    public static String refund(OrganizerStripeSettings settings, Order order, Payment payment, boolean refundTransactionFee, String ip) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        validateUser(settings.getOrganizer());

        RequestOptions options = RequestOptions.builder()
                .setApiKey(getApiKey(settings.getStripeMode(), settings.getStripeOwner()))
                .build();

        // Refunds are recorded as negative payments; zero or positive amounts are rejected before
        // any Stripe call.
        if (payment.amount() >= 0)
            throw new RuntimeException("Refund payment cannot be larger than or equal to 0. PaymentId = "+payment.getId());

        Map<String, Object> metadata = new HashMap<String, Object>();
        if (!Util.isNullOrEmpty(payment.getNotes()))
            metadata.put("notes", payment.getNotes());
        // The registration details come from the club wrapper of the top ancestor of the order's
        // post.
        RegClubPostWrapper rcpw = (RegClubPostWrapper)order.getPost().getAncestor().wrap();
        Cup cup = Context.getContext().getCup();
        metadata.put("order_id", order.getId()+"");
        metadata.put("registration_id", "" + rcpw.getPost().getId());
        metadata.put("registration_number", ""
                + rcpw.getRegistrationNumber());
        metadata.put("registration_name", ""
                + rcpw.getNameString());
        metadata.put("ip", ip);
        metadata.put("user_id", Context.getContext().getUser().getId());
        metadata.put("user_email", Context.getContext().getUser().getEmail());
        metadata.put("cup_name"
                , "" + cup.getNameString());
        metadata.put("cup_id"
                , "" + cup.getId());

        Map<String, Object> refundParams = new HashMap<String, Object>();
        refundParams.put("charge", order.getChargeId());
        // Negating turns the negative payment into a positive cent amount: -12.5 becomes -1250
        // after rounding and is sent as 1250.
        refundParams.put("amount", -(int)Math.round(payment.amount()*100.0));
        refundParams.put("metadata", metadata);
        if (refundTransactionFee)
            refundParams.put("refund_application_fee", true);
        refundParams.put("reverse_transfer", true);
        Refund r = Refund.create(refundParams, options);

        return r.getId();
    }
    /**
     * Reads the balance of the connected account itself, through the Stripe-Account header.
     * Available and pending amounts are copied per currency in Stripe's smallest currency unit,
     * without conversion.
     */
    public static StripeBalance getBalance(String managedAccountId) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).setStripeAccount(managedAccountId).build();
        Balance balance = Balance.retrieve(reqopts);
        StripeBalance sb = new StripeBalance();
        for (Money m : balance.getAvailable()) {
            sb.available.add(new StripeBalance.StripeMoney(m.getCurrency(), m.getAmount()));
        }
        for (Money m : balance.getPending()) {
            sb.pending.add(new StripeBalance.StripeMoney(m.getCurrency(), m.getAmount()));
        }
        return sb;
    }

    /**
     * Creates a payout on the connected account to the chosen external account, with the amount
     * rounded to cents and the current user and organizer in the metadata. The result is stored
     * through constructTransfer. Authorization uses the organizer of the settings found by account
     * id, while the metadata uses the organizer argument.
     */
    public static StripeTransfer payout(Organizer organizer, double amount, StripeAccount account, String description, String statementDescriptor, String managedAccountId, String ip) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
        validateUser(settings.getOrganizer());

        String apiKey = getApiKey(settings.getStripeMode(), settings.getStripeOwner());
        RequestOptions reqopts = RequestOptions.builder().setApiKey(apiKey).setStripeAccount(managedAccountId).build();
        Map<String, Object> options = new HashMap<String, Object>();
        Map<String, Object> metadata = new HashMap<String, Object>();
        metadata.put("ip", ip);
        metadata.put("user_id", Context.getContext().getUser().getId());
        metadata.put("user_email", Context.getContext().getUser().getEmail());
        metadata.put("org_name", organizer.getNameString());
        metadata.put("org_id", organizer.getId());
        metadata.put("app", "cupmanager");
        options.put("amount", (int)Math.round(amount*100));
        options.put("currency", account.currency);
        options.put("destination", account.id);
        options.put("metadata", metadata);
        options.put("description", description);
        options.put("statement_descriptor", statementDescriptor);
        Payout payout = Payout.create(options, reqopts);
        return constructTransfer(organizer, payout);
    }

    /**
     * Guards organizer-level Stripe actions. Developer contexts and god users pass straight away.
     * Anyone else needs a current cup and user, the economy resource in that cup's admin info, and
     * the cup's organizer matching the given one; otherwise a RuntimeException naming the user and
     * cup ids is thrown.
     */
    public static void validateUser(Organizer organizer) {
        if (Context.getContext().isDeveloperContext())
            return;
        if (HierarchyGuard.isGod())
                return;

        Cup cup = Context.getContext().getCup();
        User user = Context.getContext().getUser();
        boolean hasEconomy = cup != null && user != null && cup.getAdminInfo(user).hasResource(Cup.Resources.economy) && Util.equalsIfNotNull(organizer, cup.getOrganizer());
        if (!hasEconomy)
            throw new RuntimeException(String.format("User (%d) not allowed to make stripe refunds or payouts for Cup (%d)", Context.getContext().getUserId(), Context.getContext().getCupId()));
    }

}
