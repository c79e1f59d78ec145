/*
 * Describes how often a club's contact person has logged in and when they last did. The icon is a
 * warning when there are fewer than two logins. The user is looked up once by the post's contact
 * email in the constructor. getMessage counts logins since the form was created and shows the last
 * login as today, yesterday or a full date.
 */
package renterio.main.status.clubform;

import common.T;
import common.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

/**
 * Represents the status of an form and the login status for the club representative
 *
 */
public class LoginStatus implements Status {
    private User user;
    private RegClubPostWrapper post;

    public LoginStatus(RegClubPostWrapper post) {
        this.post = post;
        // Every later method dereferences user, so this lookup by contact email must return a
        // user.
        user = UserImpl.getUser(post.getContactEmail());
    }

    @Override
    public String getImage() {
        if(user.getLoginCount() < 2) {
            return "images/silk/warning.png";
        }
        return "images/silk/person.png";
    }

    @Override
    public String getMessage() {
        // Counts only logins from the form's creation date onward. A count below two returns the
        // warning text at once.
        if(user.getLoginCount(post.getForm().getCreationDate()) < 2) {
            return T.T("X har bara loggat in en gång! Det är viktigt att han/hon"
                    + " gör det fler gånger eftersom han/hon är klubbansvarig för Y",
                    user.getEmail(),
                    post.getRegClub().getName().get("name"));
        }

        String date = "";

        // The two calendars are compared by day of year. now is then moved back one day to test
        // for yesterday.
        Calendar now = Calendar.getInstance();
        Calendar last = Util.createFromDate(user.getLastLogin());

        if(now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)) { // today
            date = T.T("idag kl X",
                    new SimpleDateFormat("HH:mm").format(user.getLastLogin()));
        }
        else { // not today.. yesterday?
            // Calendar.add rolls back into the previous year, so on the first of January the test
            // compares against the last day of the year before.
            now.add(Calendar.DAY_OF_YEAR, -1);
            if(now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)) { // yesterday
                date = T.T("igår kl. X",
                        new SimpleDateFormat("HH:mm").format(user.getLastLogin()));
            }
            else {
                // Logins older than yesterday are shown as a full date with time, formatted by T.
                date = T.date_12july_1245(user.getLastLogin());
            }
        }

        if(user.getLoginCount(post.getForm().getCreationDate()) == 1) {
            return T.T("X har loggat in en gång. Det var Y.",
                    user.getEmail(),
                    date);
        }

        return T.T("X har loggat in Y gånger. Senaste gången han/hon loggade in var Z.",
                user.getEmail(),
                user.getLoginCount(),
                date);
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {
    }

}
