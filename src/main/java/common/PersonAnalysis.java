/*
 * Collects what is known about one person by email address: user account, club and referee
 * registrations, team leader entries, cups they administer, the god flag and login counts. The
 * data can be limited to one edition and sub cup. Progress is reported to the listener step by
 * step. mailsTo, messagesFrom and getInformationIsNotImplementedYet are not filled or used here.
 */
package common;

import common.privileges.HierarchyGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class PersonAnalysis {
    public User user;
    public String email;

    /**
     * For a mail, the sender address is used. For other messages, the sender user's address is
     * used, and null is returned when there is no sender user. The scoping flag decides whether
     * the message's edition and sub cup limit the results.
     */
    public static PersonAnalysis analyze(Message msg, boolean editionSubCupSpecific, ProgressListener pl) {
        if (msg instanceof Mail) {
            Mail mail = (Mail)msg;
            return analyze(mail.getSenderEmail(), editionSubCupSpecific ? msg.getSenderEdition() : null, editionSubCupSpecific ? msg.getSenderSubCup() : null, pl);
        } else {
            User u = msg.getSenderUser();
            if (u != null) {
                return analyze(u.getEmail(), editionSubCupSpecific ? msg.getSenderEdition() : null, editionSubCupSpecific ? msg.getSenderSubCup() : null, pl);
            }
        }
        return null;
    }

    public static PersonAnalysis analyze(String email, Edition edition, SubCup subCup, ProgressListener pl) {
        // A null email gives an analysis with no email and empty collections. A null listener is
        // replaced by the NOOP listener.
        if (email == null)
            return new PersonAnalysis();

        if (pl == null)
            pl = ProgressListener.NOOP;

        pl.begin("Analyzing", "", 7);
        PersonAnalysis pd = new PersonAnalysis(email);
        pd.user = UserImpl.getUser(email);

        if (edition != null)
            pd.registrations = RegClubPostWrapper.getByContactEmail(email, edition, subCup).without("removed").getWrappedList();
        else
            pd.registrations = RegClubPostWrapper.getByContactEmail(email).without("removed").getWrappedList();

        pl.work(1);

        // With an edition, referee registrations are limited to that edition and sub cup and
        // removed entries are dropped. Without one, the list from getByEmail is used directly.
        if (edition != null)
            pd.refRegistrations = LocalRefereePostWrapper.getByEmail(email, edition, subCup).without("removed").getWrappedList();
        else
            pd.refRegistrations = LocalRefereePostWrapper.getByEmail(email);

        pl.work(1);

        // Team leader entries are fetched across all editions and filtered here by the ids of the
        // owning form's edition and sub cup. When an edition is given, subCup must be non-null or
        // this comparison throws.
        for (TeamTeamleaderSubPostWrapper ttspw : TeamTeamleaderSubPostWrapper.getByEmail(email)) {

            RegClubForm<?> f = ttspw.getParent().getParent().getForm();

            if (edition == null || (
                    f.getEdition().getId() == edition.getId() &&
                            f.getSubCup().getId() == subCup.getId())) {
                pd.teamleaders.add(ttspw);
            }
        }

        pl.work(1);

        pd.adminForCups = CupImpl.getCupsByAdmin(pd.user);

        pd.isGod = HierarchyGuard.isGod(pd.user);

        pl.work(1);

        // Without a user account, lastLogin stays null and loginCount stays 0.
        if (pd.user != null) {
            pd.lastLogin = pd.user.getLastLogin();
            pd.loginCount = pd.user.getLoginCount();
        }

        pl.work(1);

        pl.work(1);

        pl.end(null);

        return pd;
    }

    public PersonAnalysis(String email) {
        this.email = email;
    }

    public PersonAnalysis() {
    }


    //Relations

    public List<RegClubPostWrapper> registrations = new ArrayList<>();
    /**
     * Start empty, so an analysis built for a null email still has collections to iterate.
     */
    public Collection<LocalRefereePostWrapper> refRegistrations = new ArrayList<>();
    public Collection<TeamTeamleaderSubPostWrapper> teamleaders = new ArrayList<>();
    public List<Cup> adminForCups = new ArrayList<>();
    public boolean isGod;
    public int loginCount;
    public Date lastLogin;

    public List<Mail> mailsTo = new ArrayList<>();
    public List<Message> messagesFrom = new ArrayList<>();

    public void getInformationIsNotImplementedYet() {
    }
}
