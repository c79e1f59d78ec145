/*
 * Keeps teams that play on an arena the user picks from a read-only combo in a dialog. init opens
 * the dialog and stores its selection. If the dialog closes with nothing chosen, arena stays null,
 * every team passes, and the label reads as all. Otherwise acceptTeam rejects registrations with
 * no cup team. For the rest it checks the arena against the set MatchCache returns for the team's
 * edition, sub-cup and team id. The cup taken from the selection handler supplies the format that
 * turns an arena into its short name for the label.
 */
package renterio.regman.manager.filters.standard;

import common.T;
import common.sort.Weight;
import common.sort.WeightUtil;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Team;
import modules.cup.wrap.MatchCache;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Arena;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.SelectionChangedListener;
import renterio.SelectionHandler;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.regman.manager.filters.InteractiveFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class TeamArenaFilter extends PostWrapperTeamFilter implements InteractiveFilter {
    private Arena arena; // The chosen arena to filter on.
    private List<Arena> allArenas; // All arenas to choose one from.
    private Cup cup; // Used for formatting the arena name.

    public TeamArenaFilter(List<Arena> allArenas, SelectionHandler sh) {
        this.allArenas = allArenas;
        this.cup = sh.getCup();
    }

    @Override
    public boolean acceptTeam(TeamSubPostWrapper tspw) {
        if (arena == null) {
            // No arena chosen means no restriction.
            return true;
        }

        Team team = tspw.getTeam();

        // A registration without a cup team has no ids to look up, so it is excluded, though the
        // no-arena case above still accepts it.
        if (team == null) {
            return false;
        }

        // Check if the team is playing on the chosen arena plan.
        Set<Arena> arenas = MatchCache.me().getTeamArenas(team.getEdition().getId(), team.getSubCup().getId(),
                team.getId());

        // The match depends on Arena equality against the cached set.
        return arenas.contains(arena);
    }

    @Override
    public String toString() {
        if (arena == null) {
            return T.T("Alla");
        }

        // The name is formatted with the cup's arena_simple format, the same pattern the combo
        // labels use in the dialog.
        return T.T("Spelar på X", arena.getName().format(cup.getFormats().format("<*'arena_simple'*>")));
    }

    @Override
    public void init() {
        // Display dialog for choosing an arena.
        ChooseArenaDialog dialog = new ChooseArenaDialog(null);

        dialog.open();

        // Overwrites any earlier choice. Each dialog starts with null, so running init again and
        // closing without a selection clears the filter.
        this.arena = dialog.selectedArena;
    }

    // A dialog for choosing an arena.
    private class ChooseArenaDialog extends TitleAreaDialog {
        /**
         * Null until the combo reports a selection.
         */
        public Arena selectedArena = null;

        public ChooseArenaDialog(Shell shell){
            // With no parent shell given, a new top-level Shell is created as the dialog's parent.
            super(shell != null ? shell : new Shell());
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_BEGINNING);

            ColumnGrid column = new ColumnGrid(parent, SWT.NONE);
            column.setLayoutData(data);

            final ComboViewer arenaCombo = column.createViewer(ComboViewer.class, SWT.READ_ONLY, true);
            arenaCombo.setContentProvider(new ListContentProvider());
            arenaCombo.setLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenaCombo));
            arenaCombo.addSelectionChangedListener(new SelectionChangedListener<Arena>() {
                @Override
                public void selectionChanged(Arena object) {
                    selectedArena = object;
                }
            });

            // Show all given arenas.
            arenaCombo.setInput(allArenas);

            // Sorts the arenas.
            arenaCombo.setSorter(new AsyncSorter(){
                @Override
                public Weight getWeight(Object o) {
                    // Combo order follows the weight WeightUtil.arena assigns to each arena.
                    return WeightUtil.arena((Arena) o);
                }
            });

            getShell().setText(T.T("Vilken spelplan?"));
            setTitle(T.T("Välj spelplan"));
            setMessage(T.T("Vilken spelplan ska filtreras fram?"));

            return null;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            // Only an OK button is offered; closing keeps the last selection.
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        }
    }
}
