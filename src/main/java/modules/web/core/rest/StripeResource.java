/*
 * Exposes REST endpoints under "stripe" for two jobs: recording an organizer's acceptance of
 * terms, and receiving Stripe webhooks. The two terms endpoints check a query-string secret
 * against an access code generated for the organizer on the injected request before recording
 * anything. Each webhook endpoint verifies the Stripe signature against its own named webhook
 * secret. It then either resolves the connected account to the organizer's Stripe settings and
 * records a transfer or payout, or registers an account for search. Webhook failures other than a
 * bad signature are logged, and the caller still gets a normal empty response.
 */
package modules.web.core.rest;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.SignatureVerificationException;
import com.stripe.model.Account;
import com.stripe.model.Event;
import com.stripe.model.EventData;
import com.stripe.model.Payout;
import com.stripe.model.StripeObject;
import com.stripe.model.Transfer;
import com.stripe.net.Webhook;
import com.sun.jersey.api.core.ResourceContext;

import common.log.Logga;
import common.stripe.SafeStripeManager;
import common.stripe.StripeManagedAccount;
import common.stripe.StripeManager;
import common.stripe.StripeMode;
import common.stripe.StripeOwner;
import common.stripe.StripeUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.cup.iface.Organizer;
import modules.regman.iface.economy.OrganizerStripeSettings;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.web.core.WebRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Path("stripe")
public class StripeResource {
	/**
	 * Injected Jersey resource context; no method here reads it.
	 */
	@Context ResourceContext context;

	/**
	 * Injected per-request wrapper that supplies the organizer, the user and the servlet request
	 * to both terms endpoints.
	 */
	@Context WebRequest wr;

	@Path("accept_tos")
	@POST
	public void accept(@QueryParam("secret")String secret) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException{
		Organizer organizer = wr.getOrganizer();
		// A wrong secret makes this method return with no error and no change, unlike
		// acceptGeneralTos, which answers 401.
		if(secret.equals(SafeStripeManager.generateAccessCode(organizer))){
			// The proxy header is preferred over the socket address, and it is stored exactly as
			// received, including any comma-separated chain of addresses.
			String clientIPAddress = wr.getRequest().getHeader("x-forwarded-for");
			if(clientIPAddress == null)clientIPAddress = wr.getRequest().getRemoteAddr();
			// Only live-mode settings are looked up, so an organizer with only test settings gets
			// 404 here.
			OrganizerStripeSettings stripeSettings = OrganizerStripeSettingsImpl.byOrganizer(organizer, StripeMode.live);
			if(stripeSettings == null){
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
			StripeUtils.acceptTOS(stripeSettings, new Date(), clientIPAddress);
			// A second Date is built for the log line, so its time can differ slightly from the
			// one passed to acceptTOS.
			String msg = "TOS accepted for "+organizer.getNameString()+". IP: "+clientIPAddress+" Date: "+new Date()+"  timestamp: "+System.currentTimeMillis();
			System.out.println(msg);
			Logga.Log(msg);
		}
	}

	/**
	 * JSON body for acceptGeneralTos: three consent flags plus the name of the person accepting.
	 */
	public static class AcceptTosPayload{
		public boolean stripe, dpa, tos;
		public String name;
	}

	@Path("accept_general_tos")
	@POST
	public void acceptGeneralTos(@QueryParam("secret")String secret, AcceptTosPayload payload) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException{
		Organizer organizer = wr.getOrganizer();
		// In a developer context the secret check is skipped entirely.
		if(!secret.equals(SafeStripeManager.generateAccessCode(organizer)) && !common.context.Context.getContext().isDeveloperContext()){
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}else{
			String clientIPAddress = wr.getRequest().getHeader("x-forwarded-for");
			if(clientIPAddress == null)clientIPAddress = wr.getRequest().getRemoteAddr();
			// Both the data-processing and the terms flags must be true, or the request is
			// rejected before anything is stored.
			if(!payload.dpa || !payload.tos){
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}else{
				OrganizerStripeSettings stripeSettings = organizer.getLiveStripeSettings();
				// The Stripe flag is required only when the organizer has live Stripe settings;
				// without settings it is ignored.
				if(stripeSettings != null && !payload.stripe){
					throw new WebApplicationException(Response.Status.BAD_REQUEST);
				}
				// The platform terms are recorded once per organizer, and the name is required
				// only on that first acceptance.
				if(!organizer.hasAcceptedTos()){
					if(StringUtils.isBlank(payload.name)){
						throw new WebApplicationException(Response.Status.BAD_REQUEST);
					}
					organizer.acceptTos(wr.getUser(), payload.name, clientIPAddress);
				}
				// Stripe acceptance is sent on every call that has live settings, even when the
				// platform terms were already accepted.
				if(stripeSettings != null){
					StripeUtils.acceptTOS(stripeSettings, new Date(), clientIPAddress);
					String msg = "TOS accepted for "+organizer.getNameString()+". IP: "+clientIPAddress+" Date: "+new Date()+"  timestamp: "+System.currentTimeMillis();
					System.out.println(msg);
					Logga.Log(msg);
				}
			}
		}
	}

	@Path("webhooks/transfers")
	@POST
	public void handleTransferWebhook(@Context HttpServletRequest req){
		try{
			// The body is read as a raw string because the Stripe signature is computed over the
			// exact payload bytes.
			String raw = IOUtils.toString(req.getInputStream());
			// A missing signature header becomes an empty string, so it fails inside signature
			// verification and leads to 403.
			Event event = Webhook.constructEvent(raw, StringUtils.defaultString(req.getHeader("Stripe-Signature")), StripeUtils.getWebhookSecret("transfers"));
			String managedAccountId = event.getAccount();
			System.out.println("stripe webhook for "+event.getType()+" was called. ManagedAccountId= "+managedAccountId);

			EventData data = event.getData();
			// The connected account id from the event selects the organizer; any exception from
			// here on is caught by the outer handler and only logged.
			OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
			Organizer organizer = settings.getOrganizer();
			System.out.println("Resolved "+managedAccountId+" as cup: "+organizer.getNameString());

			StripeObject obj = data.getObject();

			// This endpoint expects transfer events only; any other object type throws
			// ClassCastException, which is logged by the outer catch.
			Transfer transfer = (Transfer) obj;
			System.out.println("Constructing Stripe transfer object...");
			StripeTransfer st = StripeUtils.constructTransfer(organizer, transfer);
			System.out.println("Constructed Stripe transfer object. Filling transfer....");
			try {
				StripeUtils.fillTransfer(settings.getStripeMode(), settings.getStripeOwner(), st);
				System.out.println("Constructed Stripe transfer object. Filling transfer. Done!");
			} catch (AuthenticationException e) {
				Logga.Crash(e);
			} catch (InvalidRequestException e) {
				// Errors whose message mentions "Balance transaction history" are dropped
				// silently; every other invalid-request error is logged.
				if(!e.getMessage().contains("Balance transaction history")){
					Logga.Crash(e);
				}
			} catch (APIConnectionException e) {
				Logga.Crash(e);
			} catch (CardException e) {
				Logga.Crash(e);
			} catch (APIException e) {
				Logga.Crash(e);
			}
		}catch(SignatureVerificationException e){
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}catch(Exception e){
			Logga.Crash(e);
		}
	}

	@Path("webhooks/payouts")
	@POST
	public void handlePayoutWebhook(@Context HttpServletRequest req){
		try{
			String raw = IOUtils.toString(req.getInputStream());
			Event event = Webhook.constructEvent(raw, StringUtils.defaultString(req.getHeader("Stripe-Signature")), StripeUtils.getWebhookSecret("payouts"));
			String managedAccountId = event.getAccount();
			System.out.println("stripe webhook for "+event.getType()+" was called. managedAccountId= "+managedAccountId);

			EventData data = event.getData();
			OrganizerStripeSettings settings = OrganizerStripeSettingsImpl.byManagedAccount(managedAccountId);
			Organizer organizer = settings.getOrganizer();
			System.out.println("Resolved "+managedAccountId+" as organizer: "+organizer.getNameString());

			StripeObject obj = data.getObject();

			Payout payout = (Payout) obj;
			System.out.println("Constructing Stripe transfer object...");
			StripeTransfer st = StripeUtils.constructTransfer(organizer, payout);
			// A transfer record is built for every payout, but it is filled only for automatic
			// payouts.
			if(payout.getAutomatic()){
				System.out.println("Constructed Stripe transfer object. Filling transfer....");
				try {
					StripeUtils.fillTransfer(settings.getStripeMode(), settings.getStripeOwner(), st);
					System.out.println("Constructed Stripe transfer object. Filling transfer. Done!");
				} catch (AuthenticationException e) {
					Logga.Crash(e);
				} catch (InvalidRequestException e) {
					Logga.Crash(e);
				} catch (APIConnectionException e) {
					Logga.Crash(e);
				} catch (CardException e) {
					Logga.Crash(e);
				} catch (APIException e) {
					Logga.Crash(e);
				}
			}

		} catch (SignatureVerificationException e) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Path("webhooks/account")
	@POST
	public void handleAccount(@Context HttpServletRequest req){
		try {
			String raw = IOUtils.toString(req.getInputStream());
			Event event = Webhook.constructEvent(raw, StringUtils.defaultString(req.getHeader("Stripe-Signature")), StripeUtils.getWebhookSecret("account"));
			String managedAccountId = event.getAccount();
			System.out.println("stripe webhooks/account was called. managedAccountId= "+managedAccountId);

			EventData data = event.getData();

			StripeObject obj = data.getObject();
			Account acc = (Account) obj;
			// The event's livemode flag picks the mode, while the owner is always ethos.
			StripeManagedAccount sma = new StripeManagedAccount(acc, event.getLivemode()?StripeMode.live:StripeMode.test,StripeOwner.ethos);

			// The account is only registered with the shared manager's search; no organizer lookup
			// happens on this path.
			StripeManager.me().addManagedAccountToSearch(sma);


		} catch (SignatureVerificationException e) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	@Path("webhooks/testing")
	@POST
	public void handleTesting(@Context HttpServletRequest req){
		try {
			String raw = IOUtils.toString(req.getInputStream());
			// Logs the raw body and does nothing else; no signature is read.
			Logga.Debug("StripeTestingWebhook", "POST call was made. Raw data: \n "+raw);

		} catch (Exception e) {
			Logga.Crash(e);
		}
	}
}
