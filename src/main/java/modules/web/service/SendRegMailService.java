/*
 * Builds the registration confirmation mail for a registration club and either previews it or
 * sends it. service parses regClubId and "send" and, unless "supersecret" matches a fixed value,
 * requires a logged-in session that may edit the club post. It then gets subject and body from
 * getContent, and either mails them with sendMail or puts them in the response with setResponse.
 * getContent collects template values in two places, a CompositeName for text placeholders and a
 * data map for structured values such as the team list, and picks the standard or league system
 * mail by wrapper type. sendMail attaches one PDF per invoice when the cup uses invoices. It then
 * adds either one tax invoice PDF for an "au" context cup or one receipt per payment.
 */
package modules.web.service;

import common.Tuple;
import common.Util;
import common.context.Context;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.tree.TreeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.MessageAttachmentImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.impl.RegistrationClubImpl;
import modules.cup.usercup.UserCupManager;
import modules.print.PrintReport;
import modules.print.ReportPDFPrinter;
import modules.regman.iface.Invoice;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.RenderedInvoiceImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.invoice.InvoicePrinter;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.StandardPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.util.PaymentPrintWrapper;
import modules.regman.wrap.util.StandardPostPrintWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.core.rest.reg.RegClubPostResource;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

public class SendRegMailService implements Service {
	
	/**
	 * Request used for the session checks, the language of the mail and crash logging.
	 */
	private WebRequest wr;
	
	public SendRegMailService(WebRequest wr) {
		this.wr = wr;
	}
	
	public void service(ServiceResponse resp, Map<String,String> params) {
		
		// Statuses are 2 for bad input, 3 when not logged in, 4 without edit rights, 1 for any
		// exception and 0 on success.
		String regClubIdStr = params.get("regClubId");
		if(!Util.isNumeric(regClubIdStr)) {
			resp.setStatus(2, "Bad regClubId: '" + regClubIdStr + "'");
			return;
		}
		int regClubId = new Integer(regClubIdStr);
	
		String doSendStr = params.get("send");
		if(!Util.isBoolean(doSendStr)) {
			resp.setStatus(2, "'send' is not boolean: '" + doSendStr + "'");
		}
		boolean doSend = Util.toBoolean(doSendStr);
		
		boolean supersecret = Util.equals(params.get("supersecret"), "SUPERSECRET_PLACEHOLDER");
		

		try {
			// Loading inside the try means a missing club ends as status 1 with the exception
			// text.
			RegistrationClub regClub = RegistrationClubImpl.SQL.getEntity(regClubId);
			
			if(!supersecret) {
				if(!wr.getSessionGuard().isLoggedIn()) {
					resp.setStatus(3, "Not logged in");
					return;
				}
				if(!wr.getSessionGuard().mayEdit(regClub.getPostWrapped())) {
					resp.setStatus(4, "Not owner of this club.");
					return;
				}
			}
			
			RegClubPostWrapper rcpw = regClub.getPostWrapped();
			// The user is looked up by contact email. Its stored password is the placeholder value
			// unless getContent generates a new one.
			User user = UserImpl.getUser(rcpw.getContactEmail());
			// doSend is passed through so that a preview never creates or stores a password.
			Tuple<String,String> content = getContent(rcpw, rcpw.getContactReceiver(), user, user.getPassword(), wr.getLanguage(), doSend);
			if(doSend)
				sendMail(content, rcpw.getContactReceiver(), rcpw, wr.getLanguage());
			else
				setResponse(content, resp, rcpw.getContactReceiver());
			
			
			// OK is set only after either branch finishes; an exception thrown while sending skips
			// it and leaves status 1.
			resp.setStatus(0, "OK");
			
		} catch(Exception e) {
			e.printStackTrace();
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1,e.toString());
		}

	}
	
	
	/**
	 * Read-only view of a team sub-post that exposes just what the mail template reads. Here
	 * "approved" means the team is manifested.
	 */
	public static class SimpleTeam {
		private TeamSubPostWrapper tspw;
		private Cup cup;
		public SimpleTeam(TeamSubPostWrapper tspw, Cup cup) {
			this.tspw = tspw;
			this.cup = cup;
		}
		public String getName() {
			// The team name is formatted through the cup's own format for the pattern passed here,
			// so the shown name follows each cup's settings.
			return tspw.getName().format(cup.getFormats().format("<*'tspw_cat'*>"));
		}
		public boolean isStandby() {
			return tspw.isStandby();
		}
		public int getStandbyPlace() {
			return tspw.getStandbyPlace().get();
		}
		public boolean isApproved() {
			return tspw.isManifested();
		}
		public String getCode() {
			return tspw.getNumericPublicAccessCode();
		}
	}
	
	/**
	 * Overload that always behaves as a real send, so it may generate and store a password.
	 */
	public static Tuple<String,String> getContent(RegClubPostWrapper rcpw, Receiver receiver, User user, String password, Language language) {
		return getContent(rcpw, receiver, user, password, language, true);
	}
	
	/**
	 * Returns the subject and body as a Tuple, before wiki rendering. The password argument is
	 * used as given unless a new one is generated below.
	 */
	public static Tuple<String,String> getContent(RegClubPostWrapper rcpw, Receiver receiver, User user, String password, Language language, boolean doSend) {
		
		RegistrationClub regClub = rcpw.getRegClub();
		RegClubForm<?> form  = rcpw.getForm();
		
		// A new password replaces the argument only on a send, and only for a user who has not yet
		// received one.
		if(doSend && !UserCupManager.me().getUserHasReceivedPassword(user)) {
			password = Util.generatePassword();
			UserCupManager.me().setUserPassword(user, password);
		}
		
		SubCup subCup = form.getSubCup();
		Edition edition = form.getEdition();
		Cup cup = edition.getCup();
		
		CompositeName name = SystemMailManager.buildStandardName(cup, edition, subCup, receiver, user, language);
		name.add("edition", edition.getName());
		name.add("subcup", subCup.getName());
		name.add("subcupCount", edition.getSubCups().size());
		name.add("club", regClub.getName());
		
		name.add("password", password);
		
		// Payment info is added only when the form puts economy info in confirmations and bank
		// payment is allowed for registration costs. Null text is coalesced to "" and then
		// formatted with the club post's name values, and the key is left out when the result is
		// empty.
		if(form.shouldSendEconomyInfoInConfirmation().isTrue() && PaymentSettingsImpl.mayPayByBank(rcpw, cup, edition, RegClubPostResource.CostType.registrationCosts)) {
			String paymentInfo = new EntityDescriptionWrapper(form, language, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo);
			paymentInfo = Util.coalesce(paymentInfo, "");
			paymentInfo = regClub.getPostWrapped().getName().format(paymentInfo);
			if(!paymentInfo.isEmpty()) {
				name.add("paymentInfo", paymentInfo);
			}
		}
		
		// The external economy URL is offered only when card payment is allowed for all costs.
		// paymentRequestUrl is added without any such check.
		if(PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.allCosts)) {
			name.add("externalEconomyUrl", rcpw.getName().get("externalEconomyUrl"));
		}
		name.add("paymentRequestUrl", rcpw.getName().get("paymentRequestUrl"));
		
		String confirmationMailText = 
				new EntityDescriptionWrapper(form, language, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.ConfirmationMailText);
		if(!StringUtils.isBlank(confirmationMailText)) {
			name.add("confirmationMailText", confirmationMailText);
		}
		
		// Editing counts as stopped once the EditRegistration_Stop tag is set for this sub-cup.
		// The negated value goes into both the name and the data map.
		boolean editingStopped = 
				form.getEdition().hasStatusTag(form.getSubCup(), Edition.EditionStatusTags.EditRegistration_Stop);
		name.add("mayEdit", !editingStopped);
		
		
		// Structured values the rendered template reads next to the name placeholders: team list,
		// flags and payment state.
		Map<String,Object> data = new HashMap<String, Object>();
		
		List<SimpleTeam> simpleTeams = new ArrayList<SimpleTeam>();
		// Teams filtered out by without("removed") do not appear in the mail's team list.
		for(TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			simpleTeams.add(new SimpleTeam(tspw, cup));
		}
		
		boolean showTeamCodes = form.shouldShowTeamCodesInConfirmation().isTrue();
		
		
		UrlGenerator urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator()
		.cup(edition.getCup().getId()).editionName(edition.getId()).subCup(subCup.getId())
		.lang(language);
		urlGenerator.setPath(new EditPostPath(rcpw));
		name.add("editUrl", urlGenerator.getUrl());
		urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator()
		.cup(edition.getCup().getId()).editionName(edition.getId()).subCup(subCup.getId())
		.lang(language);
		urlGenerator.setPath(new ProfilePath());
		name.add("loginUrl", urlGenerator.getUrl());
		
		// This becomes true at the first team that is not manifested; an empty team list gives
		// false.
		boolean hasUnapprovedTeams = false;
		for(SimpleTeam st : simpleTeams) {
			if(!st.isApproved()) {
				hasUnapprovedTeams = true;
				break;
			}
		}
		name.add("hasUnapprovedTeams", hasUnapprovedTeams);
		
		// Both flags stay false when the cup does not use invoices or the post has none. Example:
		// with 3 invoices of which 2 are paid, invoiceCount is 3 and invoicesArePaid is false.
		boolean hasInvoices = false;
		boolean invoicesArePaid = false;
		if(cup.uses(Cup.Modules.invoices)) {
			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
			if(invoices.size() > 0) {
				name.add("invoiceCount", invoices.size());

				int paidCount = 0;
				for(Invoice i : invoices) {
					if(i.isPayed()) paidCount++;
				}
				name.add("invoicesArePaid", invoices.size() == paidCount);
				
				hasInvoices = true;
				invoicesArePaid = invoices.size() == paidCount;
			}			
		}
		
		// This count is added only when payments exist; in the non-"au" branch of sendMail each of
		// these payments gets its own receipt.
		if(rcpw.getMoneyWrapper().getPayments().size() > 0) {
			name.add("attachedPaymentCount", rcpw.getMoneyWrapper().getPayments().size());
		}
		
		data.put("mayEdit", !editingStopped);
		data.put("showStandbyPlaces", rcpw.getForm().shouldShowStandbyRank().isTrue());
		data.put("teams", simpleTeams);
		data.put("hasUnapprovedTeams", hasUnapprovedTeams);
		data.put("invoicesArePaid", invoicesArePaid);
		data.put("hasInvoices", hasInvoices);
		data.put("hasPayments", rcpw.getMoneyWrapper().getPayments().size() > 0);
		data.put("isTestMode", rcpw.getPost().isTestMode());
		data.put("showTeamCodes", showTeamCodes);
		// Card payment is offered only when it is allowed for all costs and more than 0.0 of the
		// team costs is still unpaid.
		data.put("mayPayByCard",
				PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.allCosts)
				&& rcpw.getMoneyWrapper().getTeamCosts().leftToPay() > 0.0);
				
		SystemMailManager mailMan = new SystemMailManager(cup, edition, subCup, language);
		SystemMailManager.RenderedSystemMail textMail = null;
		// The wrapper type picks the template: StandardPostWrapper uses StandardPostRegistration
		// and LeaguePostWrapper uses LeaguePostRegistration.
		if(rcpw instanceof StandardPostWrapper)
			textMail = mailMan.getRenderedSystemMail(SystemMailManager.SystemMailPath.StandardPostRegistration);
		if(rcpw instanceof LeaguePostWrapper)
			textMail = mailMan.getRenderedSystemMail(SystemMailManager.SystemMailPath.LeaguePostRegistration);
		// Both value sources are handed over together before the subject and body are read.
		textMail.setName(name, data);
		
		String subject = textMail.getSubject();
		String body = textMail.getBody();
		
		return Tuple.create(subject, body);
		
	}
	
	/**
	 * Expects the unrendered Tuple from getContent. It wiki-renders the subject and body, builds a
	 * mail tagged with the post and the cup, adds PDF attachments and sends the mail. If an
	 * attachment fails with an IOException, the error is logged and the mail goes out without that
	 * file.
	 */
	public static void sendMail(Tuple<String,String> content, Receiver rec, RegClubPostWrapper rcpw, Language language) {
		String subject = content.getFirst();
		String body = content.getSecond();
		Cup cup = rcpw.getForm().getEdition().getCup();
		Edition edition = rcpw.getForm().getEdition();
		SubCup subcup = rcpw.getForm().getSubCup();
		
		subject = WebTool.renderWiki(subject, cup, edition, subcup, language, false);
		// escape '@' so the wiki renderer keeps it literal
		body = body.replace("@", "@@");
		body = WebTool.renderWiki(body, cup, edition, subcup, language, false);
		
		MailBuilder b = new MailBuilder(cup, edition, subcup)
					.tag(rcpw.getPost())
					.tag(cup)
					.language(language)
					.systemMail(SystemMailManager.SystemMailPath.StandardPostRegistration);
		MessageActor sender = MessageActor.make(cup, false);
		Mail m = b.buildMail(sender,rec, subject, body);

		
		
		if(cup.uses(Cup.Modules.invoices)) {
			List<Invoice> invoices = InvoiceImpl.byRootPost(rcpw);
			
			if(invoices.size() > 0) {
				for(Invoice invoice : invoices) {
					// An existing rendered invoice is reused; a new one is constructed only when
					// none is stored.
					RenderedInvoice ri = RenderedInvoiceImpl.byInvoice(invoice);
					if(ri == null) {
						ri = RenderedInvoiceImpl.construct(invoice);
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Each invoice is printed alone into its own buffer, giving one PDF per
					// invoice.
					InvoicePrinter.print(Collections.singleton(ri), baos);

					try {
						MessageAttachmentImpl.construct(m, ri.generateFilename(), new ByteArrayInputStream(baos.toByteArray()), "application/pdf", ri);
					} catch(IOException e) {
						Logga.Crash(e);
					}
				}
			}
		}
		
		
		
		// Date pattern used in the attachment file names below.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		// Australian cups get a tax invoice, others one receipt per payment
		if(Context.getContext().getCup().getNation().getCode().equalsIgnoreCase("au")) {
			// The tax invoice is printed from the whole post's print data. It is named receipt_
			// followed by today's date in the yyyy-MM-dd pattern, plus .pdf, and is linked to the
			// post.
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				PrintReport report = new PrintReport("templates/clubForm_taxInvoice.xslt");
				report.setLanguage(language);

				StandardPostPrintWrapper ppw = new StandardPostPrintWrapper(rcpw, cup, edition, subcup);
				report.addPrintData(ppw.getPrintData());

				ReportPDFPrinter printer = new ReportPDFPrinter(baos);
				printer.print(report);


				String filename = "receipt_" + (df.format(new Date())) + ".pdf";

				MessageAttachmentImpl.construct(m, filename, new ByteArrayInputStream(baos.toByteArray()), "application/pdf", rcpw.getPost());

			} catch(IOException e) {
				Logga.Crash(e);
			}

		} else {

			// Receipts are numbered from 1 in payment order, so two payments on the same day still
			// get distinct names, e.g. payment_1_<date>.pdf and payment_2_<date>.pdf.
			int counter = 0;
			for(Payment p		 : rcpw.getMoneyWrapper().getPayments()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				PrintReport report = new PrintReport("templates/payment_receipt.xslt");
				report.setLanguage(language);

				PaymentPrintWrapper ppw = new PaymentPrintWrapper(p, cup, edition, subcup);
				report.addPrintData(ppw.getPrintData());

				ReportPDFPrinter printer = new ReportPDFPrinter(baos);
				printer.print(report);

				counter++;
				
				String filename = "payment_" + counter + "_"  + df.format(p.getDate()) + ".pdf";
				try {
					MessageAttachmentImpl.construct(m, filename, new ByteArrayInputStream(baos.toByteArray()), "application/pdf", p);
				} catch(IOException e) {
					Logga.Crash(e);
				}
			}
		}
		// The mail is sent only after every attachment has been tried.
		Mailer.mail(m);
	}
	
	/**
	 * Writes the preview as a Message child: the recipient as attributes and the unrendered body
	 * as content.
	 */
	public static void setResponse(Tuple<String,String> content, ServiceResponse resp, Receiver receiver) {
		String subject = content.getFirst();
		String body = content.getSecond();
		TreeNode message = resp.root.addChild("Message");
		String toEmail = receiver.email;
		String toName = receiver.name;
		message.setAttribute("toEmail", toEmail);
		message.setAttribute("toName", toName);
		message.setContent(body);
		message.setAttribute("subject", subject);
	}

}
