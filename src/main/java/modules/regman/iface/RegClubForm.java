/*
 * Declares the club registration form, typed by the club post wrapper it produces, with team,
 * lodger and payment counts and many options returned as Setting or EnumSetting. The options cover
 * confirmation mails, economy, bookkeeping accounts, OCR, due dates per date, the association
 * register and registration closing. The nested TeamApprovalStrategy turns two facts about a team
 * into an approve-or-not decision: whether its registration fee receipt is paid, and whether its
 * club is a confirmed association. Registration questions, a club term and lookup of a post by
 * reference complete the form.
 */
package modules.regman.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.EnumSetting;
import modules.common.iface.Language;
import modules.common.iface.Setting;
import modules.cup.iface.Category;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public interface RegClubForm<W extends RegClubPostWrapper> extends CupForm<W> {

    /**
     * Each strategy keeps a translated label for display; the decision itself is made by the two
     * shouldApproveTeam methods.
     */
    enum TeamApprovalStrategy {
        None(common.T.T("None")), All(common.T.T("All teams")), PaidOrValidAssociation(common.T.T("If the registration fee is paid or club exists in club register")), ValidAssociation(common.T.T("Only if club exists in club register")), PaidAndValidAssociation(common.T.T("If both the registration fee is paid AND club exists in club register")), RegistrationFeePaid(common.T.T("Only if registration fee is paid"));

        private String desc;

        private TeamApprovalStrategy(String s) {
            desc = s;
        }

        public String description() {
            return desc;
        }

        /**
         * Paid means the registration receipt is marked paid and its amount is above 0.0. A
         * zero-amount receipt therefore counts as unpaid, so with a 0.0 fee RegistrationFeePaid
         * and PaidAndValidAssociation never approve the team. A team of a category with no price
         * has no registration costs at all, which counts as unpaid the same way.
         */
        public boolean shouldApproveTeam(TeamSubPostWrapper tspw) {
            // The path through the money wrapper, receipt and formatted receipt is followed
            // without null checks; only the registration costs at its end are tested for null on
            // the next line.
            FormattedReceipt regcosts = tspw.getMoneyWrapper().getReceipt().getFormatted().getRegistrationCosts();
            // Missing registration costs give a null receipt instead of an exception, and that
            // makes isRegPayed false below.
            Receipt regreceipt = regcosts == null ? null : regcosts.getReceipt();
            // Example: a receipt marked paid with amount 250.0 gives true; an unpaid 250.0 receipt
            // or a paid 0.0 receipt gives false.
            boolean isRegPayed = regreceipt != null && regreceipt.isPayed() && regreceipt.amount() > 0.0;
            // The confirmation flag comes from the team's parent club post, so all teams under one
            // club get the same value.
            boolean isConfirmedAssociation = tspw.getParent().isConfirmedAssociation();
            // Hands off to the flag-based overload so that the same decision table serves callers
            // that already know both flags.
            return shouldApproveTeam(isRegPayed, isConfirmedAssociation);
        }

        /**
         * A pure decision table over the two flags. Example: unpaid but confirmed approves under
         * All, PaidOrValidAssociation and ValidAssociation. The same flags reject under None,
         * PaidAndValidAssociation and RegistrationFeePaid.
         */
        public boolean shouldApproveTeam(boolean isRegPayed, boolean isConfirmedAssociation) {
            switch (this) {
                case None:
                    return false;
                case All:
                    return true;
                case PaidOrValidAssociation:
                    return isRegPayed || isConfirmedAssociation;
                case ValidAssociation:
                    return isConfirmedAssociation;
                case PaidAndValidAssociation:
                    return isRegPayed && isConfirmedAssociation;
                case RegistrationFeePaid:
                    return isRegPayed;
                // None of the six declared constants reach this branch; a constant added later
                // without its own case would reject every team here.
                default:
                    return false;
            }
        }
    }

    TeamSubFormImpl getTeamSubForm();

    int getTeamCount(Category category, Boolean approved);

    int getStandbyTeamCount(Category category);

    int getTeamCount(LodgingAlternative lodgingAlternative);

    int getTeamCount(LodgingAlternative lodgingAlternative, boolean standbyTeams);

    int getLodgerCount(LodgingAlternative lodgingAlternative);

    int getPostWithPaymentCount(Category category);

    int getPostWithPaymentCount();

    Setting shouldSendEconomyInfoInConfirmation();

    Setting shouldShowTeamCodesInConfirmation();

    Setting shouldSendPaymentConfirmation();

    Setting shouldRequireParticipantRegistration();

    Setting useSimpleEconomy();

    Setting shouldEnterBankingInfo();

    Setting shouldPublishTeamsPaymentOnWeb();

    Setting shouldPublishNotApprovedTeams();

    Setting shouldHideTeamLimit();

    Setting shouldShowStandbyRank();

    Setting shouldShowPrice();

    Setting shouldHideRegistrationNr();

    Setting shouldAskForLastYearsName();

    Setting shouldAskForDepartureInformation();

    Setting arrivalInformationPerTeam();

    Setting shouldRequireContract();

    Setting bookkeepingAccountRegistrationFee();

    Setting bookkeepingAccountWithdrawalFee();

    Setting bookkeepingAccountTeamCostFee();

    Setting bookkeepingAccountCardFee();

    /**
     * The strategy stored in this setting is the one whose shouldApproveTeam decides whether each
     * team is approved.
     */
    EnumSetting<TeamApprovalStrategy> getTeamApprovalStrategy();

    Setting shouldMarkAsReadAutomatically();

    Setting shouldSendRegistrationNotice();

    Setting registrationNoticeEmail();

    Setting stopRegistrationTime();

    Setting shouldAllowStandbyListRegistrationAfterAutoClose();

    Setting shouldStopRegistrationsAutomatically();

    Setting mayEditTeams();

    Setting mayEditTeamType();

    enum ContactTypes {
        OnlyEmail,
        EmailAndPhone;
    }

    EnumSetting<ContactTypes> getContactType();

    enum ContactPersonTypes {
        NameEmail,
        NamePhoneEmail;
    }

    EnumSetting<ContactPersonTypes> getContactPersonType();

    enum AddressTypes {
        FullAdress,
        NoAdress,
        NoNation,
        NoCityAndNation,
        OnlyNation,
        OnlyCityNation;
    }

    EnumSetting<AddressTypes> getAddressType();

    enum TeamCountStrategy {
        Registered,
        Approved;
    }

    EnumSetting<TeamCountStrategy> getTeamCountStrategy();

    enum StandbyStrategy {
        Manual,
        Automatic;
    }

    EnumSetting<StandbyStrategy> getStandbyStrategy();

    Setting getRegistrationNumberStart();

    /**
     * Each constant stores a fixed int returned by length(): 1 for Check and Fi137, 2 for
     * LengthCheck and Mod11.
     */
    enum OCRControlMethod {
        Check(1),
        LengthCheck(2),
        Mod11(2),
        Fi137(1);

        private int length;

        private OCRControlMethod(int length) {
            this.length = length;
        }

        public int length() {
            return length;
        }
    }

    EnumSetting<OCRControlMethod> getOCRControlMethod();

    Setting getOCRPrefix();

    Setting getOCRLength();

    Setting isOCREnabled();

    /**
     * Due settings and the checks that compare them take a Date, so the value returned can differ
     * with the date passed in.
     */
    Setting getDueDays_registrationFee(Date date);

    Setting getDueDate_registrationFee(Date date);

    Setting getDueDays_other(Date date);

    Setting getDueDate_other(Date date);

    Setting getDueDays_downPayment(Date date);

    boolean isDueSettingsEqual(Date date);

    boolean hasSetRegistrationFeeDueDate(Date date);

    boolean hasSetOtherFeeDueDate(Date date);

    boolean isTeamLimitReached(Category category);

    Setting shouldShowPriceInRegistration();

    Setting shouldShowAssociationConfirmationWarning();

    Setting useIndividualSpecialFood();

    Setting associationRegister_allowNew();

    Setting associationRegister_allowCombo();

    Setting associationRegister_useInternal();

    Setting shouldDiscountStandbyTeams();

    List<RegistrationQuestion> getQuestions();

    RegistrationQuestion getQuestion(String id);

    List<RegistrationQuestion> getPublicQuestions();

    String getStatisticsUrl(Language l);

    RegClubPostWrapper getPostByReference(String reference);

    RegClubFormImpl.RegClubFormClubTerm getClubTerm();

    void setClubTerm(RegClubFormImpl.RegClubFormClubTerm clubTerm);

    Setting accountNumber();

    Setting iban();

    Setting bic();

}
