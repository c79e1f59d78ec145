/*
 * Shows a "Totalt" summary box with the total number of slots and matches that the lot wizard's
 * current settings would produce, each beside a gray figure computed from the real team counts.
 * The constructor builds two label rows, and refresh starts an AsyncTask whose runTask loops over
 * the wizard's categories and sums counts from LotUtil. Its updateGUI then writes those sums into
 * the four labels. Categories marked as having no results add only group-stage matches. All other
 * categories also add matches from each selected playoff through getPlayoffMatchCount.
 */
package renterio.wizard.lotnew;

import common.LotUtil;
import common.T;

import modules.cup.iface.Category;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;
import renterio.util.GUI;

public class TotalSummaryComposite extends HeaderComposite {

    private CLabel nbrSlotsLabel;
    private CLabel nbrMatchesLabel;
    /**
     * Gray, right-aligned labels that sit beside nbrSlotsLabel and nbrMatchesLabel and show the
     * same totals computed from getRealTeamCount instead of getTeamCount.
     */
    private CLabel nbrSlotsLabelOld;
    private CLabel nbrMatchesLabelOld;

    public TotalSummaryComposite(Composite parent, int style) {
        super(parent, style | 0x11);        

        setHeaderText(T.T("Totalt"));

        InputGrid body = createBody(InputGrid.class, 0);
        
        RowGrid rg = body.createInputControl(T.T("Antal lagplatser:"), RowGrid.class, 0);
        rg.removeSpacing();
        rg.removeMargins();
        // Each row holds two labels: the left one shows the current total, and the right one shows
        // the real-team figure.
        nbrSlotsLabel = rg.createControl(CLabel.class, 0, true);
        nbrSlotsLabelOld = rg.createControl(CLabel.class, SWT.RIGHT, true);
        GUI.setGray(nbrSlotsLabelOld);

        rg = body.createInputControl(T.T("Antal matcher:"), RowGrid.class, 0);
        rg.removeSpacing();
        rg.removeMargins();
        nbrMatchesLabel = rg.createControl(CLabel.class, 0, true); 
        nbrMatchesLabelOld = rg.createControl(CLabel.class, SWT.RIGHT, true);
        GUI.setGray(nbrMatchesLabelOld);

        GUI.highlight(body);
        body.setSpacing(0);
    }

    public void refresh(final LotWizardNew wizard) {
        // The four counters belong to this task instance and start at zero, so each refresh sums
        // from scratch rather than adding to earlier totals.
        new AsyncTask() {
            private int nbrSlots;
            private int nbrMatches;
            private int nbrSlotsOld;
            private int nbrMatchesOld;

            @Override
            protected void updateGUI() {
                // The task may finish after the wizard page has been closed, and writing to labels
                // of a disposed composite would throw, so the update is skipped.
                if (TotalSummaryComposite.this.isDisposed())
                    return;
                
                nbrSlotsLabel.setText(nbrSlots + "");
                nbrMatchesLabel.setText(nbrMatches + "");
                nbrSlotsLabelOld.setText(nbrSlotsOld + "");
                nbrMatchesLabelOld.setText(nbrMatchesOld + "");
            }

            @Override
            protected void runTask() {
                // Each category adds to both pairs of counters in the same way; the only
                // difference is that the "Old" pair uses realTeams in place of teams.
                for (Category c : wizard.getCategories()) {
                    int teams = wizard.getTeamCount(c);
                    int realTeams = wizard.getRealTeamCount(c);
                    
                    // Categories without results get group-stage matches only, capped by the
                    // category's match limit, and no playoff matches.
                    if (wizard.getNoResults(c)) {
                        if (wizard.getUseMultipleGroups(c)) {
                            nbrMatches += LotUtil.getConferenceMatchCount(teams, wizard.getMatchLimit(c), wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                            nbrSlots += LotUtil.getSlotCount(teams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                            nbrMatchesOld += LotUtil.getConferenceMatchCount(realTeams, wizard.getMatchLimit(c), wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                            nbrSlotsOld += LotUtil.getSlotCount(realTeams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                        } else {
                            // With a single group, every team takes one slot; for example, teams =
                            // 6 and realTeams = 5 add 6 to nbrSlots and 5 to nbrSlotsOld.
                            nbrMatches += LotUtil.getConferenceMatchCount(teams, wizard.getMatchLimit(c));
                            nbrSlots += teams;
                            nbrMatchesOld += LotUtil.getConferenceMatchCount(realTeams, wizard.getMatchLimit(c));
                            nbrSlotsOld += realTeams;
                        }
                    } else {
                        // Categories with results use the group-stage counts without a match
                        // limit, then add matches from every selected playoff.
                        nbrSlots += LotUtil.getSlotCount(teams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                        nbrMatches += LotUtil.getConferenceMatchCount(teams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                        nbrSlotsOld += LotUtil.getSlotCount(realTeams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));
                        nbrMatchesOld += LotUtil.getConferenceMatchCount(realTeams, wizard.getConferenceSizes(c), wizard.getUseExtraConference(c));

                        nbrMatches += getPlayoffMatchCount(c, teams, wizard);
                        nbrMatchesOld += getPlayoffMatchCount(c, realTeams, wizard);
                    }
                }
            }

            // Every instance of this anonymous class equals every other instance and shares hash
            // code 11, so equality-based collections treat all refresh tasks as a single entry.
            @Override
            public boolean equals(Object obj) {
                return obj.getClass().equals(getClass());
            }

            @Override
            public int hashCode() {
                return 11;
            }
        }.start();
    }

    /**
     * Sums totalNbrMatches over every playoff rank selected for the category, passing that rank's
     * pseudo slots, places, placements, fill and endgame settings for the given team count; an
     * empty playoff list yields 0.
     */
    private int getPlayoffMatchCount(Category c, int teams, LotWizardNew wizard) {
        int nbrMatches = 0;
        for (int playoffRank : wizard.getPlayoffs(c)) {
            nbrMatches += LotUtil.getPlayoffCounts(wizard.getPseudoSlots(c, playoffRank, teams), wizard.getPseudoPlaces(c, playoffRank, teams), wizard.getPlacements(c, playoffRank), teams, wizard.getFillPlayoff(c, playoffRank), wizard.getUseEndgames(c, playoffRank)).totalNbrMatches();
        }

        return nbrMatches;
    }
}
