/*
 * Accepts clubs that have a post and at least one message, counting unanswered messages when the
 * constructor flag is true and received messages otherwise; clubs without a post are rejected.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class MessagesFilter extends PostWrapperFilter<RegClubPostWrapper>
{
    private boolean unanswered;

    public MessagesFilter(boolean unanswered)
    {
        this.unanswered = unanswered;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw)
    {
        if (spw.hasPost())
        {
            // The flag chooses which counter is tested, and neither mode is the negation of the
            // other.
            if (unanswered)
                return spw.getUnansweredMessageCount() > 0;
            else
                return spw.getReceivedMessageCount() > 0;
        }

        return false;
    }

    @Override
    public String toString()
    {
        if (unanswered)
            return T.T("Har obesvarade meddelanden");

        return T.T("Har skickat in meddelanden");
    }
}
