/*
 * Builds the wizard page where each play day gets a checkbox tree, fed by a RoundProvider for that
 * day, so rounds can be assigned to the days they are played. Existing assignments from
 * RoundSchedule are inverted from round-to-days into day-to-rounds and preset on each day's
 * provider. Each check change is passed straight to that day's provider. All trees are kept in
 * trees so that TreeStateListsner can mirror expanding and collapsing across the day columns.
 */
package renterio.wizard.lot.divide;

import common.HashListMap;
import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Stage;
import modules.schedule.impl.RoundSchedule;
import modules.schedule.impl.rounds.RoundRankCategory;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.SyncRunnable;
import renterio.providers.content.RoundProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.TipControl;
import renterio.wizard.lot.LotWizard;

public class RoundDayPage implements IWizardPage {

	/**
	 * Mirrors an expand or collapse in one day's tree onto the same element in every other tree,
	 * so the columns stay aligned row by row.
	 */
	private class TreeStateListsner implements ITreeViewerListener {

		@Override
		public void treeExpanded(TreeExpansionEvent event) {
			for (CheckboxTreeViewer cbtv : trees) {
				// Skips the tree that raised the event, which is already in that state.
				if (!cbtv.equals(event.getTreeViewer())) {
					cbtv.setExpandedState(event.getElement(), true);
				}
			}
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent event) {
			for (CheckboxTreeViewer cbtv : trees) {
				if (!cbtv.equals(event.getTreeViewer())) {
					cbtv.setExpandedState(event.getElement(), false);
				}
			}
		}

	}

	private LotWizard wizard;
	/**
	 * One viewer per play day, in play day order.
	 */
	private List<CheckboxTreeViewer> trees = new ArrayList<CheckboxTreeViewer>();
	private ColumnGrid grid;

	public RoundDayPage(LotWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		grid = new ColumnGrid(parent, SWT.NONE);

		TipControl control = grid.createControl(TipControl.class, SWT.BORDER,
				false);
		control.setText(T
				.T("Här kan du välja vilken dag olika omgångar i gruppspelet och steg i slutspelet ska spelas."));

		Composite body = grid.createControl(Composite.class, SWT.NONE, true);
		// Equal-width columns, at most 6; for example, 8 play days give 6 columns, with the last
		// two days on a second row.
		GridLayout layout = new GridLayout(Math.min(wizard.edition.getPlayDays()
				.size(), 6), true);
		body.setLayout(layout);
		// One GridData instance serves as layout data for every day column.
		GridData data = new GridData(GridData.FILL_BOTH);

		HashListMap<RoundRankCategory, EditionDay> checkedRoundDays = RoundSchedule
						.getRoundRankCategories(wizard.subcup,
										wizard.edition);
		// Inverts the round-to-days map into day-to-rounds so that each tree can be preset by its
		// day.
		Map<EditionDay, List<RoundRankCategory>> checked = Util.turnListMap(checkedRoundDays);

		for (final EditionDay day : wizard.edition.getPlayDays()) {
			ColumnGrid cg = new ColumnGrid(body, SWT.NONE);
			cg.setLayoutData(data);

			CLabel label = cg.createControl(CLabel.class, SWT.CENTER, false);
			GUI.setBold(label);
			label.setText(day.getDay() + "/" + day.getMonth());

			final CheckboxTreeViewer cbtv = cg.createViewer(
					CheckboxTreeViewer.class, SWT.BORDER, true);
			// Provider for this day; both getStages overrides return a copy of all edition stages,
			// ignoring the category.
			final RoundProvider provider = new RoundProvider(
					wizard.edition, wizard.subcup, day) {
				public List<Stage> getStages(Edition edition) {
					return new ArrayList<Stage>(edition.getStages());
				}

				public List<Stage> getStages(Edition edition,
						Category category) {
					return new ArrayList<Stage>(edition.getStages());
				}
			};
			trees.add(cbtv);

			cbtv.setContentProvider(provider);

			cbtv.setInput(wizard.edition);
			// Days with no saved rounds start unchecked.
			if (checked.containsKey(day)) {
				provider.setCheckedElements(checked.get(day));
			}
			cbtv.setLabelProvider(new NameableLabelProvider(
					"<'name'>", cbtv));
			cbtv.addCheckStateListener(new ICheckStateListener() {
				@Override
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Forwards every check or uncheck to this day's provider.
					provider.check(event.getElement(), event.getChecked());
				}
			});
			cbtv.addTreeListener(new TreeStateListsner());
		}

		return grid;
	}

	@Override
	public void init() {
		// Enlarges the shell for the day columns; leave and run restore it to 700 x 600.
		GUI.setShellSize(grid.getShell(), 1000, 800);
	}

	@Override
	public boolean leave() {
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				GUI.setShellSize(grid.getShell(), 700, 600);

				return null;
			}
		}.start();

		return true;
	}

	@Override
	public boolean run() {
		// Same resize as leave; check changes were already passed to the providers as they
		// happened.
		new SyncRunnable<Object>() {
			@Override
			public Object run() {
				GUI.setShellSize(grid.getShell(), 700, 600);

				return null;
			}
		}.start();

		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
