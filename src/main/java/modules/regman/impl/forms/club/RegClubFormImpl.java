/*
 * Implements the club registration form of a cup edition and sub-cup, built on CupFormImpl and
 * stored in the regman.cupForms table. Most methods are thin accessors that read a setting by
 * group and key, some wrapped with fallback values or enum typing. getTeamApprovalStrategy and
 * shouldHideRegistrationNr derive their values from the cup's modules. Counting methods run cached
 * SQL queries against the team sub-form, or against its lodging and shopping sub-forms reached
 * through getTeamSubForm. init seeds defaults and payment texts before calling the parent init,
 * and getPostByReference maps an OCR payment reference back to a post through its rank.
 */
package modules.regman.impl.forms.club;

import com.google.common.base.Supplier;

import common.OCR;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.EnumSetting;
import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.AbstractSettingImpl;
import modules.common.impl.DefaultingSetting;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EnumSettingImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.CupForm;
import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.RegistrationQuestionImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import common.Util;

@EntityTable("regman.cupForms")
public abstract class RegClubFormImpl<W extends RegClubPostWrapper> extends
		CupFormImpl<W> implements RegClubForm<W> { 

	private static final long serialVersionUID = -5267059440131093657L;
	
	/**
	 * Returns the first form of the edition and sub-cup that is a RegClubForm, or null when either
	 * argument is null or no such form exists; forms of other kinds are skipped.
	 */
	public static RegClubForm<?> getForm(Edition e, SubCup sc) {
		if (e == null) return null;
		if (sc == null) return null;
		
		for (CupForm cf : getCupForms(e.getId(), sc.getId())) {
			if (cf instanceof RegClubForm)
				return (RegClubForm<?>) cf;
		}
		
		return null;
	}
	
	public enum RegClubFields {
		Name,
		ShortName,
		ShirtColor1,
		ShirtColor2,
		ShirtColor3,
		ShirtType,
		ArrivalMethod,
		DepartureMethod,
		ArrivalFlightNr,
		DepartureFlightNr,
		ArrivalTime,
		DepartureTime,
		ArrivalInformation,
		DepartureInformation,
		ArrivalPause,
		LastYearName,
		ContactName,
		ContactEmail,
		OldContactEmail,
		ContactPhone,
		ImportId,
		ClaimsAssociation,
		ClaimsRecreational,
		ClaimsNewAssociation,
		ClaimsComboAssociation,
		IsConfirmedAssociation,
		Street,
		Postal,
		City,
		NationId,
		QuestionAnswer_,
		ChosenLanguageId,
		Muted,
		WaitingForRegPayment,
		FailedRegPaymentInfo,
		MayPayByBank,
		RegisteredByAdmin;
	}
	
	/**
	 * Wording used for the registering party; getClubTerm falls back to Club when the
	 * General/clubTerm setting gives no value.
	 */
	public enum RegClubFormClubTerm {
		Club,
		Association,
		Company,
		Organisation,
		Group,
		School
	}
	
	public RegClubFormImpl(DataSet rs) {
		super(rs);
	}
	
	@Override
	public TeamSubFormImpl getTeamSubForm() {
		// The true flag is passed through to getSubForm for the team sub-form; the counting
		// queries below all take their form id from this sub-form or its children.
		return getSubForm(TeamSubFormImpl.class, true);
	}
	
	/**
	 * Groups the team posts by their TeamCategory entity into three counts: all teams, manifest
	 * teams and standby teams. Posts whose latest revision is REMOVE, or whose ancestor is
	 * removed, are left out. The Filter placeholder picks out the row of the requested category.
	 */
	@Filter("categoryId=%d")
	@Cached({Taints.general, Taints.post_formId, Taints.post_entity})
	@CachedId({ -1, 0, -1 })
	private static final Query getTeamCount = new Query(RegClubFormImpl.class, 401247,
		"SELECT count(ep.entityId) AS total, " +
		"		COALESCE(sum(regman.isTeamManifest(p.id)),0) AS manifest, " +
		"		COALESCE(sum(regman.isTeamStandby(p.id)),0) AS standby," +
		"		ep.entityId AS categoryId " +
		"			FROM regman.posts p, \n" +
		"			regman.entityView_postRevisions AS pr ,\n" +
		"			regman.rel_entityPosts AS ep\n" +
		"			WHERE p.formId = %d AND\n" +
		"				pr.id = p.lastRevisionId AND\n" +
		"				ep.postId = p.id AND ep.name = 'TeamCategory' AND \n" +
		"				pr.action != 'REMOVE' AND " +
		"				regman.isAncestorRemoved(p.id) = 0" +
		"			GROUP BY ep.entityId\n");	
	
	@Override
	public int getTeamCount(Category category, Boolean approved) {
		// With no row for the category, meaning no teams, the result is 0; approved is unboxed, so
		// it must not be null.
		DataSet ds = getTeamCount.runQuery(category, getTeamSubForm());
		if (ds.next()) {
			if (approved)
				return ds.getInt("manifest");
			else
				return ds.getInt("total");
		}
		return 0;
	}

	@Override
	public int getStandbyTeamCount(Category category) {
		// Reads the standby column of the same cached per-category row that getTeamCount uses, so
		// both methods share one query result.
		DataSet ds = getTeamCount.runQuery(category, getTeamSubForm());
		if (ds.next()) {
			return ds.getInt("standby");
		}
		return 0;
	}
	
	/**
	 * Same counting as getTeamCount without the category join, so it counts every live post of the
	 * team form; the cache is tied to the form id only.
	 */
	@Cached({Taints.post_formId})
	@CachedId({ 0 })
	private static final Query getTotalTeamCount = new Query(RegClubFormImpl.class, 47826,
		"SELECT count(*) AS total, COALESCE(sum(regman.isTeamManifest(p.id)),0) AS manifest FROM regman.posts p, \n" +
		"			regman.entityView_postRevisions AS pr\n" +
		"			WHERE p.formId = %d AND\n" +
		"				pr.id = p.lastRevisionId AND\n" +
		"				pr.action != 'REMOVE' AND " +
		"				regman.isAncestorRemoved(p.id) = 0\n");	
	
	/**
	 * approved selects the manifest sum instead of the plain total, for example 12 registered
	 * teams of which 9 are manifest give 9 or 12; a missing row gives 0.
	 */
	public int getTotalTeamCount(Boolean approved) {
		DataSet ds = getTotalTeamCount.runQuery(getTeamSubForm());
		if (ds.next()) {
			if (approved)
				return ds.getInt("manifest");
			else
				return ds.getInt("total");
		}
		return 0;
	}
	
	/**
	 * Per-category count of live team posts whose ancestor post has a positive payment sum; the
	 * payment taint is listed so that new payments refresh the cached result.
	 */
	@Filter("categoryId=%d")
	@Cached({Taints.general, Taints.post_formId, Taints.post_entity, Taints.payment})
	@CachedId({ -1, 0, -1, -1 })
	private static final Query getTeamCountWithPayments = new Query(RegClubFormImpl.class, 1954,
			"SELECT count(ep.entityId) AS c, ep.entityId AS categoryId FROM regman.posts p, \n" +
			"			regman.entityView_postRevisions AS pr ,\n" +
			"			regman.rel_entityPosts AS ep\n" +
			"			WHERE p.formId = %d AND\n" +
			"				pr.id = p.lastRevisionId AND\n" +
			"				ep.postId = p.id AND\n" +
			"				pr.action != 'REMOVE' AND " +
			"				regman.isAncestorRemoved(p.id) = 0 AND" +
			"				0 < ( SELECT COALESCE(SUM(amount),0) FROM regman.payments WHERE postId = p.ancestorId )" +
			"			GROUP BY ep.entityId\n");
	
	@Override
	public int getPostWithPaymentCount(Category category) {
		// Only the row of the given category is read; a category with no paying teams has no row
		// and yields 0.
		DataSet ds = getTeamCountWithPayments.runQuery(category, getTeamSubForm());
		if (ds.next()) {
			return ds.getInt("c");
		}
		return 0;
	}
	

	@Override
	public int getPostWithPaymentCount() {
		// The overload without a category returns 0 whatever the posts hold.
		return 0;
	}
	
	@Override
	public String validate() {
		return "Validate is not sub-classed in " + this.getClass() + " yet!";
	}
	
	/**
	 * Each concrete form supplies the message situation used for its messages.
	 */
	public abstract MessageTemplate.MessageSituation getMessageSituation();
	
	@Override
	public Setting shouldEnterBankingInfo() {
		// The Economy group holds the payment, banking and bookkeeping switches; each accessor
		// here returns the live Setting, so callers can both read and set it.
		return getSetting("Economy", "banking");
	}
	
	@Override
	public Setting useSimpleEconomy() {
		return getSetting("Economy", "simpleMode");
	}
	
	@Override
	public Setting shouldSendEconomyInfoInConfirmation() {
		return getSetting("Economy", "sendEconomyInfo");
	}
	
	@Override
	public Setting shouldShowTeamCodesInConfirmation() {
        return getSetting("Economy", "shouldShowTeamCodesInConfirmation");
    }

	@Override
	public Setting shouldSendPaymentConfirmation() {
		return getSetting("Economy", "sendPaymentConfirmation");
	}
	
	@Override
	public Setting shouldRequireParticipantRegistration() {
		// Despite its name, this reads the Lodging/requireLodging switch, which
		// getTeamCount(LodgingAlternative) also uses to decide whether to add guessed teams.
		return getSetting("Lodging", "requireLodging");
	}
	
	@Override
	public Setting shouldPublishTeamsPaymentOnWeb() {
		return getSetting("Economy", "publishTeamsPayment");
	}
	
	@Override
	public Setting shouldPublishNotApprovedTeams() {
		return getSetting("Economy", "publishNotApprovedTeams");
	}
	
	@Override
	public RegClubFormClubTerm getClubTerm() {
		// Reads the setting as a RegClubFormClubTerm, using Club when no usable value is stored.
		return getSetting("General", "clubTerm").getEnum(RegClubFormClubTerm.Club);
	}
	
	@Override
	public void setClubTerm(RegClubFormClubTerm clubterm) {
		getSetting("General", "clubTerm").setEnum(clubterm);
	}
	
	@Override
	public Setting shouldAskForLastYearsName() {
		return getSetting("General", "askForLastYearsName");
	}
	
	@Override
	public Setting shouldAskForDepartureInformation() {
		return getSetting("General", "askForDepartureInformation");
	}
	
	@Override
	public Setting arrivalInformationPerTeam() {
		return getSetting("General", "arrivalInformationPerTeam");
	}
	
	@Override
	public Setting shouldRequireContract() {
		return getSetting("General", "shouldRequireContract");
	}
	
	@Override
	public Setting shouldSendRegistrationNotice() {
		return getSetting("General", "shouldSendRegistrationNotice");
	}
	
	@Override
	public Setting registrationNoticeEmail() {
		return getSetting("General", "registrationNoticeEmail");
	}
	
	@Override
	public Setting stopRegistrationTime() {
		return getSetting("General", "stopRegistrationTime");
	}
	
	@Override
	public Setting shouldStopRegistrationsAutomatically() {
		return getSetting("General", "shouldStopRegistrationsAutomatically");
	}
	
	@Override
	public Setting shouldAllowStandbyListRegistrationAfterAutoClose() {
		return getSetting("General", "shouldAllowStandbyListRegistrationAfterAutoClose");
	}
	
	@Override
	public Setting shouldHideTeamLimit() {
		return getSetting("Categories", "hideTeamLimit");
	}
	
	@Override
	public Setting shouldShowStandbyRank() {
		return getSetting("StandbyList", "showStandbyRank");
	}
	
	@Override
	public Setting shouldShowPrice() {
		return getSetting("Categories", "shouldShowPrice");
	}
	
	@Override
	public Setting shouldShowAssociationConfirmationWarning() {
		return getSetting("General", "shouldShowAssociationConfirmationWarning");
	}
	
	@Override
	public Setting useIndividualSpecialFood() {
		return getSetting("General", "useIndividualSpecialFood");
	}
	
	@Override
	public Setting accountNumber() {
		return getSetting("Economy", "accountNumber");
	}
	
	@Override
	public Setting iban() {
		return getSetting("Economy", "iban");
	}
	
	@Override
	public Setting bic() {
		return getSetting("Economy", "bic");
	}
	
	@Override
	public Name getName() {
		// Extends the parent's name with bank details, the sub-cup name and the edition name. Each
		// holder calls its getter only when the value is asked for, so the name always shows the
		// current settings, not a copy taken when getName ran.
		CompositeName n = new CompositeName(super.getName());
		n.add("accountNumber", new NameValueHolder() {
			@Override
			public String get() {
				return accountNumber().get();
			}
		});
		n.add("iban", new NameValueHolder() {
			@Override
			public String get() {
				return iban().get();
			}
		});
		n.add("bic", new NameValueHolder() {
			@Override
			public String get() {
				return bic().get();
			}
		});
		n.add("subCup", new NameHolder() {
			@Override
			public Name get() {
				return getSubCup().getName();
			}
		});
		n.add("edition", new NameHolder() {
			@Override
			public Name get() {
				return getEdition().getName();
			}
		});
		return n;
	}

	@Override
	public Setting shouldHideRegistrationNr() {
        // Cups using the superinvite module always hide the registration number: a fixed setting
        // is returned whose value is "true" and whose writes are ignored, so the stored
        // General/hideRegistrationNr value has no effect for them.
        if (getEdition().getCup().uses(Cup.Modules.superinvite)) {
        	return new AbstractSettingImpl() {
        		
        		@Override
        		protected void doSet(String value) {}
        		
        		@Override
        		protected String doGet() {
        			return "true";
        		}
        	};
        }
        return getSetting("General", "hideRegistrationNr");
	}

	@Override
	public Setting mayEditTeams() {
		// Editing teams and team types is allowed by default: "true" is the fallback when nothing
		// is stored.
		return new DefaultingSetting(getSetting("General", "mayEditTeams"), "true");
	}
	
	@Override
	public Setting mayEditTeamType() {
		return new DefaultingSetting(getSetting("General", "mayEditTeamType"), "true");
	}
	
	@Override
	public EnumSetting<TeamApprovalStrategy> getTeamApprovalStrategy() {
		Setting s = getSetting("General", "teamApprovalStrategy");
		// When no strategy is stored, the fallback is worked out each time it is needed. A cup
		// with online payments defaults to RegistrationFeePaid, and one without defaults to None.
		// The automatic-approval switch overrides both with All, and a cup whose alpha name
		// contains "ahus" always gets PaidOrValidAssociation. For example, online payments with
		// auto-approval on give All.
		s = new DefaultingSetting(s, new Supplier<String>() {				
				@Override
				public String get() {
					Cup cup = getEdition().getCup();
					boolean hasOnlinePayments = cup.uses(Cup.Modules.onlinePayments);
					boolean ahus = getEdition().getCup().getAlphaName().contains("ahus");
					TeamApprovalStrategy defaultDontApprove = hasOnlinePayments ? TeamApprovalStrategy.RegistrationFeePaid : TeamApprovalStrategy.None;
					TeamApprovalStrategy e = shouldApproveTeamsAutomatically().isTrue() ? TeamApprovalStrategy.All : defaultDontApprove;
					if (ahus) e = TeamApprovalStrategy.PaidOrValidAssociation;
					return e.toString();
				}
			});
		return new EnumSettingImpl<TeamApprovalStrategy>(TeamApprovalStrategy.class, s);
	} 
	
	/**
	 * Only read by the approval-strategy fallback above; it is not part of the interface.
	 */
	private Setting shouldApproveTeamsAutomatically() {
		return getSetting("General", "shouldApproveTeamsAutomatically");
	}
	
	@Override
	public Setting shouldMarkAsReadAutomatically() {
		return getSetting("General", "shouldMarkAsReadAutomatically");
	}
	
	@Override
	public Setting shouldShowPriceInRegistration() {
		return getSetting("General", "shouldShowPriceInRegistration");
	}
	

	@Override
	public EnumSetting<AddressTypes> getAddressType() {
		// These three read value settings directly, with no fallback; init writes their starting
		// values.
		return new EnumSettingImpl<AddressTypes>(AddressTypes.class, getValueSetting("AddressType"));
	}
	
	@Override
	public EnumSetting<ContactPersonTypes> getContactPersonType() {
		return new EnumSettingImpl<ContactPersonTypes>(ContactPersonTypes.class, getValueSetting("ContactPersonType"));
	}
	
	@Override
	public EnumSetting<ContactTypes> getContactType() {
		return new EnumSettingImpl<ContactTypes>(ContactTypes.class, getValueSetting("ContactType"));
	}
	
	@Override
	public EnumSetting<TeamCountStrategy> getTeamCountStrategy() {
		// Without a stored value, teams count as soon as they are registered rather than once they
		// are approved.
		return new EnumSettingImpl<TeamCountStrategy>(TeamCountStrategy.class, 
				new DefaultingSetting(getSetting("TeamCountStrategy"), "Registered"));
	}
	
	@Override
	public EnumSetting<StandbyStrategy> getStandbyStrategy() {
		return new EnumSettingImpl<StandbyStrategy>(StandbyStrategy.class, 
				new DefaultingSetting(getSetting("StandbyStrategy"), "Manual"));
	}
	
	@Override
	public Setting shouldDiscountStandbyTeams() {
		return getSetting("Economy", "shouldDiscountStandbyTeams");
	}
	
	@Override
	public boolean isTeamLimitReached(Category category) {
		// Only the Approved strategy makes the limit check count approved teams; Registered counts
		// all registered ones. The check itself is done by the category's local instance for this
		// sub-cup and edition.
		TeamCountStrategy strat = getTeamCountStrategy().getEnum();
		boolean approved = strat == TeamCountStrategy.Approved;
		return category.getLocal(getSubCup(), getEdition()).isTeamLimitReached(this, approved);
	}
	
	
	@Override
	public void init() {
		// Starting values for a new form; the standby strategy is set to Automatic here even
		// though the read fallback is Manual.
		getAddressType().set(AddressTypes.FullAdress);
		getContactPersonType().set(ContactPersonTypes.NamePhoneEmail);
		getContactType().set(ContactTypes.EmailAndPhone);
		getTeamCountStrategy().set(TeamCountStrategy.Registered);
		getStandbyStrategy().set(StandbyStrategy.Automatic);
		shouldSendConfirmation().set(true);
		shouldSendEconomyInfoInConfirmation().set(true);
		associationRegister_allowNew().set(true);
		useIndividualSpecialFood().set(true);
		this.shouldPublishNotApprovedTeams().set(false);
		Cup cup = this.getEdition().getCup();
		Language deflang = cup.getNation().getDefaultLanguage();
		// The cup's languages plus English, kept in a set so English appears once when the cup
		// already lists it.
		Set<Language> langs = new HashSet<Language>(cup.getLanguages());
		langs.add(LanguageImpl.english());
		for (Language lang : langs) {
			String text = "";
			// The nation's default language gets the domestic payment text, and every other
			// language gets the international one; each is stored as this form's PaymentInfo
			// description for that language.
			if (deflang.equals(lang))
				text = TextImpl.getStatic("Registration.Form.PaymentInfoDefault").get(lang);
			else 
				text = TextImpl.getStatic("Registration.Form.PaymentInfoInternationalDefault").get(lang);
			new EntityDescriptionWrapper(this, lang, cup)
				.setDescription(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo, text);
		}
		// Due-day defaults of 10 are written only when the cup sends invoices or takes online
		// payments; the null date selects the setting without a change date.
		if (cup.uses(Cup.Modules.invoices) || cup.uses(Cup.Modules.onlinePayments)) {
			this.getDueDays_registrationFee(null).set(10);
			this.getDueDays_other(null).set(10);
		}
		
		// The parent init runs after all the defaults above are set.
		super.init();
	}
	
	@Override
	public Setting getRegistrationNumberStart() {
		// Registration numbers start at 1000 unless set otherwise; getPostByReference subtracts
		// this start from the parsed number to find the post rank.
		return new DefaultingSetting(getSetting("General", "registrationNumberStart"), "1000");
	}
	
	@Override
	public Setting isOCREnabled() {
		return getSetting("Economy", "OCREnabled");
	}
	
	@Override
	public Setting getOCRPrefix() {
		// OCR references default to prefix "99", length 10 and control method Check; all three are
		// passed to OCR.parseAndCheck.
		return new DefaultingSetting(getSetting("Economy", "OCRPrefix"), "99");
	}
	
	@Override
	public Setting getOCRLength() {
		return new DefaultingSetting(getSetting("Economy", "OCRLength"), "10");
	}
	
	@Override
	public EnumSetting<OCRControlMethod> getOCRControlMethod() {
		return new EnumSettingImpl<OCRControlMethod>(OCRControlMethod.class, 
				new DefaultingSetting(getSetting("Economy", "OCRControlMethod"), "Check"));
	}

	
	@Override
	public Setting associationRegister_allowNew() {
		return getSetting("AssociationRegister", "AllowNew");
	}
	
	@Override
	public Setting associationRegister_allowCombo() {
		return getSetting("AssociationRegister", "AllowCombo");
	}
	
	
	@Override
	public Setting associationRegister_useInternal() {
		// The internal association register is used unless explicitly turned off.
		return new DefaultingSetting(getSetting("General", "associationRegister_useInternal"), "true");
	}
	
	@Override
	public List<RegistrationQuestion> getQuestions() {
		return RegistrationQuestionImpl.getQuestions(getEdition(), getSubCup());
	}
	
	@Override
	public RegistrationQuestion getQuestion(String question) {
		return RegistrationQuestionImpl.getQuestion(getEdition(), getSubCup(), question);
	}
	
	@Override
	public List<RegistrationQuestion> getPublicQuestions() {
		// Questions carrying any SpecialDecorator value are left out; the order of getQuestions is
		// kept for the rest.
		List<RegistrationQuestion> questions = new ArrayList<RegistrationQuestion>();
		for (RegistrationQuestion q : getQuestions()) {
			if (!q.getSetting(RegistrationQuestion.Settings.SpecialDecorator).hasValue()) {
				questions.add(q);
			}
		}
		return questions;
	}

	@Override
	public String getStatisticsUrl(Language lang) {
		// Builds a statistics link on the reg host of the current environment's base domain. The
		// language code is the first path segment, and the edition, sub-cup and current user ids
		// go in as query parameters; for example, code en, edition 5 and sub-cup 7 give
		// .../en,wrap=false/statistics/statistics.html?editionId=5&subCupId=7&userId=...
		return "https://" + "reg." + Cup.Environment.getCurrent().baseDomain() + "/" + 
				lang.getCode() + "" + 
				",wrap=false/statistics/statistics.html" +
				"?editionId=" + getEdition().getId() + 
				"&subCupId=" + getSubCup().getId() + 
				"&userId=" + Context.getContext().getUserId();
	}
	
	/**
	 * Finds the club post of this form whose rank equals the registration number minus the start
	 * number; only posts listed in club.registrationClubs match.
	 */
	@Cached({ Taints.registrationClub, Taints.post_formId })
	@CachedId({ -1, 0 })
	private static final Query getPostByRank = new Query(RegClubFormImpl.class, 51231234,
			"SELECT DISTINCT p.* FROM regman.entityView_posts AS p\n" +
			"	WHERE p.formId = %d AND p.id IN (SELECT postId FROM club.registrationClubs)" +
			"		AND p.rank = %d - %d ");

	@Override
	public RegClubPostWrapper getPostByReference(String reference) {
		// References of four characters or fewer, or any reference while OCR is disabled, give
		// null.
		if (reference.length() > 4 && isOCREnabled().isTrue()) {
			String prefix = getOCRPrefix().get();
			int length = getOCRLength().getInt();
			OCRControlMethod control = getOCRControlMethod().getEnum();
			try {
				// parseAndCheck returns the numeric part of the reference and throws OCRException
				// when the reference does not match the prefix, length or control method; that
				// exception makes the result null.
				String idString = OCR.parseAndCheck(reference, prefix, length, control);
				// The parsed number and the start are subtracted in SQL: with reference number
				// 1042 and start 1000, the post of rank 42 is looked up.
				Post post = (Post) getPostByRank.getEntity(this, new Integer(idString), getRegistrationNumberStart().getInt());
				if (post == null)
					return null;
				return (RegClubPostWrapper) post.wrap();
			} catch (OCR.OCRException e) {
				return null;
			}
		}
		return null;
	}
	
	@Override
	public Setting getDueDays_registrationFee(Date lastChangeDate) {
		// The date argument is passed to getSetting with the group and key; init uses null for it.
		return getSetting(lastChangeDate, "Economy", "dueDays_registrationFee");
	}

	@Override
	public Setting getDueDate_registrationFee(Date lastChangeDate) {
		return getSetting(lastChangeDate, "Economy", "dueDate_registrationFee");
	}

	@Override
	public boolean hasSetRegistrationFeeDueDate(Date lastChangeDate) {
		// A registration-fee due date counts as set when either a number of due days or a fixed
		// due date is stored.
		return getDueDays_registrationFee(lastChangeDate).hasValue() ||
				getDueDate_registrationFee(lastChangeDate).hasValue();
	}

	@Override
	public Setting getDueDays_other(Date lastChangeDate) {
		return getSetting(lastChangeDate, "Economy", "dueDays_other");
	}

	@Override
	public Setting getDueDate_other(Date lastChangeDate) {
		return getSetting(lastChangeDate, "Economy", "dueDate_other");
	}

	@Override
	public boolean hasSetOtherFeeDueDate(Date lastChangeDate) {
		return getDueDays_other(lastChangeDate).hasValue() ||
				getDueDate_other(lastChangeDate).hasValue();
	}

	@Override
	public Setting getDueDays_downPayment(Date lastChangeDate) {
		return getSetting(lastChangeDate, "Economy", "dueDays_downPayment");
	}

	@Override
	public Setting bookkeepingAccountRegistrationFee() {
		return getSetting("Economy", "bookkeepingAccountRegistrationFee");
	}

	@Override
	public Setting bookkeepingAccountWithdrawalFee() {
		return getSetting("Economy", "bookkeepingAccountWithdrawalFee");
	}

	@Override
	public Setting bookkeepingAccountTeamCostFee() {
		return getSetting("Economy", "bookkeepingAccountTeamCostFee");
	}

	@Override
	public Setting bookkeepingAccountCardFee() {
		return getSetting("Economy", "bookkeepingAccountCardnFee");
	}

	@Override
	public boolean isDueSettingsEqual(Date lastChangeDate) {
		// True only when the due days and the due dates of the registration fee and of other fees
		// both match; Util.equals does each comparison.
		return Util.equals(getDueDays_registrationFee(lastChangeDate).getInt(), 
					getDueDays_other(lastChangeDate).getInt()) 
				&&
				Util.equals(getDueDate_registrationFee(lastChangeDate).getDate(), 
						getDueDate_other(lastChangeDate).getDate());
	}
	
	/**
	 * Counts lodging posts of the given form, linked to the given alternative, whose latest
	 * revision has a Persons value other than '0' and which are not removed.
	 */
	@Prepare
	@Cached({ Taints.general, Taints.post_formId, Taints.post_entity })
	@CachedId({ -1, 0, -1 })
	private static final Query getTeamCountForLodgingAlternative = new Query(RegClubFormImpl.class, 984651372,
			"SELECT count(*) FROM regman.posts AS p,\n" +
			"					regman.rel_entityPosts AS ep,\n" +
			"					regman.values AS v\n" +
			"		WHERE p.formId = %d AND\n" +
			"			v.value != '0' AND\n" +
			"			v.revisionId = p.lastRevisionId AND\n" +
			"			v.name = 'Persons' AND\n" +
			"			p.id = ep.postId AND\n" +
			"			ep.entityId = %d AND\n" +
			"			regman.isPostRemoved(p.id) = 0\n");
	
	// Counts teams linked to the alternative that have no lodging post with persons yet
	@Prepare
	@Cached({ Taints.general, Taints.post })
	private static final Query getTeamCountForLodgingAlternativeGuesses = new Query(RegClubFormImpl.class, 984651373,
			"SELECT count(*) FROM regman.posts AS sp," +
			"					regman.rel_entityPosts AS ep" +
			"	WHERE " +
			"		sp.id = ep.postId AND\n" +
			"		ep.entityId = %d AND" +
			"		sp.formId = %d AND " +
			"		regman.isPostRemoved(sp.id) = 0 AND \n" +
			"		sp.id NOT in (SELECT p.parentId FROM regman.posts AS p,\n" +
			"					regman.values AS v\n" +
			"				WHERE p.formId = %d AND\n" +
			"						v.value != '0' AND\n" +
			"						v.revisionId = p.lastRevisionId AND\n" +
			"						v.name = 'Persons' AND\n" +
			"						regman.isPostRemoved(p.id) = 0)\n");
	
	@Override
	public int getLodgerCount(LodgingAlternative alternative) {
		// Sums the Persons values of lodging posts linked to the alternative; the lodging sub-form
		// fills the form id and the alternative fills the entity id.
		return getLodgerCount.getIntValue(getTeamSubForm().getLodgingSubForm(), alternative);
	}
	
	@Override
	public int getTeamCount(LodgingAlternative alternative) {
		// Guessed teams are included only when lodging registration is required.
		return getTeamCount(alternative, shouldRequireParticipantRegistration().isTrue());
	}
	@Override
	public int getTeamCount(LodgingAlternative alternative, boolean withGuesses) {
		// Posts with persons give the firm count; the guesses add team posts of the alternative
		// with no such lodging child. The arguments are given in the order of the placeholders:
		// alternative, team form, then lodging form. For example, 3 lodging posts with persons
		// plus 2 teams without any give 5.
		int count = getTeamCountForLodgingAlternative.getIntValue(getTeamSubForm().getLodgingSubForm(), alternative);
		if (withGuesses)
			count += getTeamCountForLodgingAlternativeGuesses.getIntValue(alternative, getTeamSubForm(), getTeamSubForm().getLodgingSubForm());
		return count;
	}
	
	@Prepare
	@Cached({ Taints.general, Taints.post_formId, Taints.post_entity })
	@CachedId({ -1, 0, -1 })
	private static final Query getLodgerCount = new Query(RegClubFormImpl.class, 984651374,
			"SELECT COALESCE(sum(v.value::integer),0) FROM regman.values AS v,\n" +
			"							regman.posts AS p,\n" +
			"							regman.rel_entityPosts AS ep\n" +
			"		WHERE p.formId = %d AND\n" +
			"			p.id = ep.postId AND\n" +
			"			ep.entityId = %d AND\n" +
			"			v.revisionId = p.lastRevisionId AND\n" +
			"			v.name = 'Persons' AND\n" +
			"			regman.isPostRemoved(p.id) = 0");
	
	/**
	 * Selects the posts of a form linked to an entity; the entity id comes first in the
	 * placeholders and the form id second.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.post_entity })
	@CachedId({ -1, 1, -1 })
	private static Query getPost = new Query(RegClubFormImpl.class, 984651375,
			"SELECT posts.* FROM regman.entityView_posts AS posts, \n" +
			"					regman.rel_entityPosts AS rel\n" +
			"WHERE rel.postId = posts.id\n" +
			"AND rel.entityId = %d\n" +
			"AND formId = %d\n");
	
	/**
	 * Sums the Quantity values of shopping posts linked to any variant of the given product, using
	 * the variant table to go from variant to product.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.post_entity })
	@CachedId({ -1, 0, -1 })
	private static Query getProductCount = new Query(RegClubFormImpl.class, 984651376,
			"SELECT COALESCE(sum(v.value::integer),0) FROM regman.values AS v,\n" +
			"							regman.posts AS p,\n" +
			"							regman.rel_entityPosts AS ep,\n" +
			"							regman.shopProductVariants AS spv\n" +
			"		WHERE p.formId = %d AND\n" +
			"			p.id = ep.postId AND\n" +
			"			ep.entityId = spv.id AND spv.shopProductId = %d AND\n" +
			"			v.revisionId = p.lastRevisionId AND\n" +
			"			v.name = 'Quantity' AND\n" +
			"			regman.isPostRemoved(p.id) = 0");
	
	/**
	 * Same sum as getProductCount, but only for posts linked directly to one variant entity.
	 */
	@Cached({ Taints.general, Taints.post_formId, Taints.post_entity })
	@CachedId({ -1, 0, -1 })
	private static Query getVariantCount = new Query(RegClubFormImpl.class, 984651377,
			"SELECT COALESCE(sum(v.value::integer),0) FROM regman.values AS v,\n" +
			"							regman.posts AS p,\n" +
			"							regman.rel_entityPosts AS ep\n" +
			"		WHERE p.formId = %d AND\n" +
			"			p.id = ep.postId AND\n" +
			"			ep.entityId = %d AND\n" +
			"			v.revisionId = p.lastRevisionId AND\n" +
			"			v.name = 'Quantity' AND\n" +
			"			regman.isPostRemoved(p.id) = 0");

	public int getProductVariantCount(ShopProductVariant variant) {
		// Runs against the shopping sub-form of the team form; a query with no row gives 0.
		DataSet ds = getVariantCount.runQuery(getTeamSubForm().getShoppingSubForm(), variant);
		if (ds.next())
			return ds.getInt();
		else 
			return 0;
	}
	
	public int getProductCount(ShopProduct product) {
		// A product with no ordered variants still returns a row holding 0, thanks to COALESCE.
		DataSet ds = getProductCount.runQuery(getTeamSubForm().getShoppingSubForm(), product);
		if (ds.next())
			return ds.getInt();
		else 
			return 0;
	}

}
