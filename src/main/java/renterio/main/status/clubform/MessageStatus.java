/*
 * Reports how many unanswered messages a club has, with the count read once in the constructor.
 * found records whether there are any, and hasNewMessages exposes it.
 */
package renterio.main.status.clubform;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.Redirector;
import renterio.main.status.Status;

public class MessageStatus implements Status {
    private String message;
    private boolean found;

    public MessageStatus(RegClubPostWrapper cpw) {
        // found is true unless the count is zero. Even then a "no new messages" text is still set.
        found = true;
        int count = cpw.getUnansweredMessageCount();
        if(count == 0) {
            message = T.T("Inga nya meddelanden");
            found = false;
        }
        else if(count == 1) {
            // Exactly one message gets the singular wording. Both the club name and the count are
            // still passed.
            message = T.T("X har skickat ett nytt meddelande.",
                    cpw.getRegClub().getName().get("name"),
                    count);
            
        }
        else {
            message = T.T("X har skickat Y nya meddelanden.",
                    cpw.getRegClub().getName().get("name"),
                    count);
        }
    }
    
    public boolean hasNewMessages() {
        return this.found;
    }
    
    @Override
    public String getImage() {
        return "images/silk/email.png";
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getToolTip() {
        return "";
    }

    @Override
    public void redirect(Redirector r) {

    }

}
