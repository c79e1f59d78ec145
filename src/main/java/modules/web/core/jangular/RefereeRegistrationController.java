/*
 * Builds the scope for the referee registration page from the request's edition and sub-cup,
 * falling back to the cup's latest edition and that edition's first sub-cup, and from the referee
 * form for that pair. When the cup uses the referee register module and a non-admin requested a
 * URL ending in "regreferee", it redirects to the form's own registration URL instead. Otherwise
 * it copies the form's settings, rendered texts and option lists into plain public objects a
 * template can read. For a logged-in user it prefills contact fields from an earlier referee
 * registration with the same email in the same cup. Each nested External class turns one domain
 * object into an id or code plus a name in the given language.
 */
package modules.web.core.jangular;

import common.Util;
import common.name.composite.CompositeName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.referee.iface.License;
import modules.referee.iface.Referee;
import modules.referee.iface.RefereeQuestion;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.core.WebIds;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.RegFormPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

import net.cupmanager.jangular.AbstractController;
import net.cupmanager.jangular.Scope;
import net.cupmanager.jangular.annotations.Context;

import org.apache.commons.lang.StringUtils;

public class RefereeRegistrationController extends AbstractController<RefereeRegistrationController.RegistrationScope> {
	/**
	 * Injected by the framework before eval runs; every lookup of cup, edition, user and language
	 * in eval goes through this request.
	 */
	@Context public WebRequest wr;
	/**
	 * Equality and hash code use only the id, so two instances built from the same nation compare
	 * equal and List.contains matches by id.
	 */
	public static class ExternalNation {
		public int id;
		public String name;
		public ExternalNation(Nation nation) {
			this.id = nation.getId();
			// The name is read with the fixed key "name", not with the request's language.
			this.name = nation.getName().get("name");
		}
		@Override
		public int hashCode() {
			return id;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof ExternalNation) {
				return id == ((ExternalNation) o).id;
			}
			return false;
		}
	}
	/**
	 * One entry per cup language, pointing at this page with that language selected; code holds
	 * the language's nation code.
	 */
	public static class LanguageChoice {
		public LanguageChoice(String url, String code, String name) {
			this.url = url;
			this.code = code;
			this.name = name;
		}
		public String url;
		public String code;
		public String name;
	}

	public static class ExternalLicense {
		public int id;
		public String name;
		public ExternalLicense(License license, Language lang) {
			this.id = license.getId();
			// The name is the license's description for the license-name context, resolved in the
			// given language.
			this.name = EntityDescriptionWrapper.describe(license, EntityDescriptionWrapper.EntityDescriptionContext.RefereeLicenseName).get(lang);
		}
		
	}
	public static class RegExternalLodgingAlternative {
		public int id;
		public String name;
		public RegExternalLodgingAlternative(LodgingAlternative alt, Language lang) {
			this.id = alt.getId();
			this.name = alt.getCompleteNameString(lang);
		}
	}
	public static class ExternalShirtSize {
		public ExternalShirtSize(Referee.RefereeShirtSizes size, Language lang) {
			this.code = size.toString();
			// The text key is "ShirtSize_" followed by the constant's toString value, looked up in
			// the given language.
			this.name = TextImpl.getStatic("ShirtSize_" + code).get(lang);
		}
		public String code;
		public String name;
	}
	public static class ExternalRefereeRole {
		public ExternalRefereeRole(LocalRefereeForm.RefereeRole role, Language language) {
			this.code = role.name();
			// Uses name() rather than toString(), so the key is always "RefereeRole_" plus the
			// enum constant's declared name.
			this.name = TextImpl.getStatic("RefereeRole_" + code).get(language);
		}
		public String code;
		public String name;
	}
	
	public static class ExternalRefereeQuestionOption {
		public String id;
		public String name;
		
		public ExternalRefereeQuestionOption(RefereeQuestion.RefereeQuestionOption o, Language lang) {
			this.id = o.id;
			// Options store names keyed by language id.
			this.name = o.name.get(lang.getId());
			// With no name for this language, the first value of the name map is used; which one
			// that is follows the map's iteration order.
			if (name == null) {
				name = Util.first(o.name.values());
			}
		}
	}

	public static class ExternalRefereeQuestion {
		public int id;
		public String type;
		public String title;
		public boolean required;
		public List<ExternalRefereeQuestionOption> options = new ArrayList<>();
		public boolean needsConsent;
		public String consentReason;
		public boolean shouldExplainConsentReason;
		
		public ExternalRefereeQuestion(RefereeQuestion q, Language lang) {
			this.id = q.getId();
			this.type = q.getQuestionType().toString();
			this.title = q.getQuestion(lang);
			this.required = q.isRequired();
			for (RefereeQuestion.RefereeQuestionOption o : q.getOptions()) {
				options.add(new ExternalRefereeQuestionOption(o, lang));
			}
			this.needsConsent = q.needsConsent();
			this.consentReason = q.getQuestionConsentReason().getString(EntityDescriptionWrapper.EntityDescriptionContext.QuestionConsentReason, lang);
			// True only when consent is needed and the reason has visible text; a reason of only
			// spaces gives false even when consent is needed.
			this.shouldExplainConsentReason = this.needsConsent && !StringUtils.isBlank(this.consentReason);
		}
	}

	/**
	 * The string fields start as "" and nationId as 0, so the template gets empty values rather
	 * than nulls when nothing is prefilled.
	 */
	public static class RegistrationScope extends Scope {
		
		public String email = "";
		public String name = "";
		public String firstName = "";
		public String lastName = "";
		public String phone = "";
		public String street = "";
		public String postal = "";
		public String city = "";
		public int nationId = 0;
		public int cupNationId = 0;
		public List<ExternalNation> nations = new ArrayList<>();
		public LocalRefereeForm form;
		public List<LanguageChoice> languageChoices = new ArrayList<>();
		public boolean specifiedLanguage;
		public boolean registrationStopped;
		public String contractText;
		public String refereeRegistrationInfoText;
		public List<ExternalLicense> licenses = new ArrayList<>();
		public Map<String, String> texts = new HashMap<>();
		public LocalRefereeForm.BirthDateInfo birthDateInfo;
		public List<RegExternalLodgingAlternative> lodgingAlternatives = new ArrayList<>();
		public boolean offersShirt, offersAccommodation, askIfFirstTime;
		public List<ExternalShirtSize> shirtSizes = new ArrayList<>();
		public boolean shouldEnterBankingInfo;
		public boolean mustEnterBankingInfo;
		public boolean shouldAskForRefereeNr;
		public boolean shouldAskForExtraEmails;
		public boolean mayOnlyRegisterFromRegister;
		public List<ExternalRefereeQuestion> questions = new ArrayList<>();
		public ExternalNation sweden;
		public Map<Integer, List<RefereeNrRegistrationController.ExternalDistrict>> refereeRegisterDistricts = new HashMap<>();
		public List<Integer> refereeRegisterNationIds = new ArrayList<>();
		public String refereeNrNotFoundText;
		public String refereeNrBusyText;
		public boolean shouldAskForRefereeRole;
		public List<ExternalRefereeRole> availableRefereeRoles = new ArrayList<>();
		public List<Integer> simpleBankNationIds = new ArrayList<>();
		public String refereeNr;
		public String birthDate;
		public RefereeNrRegistrationController.ExternalDistrict district;
		public boolean refereeRegisterAdminWarning;
		public String refereeRegisterRegUrl;
		public String assuranceEndingText;
		public boolean isAdmin;
	}
	@Override
	public void eval(RegistrationScope scope) {
		scope.isAdmin = wr.isAdmin();
		Edition edition = wr.getEdition();
		// A request without an edition uses the cup's latest edition.
		if (edition == null) {
			edition = wr.getCup().getLatestEdition();
		}
		SubCup subcup = wr.getSubCup();
		if (subcup == null) {
			// A request without a sub-cup takes the edition's first one; an edition with no
			// sub-cups makes get(0) fail.
			subcup = edition.getSubCups().get(0);
		}
		LocalRefereeForm form = LocalRefereeFormImpl.getForm(edition, subcup);
		RegFormPath path = new RegFormPath(form);
		UrlGenerator ug = new UrlGenerator(wr);
		ug.setPath(path);
		// The registration URL is computed first because both the redirect below and
		// refereeRegisterRegUrl need it.
		String regUrl = ug.getUrl();
		if (edition.getCup().uses(Cup.Modules.refereeRegister)) {
			// Admins are never redirected, so they can still open this page while the cup uses the
			// referee register.
			if (wr.getRequestedURL().endsWith("regreferee") && !wr.isAdmin()) {
				try {
					wr.sendRedirect(regUrl);
					// Only IOException is caught, so this RuntimeException leaves eval and nothing
					// below fills the scope.
					throw new RuntimeException("");
				} catch (IOException e) {
					// If the redirect fails, eval returns with only isAdmin set on the scope.
					e.printStackTrace();
					return;
				}
			}
		}
		// Set whenever the cup uses the referee register, whether or not the user is an admin.
		scope.refereeRegisterAdminWarning = edition.getCup().uses(Cup.Modules.refereeRegister);
		scope.refereeRegisterRegUrl = regUrl;
		
		scope.form = form;
		EntityAddressWrapper eaw = new EntityAddressWrapper(edition.getCup());
		scope.cupNationId = eaw.getNationId();
		scope.birthDateInfo = form.birthDateInfo().getEnum();
		// Without the contract part, contractText stays null.
		if (form.getFormParts().contains(LocalRefereeForm.RefereeFormParts.RefereeContractPart)) {
			// The contract body is taken in the request language and then rendered from wiki
			// markup.
			scope.contractText = new EntityDescriptionWrapper(form, wr.getLanguage()).getBody(EntityDescriptionWrapper.EntityDescriptionContext.RefereeFormContract);
			scope.contractText = new WebTool(wr).renderWiki(scope.contractText);
		}
		scope.refereeRegistrationInfoText = new EntityDescriptionWrapper(form, wr.getLanguage()).getBody(EntityDescriptionWrapper.EntityDescriptionContext.RefereeRegistrationInfo);
		scope.refereeRegistrationInfoText = new WebTool(wr).renderWiki(scope.refereeRegistrationInfoText);
		// Admins never see registration as stopped, even when the Referee_Stop tag is set for this
		// sub-cup.
		scope.registrationStopped = edition.hasStatusTag(subcup, Edition.EditionStatusTags.Referee_Stop) && !wr.isAdmin();
		scope.refereeNrNotFoundText = edition.getCup().getName().formatText("Web.Reg.RefereeNrForm.RefereeNrNotFound").get(wr.getLanguage());
		scope.refereeNrBusyText = edition.getCup().getName().formatText("Web.Reg.RefereeNrForm.RefereeNrBusy").get(wr.getLanguage());
		boolean hasPartnerPart = form.getFormParts().contains(LocalRefereeForm.RefereeFormParts.RefereePartnerPart);
		CompositeName assuranceEndingName = new CompositeName();
		// The ending text template receives whether the form has a partner part as the
		// "partnersEnabled" value.
		assuranceEndingName.add("partnersEnabled", hasPartnerPart);
		scope.assuranceEndingText = assuranceEndingName.formatText("Web.Reg.RefereeForm.AssuranceEndingText").get(wr.getLanguage());
		
		scope.shouldAskForRefereeRole = form.shouldAskForRefereeRole().isTrue();
		List<LocalRefereeForm.RefereeRole> availableRoles = form.getAvailableRefereeRoles();
		// Walking the enum values rather than availableRoles keeps roles in declaration order and
		// lists a role once even if it appears twice in availableRoles.
		for (LocalRefereeForm.RefereeRole role : LocalRefereeForm.RefereeRole.values()) {
			if (availableRoles.contains(role)) {
				scope.availableRefereeRoles.add(new ExternalRefereeRole(role, wr.getLanguage()));
			}
		}
		// Three nations, looked up by their codes, are collected for the template.
		scope.simpleBankNationIds.add(NationImpl.getByCode.getEntity("NO").getId());
		scope.simpleBankNationIds.add(NationImpl.getByCode.getEntity("FI").getId());
		scope.simpleBankNationIds.add(NationImpl.getByCode.getEntity("DK").getId());
		
		User user = wr.getUser();
		if (user != null) {
			Cup cup = wr.getCup();
			LocalRefereePostWrapper lastReg = null;
			// Takes the first registration, in the order getByEmail returns them, whose form
			// belongs to the current cup; registrations in other cups are ignored.
			for (LocalRefereePostWrapper lrpw : LocalRefereePostWrapper.getByEmail(user.getEmail())) {
				Cup _cup = lrpw.getForm().getEdition().getCup();
				if (_cup.equals(cup)) {
					lastReg = lrpw;
					break;
				}
			}
			// The email is filled from the account even when no earlier registration is found.
			scope.email = user.getEmail();
			if (lastReg != null) {
				scope.name = lastReg.getNameString();
				// First and last names fall back to ""; the other contact fields are copied as the
				// earlier registration returns them.
				scope.firstName = Util.coalesce(lastReg.getFirstName(), "");
				scope.lastName = Util.coalesce(lastReg.getLastName(), "");
				scope.phone = lastReg.getPhone();
				scope.street = lastReg.getStreet();
				scope.postal = lastReg.getPostal();
				scope.city = lastReg.getCity();
				scope.nationId = EntityImpl.id(lastReg.getNation());
			}
		}
		// The nation list is built with the cup's own nation code as its default.
		List<Nation> nations = NationImpl.getNationsWithDefault(new EntityAddressWrapper(wr.getCup()).getNation().getCode());
		for (Nation n : nations) {
			scope.nations.add(new ExternalNation(n));
		}
		scope.sweden = new ExternalNation(NationImpl.getSweden());
		for (License l : form.getLicenses()) {
			scope.licenses.add(new ExternalLicense(l, wr.getLanguage()));
		}
		
		scope.askIfFirstTime = form.askIfFirstTime().isTrue();
		scope.offersAccommodation = form.offersAccommodation().isTrue();
		// Lodging alternatives are listed whatever offersAccommodation says.
		for (LodgingAlternative alt : LodgingAlternativeImpl.getForReferees(edition)) {
			scope.lodgingAlternatives.add(new RegExternalLodgingAlternative(alt, wr.getLanguage()));
		}
		
		scope.offersShirt = form.offersShirt().isTrue();
		// Shirt sizes are listed only when the form offers shirts, and the Unknown size is left
		// out.
		if (scope.offersShirt) {
			for (Referee.RefereeShirtSizes size : Referee.RefereeShirtSizes.values()) {
				if (size != Referee.RefereeShirtSizes.Unknown) {
					scope.shirtSizes.add(new ExternalShirtSize(size, wr.getLanguage()));
				}
			}
		}
		scope.shouldAskForRefereeNr = form.shouldAskForRefereeNr().isTrue();
		scope.shouldAskForExtraEmails = form.shouldAskForExtraEmails().isTrue();
		scope.shouldEnterBankingInfo = form.shouldEnterBankingInfo().isTrue();
		scope.mustEnterBankingInfo = form.mustEnterBankingInfo().isTrue();
		for (RefereeQuestion q : form.getQuestions()) {
			scope.questions.add(new ExternalRefereeQuestion(q, wr.getLanguage()));
		}
		// True when the request's ids carried a language part.
		scope.specifiedLanguage = wr.getIds().wasGiven(WebIds.IdsParts.lang);
		for (Language lang : wr.getCup().getLanguages()) {
			UrlGenerator gen = new UrlGenerator(wr);
			// Each language link points at the same registration page with only the language id
			// changed.
			gen.setPath("/j/regreferee");
			gen.getIdsGenerator().lang(lang);
			String url = gen.getUrl();
			scope.languageChoices.add(new LanguageChoice(url, lang.getNation().getCode(), lang.getName().get("name")));
		}
	}

}
