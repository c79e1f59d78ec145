/*
 * Declares the local referee registration form, a cup form over LocalRefereePostWrapper. It offers
 * partner, time and license sub-forms, licence and question lists, and many Setting flags
 * controlling what is asked. Nested enums name referee roles, form parts, form tasks, stored
 * fields and the birth-date detail to collect.
 */
package modules.regman.iface;

import common.T;

import java.util.List;

import modules.common.iface.EnumSetting;
import modules.common.iface.Setting;
import modules.referee.iface.License;
import modules.referee.iface.RefereeQuestion;
import modules.regman.impl.forms.referee.LocalRefereeSubFormImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public interface LocalRefereeForm extends CupForm<LocalRefereePostWrapper> {
    public LocalRefereePartnerForm getPartnerSubForm();
    public LocalRefereeTimeForm getTimeSubForm();
    public LocalRefereeLicenseForm getLicenseSubForm();
    public List<License> getLicenses();
    List<RefereeQuestion> getQuestions();
    List<RefereeQuestion> getAllQuestions();
    public LocalRefereeSubFormImpl getRefereeSubForm();
    public Setting shouldEnterBankingInfo();
    public Setting mustEnterBankingInfo();
    public Setting offersShirt();
    public Setting offersAccommodation();
    public Setting askIfFirstTime();
    public Setting shouldAskForDepartureInformation();
    public Setting shouldAskForRefereeNr();
    /**
     * Returns which BirthDateInfo level the form asks for, wrapped as an EnumSetting.
     */
    public EnumSetting<BirthDateInfo> birthDateInfo();
    public Setting mayOnlyRegisterFromRegister();
    public Setting shouldAskForRefereeRole();
    public List<RefereeRole> getAvailableRefereeRoles();
    public void setAvailableRefereeRoles(List<RefereeRole> availableRefereeRoles);
    public Setting shouldSendApproval();
    public Setting shouldAskForExtraEmails();
    /**
     * Labels are produced through T.T when the enum is initialized. Both is the only composite
     * role, built from Referee and Coach.
     */
    public static enum RefereeRole {
        Referee(T.T("Domare")),
        Coach(T.T("Coach")),
        Both(T.T("Både domare och coach"), Referee, Coach),
        Unknown(T.T("Okänt"))
        ;
        private String human;
        private boolean isComposite = false;
        private RefereeRole[] subRoles;
        /**
         * A simple role: isComposite stays false and subRoles stays null, so getSubRoles returns
         * null for Referee, Coach and Unknown.
         */
        private RefereeRole(String human) {
            this.human = human;
        }
        /**
         * A composite role marks itself composite and keeps the listed sub-roles.
         */
        private RefereeRole(String human, RefereeRole... subRoles) {
            this.human = human;
            this.isComposite = true;
            this.subRoles = subRoles;
        }
        public String human() {
            return human;
        }
        public boolean isComposite() {
            return isComposite;
        }
        public RefereeRole[] getSubRoles() {
            return subRoles;
        }
        /**
         * A composite role matches any of its sub-roles but not itself: Both.matches(Referee) is
         * true, Both.matches(Both) is false. A simple role matches only itself, so
         * Referee.matches(Both) is false.
         */
        public boolean matches(RefereeRole role) {
            if (isComposite) {
                for (RefereeRole r : subRoles)
                    if (r == role)
                        return true;
                return false;
            } else
                return this == role;
        }
    }

    public static enum RefereeFormParts {
        InformationPart,
        IntroPart,
        RefereeContactInfoPart,
        RefereePartnerPart,
        RefereeMiscPart,
        RefereeTimePart,
        RefereeContractPart
    }
    public static enum RefereeFormTasks {
        RefereePartnerTask,
        RefereeMiscTask,
        RefereeTimeTask,
        MessageTask,
        SubRefereeTask,
        ArrivalTask
    }

    public static enum LocalRefereeFields {
        IsFirstTimeInCup,
        HasOwnAccommodation,
        ImportId,

        DistrictCode,
        Club,
        RefereeRole,
        ImportGroupId,
        IsRejected,
        ReasonForRejection,
        ArrivalMethod,
        DepartureMethod,
        ArrivalFlightNr,
        DepartureFlightNr,
        ArrivalTime,
        DepartureTime,
        ArrivalInformation,
        DepartureInformation,


        QuestionAnswer_,
        Name,
        BirthDate,
        PersonNrSuffix,
        ShirtSize,
        FirstName,
        LastName,
        Email,
        Phone,
        Bank,
        BankAccount,
        BankClearing,
        BankBIC,
        BankIBAN,
        OldEmail,
        Street,
        Postal,
        City,
        NationId,
        ChosenLanguageId,
        Muted,
        TimeNotes,
        ExtraEmails,
        ParentConfirmed,
        IsPublic,
        CheckinDate,
        CheckinByUser,
        CheckinNotes,
        CheckoutDate,
        CheckoutByUser,
        CheckoutNotes,
        DormId,
        DormIndex
    }
    /**
     * Nested in an interface, so it is implicitly public and static like the other enums here.
     */
    enum BirthDateInfo {
        BirthYear,
        BirthDate,
        PersonNr
    }
}
