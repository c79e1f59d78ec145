/*
 * Lets the user tick which rounds a schedule block covers, in a checkbox tree of stages grouped by
 * category. A RoundProvider subclass supplies the tree, starts with the block's current round
 * ranks checked, and receives each check change as it happens. The label provider greys out stage
 * nodes that have no children. OK only closes the dialog: validate, init and runTask are empty, so
 * the only work done is what provider.check does as boxes are ticked.
 */
package renterio.schedulenew.bundle.cupmanager.dialog;

import common.ProgressListener;
import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.impl.TournamentImpl;
import modules.schedule.iface.ScheduleBlock;
import modules.schedule.impl.rounds.CategoryStage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.RoundProvider;
import renterio.providers.label.SyncNameableLabelProvider;
import renterio.util.GUI;

public class ChooseScheduleBlockRoundsDialog extends ActionTitleAreaDialog {
    private SelectionHandler sh;
    private ScheduleBlock scheduleBlock;

    public ChooseScheduleBlockRoundsDialog(SelectionHandler sh, ScheduleBlock scheduleBlock) {
        this.sh = sh;
        this.scheduleBlock = scheduleBlock;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        createTopSeparator(parent);
        ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
        cg.setLayoutData(getBodyGridData());

        final CheckboxTreeViewer cbtv = cg.createViewer(CheckboxTreeViewer.class, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, true, 350);
        // Both overrides return every stage of the edition as a fresh list, whatever category is
        // asked for, so each category lists the same stages.
        final RoundProvider provider = new RoundProvider(sh.getEdition(), sh.getSubCup(), scheduleBlock) {
            @Override
            public List<Stage> getStages(Edition edition) {
                return new ArrayList<>(edition.getStages());
            }

            @Override
            public List<Stage> getStages(Edition edition, Category category) {
                return new ArrayList<>(edition.getStages());
            }
        };
        // The categories come from the tournament of the handler's edition and sub-cup.
        provider.setCategories(TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getLotCategories());
        // Any row selection is cleared at once, so rows never stay highlighted and only the
        // checkboxes carry state.
        cbtv.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                if (!((IStructuredSelection) event.getSelection()).isEmpty()) {
                    cbtv.setSelection(new StructuredSelection());
                }
            }
        });
        cbtv.setContentProvider(provider);
        cbtv.setInput(sh.getEdition());
        // Grouping by category and the initial checks are set after the input is in place. The
        // checks are taken from the block's round ranks.
        provider.setByCategory(true);
        provider.setCheckedElements(scheduleBlock.getRoundRanks());
        cbtv.setLabelProvider(new SyncNameableLabelProvider("<'name'>") {
            @Override
            public Color getForeground(Object object) {
                // Only stage nodes without children are greyed. Other elements, and stages that
                // have children, keep the default colour.
                if (!(object instanceof Stage) && !(object instanceof CategoryStage)) {
                    return null;
                }

                if (provider.getChildren(object).length != 0) {
                    return null;
                }

                return GUI.SWTColor(GUI.RGB_GRAY_LIGHT);
            }
        });
        cbtv.addCheckStateListener(new ICheckStateListener() {
            @Override
            public void checkStateChanged(CheckStateChangedEvent event) {
                // Each tick or untick goes straight to the provider while the dialog is open.
                provider.check(event.getElement(), event.getChecked());
            }
        });
        // Adds a second grid below the tree with no margins or spacing, pulled up 5 pixels and
        // indented 5, with nothing placed in it here.
        cg = cg.createControl(ColumnGrid.class, SWT.NONE, false);
        ((GridData) cg.getLayoutData()).verticalIndent = -5;
        ((GridData) cg.getLayoutData()).horizontalIndent = 5;
        cg.removeMargins();
        cg.removeSpacing();

        getShell().setText(T.T("Choose rounds"));
        setTitle(T.T("Choose rounds"));
        setMessage(T.T("Choose the rounds that should be scheduled by this block"));
        // Returns null instead of the built area; the widgets are already parented to the given
        // composite.
        return null;
    }

    public void validate() {
    }

    @Override
    protected boolean doPrepare(int button) {
        // OK lets the dialog go on; any other button returns false.
        if (button == Dialog.OK) {
            return true;
        }
        return false;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void runTask(ProgressListener progress, int button) {
    }
}
