/*
 * Pairs one Match with its time and location variables and, after a solve, writes their values
 * back into a ScheduleChanges. setScheduleChanges and setEditionDay must both run before manifest:
 * with no changes manifest does nothing, and a null day fails inside TimeVariable.manifest. Each
 * manifested match is shown to the user with both variable values, and a -1 answer stops the run
 * by throwing.
 */
package algorithm.jacop.cupman;

import common.ProgressListener;
import common.T;
import common.context.Context;
import common.context.DeveloperClientContext;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class MatchVariables extends ScheduleVariables
{
    public Match match;

    private ScheduleChanges changes;
    
    private EditionDay day;

    public MatchVariables(Match match)
    {
        super(getName(match));
        this.match = match;
    }

    public void setScheduleChanges(ScheduleChanges changes)
    {
        this.changes = changes;
    }
    
    public void setEditionDay(EditionDay day)
    {
        this.day = day;
    }

    /**
     * Outside a DeveloperClientContext the prefix stays "Match", giving names such as
     * "Match_Round_2_57"; in that context the formatted division name replaces the prefix.
     */
    private static String getName(Match match)
    {
        String name = "Match";
        if (Context.getContext() instanceof DeveloperClientContext)
        {
            String format = Context.getContext().getCup().getFormats().format("<*'division_simple'*>_<'category.shortName'>");
            name = match.getRound().getDivision().getName().format(format);
        }
        return name + "_Round_" + match.getRound().rank() + "_" + match.getId();
    }

    @Override
    public void manifest(ProgressListener progressListener)
    {
        if (changes != null)
        {
            changes.setRefresh(true);
            timeVariable.manifest(changes, match, day);
            locationVariable.manifest(changes, match);
            // Time is written before location, and only then is the user asked, so the changes for
            // this match are already recorded even if the run is cancelled.
            int answer = progressListener.confirm(
                    getName(match) + "\n" + timeVariable.toString() + "\n" + locationVariable.toString() + "\n"
                            + T.T("Vill du forts\u00e4tta med n\u00e4sta match"), T.T("Ja"), T.T("Nej"));
            // Only -1 cancels; any other answer returns normally so the caller can go on to the
            // next match.
            if (answer == -1)
            {
                // Avbryt
                throw new RuntimeException(T.T("Schemal\u00e4gging avbruten"));
            }
        }
    }
}
