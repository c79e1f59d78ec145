/*
 * Connects a registration club form to a settings dialog. The nested template copies the form's
 * options, texts, payment data and product list into public fields, and the model writes edited
 * fields back. build wraps the SuperModel's current form in one template, or a blank one when
 * there is no form. manifest copies back each field that isChanged reports, marks the form
 * APPROVED and raises two flags. doHandleManifestationChange then reads those flags to rebuild
 * standby lists per category and to copy club-level arrival and departure details onto per-team
 * arrival posts, so manifest must run first.
 */
package renterio.settings.dialog.models.regman;

import common.ProgressListener;
import common.SuperInvite;
import common.Tuple;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.TeamOnStandbyPayload;
import common.sportway.SportWayManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.StandardForm;
import modules.regman.iface.shop.ShopProduct;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.impl.list.FormEntityList;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.StandbyList;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

/**
 * The template type parameter ties this model to the nested template, and the two public flags
 * below carry work from manifest to doHandleManifestationChange.
 */
public class RegClubFormSettingsModel
	extends	ObjectTemplateModel<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

	/**
	 * Each public field mirrors one form setting, and its name is also the string that manifest
	 * passes to isChanged, so renaming a field means changing that string too or its edits stop
	 * being written back.
	 */
	public static class RegClubFormSettingsTemplate extends ObjectTemplate {
		
		/**
		 * Derived from whether ArrivalTask is in the form's task set, not from a stored flag, and
		 * written back by adding or removing that task.
		 */
		public boolean shouldAskForArrivalInformation;
		public boolean shouldAskForDepartureInformation;
		public boolean arrivalInformationPerTeam;
		/**
		 * Language-keyed texts like this one are read and written through an
		 * EntityDescriptionWrapper, and the constructor replaces these empty initial maps with the
		 * wrapper's maps.
		 */
		public Map<Language,String> arrivalInformation =
			new HashMap<Language,String>();
		public Map<Language,String> registrationFormText =
			new HashMap<Language,String>();
		
		public RegClubForm.TeamCountStrategy teamCountStrategy;
		public RegClubForm.StandbyStrategy standbyStrategy;
		
		public boolean shouldDiscountStandbyTeams;
		public boolean shouldRequireContract;
		public Map<Language,String> registrationContract =
			new HashMap<Language,String>();
		
		public RegClubForm.TeamApprovalStrategy teamApprovalStrategy;
		public boolean shouldMarkAsReadAutomatically;
		public boolean shouldShowPriceInRegistration;
		public boolean shouldShowAssociationConfirmationWarning;
		public Map<Language,String> associationConfirmationWarning =
				new HashMap<Language,String>();
		
		public boolean mayEditTeams;
		public boolean mayEditTeamType;
		public RegClubFormImpl.RegClubFormClubTerm clubTerm;
		
		public boolean shouldAskForLastYearsName;
		public boolean shouldHideTeamLimit;
		public boolean shouldHideRegistrationNr;
		public int     registrationNumberStart;
		public boolean shouldShowPrice;
		public boolean associationRegister_allowNew;
		public boolean associationRegister_allowCombo;
		public boolean associationRegister_useInternal;
		public boolean useIndividualSpecialFood;
		public String  registrationNoticeEmail;
		public boolean shouldSendRegistrationNotice;
		
		public boolean useSimpleEconomy;
		public boolean shouldEnterBankingInfo;
		
		public String bookkeepingAccountRegistrationFee;
		public String bookkeepingAccountWithdrawalFee;
		public String bookkeepingAccountTeamCostFee;
		public String bookkeepingAccountCardFee;
		public String accountNumber;
		public String iban;
		public String bic;
		
		public boolean shouldPublishTeamsPaymentOnWeb;
		public boolean shouldPublishNotApprovedTeams;
		public Map<Language,String> paymentInformation =
			new HashMap<Language,String>();
		
		public boolean ocrEnabled;
		public String ocrPrefix;
		public int ocrLength;
		public RegClubForm.OCRControlMethod ocrControlMethod;
		
		/**
		 * The dueDays_* and dueDate_* values are always filled, with defaults when the form has
		 * none, so the dialog has something to edit, and the has* flags below record whether the
		 * form really held a value.
		 */
		public int dueDays_registrationFee;
		public Date dueDate_registrationFee;
		public int dueDays_other;
		public Date dueDate_other;
		public int dueDays_downPayment;
		
		/**
		 * True only when the form had a stored due date; manifest writes the date only while this
		 * flag and the matching hasDueDaysOrDate flag are both true.
		 */
		public boolean hasDueDate_registrationFee;
		public boolean hasDueDate_other;
		
		/**
		 * True only when the form had a due-days value; when false, manifest clears both the due
		 * days and the due date for that fee type.
		 */
		public boolean hasDueDaysOrDate_registrationFee;
		public boolean hasDueDaysOrDate_other;
		
		public boolean shouldSendApprovalConfirmation_team;

		public boolean singleTeamMode;
		public boolean requireTeamName;
		public boolean allowTeamNumbers;
		public TeamSubFormImpl.TeamSelfRemovalStrategy teamSelfRemovalStrategy; 
		
		public Map<Language,String> shoppingTitle = 
			new HashMap<Language,String>();
		public Map<Language,String> shoppingInformation = 
			new HashMap<Language,String>();

		public boolean shouldRequireParticipantRegistration;
		
		public String superInviteLink;
		public String superInviteRegisteredTeamsLink;
		public String superInviteAccessKey;

		public String sportwaySystemId;

		/**
		 * Product templates from the supermodel's products model; manifest writes back their
		 * product objects as the form's bookable product list.
		 */
		public List<ProductsModel.ProductTemplate> bookableProductsInForm =
			new ArrayList<ProductsModel.ProductTemplate>();

		/**
		 * Private, unlike its neighbours, but still read by the constructor and by manifest,
		 * because nested-class fields are visible to the enclosing class.
		 */
		private boolean shouldShowStandbyRank;
		
		public boolean shouldCloseRegistrationsAutomatically;
		/**
		 * Read together with the flag above and the standby option below when the dialog turns
		 * automatic closing on or off.
		 */
		public Date shouldCloseRegistrationsAutomaticallyAt;
		public boolean shouldAllowStandbyListRegistrationAfterAutoClose;
		
		/**
		 * Used by build when the supermodel has no form: maps and the product list start empty,
		 * booleans false, numbers zero, and enums, strings and dates null.
		 */
		public RegClubFormSettingsTemplate() {}

		/**
		 * Fills every field from the form, its team sub-form and its shopping sub-form, putting
		 * defaults in place of absent values so the dialog always has something to show.
		 */
		@SuppressWarnings("deprecation")
		public RegClubFormSettingsTemplate(SuperModel supermodel,
				RegClubForm form) {
			EntityDescriptionWrapper edw =
				new EntityDescriptionWrapper(form);
			shouldAskForArrivalInformation =
				form.getFormTasks().contains(
					StandardForm.FormTasks.ArrivalTask);
			shouldAskForDepartureInformation =
				form.shouldAskForDepartureInformation().isTrue();
			arrivalInformation =
				edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.ArrivalInformation);
			arrivalInformationPerTeam =
				form.arrivalInformationPerTeam().isTrue();
			shouldCloseRegistrationsAutomatically =
				form.shouldStopRegistrationsAutomatically().isTrue();
			// With no stored stop time the default is today at 23:59, set on a calendar after
			// Util.cleanSmallTimes has run on it.
			if (form.stopRegistrationTime().hasValue())
				shouldCloseRegistrationsAutomaticallyAt = new Date(form.stopRegistrationTime().getLong());
			else {
				Calendar c = Calendar.getInstance();
				Util.cleanSmallTimes(c);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				shouldCloseRegistrationsAutomaticallyAt = c.getTime();
			}
			// An unset option counts as allowing standby registration after auto close, which
			// differs from the flags above that read false when unset.
			if (form.shouldAllowStandbyListRegistrationAfterAutoClose().hasValue())
				shouldAllowStandbyListRegistrationAfterAutoClose = form.shouldAllowStandbyListRegistrationAfterAutoClose().isTrue();
			else
				shouldAllowStandbyListRegistrationAfterAutoClose = true;

			registrationFormText =
				edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationFormText);
			// getEnum returns a general value here, so each strategy is cast to its RegClubForm
			// enum type.
			teamCountStrategy = (RegClubForm.TeamCountStrategy)form.getTeamCountStrategy().getEnum();
			standbyStrategy = (RegClubForm.StandbyStrategy)form.getStandbyStrategy().getEnum();
			shouldDiscountStandbyTeams =
				form.shouldDiscountStandbyTeams().isTrue();
			shouldRequireContract =
				form.shouldRequireContract().isTrue();
			registrationContract =
				edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.RegistrationContract);
			shouldShowAssociationConfirmationWarning =
				form.shouldShowAssociationConfirmationWarning().isTrue();
			associationConfirmationWarning =
				edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.AssociationConfirmationWarning);
			teamApprovalStrategy = (RegClubForm.TeamApprovalStrategy)form.getTeamApprovalStrategy().getEnum();
			shouldMarkAsReadAutomatically =
				form.shouldMarkAsReadAutomatically().isTrue();
			shouldShowPriceInRegistration =
				form.shouldShowPriceInRegistration().isTrue();
			mayEditTeams =
				form.mayEditTeams().isTrue();
			mayEditTeamType =
				form.mayEditTeamType().isTrue();
			clubTerm = 
				form.getClubTerm();
			
			associationRegister_allowNew =
				form.associationRegister_allowNew().isTrue();
			associationRegister_allowCombo =
				form.associationRegister_allowCombo().isTrue();
			associationRegister_useInternal =
				form.associationRegister_useInternal().isTrue();
			useIndividualSpecialFood =
				form.useIndividualSpecialFood().isTrue();
			useIndividualSpecialFood =
				form.useIndividualSpecialFood().isTrue();
			shouldAskForLastYearsName =
				form.shouldAskForLastYearsName().isTrue();
			shouldHideTeamLimit =
				form.shouldHideTeamLimit().isTrue();
			shouldShowStandbyRank =
				form.shouldShowStandbyRank().isTrue();
			shouldShowPrice =
				form.shouldShowPrice().isTrue();
			shouldHideRegistrationNr =
				form.shouldHideRegistrationNr().isTrue();
			registrationNumberStart =
				form.getRegistrationNumberStart().getInt();
			shouldSendRegistrationNotice =
				form.shouldSendRegistrationNotice().isTrue();
			registrationNoticeEmail =
				form.registrationNoticeEmail().get();
			
			useSimpleEconomy =
				form.useSimpleEconomy().isTrue();
			shouldEnterBankingInfo =
				form.shouldEnterBankingInfo().isTrue();
			
			shouldPublishTeamsPaymentOnWeb =
				form.shouldPublishTeamsPaymentOnWeb().isTrue();
			shouldPublishNotApprovedTeams =
				form.shouldPublishNotApprovedTeams().isTrue();

			ocrEnabled = form.isOCREnabled().isTrue();
			ocrPrefix = form.getOCRPrefix().get();
			ocrLength = form.getOCRLength().getInt();
			ocrControlMethod = (RegClubForm.OCRControlMethod)form.getOCRControlMethod().getEnum();
			
			// The due-days and due-date getters are all called with null here and in manifest, so
			// reads and writes go to the same form-level value.
			dueDays_downPayment = form.getDueDays_downPayment(null).getInt();
			dueDays_registrationFee = form.getDueDays_registrationFee(null).getInt();
			hasDueDaysOrDate_registrationFee = form.getDueDays_registrationFee(null).hasValue();
			// Only the dialog's starting value is replaced; the false flag still means "no value",
			// so manifest clears the setting unless the user turns it on.
			if (!hasDueDaysOrDate_registrationFee) {
				// reset to some useful value
				dueDays_registrationFee = 10;
			}
			hasDueDate_registrationFee = form.getDueDate_registrationFee(null).hasValue();
			// Without a stored date the dialog starts at the current time, and
			// hasDueDate_registrationFee stays false so this value is not saved unless the user
			// enables it.
			if (hasDueDate_registrationFee)
				dueDate_registrationFee = new Date(form.getDueDate_registrationFee(null).getLong());
			else
				dueDate_registrationFee = new Date();
			dueDays_other = form.getDueDays_other(null).getInt();
			hasDueDaysOrDate_other = form.getDueDays_other(null).hasValue();
			if (!hasDueDaysOrDate_other) {
				// reset to some useful value
				dueDays_other = 10;
			}
			hasDueDate_other = form.getDueDate_other(null).hasValue();
			if (hasDueDate_other)
				dueDate_other = new Date(form.getDueDate_other(null).getLong());
			else
				dueDate_other = new Date();

			paymentInformation =
				edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo);

			shouldSendApprovalConfirmation_team =
				form.getTeamSubForm().shouldSendApprovalConfirmation().isTrue();
			
			// Shopping texts belong to the team sub-form's shopping sub-form, so they need their
			// own wrapper rather than the form-level edw.
			EntityDescriptionWrapper shopping_edw = 
				new EntityDescriptionWrapper(
					form.getTeamSubForm().getShoppingSubForm());
			this.shoppingTitle =
				shopping_edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.ShoppingTitle);
			this.shoppingInformation =
				shopping_edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.ShoppingInfo);
			
			this.shouldRequireParticipantRegistration =
				form.shouldRequireParticipantRegistration().isTrue();

			// These four options live on the team sub-form, not on the club form, and manifest
			// writes them back there.
			this.singleTeamMode = form.getTeamSubForm().singleTeamMode().isTrue();
			this.requireTeamName = form.getTeamSubForm().requireTeamName().isTrue();
			this.allowTeamNumbers = form.getTeamSubForm().shouldAllowTeamNumbers().isTrue(true);
			this.teamSelfRemovalStrategy = 
				form.getTeamSubForm().getTeamSelfRemovalStrategy().getEnum();
			
			superInviteLink =
				SuperInvite.superinviteLink(form).get();
			superInviteRegisteredTeamsLink =
				SuperInvite.superinviteRegisteredTeamsLink(form).get();
			// The access key is generated from the form here; manifest never writes it back.
			superInviteAccessKey =
				SuperInvite.generateAccessKey(form);
			
			// The SportWay id is stored per edition, not per form, so every form in the same
			// edition sees the same value.
			sportwaySystemId =
				SportWayManager.getSportwaySystemId(form.getEdition());
			
			// The list name "BookableProductsInForm" must match the name manifest uses when it
			// replaces the list.
			FormEntityList<ShopProduct> l = 
				new FormEntityList<ShopProduct>(form,"BookableProductsInForm");
			
			// addAll onto the list created in the field initializer, so the product templates keep
			// the order the products model returns them in.
			bookableProductsInForm.addAll(supermodel.productsModel().getProductTemplates(l));
			
			bookkeepingAccountWithdrawalFee =
				form.bookkeepingAccountWithdrawalFee().get();
			bookkeepingAccountRegistrationFee =
				form.bookkeepingAccountRegistrationFee().get();
			bookkeepingAccountTeamCostFee =
				form.bookkeepingAccountTeamCostFee().get();
			bookkeepingAccountCardFee =
				form.bookkeepingAccountCardFee().get();
			accountNumber =
				form.accountNumber().get();
			iban =
				form.iban().get();
			bic =
				form.bic().get();
		}
		
	}
	
	/**
	 * Set by manifest and read by doHandleManifestationChange to decide whether the standby lists
	 * must be rebuilt.
	 */
	public boolean shouldUpdateStandbyLists = false;
	/**
	 * Set by manifest when the per-team arrival option changes; doHandleManifestationChange moves
	 * arrival data only if the option is then on.
	 */
	public boolean shouldMoveArrivalInformation = false;
	
	/**
	 * Kept so manifest and doHandleManifestationChange can reach the current form.
	 */
	private SuperModel supermodel;

	/**
	 * The empty template array is passed to the superclass, which appears to use it as a type
	 * token; the single template is added later by build.
	 */
	public RegClubFormSettingsModel(SuperModel superModel) {
		super(	superModel, 
				RegClubFormSettingsTemplate.class,
				new RegClubFormSettingsTemplate[0]);
		this.supermodel = superModel;
	}

	/**
	 * Writes back only the fields that isChanged names, so untouched settings in the form are
	 * never overwritten; original is not used here.
	 */
	@Override
	public void manifest(RegClubFormSettingsTemplate template,
			RegClubFormSettingsTemplate original, ObjectProgressListener pl) {
		
		// Fetched here rather than in build, so edits go to whatever form the supermodel holds
		// when manifest runs.
		RegClubForm<?> form = supermodel.getForm();
		
		if (isChanged(template, "shouldAskForArrivalInformation")) {
			if (template.shouldAskForArrivalInformation)
				form.getFormTasks().add(
					StandardForm.FormTasks.ArrivalTask);
			else
				form.getFormTasks().remove(
					StandardForm.FormTasks.ArrivalTask);
		}
		
		if (isChanged(template, "registrationFormText")) {
			EntityDescriptionWrapper edw =
				new EntityDescriptionWrapper(form);
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.RegistrationFormText,
				template.registrationFormText);
		}

		// A new team-count strategy changes which teams land on standby, so the lists are flagged
		// for a rebuild when the template's standby strategy is Automatic.
		if (isChanged(template, "teamCountStrategy")) {
			form.getTeamCountStrategy().setEnum(template.teamCountStrategy);
			if (template.standbyStrategy == RegClubForm.StandbyStrategy.Automatic)
				shouldUpdateStandbyLists = true;
		}

		// Switching to or keeping Automatic standby with any change flags a rebuild; switching
		// away from Automatic leaves existing lists alone.
		if (isChanged(template, "standbyStrategy")) {
			form.getStandbyStrategy().setEnum(template.standbyStrategy);
			if (template.standbyStrategy == RegClubForm.StandbyStrategy.Automatic)
				shouldUpdateStandbyLists = true;
		}
		
		// The whole list is replaced rather than updated item by item, so removed products drop
		// out and the template's order becomes the stored order.
		if (isChanged(template,"bookableProductsInForm")) {
			FormEntityList<ShopProduct> l = 
				new FormEntityList<ShopProduct>(form,"BookableProductsInForm");
			
			List<ShopProduct> p = new ArrayList<ShopProduct>();
			for (ProductsModel.ProductTemplate pt : template.bookableProductsInForm)
				p.add(pt.product);

			l.replaceWith(p);
		}
		
		if (isChanged(template, "shouldDiscountStandbyTeams")) {
			form.shouldDiscountStandbyTeams().set(
				template.shouldDiscountStandbyTeams);
		}
		
		if (isChanged(template, "shouldRequireContract")) {
			form.shouldRequireContract().set(
				template.shouldRequireContract);
		}

		if (isChanged(template, "registrationContract")) {
			EntityDescriptionWrapper edw =
				new EntityDescriptionWrapper(form);
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.RegistrationContract,
				template.registrationContract);
		}
		
		if (isChanged(template, "shouldShowAssociationConfirmationWarning")) {
			form.shouldShowAssociationConfirmationWarning().set(
				template.shouldShowAssociationConfirmationWarning);
		}

		if (isChanged(template, "associationConfirmationWarning")) {
			EntityDescriptionWrapper edw =
				new EntityDescriptionWrapper(form);
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.AssociationConfirmationWarning,
				template.associationConfirmationWarning);
		}

		if (isChanged(template, "shouldAskForDepartureInformation")) {
			form.shouldAskForDepartureInformation().set(
				template.shouldAskForDepartureInformation);
		}

		// Changing this option in either direction raises the move flag, but the follow-up step
		// moves data only when the option ends up true.
		if (isChanged(template, "arrivalInformationPerTeam")) {
			form.arrivalInformationPerTeam().set(
				template.arrivalInformationPerTeam);
			shouldMoveArrivalInformation = true;
		}

		if (isChanged(template, "arrivalInformation")) {
			EntityDescriptionWrapper edw =
				new EntityDescriptionWrapper(form);
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.ArrivalInformation,
				template.arrivalInformation);
		}

		if (isChanged(template, "teamApprovalStrategy")) {
			form.getTeamApprovalStrategy().set(
				template.teamApprovalStrategy);
		}

		if (isChanged(template, "shouldMarkAsReadAutomatically")) {
			form.shouldMarkAsReadAutomatically().set(
				template.shouldMarkAsReadAutomatically);
		}

		if (isChanged(template, "shouldShowPriceInRegistration")) {
			form.shouldShowPriceInRegistration().set(
				template.shouldShowPriceInRegistration);
		}

		if (isChanged(template, "mayEditTeams")) {
			form.mayEditTeams().set(
				template.mayEditTeams);
		}

		if (isChanged(template, "mayEditTeamType")) {
			form.mayEditTeamType().set(
				template.mayEditTeamType);
		}


		// The club term is set through a setter rather than a value holder like the other fields.
		if (isChanged(template, "clubTerm")) {
			form.setClubTerm(
				template.clubTerm);
		}
		
		if (isChanged(template, "shouldAskForLastYearsName")) {
			form.shouldAskForLastYearsName().set(
				template.shouldAskForLastYearsName);
		}

		if (isChanged(template, "shouldHideTeamLimit")) {
			form.shouldHideTeamLimit().set(
				template.shouldHideTeamLimit);
		}

		if (isChanged(template, "shouldShowStandbyRank")) {
			form.shouldShowStandbyRank().set(
				template.shouldShowStandbyRank);
		}
		
		if (isChanged(template, "shouldShowPrice")) {
			form.shouldShowPrice().set(
				template.shouldShowPrice);
		}
		
		if (isChanged(template, "associationRegister_allowNew")) {
			form.associationRegister_allowNew().set(
				template.associationRegister_allowNew);
		}

		if (isChanged(template, "associationRegister_allowCombo")) {
			form.associationRegister_allowCombo().set(
				template.associationRegister_allowCombo);
		}

		if (isChanged(template, "associationRegister_useInternal")) {
			form.associationRegister_useInternal().set(
				template.associationRegister_useInternal);
		}
		
		if (isChanged(template, "useIndividualSpecialFood")) {
			form.useIndividualSpecialFood().set(
				template.useIndividualSpecialFood);
		}
		
		if (isChanged(template, "shouldHideRegistrationNr")) {
			form.shouldHideRegistrationNr().set(
				template.shouldHideRegistrationNr);
		}
		
		if (isChanged(template, "registrationNumberStart")) {
			form.getRegistrationNumberStart().set(
				template.registrationNumberStart);
		}
		
		if (isChanged(template, "shouldSendRegistrationNotice")) {
			form.shouldSendRegistrationNotice().set(
				template.shouldSendRegistrationNotice);
		}
		
		if (isChanged(template, "registrationNoticeEmail")) {
			form.registrationNoticeEmail().set(
				template.registrationNoticeEmail);
		}
		
		if (isChanged(template, "ocrEnabled")) {
			form.isOCREnabled().set(
				template.ocrEnabled);
		}
		
		if (isChanged(template, "ocrLength")) {
			form.getOCRLength().set(
				template.ocrLength);
		}
		
		if (isChanged(template, "ocrPrefix")) {
			form.getOCRPrefix().set(
				template.ocrPrefix);
		}

		if (isChanged(template, "ocrControlMethod")) {
			form.getOCRControlMethod().set(
				template.ocrControlMethod);
		}

		// Runs when either the day count or its on/off flag changes. For example, if the user
		// unticks the flag, the stored days are cleared even though dueDays_registrationFee still
		// holds 10.
		if (isChanged(template, "dueDays_registrationFee") ||
				isChanged(template, "hasDueDaysOrDate_registrationFee")) {
			if (template.hasDueDaysOrDate_registrationFee)
				form.getDueDays_registrationFee(null).set(
						template.dueDays_registrationFee);
			else
				form.getDueDays_registrationFee(null).clear();
		}
		
		// Same on/off rule as for the registration fee, applied to the other fees.
		if (isChanged(template, "dueDays_other") ||
				isChanged(template, "hasDueDaysOrDate_other")) {
			if (template.hasDueDaysOrDate_other)
				form.getDueDays_other(null).set(
						template.dueDays_other);
			else
				form.getDueDays_other(null).clear();
		}

		// Down-payment days have no on/off flag and are always written as a number when changed.
		if (isChanged(template, "dueDays_downPayment")) {
			form.getDueDays_downPayment(null).set(
					template.dueDays_downPayment);
		}

		// The date is stored only when both flags are true, so turning off due days also removes a
		// stored due date. For example, hasDueDate true with hasDueDaysOrDate false clears it.
		if (isChanged(template, "hasDueDate_registrationFee") ||
				isChanged(template, "dueDate_registrationFee") ||
				isChanged(template, "hasDueDate_other") ||
				isChanged(template, "hasDueDaysOrDate_registrationFee")) {
			if (template.hasDueDate_registrationFee &&
					template.hasDueDaysOrDate_registrationFee)
				form.getDueDate_registrationFee(null).set(
					template.dueDate_registrationFee.getTime());
			else
				form.getDueDate_registrationFee(null).clear();
		}

		// The same two-flag rule decides whether the due date for other fees is written or
		// cleared.
		if (isChanged(template, "dueDate_other") ||
				isChanged(template, "hasDueDate_other") ||
				isChanged(template, "hasDueDaysOrDate_other")) {
			if (template.hasDueDate_other &&
					template.hasDueDaysOrDate_other)
				form.getDueDate_other(null).set(
					template.dueDate_other.getTime());
			else
				form.getDueDate_other(null).clear();
		}

		if (isChanged(template, "useSimpleEconomy")) {
			form.useSimpleEconomy().set(
				template.useSimpleEconomy);
		}

		if (isChanged(template, "shouldEnterBankingInfo")) {
			form.shouldEnterBankingInfo().set(
				template.shouldEnterBankingInfo);
		}
		
		if (isChanged(template, "shouldPublishTeamsPaymentOnWeb")) {
			form.shouldPublishTeamsPaymentOnWeb().set(
				template.shouldPublishTeamsPaymentOnWeb);
		}
		
		if (isChanged(template, "shouldPublishNotApprovedTeams")) {
			form.shouldPublishNotApprovedTeams().set(
				template.shouldPublishNotApprovedTeams);
		}
		
		if (isChanged(template, "paymentInformation")) {
			EntityDescriptionWrapper edw = 
				new EntityDescriptionWrapper(form);
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.PaymentInfo,
				template.paymentInformation);
		}
		
		// Shopping texts go through a wrapper on the shopping sub-form, matching where the
		// constructor read them.
		if (isChanged(template, "shoppingInformation")) {
			EntityDescriptionWrapper edw = 
				new EntityDescriptionWrapper(
					form.getTeamSubForm().getShoppingSubForm());
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.ShoppingInfo,
				template.shoppingInformation);
		}
		
		if (isChanged(template, "shoppingTitle")) {
			EntityDescriptionWrapper edw = 
				new EntityDescriptionWrapper(
					form.getTeamSubForm().getShoppingSubForm());
			edw.setDescriptions(
				EntityDescriptionWrapper.EntityDescriptionContext.ShoppingTitle,
				template.shoppingTitle);
		}
		
		// After its flag changes, the team sub-form is also marked APPROVED, since the form-level
		// status set at the end of this method does not cover it.
		if (isChanged(template, "shouldSendApprovalConfirmation_team")) {
			TeamSubFormImpl tsf = form.getTeamSubForm();
			tsf.shouldSendApprovalConfirmation().set(
				template.shouldSendApprovalConfirmation_team);
			tsf.setStatus(Revision.Status.APPROVED);
		}
		
		if (isChanged(template, "shouldRequireParticipantRegistration")) {
			form.shouldRequireParticipantRegistration().set(
				template.shouldRequireParticipantRegistration);
		}
		
		if (isChanged(template, "singleTeamMode")) {
			form.getTeamSubForm().singleTeamMode().set(
				template.singleTeamMode);
		}
		
		if (isChanged(template, "requireTeamName")) {
			form.getTeamSubForm().requireTeamName().set(
				template.requireTeamName);
		}
		
		if (isChanged(template, "allowTeamNumbers")) {
			form.getTeamSubForm().shouldAllowTeamNumbers().set(
				template.allowTeamNumbers);
		}
		
		if (isChanged(template, "teamSelfRemovalStrategy")) {
			form.getTeamSubForm().getTeamSelfRemovalStrategy().set(
				template.teamSelfRemovalStrategy);
		}
		
		// Invite links are written through SuperInvite rather than through accessors on the form.
		if (isChanged(template, "superInviteLink")) {
			SuperInvite.superinviteLink(form).set(
				template.superInviteLink);
		}
		
		if (isChanged(template, "superInviteRegisteredTeamsLink")) {
			SuperInvite.superinviteRegisteredTeamsLink(form).set(
				template.superInviteRegisteredTeamsLink);
		}
		
		// Written against the edition, so this change affects every form sharing that edition.
		if (isChanged(template, "sportwaySystemId")) {
			SportWayManager.setSportwaySystemId(
				form.getEdition(),
				template.sportwaySystemId);
		}
		
		if (isChanged(template, "bookkeepingAccountRegistrationFee")) {
			form.bookkeepingAccountRegistrationFee().set(
					template.bookkeepingAccountRegistrationFee);
		}
		
		if (isChanged(template, "bookkeepingAccountWithdrawalFee")) {
			form.bookkeepingAccountWithdrawalFee().set(
					template.bookkeepingAccountWithdrawalFee);
		}
		
		if (isChanged(template, "bookkeepingAccountTeamCostFee")) {
			form.bookkeepingAccountTeamCostFee().set(
					template.bookkeepingAccountTeamCostFee);
		}

		if (isChanged(template, "bookkeepingAccountCardFee")) {
			form.bookkeepingAccountCardFee().set(
					template.bookkeepingAccountCardFee);
		}

		if (isChanged(template, "accountNumber")) {
			form.accountNumber().set(
					template.accountNumber);
		}

		if (isChanged(template, "iban")) {
			form.iban().set(
					template.iban);
		}

		if (isChanged(template, "bic")) {
			form.bic().set(
					template.bic);
		}
		
		// Turning auto close on or off writes all three related values together, so the stop time
		// and standby option are stored even if only the main flag was edited.
		if (isChanged(template, "shouldCloseRegistrationsAutomatically")) {
			form.shouldStopRegistrationsAutomatically().set(template.shouldCloseRegistrationsAutomatically);
			form.shouldAllowStandbyListRegistrationAfterAutoClose().set(template.shouldAllowStandbyListRegistrationAfterAutoClose);
			form.stopRegistrationTime().set(template.shouldCloseRegistrationsAutomaticallyAt.getTime());
		}
		
		// Also written on its own, so editing only the time still saves it; when the block above
		// ran too, the same value is written twice.
		if (isChanged(template, "shouldCloseRegistrationsAutomaticallyAt")) {
			form.stopRegistrationTime().set(template.shouldCloseRegistrationsAutomaticallyAt.getTime());
		}

		if (isChanged(template, "shouldAllowStandbyListRegistrationAfterAutoClose")) {
			form.shouldAllowStandbyListRegistrationAfterAutoClose().set(template.shouldAllowStandbyListRegistrationAfterAutoClose);
		}

		// Any change to the template marks the form APPROVED once, after all fields have been
		// written.
		if (isChanged(template))
			form.setStatus(Revision.Status.APPROVED);
	}

	/**
	 * Runs the follow-up work flagged by manifest: first the standby rebuild, then the arrival
	 * move, each with its own progress phases.
	 */
	@Override
	protected void doHandleManifestationChange(
			ProgressListener pl,
			Set<RegClubFormSettingsTemplate> manifestedTemplates) {
		if (shouldUpdateStandbyLists) {
			RegClubForm<?> form = supermodel.getForm();
			// Standby lists are rebuilt for every registration category of the form's tournament,
			// edition and sub-cup.
			List<LocalCategory> categories = 
				TournamentImpl.get(form.getEdition(), form.getSubCup()).getRegistrationCategories();
			// One progress unit per category, completed by the pl.work(1) at the end of each loop
			// pass.
			pl.begin(
				common.T.T("Bygger om reservlistor..."),
				"", // message
				categories.size());
			for (LocalCategory category : categories) {
				// Counts of all registered teams and of approved teams only, chosen by the boolean
				// argument.
				int registeredCount = 
					form.getTeamCount(category,false);
				int approvedCount =
					form.getTeamCount(category,true);
				// A team limit of 0 means no limit, so it becomes Integer.MAX_VALUE and no team is
				// put on standby in either branch below.
				int limit = category.getTeamLimit();
				if (limit == 0)
					limit = Integer.MAX_VALUE;
				// clear the entire list, and then iterate over all approved
				// or all registered teams
				final StandbyList standbyList =
					new StandbyList(form.getTeamSubForm(),category);
				// The list is cleared first so it is rebuilt from the current counts instead of
				// adding to an older list.
				standbyList.clear();

				// Removed and "manifest" posts are filtered out, then teams are sorted by
				// registration date, newest first, so subList(0, n) picks the n latest
				// registrations for standby.
				List<TeamSubPostWrapper> teams =
					form.getTeamSubForm().getCategoryPosts(category)
						.without("removed")
						.without("manifest")
						.sorted(new Comparator<TeamSubPostWrapper>() {
							@Override
							public int compare(TeamSubPostWrapper o1, TeamSubPostWrapper o2) {
								// latest registration first
								return o2.getPost().getRegistrationDate().compareTo(o1.getPost().getRegistrationDate());
							}
						})
						.getWrappedList();
				
				// Under the Registered strategy, every registered team counts toward the limit,
				// and only this branch publishes a TeamOnStandbyPayload for each team it puts on
				// standby.
				if (form.getTeamCountStrategy().isEnum(RegClubForm.TeamCountStrategy.Registered)) {
					if (registeredCount > limit && registeredCount > approvedCount) {
						// For example, with limit 10, 15 registered and 12 approved: kept = 2 and
						// toStandby = 15 - 10 - 2 = 3. With 14 registered and 6 approved: kept = 0
						// and toStandby = 4.
						int keptApprovedCount = Math.max(0, approvedCount-limit);
						int toStandbyCount = registeredCount-limit-keptApprovedCount;
						for (TeamSubPostWrapper tspw : teams.subList(0,toStandbyCount)) {
							standbyList.addTeam(tspw);
							HappeningManager.me().publish(new TeamOnStandbyPayload(tspw));
						}
					}
				} else {
					// Under the other strategy only approved teams count. For example, limit 8 and
					// 11 approved puts the 3 newest teams on standby, and 8 or fewer approved puts
					// none there.
					if (approvedCount < limit) { // nothing to do
					} else {
						int toStandbyCount = approvedCount-limit;
						for (TeamSubPostWrapper tspw : teams.subList(0,toStandbyCount)) {
							standbyList.addTeam(tspw);
						}
					}
				}
				pl.work(1);
			}
			pl.end(null);
		}
		
		if (shouldMoveArrivalInformation) {
			RegClubForm<?> form = supermodel.getForm();
			// Reads the value already written by manifest, so turning the option off moves
			// nothing.
			if (form.arrivalInformationPerTeam().isTrue()) {
				List<Tuple<RegClubPostWrapper,TeamArrivalSubPostWrapper>>
					move =
						new ArrayList
							<Tuple<RegClubPostWrapper,TeamArrivalSubPostWrapper>>();
				// A cast is needed because the result of without("removed") is not typed as a
				// collection of club post wrappers.
				PostCollection<? extends RegClubPostWrapper> posts =
					(PostCollection<? extends RegClubPostWrapper>) form.getFormPosts().without("removed");
				// The first phase only collects pairs, so the second phase can report progress
				// against an exact total.
				pl.begin(common.T.T("F\u00f6rbereder flytt av ankomstinformation..."), 
						"", posts.size());
				for (RegClubPostWrapper rcpw : posts) {
					// Only club posts that carry arrival information have their teams moved.
					if (rcpw.hasArrivalInformation()) {
						for (TeamSubPostWrapper tspw :
								rcpw.getTeams().without("removed")) {
							PostCollection<TeamArrivalSubPostWrapper>
								arrivals =
								tspw.getArrivals().without("removed");
							// A team with no live arrival post gets a new one, a team with exactly
							// one reuses it, and a team with several is left out.
							TeamArrivalSubPostWrapper aspw = null;
							if (arrivals.size() == 0) {
								aspw = tspw.addArrivalPost();
							} else if (arrivals.size() == 1) {
								aspw = arrivals.get(0);
							}
							if (aspw != null) {
								move.add(Tuple.create(rcpw,aspw));
							}
						}
					}
					pl.work(1);
				}
				pl.end(null);
				// The second phase copies club-level details into each collected arrival post, one
				// progress unit per pair.
				pl.begin(common.T.T("Flyttar ankomstinformation..."), 
						"", move.size());
				for (Tuple<RegClubPostWrapper,TeamArrivalSubPostWrapper> 
							entry : move) {
					moveArrival(entry.getFirst(),entry.getSecond());
					pl.work(1);
				}
				pl.end(null);
			}
		}
	}

	/**
	 * Copies the club post's arrival and departure details onto one team arrival post, turning
	 * each side off when the club post has no data for it.
	 */
	private void moveArrival(RegClubPostWrapper rcpw,
			TeamArrivalSubPostWrapper aspw) {
		if (rcpw.hasArrivalInformation()) {
			aspw.setArrivalActive(true);
			aspw.setArrivalMethod(rcpw.getArrivalMethod());
			Calendar cal = rcpw.getArrival();
			// A missing arrival calendar is stored as time 0, and the same rule applies to
			// departure below.
			aspw.setArrivalTime(cal == null ? 0 : cal.getTimeInMillis());
			aspw.setArrivalNotes(rcpw.getArrivalInformation());
			aspw.setArrivalLine(rcpw.getArrivalFlightNr());
		} else {
			aspw.setArrivalActive(false);
		}
		if (rcpw.hasDepartureInformation()) {
			aspw.setDepartureActive(true);
			aspw.setDepartureMethod(rcpw.getDepartureMethod());
			Calendar cal = rcpw.getDeparture();
			aspw.setDepartureTime(cal == null ? 0 : cal.getTimeInMillis());
			aspw.setDepartureNotes(rcpw.getDepartureInformation());
			aspw.setDepartureLine(rcpw.getDepartureFlightNr());
		} else {
			aspw.setDepartureActive(false);
		}
		// The edited arrival post is marked APPROVED after both sides have been copied.
		aspw.setStatus(Revision.Status.APPROVED);
	}

	/**
	 * Adds exactly one template: a blank one when the supermodel has no form, or otherwise one
	 * read from the form.
	 */
	@Override
	public void build(SuperModel supermodel) {
		RegClubForm<?> form = 
			supermodel.getForm();
		if (form == null) {
			add(new RegClubFormSettingsTemplate());
		} else {
			add(new RegClubFormSettingsTemplate(supermodel,form));
		}
	}

	/**
	 * Registers this model together with the products model, whose product templates the template
	 * constructor reads for the bookable product list.
	 */
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this,supermodel.productsModel());
	}
	
}
