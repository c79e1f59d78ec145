/*
 * Accepts clubs that have a post and at least one message under the concern given at construction;
 * toString gives each of the five handled concerns its own label.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.common.iface.messages.Message;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

public class MessageConcernsFilter extends PostWrapperFilter<RegClubPostWrapper>
{
    private Message.Concerns concern;

    public MessageConcernsFilter(Message.Concerns concern)
    {
        this.concern = concern;
    }

    @Override
    public boolean accept(RegClubPostWrapper spw)
    {
        // Clubs without a post are rejected before any message count is read.
        if (spw.hasPost())
        {
            return spw.getMessageCount(this.concern) > 0;
        }

        return false;
    }

    @Override
    public String toString()
    {
        if (this.concern == Message.Concerns.Food)
            return T.T("Meddelanden om Mat");

        if (this.concern == Message.Concerns.Lodging)
            return T.T("Meddelanden om Boende");

        if (concern == Message.Concerns.Lot)
            return T.T("Meddelanden om Lottning");

        if (concern == Message.Concerns.Scheduling)
            return T.T("Meddelanden om Schemaläggning");

        if (concern == Message.Concerns.Economy)
            return T.T("Meddelanden om Ekonomi");

        // Reached for any concern not matched above, including null, since every test is a
        // reference comparison.
        return "?";
    }
}
