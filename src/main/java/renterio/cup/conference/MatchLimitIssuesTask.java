/*
 * Checks a conference's matches against its per-team match limit and builds the matching warnings
 * and options in three grids. runTask computes the state that updateGUI reads: the clubs to list,
 * the clubs already allowed to meet, the clubs with too many matches between their own teams, and
 * the limit. updateGUI then rebuilds the team and extra-match grids from that state. Each
 * checkbox, combo or link either reruns the task through refreshMatchCountGrid or asks the
 * subclass to regenerate matches through createNewMatches. beforeUpdate and afterUpdate let the
 * subclass add its own changes around the rebuild.
 */
package renterio.cup.conference;

import algorithm.match.ConferenceConstraintSolver;

import com.google.common.base.Predicate;

import common.EntityCommaSet;
import common.HashListMap;
import common.T;
import common.Util;
import common.context.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ConferenceMatch;
import modules.cup.impl.NameClubImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionChangedListener;
import renterio.async.AsyncTask;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.swtbling.widgets.notifications.Bubble;
import renterio.swtbling.widgets.notifications.CenteringEdge;
import renterio.swtbling.widgets.notifications.VerticalLocation;
import renterio.util.GUI;

public abstract class MatchLimitIssuesTask extends AsyncTask {
    /**
     * Clubs whose team count is too high for the selected limit; updateGUI shows one checkbox row
     * for each. runTask refills it.
     */
    private Set<NameClub> clubs = new HashSet<>();
    /**
     * Clubs already allowed to meet each other, reloaded from the "toManyTeamsClubs" setting by
     * each runTask.
     */
    private Set<NameClubImpl> toManyTeamsClubs;
    /**
     * Clubs with more matches between their own teams than ConferenceConstraintSolver allows.
     * runTask refills it.
     */
    private Set<NameClub> warnings = new HashSet<>();
    private Conference conference;
    /**
     * Effective per-team match limit from the last runTask; updateGUI only checks whether it is
     * odd.
     */
    private int limit;
    private ColumnGrid matchCountGrid;
    private ColumnGrid matchCountGridTeams;
    private ColumnGrid extraMatchGrid;

    public MatchLimitIssuesTask(final Conference conference, ColumnGrid matchCountGrid, ColumnGrid matchCountGridTeams, ColumnGrid extraMatchGrid) {
        this.conference = conference;
        this.matchCountGrid = matchCountGrid;
        this.matchCountGridTeams = matchCountGridTeams;
        this.extraMatchGrid = extraMatchGrid;
    }

    @Override
    protected void updateGUI() {
        // If a grid is disposed or missing, the rebuild is skipped. This protects against a task
        // that finishes after the view has closed.
        if (matchCountGrid.isDisposed() || matchCountGridTeams == null)
            return;
        if (matchCountGridTeams.isDisposed())
            return;

        matchCountGridTeams.clear();
        extraMatchGrid.clear();


        beforeUpdate();

        // An odd limit times an odd number of teams gives an odd count of team-match slots, which
        // cannot all be paired. So one team must play one extra match, and this combo lets the
        // user choose which. Example: 5 teams with limit 3 gives 15 slots.
        if (limit % 2 == 1 && conference.size() % 2 == 1) {
            RowGrid rg = extraMatchGrid.createControl(RowGrid.class, SWT.NONE, false);
            rg.removeMargins();
            CLabel label = rg.createControl(CLabel.class, SWT.WRAP, false);
            GUI.setMSmall(label);
            label.setText("Lag med\nextra match:");
            final Setting s = conference.getSetting("extraMatchTeamIndex");
            final ComboViewer viewer = rg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false, 57);
            ((GridData) viewer.getControl().getLayoutData()).verticalAlignment = SWT.CENTER;
            GUI.setMSmall(viewer.getControl());
            viewer.setContentProvider(new NumberContentProvider());
            viewer.setLabelProvider(new StandardLabelProvider() {
                @Override
                public String getText(Object item) {
                    // -1 is the automatic choice. Any other value is a slot index, and an empty
                    // slot is shown by its 1-based position.
                    Integer index = (Integer) item;
                    if (index == -1)
                        return T.T("(Automatiskt)");
                    TeamSlot slot = conference.getSlots().get(index);
                    if (slot.getTeam() == null)
                        return T.T("Lag på plats X", index + 1);
                    return slot.getTeam().getName().format(Context.getContext().getCup().getFormats().format("<*'baseTeam_simple'*>"));
                }
            });
            viewer.setInput(new Object[]{-1, conference.size() - 1});
            // When the setting is unset, the combo selects -1, the automatic entry.
            if (s.hasValue())
                viewer.setSelection(new StructuredSelection(s.getInt()));
            else
                viewer.setSelection(new StructuredSelection(-1));
            viewer.addSelectionChangedListener(new SelectionChangedListener<Integer>() {
                @Override
                public void selectionChanged(Integer object) {
                    Integer currentValue = -1;
                    if (s.hasValue())
                        currentValue = s.getInteger();
                    // A change is saved before createNewMatches runs. If regeneration fails, the
                    // previous value is written back and the combo is reselected, so the setting
                    // and the combo show the same choice.
                    if (!Util.equals(currentValue, object)) {
                        s.set((int) object);
                        if (createNewMatches())
                            refreshMatchCountGrid();
                        else {
                            s.set((int) currentValue);
                            viewer.setSelection(new StructuredSelection(s.getInt()));
                        }
                    }
                }
            });
        }

        List<NameClub> oldMatchesWarning = new ArrayList<>();

        RowGrid rg;
        ColumnGrid cg = null;
        CLabel label;
        // One row per club: a checkbox that sets whether the club's teams may meet each other, a
        // label, and a help bubble. After the loop, cg holds the last club's column grid, and the
        // warnings below are added to it.
        for (final NameClub nc : clubs) {
            rg = matchCountGridTeams.createControl(RowGrid.class, 32, false);
            rg.removeMargins();

            final Button b = rg.createControl(Button.class, SWT.CHECK, false);
            ((GridData) b.getLayoutData()).verticalAlignment = SWT.BEGINNING;
            ((GridData) b.getLayoutData()).verticalIndent = 8;
            GUI.setSmall(b);
            b.setSelection(toManyTeamsClubs.contains(nc));
            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Each toggle edits the comma-separated setting directly and then reruns the
                    // task, which reloads toManyTeamsClubs from that setting.
                    if (b.getSelection()) {
                        new EntityCommaSet<NameClubImpl>(NameClubImpl.class, conference.getSetting("toManyTeamsClubs"))
                                .add((NameClubImpl) nc);
                        refreshMatchCountGrid();
                    } else {
                        new EntityCommaSet<NameClubImpl>(NameClubImpl.class, conference.getSetting("toManyTeamsClubs"))
                                .remove(nc);
                        refreshMatchCountGrid();
                    }
                }
            });
            cg = rg.createControl(ColumnGrid.class, SWT.NONE, false);
            cg.removeMargins();
            cg.removeSpacing();
            label = cg.createControl(CLabel.class, SWT.WRAP, false);
            GUI.setMSmall(label);
            label.setText(T.T("Lag från X\nfår mötas i matcher", nc.getNameString()));
            final Hyperlink help = rg.createControl(Hyperlink.class, SWT.NONE, false);
            help.setText("?");
            help.setForeground(GUI.SWTColor(GUI.RGB_GRAY_DARK));
            help.setCursor(GUI.getCursor(SWT.CURSOR_HELP));
            ((GridData) help.getLayoutData()).verticalIndent = 5;
            Bubble.createBubble(help, T.T("Klickar du i den här rutan kommer lag från X tillåtas att spela mot varandra " +
                    "för att unvika att andra lag behöver spela mer än en match mot ett lag från X", nc.getNameString()))
                    .setPositionRelativeParent(true)
                    .setVerticalLocation(VerticalLocation.ABOVE)
                    .setCenteringEdge(CenteringEdge.CENTER)
                    .setFontHeight(12);
            // A club in warnings has clashing matches from an earlier run. They are only reported
            // if the club has not since been allowed to meet itself.
            if (warnings.contains(nc) && !toManyTeamsClubs.contains(nc))
                oldMatchesWarning.add(nc);
        }

        // A match limit of 0 means every team meets every other team
        int matchLimit;
        if (conference.getMatchLimit() == 0)
            matchLimit = conference.size() - 1;
        else
            matchLimit = conference.getMatchLimit();
        int minMatches = Integer.MAX_VALUE, maxMatches = 0;
        boolean missingMatches = false;
        // Finds the fewest matches any slot has, for the warning text. A slot below matchLimit
        // marks matches as missing unless the conference inherits internal results.
        for (TeamSlot ts : conference.getSlots()) {
            int count = conference.getConferenceMatchData().getData(ts).getMatches().size();
            if (count < minMatches)
                minMatches = count;
            if (count > maxMatches)
                maxMatches = count;
            if (count < matchLimit && !conference.getInheritInternalResults())
                missingMatches = true;
        }
        if (missingMatches) {
            // With no club rows, cg is still null, so a fresh column grid is created to hold the
            // warning.
            if (cg == null) {
                cg = matchCountGridTeams.createControl(ColumnGrid.class, SWT.NONE, false);
                cg.removeMargins();
                cg.removeSpacing();
            }
            CLabel warningLabel = cg.createControl(CLabel.class, SWT.WRAP, false);
            GUI.setForeground(warningLabel, GUI.SWTColor(GUI.RGB_RED_BLACK));
            GUI.setMSmall(warningLabel);
            warningLabel.setText(T.T("Efter din senaste förändring\nfinns det lag i gruppen\nsom bara har X match(er):X", minMatches));
            Hyperlink link = cg.createControl(Hyperlink.class, SWT.NONE, false);
            GUI.makeLinky(link);
            GUI.setMSmall(link);
            link.setText(T.T("Skapa nya matcher"));
            link.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent event) {
                    createNewMatches();
                }
            });
        }
        // This list can only be non-empty when clubs was iterated, so cg is set by then.
        if (!oldMatchesWarning.isEmpty()) {
            CLabel warningLabel = cg.createControl(CLabel.class, SWT.WRAP, false);
            GUI.setForeground(warningLabel, GUI.SWTColor(GUI.RGB_RED_BLACK));
            GUI.setMSmall(warningLabel);
            warningLabel.setText(T.T("Det finns matcher där lag\nfrån X spelar\nmot varandra som skapats\nvid ett tidigare tillfälle!",
                    Util.join(oldMatchesWarning, "<'name'>", ",\n", " " + T.T("och") + "\n")));
            Hyperlink link = cg.createControl(Hyperlink.class, SWT.NONE, false);
            GUI.makeLinky(link);
            GUI.setMSmall(link);
            link.setText(T.T("Skapa nya matcher"));
            link.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent event) {
                    createNewMatches();
                }
            });
        }


        // afterUpdate runs between pack and layout, so the final layout also covers anything the
        // subclass changes.
        matchCountGrid.pack();

        afterUpdate();

        matchCountGrid.layout();
    }

    /**
     * Called in updateGUI before anything is created.
     */
    public abstract void beforeUpdate();

    /**
     * Called in updateGUI after everything is created.
     */
    public abstract void afterUpdate();


    /**
     * Should create new matches for the conferences.
     * @return A flag specifying if the new matches could be created.
     */
    public abstract boolean createNewMatches();


    public void refreshMatchCountGrid() {
        start();
    }

    @Override
    protected void runTask() {
        // Matches are indexed by each home and away team. A team's accepted matches are then
        // intersected with those already credited to its club, which counts matches between teams
        // of the same club.
        HashListMap<NameClub, BaseTeam> clubTeams = new HashListMap<>();
        RuleTemplate rt = conference.getLocalCategory().getRuleTemplate();
        HashListMap<Entity, Match> teamMatches = new HashListMap<>();
        HashListMap<NameClub, Match> clubMatches = new HashListMap<>();
        ConferenceMatch cm;
        for (Match m : conference.getMatches()) {
            cm = new ConferenceMatch(m);
            if (cm.getHomeTeam() != null)
                teamMatches.add(cm.getHomeTeam(), m);
            if (cm.getAwayTeam() != null)
                teamMatches.add(cm.getAwayTeam(), m);
        }
        warnings.clear();
        Setting s = conference.getSetting("matchLimit");
        // With no stored limit, each team meets every other team vsCount times. Example: 6 teams
        // with vsCount 2 gives 10.
        int currentLimit = s.hasValue() ? s.getInt() : (conference.size() - 1) * rt.getVsCount();
        for (BaseTeam bt : conference.getTeams()) {
            if (bt instanceof Team) {
                // Only Team instances have a registered club, so other BaseTeam kinds are skipped
                // in the club checks.
                NameClub nc = ((Team) bt).getRegClub().getNameClub();
                clubTeams.add(nc, bt);
                List<Match> currentMatches = new ArrayList<>(clubMatches.get(nc));
                currentMatches.retainAll(teamMatches.get(bt));
                // The allowance grows with the number of the club's teams seen so far. When a team
                // exceeds it, the club is flagged and that team's matches are not credited to the
                // club, so later teams are not measured against them.
                int allowedSize = ConferenceConstraintSolver.getMinConflicts(clubTeams.get(nc).size(), currentLimit, conference.size());
                if (currentMatches.size() > allowedSize)
                    warnings.add(nc);
                else {
                    clubMatches.addAll(nc, teamMatches.get(bt));
                }
            }
        }

        int auto = (conference.size() - 1) * rt.getVsCount();
        int selected = s.hasValue() ? s.getInt() : auto;

        limit = selected;
        toManyTeamsClubs = new HashSet<>(
                new EntityCommaSet<NameClubImpl>(NameClubImpl.class, conference.getSetting("toManyTeamsClubs")));
        clubs.clear();
        // With the automatic limit no club is checked, and clubs stays empty.
        if (selected != auto) {
            // A club is listed if it has more than size / (limit + 1) teams, rounded down, and
            // more than one team. Example: 10 teams with limit 3 gives floor(10 / 4) = 2, so a
            // club with three teams is listed.
            final int maxTeamsPerClub = (int) Math.floor((double) conference.size() / (selected + 1));
            clubTeams = clubTeams.find(new Predicate<List<BaseTeam>>() {
                @Override
                public boolean apply(List<BaseTeam> input) {
                    return input.size() > maxTeamsPerClub && input.size() > 1;
                }
            });
            clubs.addAll(clubTeams.keySet());
        }
    }
}
