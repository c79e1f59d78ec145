/*
 * Handles a POST that registers a referee on a local referee form. The body is first checked by
 * validate against the form's settings, and any failure goes back as HTTP 400 with the message.
 * Then the registrant's email yields a user and the request context is switched to that user. A
 * post wrapper from the form is filled with personal, banking, consent, question, license, lodging
 * and per-day time data, each left pending. Afterwards a confirmation mail may go out, the post id
 * is stored in the session and the caller gets the id with an edit URL.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Birthdate;
import common.ProgressAdapter;
import common.ProgressListener;
import common.Util;
import common.consent.Consent;
import common.consent.Consents;
import common.session.Session;
import common.session.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.usercup.UserCupManager;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.referee.impl.RefereeQuestionImpl;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.jangular.RefereeNrRegistrationController;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.service.SendRefereeRegMailService;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

public class RefereeRegistrationResource {
	/**
	 * Injected by the JAX-RS runtime; wr supplies the admin flag, session, language and URL
	 * tooling used below.
	 */
	@Context ResourceContext context;
	@Context WebRequest wr;
	
	/**
	 * JSON body of the registration request; which fields are required depends on the form, as
	 * enforced by validate.
	 */
	public static class RefereeRegistration {
		public String email, email2;
		public String name, firstName, lastName, phone;
		public String street, postal, city;
		public String nationId;
		public String birthDate;
		public String refereeRole;
		public String bank, bankAccount, bankClearing, bankBIC, bankIBAN;
		public String refereeNr;
		public RefereeNrRegistrationController.ExternalDistrict district;
		public String club;
		public String refereeExtraEmails;
		public Map<Integer, String> licenses;
		/**
		 * Sentinel values: -2, the default, means nothing was chosen and fails validation when the
		 * form offers accommodation. -1 skips lodging, 0 means own accommodation, and any other
		 * value is a lodging alternative id.
		 */
		public int lodgingAlternativeId = -2;
		public String shirtSize;
		public boolean firstTime;
		
		// <ID, value> (value is boolean, number or string depending on question)
		public Map<Integer, Object> questions;
		/**
		 * Must be true when the form includes the contract part.
		 */
		public boolean acceptsContract;
		/**
		 * consentDelegation is read only for admin requests, consent always, and publicConsent
		 * only when present.
		 */
		public RegistrationResource.ConsentPayload consentDelegation;
		public RegistrationResource.ConsentPayload consent;
		public RegistrationResource.ConsentPayload publicConsent;
	}
	
	/**
	 * Response body: the new post's id and a URL to edit it.
	 */
	public static class RefereeRegistered {
		public final int registrationId;
		public final String editUrl;
		public RefereeRegistered(int registrationId, String editUrl) {
			this.registrationId = registrationId;
			this.editUrl = editUrl;
		}
	}
	
	/**
	 * Validation runs before anything is created, so a rejected request creates no user and no
	 * post. The loaded entity is cast to LocalRefereeForm, so formId must name such a form.
	 */
	@POST
	public RefereeRegistered register(@PathParam("formId") int formId, RefereeRegistration registration) throws InterruptedException {
		User loggedInUser = common.context.Context.getContext().getUser();
		ProgressListener pl = new ProgressAdapter();
		
		LocalRefereeForm form = (LocalRefereeForm) EntityFactory.get(formId);
		Edition edition = form.getEdition();
		form.getSubCup();
		Cup cup = edition.getCup();
		
		try {
			
			validate(registration, form);
		
		} catch (RegistrationValidationException e) {

			// The validation message becomes the response body with status 400.
			Response r = Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			throw new WebApplicationException(r);
		
		}
		
		pl.begin("Registration", "", 8);
		pl.begin("Create user", "", 1);
		boolean createdUser = false;
		// Normalized after validation; the normalized address is used for the user lookup and for
		// the post.
		registration.email = Util.normalizeEmail(registration.email);
		
		// The returned User is the one the context switches to and the one marked as having
		// received a password below.
		User user = UserCupManager.me().createUser(registration.email);
		pl.work(1);
		pl.end(null);
		
		pl.work(1);

		
		// From here the request context runs as the registrant; at the end it is reset to 0 unless
		// createdUser is true.
		common.context.Context.getContext().setUserId(user.getId());
		
		pl.begin("Create reg club", "", 1);
		LocalRefereePostWrapper lrpw = form.createPost();
		
		// A single full name wins; otherwise first and last name are used, which validate
		// guarantees are both present when name is blank.
		if(!StringUtils.isBlank(registration.name))
			lrpw.setName(registration.name);
		else 
			lrpw.setName(registration.firstName, registration.lastName);
		
		lrpw.setEmail(registration.email);
		lrpw.setPhone(registration.phone);
		lrpw.setStreet(registration.street);
		lrpw.setPostal(registration.postal);
		lrpw.setCity(registration.city);
		Nation nation = EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class);
		lrpw.setNation(nation);
		// The post language comes from the nation, resolved against the cup.
		lrpw.setLanguage(nation.getUsableLanguage(cup));
		lrpw.setBank(registration.bank);
		lrpw.setBankAccount(registration.bankAccount);
		lrpw.setBankClearing(registration.bankClearing);
		lrpw.setBankBIC(registration.bankBIC);
		lrpw.setBankIBAN(registration.bankIBAN);
		
		if (!StringUtils.isBlank(registration.club)) {
			lrpw.setClub(registration.club);
		}
		
		if (registration.district != null) {
			lrpw.setDistrictCode(registration.district.code);
		}

		boolean isAdmin = wr.isAdmin();
		// Admins registering someone else log a delegation consent first, tied to the logged-in
		// user and the new post.
		if (isAdmin) {
			Consents
				.build(Consent.ConsentType.AdminRegistration, Consent.ConsentAction.Delegate, registration.consentDelegation.text)
				.consentAt(registration.consentDelegation.timestamp)
				.user(isAdmin, loggedInUser, cup)
				.post(lrpw.getPost())
				.log();
		}
		// Fields covered by the registration consent: name, email and phone, plus each question
		// that needs consent, added as QuestionAnswer_ followed by its id, e.g. QuestionAnswer_42.
		List<Object> regfields = new ArrayList<>();
		regfields.add(LocalRefereeForm.LocalRefereeFields.Name);
		regfields.add(LocalRefereeForm.LocalRefereeFields.Email);
		regfields.add(LocalRefereeForm.LocalRefereeFields.Phone);
		for (RefereeQuestion rq : RefereeQuestionImpl.getQuestions(form.getEdition(), form.getSubCup()))
			if (rq.needsConsent())
				regfields.add(LocalRefereeForm.LocalRefereeFields.QuestionAnswer_.name() + rq.getId());
		Consents
			.build(Consent.ConsentType.RefereeRegistration, Consent.ConsentAction.Accept, registration.consent.text)
			.consentAt(registration.consent.timestamp)
			.user(isAdmin, loggedInUser, cup)
			.post(lrpw.getPost(), regfields)
			.log();
		// The post is public only when a public consent was sent, and that consent is logged
		// against the IsPublic field alone.
		if (registration.publicConsent != null) {
			lrpw.setIsPublic(true);
			Consents
				.build(Consent.ConsentType.RefereePublicConsent, Consent.ConsentAction.Consent, registration.publicConsent.text)
				.consentAt(registration.publicConsent.timestamp)
				.user(isAdmin, loggedInUser, cup)
				.post(lrpw.getPost(), LocalRefereeForm.LocalRefereeFields.IsPublic)
				.log();
		} else {
			lrpw.setIsPublic(false);
		}
		if (form.shouldAskForRefereeNr().isTrue() && !StringUtils.isBlank(registration.refereeNr)) {
			// Prefix the referee number with the district code unless it already has one
			if (registration.district != null && !registration.refereeNr.contains("-"))
				registration.refereeNr = registration.district.code + "-" + registration.refereeNr;
			// With district code AB, 123 is stored in ImportId as AB-123, while AB-123 is kept as
			// sent.
			lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.ImportId).set(registration.refereeNr);
		}
		lrpw.getPost().getValue(LocalRefereeForm.LocalRefereeFields.ExtraEmails).set(registration.refereeExtraEmails);
		
		lrpw.setIsFirstTime(registration.firstTime);
		
		// A value with a dash is split into birth date and personal-number suffix, e.g.
		// YYYYMMDD-NNNN gives YYYYMMDD and NNNN; any parts after the second are dropped.
		String birthDate = registration.birthDate;
		if (birthDate != null) {
			if (birthDate.contains("-")) {
				String[] parts = birthDate.split("-");
				lrpw.setBirthDate(parts[0]);
				lrpw.setPersonNrSuffix(parts[1]);
			} else {
				lrpw.setBirthDate(birthDate);
			}
		}
		
		if (form.offersShirt().isTrue())
			lrpw.setShirtSize(Util.toEnumStrict(registration.shirtSize, Referee.RefereeShirtSizes.class));

		// Uses the lodgingAlternativeId sentinels: -1 leaves lodging unset, 0 marks own
		// accommodation, other ids load a lodging alternative.
		if (form.offersAccommodation().isTrue() && registration.lodgingAlternativeId != -1) {
			if(registration.lodgingAlternativeId == 0) {
				lrpw.setHasOwnAccommodation(true);
			} else {
				LodgingAlternative alt = EntityFactory.get(registration.lodgingAlternativeId, LodgingAlternativeImpl.class);
				lrpw.setLodgingAlternative(alt);
			}
		}

		// Answers are matched by question id and cast by question type: yes/no to Boolean, number
		// to Number stored as int (2.7 becomes 2), text and choice to String. Missing answers are
		// skipped; validate has already rejected missing required ones.
		for (RefereeQuestion q : form.getQuestions()) {
			if(registration.questions == null)
				continue;
			Object v = registration.questions.get(q.getId());
			
			if(v == null)
				continue;
			if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.yesno) {
				lrpw.setQuestionAnswer(q, ((Boolean) v).booleanValue());
			} else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.number) {
				lrpw.setQuestionAnswer(q, ((Number) v).intValue());
			} else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.text) {
				lrpw.setQuestionAnswer(q, (String) v);
			} else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.choice) {
				lrpw.setQuestionAnswer(q, (String) v);
			}
			
		}
		lrpw.setStatus(Revision.Status.PENDING);
		
		// Only licenses the form offers are looked up; each whose value Util.toBoolean accepts
		// gets its own pending license sub-post, manifested at once.
		if(registration.licenses != null) {
			for(License l : form.getLicenses()) {
				String v = registration.licenses.get(l.getId());
				boolean selected = Util.toBoolean(v);
				if(selected) {
					LocalRefereeLicensePostWrapper lrlpw = lrpw.addLicensePost(l);
					lrlpw.setStatus(Revision.Status.PENDING);
					lrlpw.manifest();
				}
			}
		}
		
		if(registration.refereeRole != null) {
			LocalRefereeForm.RefereeRole role = Util.toEnumStrict(registration.refereeRole, LocalRefereeForm.RefereeRole.class);
			lrpw.setRefereeRole(role);
		}
		
		// One pending time post per edition day, running from hour 0 to hour 24 of that date, so
		// each spans the whole day.
		for(EditionDay day : form.getEdition().getEditionDays()) {
			Calendar from = Util.createFromDate(day.getDate());
			from.set(Calendar.HOUR_OF_DAY, 0);
			Calendar to = Util.createFromDate(day.getDate());
			to.set(Calendar.HOUR_OF_DAY, 24);
			LocalRefereeTimePostWrapper lrtpw = lrpw.addTimePost(day, from.getTimeInMillis(), to.getTimeInMillis());
			lrtpw.setStatus(Revision.Status.PENDING);
			lrtpw.manifest();
		}
		
		// A developer context always sends the mail; otherwise the form's confirmation setting
		// decides. The user is then marked as having received a password.
		if(common.context.Context.getContext().isDeveloperContext() || lrpw.getForm().shouldSendConfirmation().isTrue()) {
			SendRefereeRegMailService.sendMail(true, lrpw);
			UserCupManager.me().setUserHasReceivedPassword(user);
		}
		
		int registrationId = lrpw.getPost().getId();
		
		// true creates a session if none exists; the post id stored in it links the session to
		// this registration.
		Session s = wr.getSession(true);
			
		SessionManager.me().setPostId(s, registrationId);
		if(createdUser)
			SessionManager.me().setUserId(s, user.getId());
		
		else
			common.context.Context.getContext().setUserId(0);
		
		// Builds the edit URL for the new post with the ids generator's rest option off and
		// registered=true added.
		UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
		urlgen.getIdsGenerator().rest(false);
		
		urlgen.setPath(new EditPostPath(lrpw));
		urlgen.addParam("registered", "true");
		
		return new RefereeRegistered(registrationId, urlgen.getUrl());
	}

	/**
	 * Throws on the first rule broken, so the client sees one message at a time. Most checks
	 * depend on the form's settings, and banking and referee number also on the chosen nation.
	 */
	private void validate(RefereeRegistration registration, LocalRefereeForm form) throws RegistrationValidationException {
		if(registration == null) {
			throw new RegistrationValidationException("Server did not receive any data");
		}
		// An address that already belongs to a user needs no repeat; a new one must match email2
		// exactly.
		boolean emailExists = UserImpl.getUser(registration.email) != null;
		boolean emailConfirmed = StringUtils.equals(registration.email, registration.email2);
		if (!emailExists && !emailConfirmed) {
			throw new RegistrationValidationException("Email addresses not entered correctly");
		}

		// The nation id must resolve to an existing nation, so register's nation lookup gets an
		// entity.
		if(
				StringUtils.isBlank(registration.email) ||
				(StringUtils.isBlank(registration.name) && (StringUtils.isBlank(registration.firstName) || StringUtils.isBlank(registration.lastName))) ||
				StringUtils.isBlank(registration.phone) ||
				StringUtils.isBlank(registration.street) ||
				StringUtils.isBlank(registration.postal) ||
				StringUtils.isBlank(registration.city) ||
				StringUtils.isBlank(registration.birthDate) ||
				EntityFactory.get(Util.toInt(registration.nationId), NationImpl.class) == null) {
			throw new RegistrationValidationException("Some fields are empty");
		}
		
		Birthdate birthDate = new Birthdate(registration.birthDate);
		// The form decides how the birth date is checked: year only, full date or personal number;
		// other settings skip these checks.
		LocalRefereeForm.BirthDateInfo info = form.birthDateInfo().getEnum();
		
		if(info == LocalRefereeForm.BirthDateInfo.BirthYear) {
			if(!birthDate.hasValidYear()) {
				throw new RegistrationValidationException("Birth date is not valid year");
			}
		}
		if(info == LocalRefereeForm.BirthDateInfo.BirthDate) {
			if(!birthDate.hasValidDate()) {
				throw new RegistrationValidationException("Birth date is not valid!");
			}
		}
		if(info == LocalRefereeForm.BirthDateInfo.PersonNr) {
			if(!birthDate.hasValidPersonNr()) {
				throw new RegistrationValidationException("Birth date is not valid person number");
			}
		}
		// Banking fields depend on the nation: the cup's own nation needs only an account for
		// Norway, otherwise bank, account and clearing; any other nation needs BIC and IBAN.
		if(form.mustEnterBankingInfo().isTrue()) {
			EntityAddressWrapper eaw = new EntityAddressWrapper(form.getEdition().getCup());
			int cupNationId = eaw.getNationId();
			int nationId = Util.toInt(registration.nationId);
			boolean invalid;
			if(cupNationId == nationId) {
				int norwayId = NationImpl.getByCode.getEntity("NO").getId();
				if(nationId == norwayId) {
					invalid = StringUtils.isBlank(registration.bankAccount);
				} else {
					invalid = StringUtils.isBlank(registration.bank) ||
							StringUtils.isBlank(registration.bankAccount) ||
							StringUtils.isBlank(registration.bankClearing);				
				}
			} else {
				invalid = StringUtils.isBlank(registration.bankBIC) || 
						StringUtils.isBlank(registration.bankIBAN);
			}
			if(invalid) {
				throw new RegistrationValidationException("You must enter banking info");
			}
		}
		// At least one license value must parse as true (Boolean.parseBoolean ignores case)
		// whenever the form offers licenses, except for the cup named norwaycup.
		if(form.getLicenses().size() > 0 && !form.getEdition().getCup().getAlphaName().equals("norwaycup")) {
			boolean anyLicense = false;
			if(registration.licenses != null) {
				for(String v : registration.licenses.values()) {
					if(Boolean.parseBoolean(v)) {
						anyLicense = true;
					}
				}
			}
			if(!anyLicense) {
				throw new RegistrationValidationException("You must select at least one license");
			}
		}
		if(form.shouldAskForRefereeRole().isTrue()) {
			
			// Both a missing role and a value toEnumStrict cannot map give the same message.
			if(registration.refereeRole == null) {
				throw new RegistrationValidationException("You must select a role");
			}
			LocalRefereeForm.RefereeRole role = Util.toEnumStrict(registration.refereeRole, LocalRefereeForm.RefereeRole.class);
			if(role == null) {
				throw new RegistrationValidationException("You must select a role");
			}
		}
		if(form.offersAccommodation().isTrue()) {
			if(registration.lodgingAlternativeId == -2) {
				throw new RegistrationValidationException("You must select an accommodation option");
			}
		}

		if(form.offersShirt().isTrue()) {
			if(null == Util.toEnumStrict(registration.shirtSize, Referee.RefereeShirtSizes.class))
				throw new RegistrationValidationException("You must select a shirt size");
		}
		
		// Required only for registrants whose nation id, compared as a string, is Sweden's; the
		// message is in Swedish.
		if(form.shouldAskForRefereeNr().isTrue() && registration.nationId.equals("" + NationImpl.getSweden().getId())) {
			if (StringUtils.isBlank(registration.refereeNr)) {
				throw new RegistrationValidationException("Du m\u00e5ste skriva in ditt domarnummer");
			}
		}

		// A required question needs an answer of the JSON type its question type expects; choice
		// answers only need to be present.
		for (RefereeQuestion q : form.getQuestions()) {
			if(q.isRequired()) {
				Object answer = registration.questions == null ? null : registration.questions.get(q.getId());
				if(answer == null)
					throw new RegistrationValidationException("You must answer '" + q.getQuestion(wr.getLanguage())  + "'");
				else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.text) {
					if (!(answer instanceof String)) {
						throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) + "' must be text");
					}
				}
				else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.number) {
					if (!(answer instanceof Number)) {
						throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) + "' must be numeric");
					}
				}
				else if(q.getQuestionType() == RefereeQuestion.RefereeQuestionType.yesno) {
					if (!(answer instanceof Boolean)) {
						throw new RegistrationValidationException("The answer of '" + q.getQuestion(wr.getLanguage()) + "' must be yes/no");
					}
				}
			}
		}
		
		if(form.getFormParts().contains(LocalRefereeForm.RefereeFormParts.RefereeContractPart))
			if(!registration.acceptsContract) {
				throw new RegistrationValidationException("You have to accept the contract");
			}
		
	}
	
	/**
	 * Checked exception whose message register sends as the 400 response body.
	 */
	public static class RegistrationValidationException extends Exception {
		private static final long serialVersionUID = -3800851399863124177L;

		public RegistrationValidationException(String string) {
			super(string);
		}
		
	}
}
