/*
 * Lets the user pick another round from the same division and swap its schedule placement with the
 * current round. A read-only combo lists candidate rounds, excluding the current one. Its
 * selection is stored in selectedRound and forwarded to a table that previews that round's
 * matches. Pressing button 0 runs a database function with the current and selected rounds.
 */
package renterio.schedulenew.component.dialog;

import common.ProgressListener;
import common.T;
import common.cache.Taint;

import db.Query;

import modules.cup.iface.Match;
import modules.cup.iface.Round;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.listeners.ForwardSelectionListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;

public class SwitchRoundsDialog 
	extends ActionTitleAreaDialog {

	private Round round;
	private Round selectedRound;
	
	/**
	 * Lists every round sharing a division with the round whose value fills %d, including that
	 * round itself; the combo filter removes it.
	 */
	private static final Query getRounds = new Query (
			SwitchRoundsDialog.class, 0, "SELECT r.* FROM cm.entityView_rounds AS r, " +
						"cm.rounds AS r2 WHERE\n" +
						"\tr2.divisionId = r.divisionId AND r2.id = %d\n");
	/**
	 * Fetches the matches of the round passed in for the preview table.
	 */
	private static final Query getMatches1 = new Query (
			SwitchRoundsDialog.class, 1, "SELECT m.* FROM cm.entityView_matches AS m " +
						"WHERE m.roundId = %d\n");
	
	/**
	 * Calls the database switch function with the current round first and the selected round
	 * second.
	 */
	@Taint
	private static final Query switchRounds = new Query (
			SwitchRoundsDialog.class, 2, "SELECT sched.switchScheduleEntities(0,%d,%d)");
	
	public SwitchRoundsDialog (Round round) {
		this.round = round;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator(parent);
		ColumnGrid grid = new ColumnGrid(parent,SWT.NONE);
		grid.setLayoutData(getBodyGridData());
		InputGrid igrid = grid.createControl(InputGrid.class,SWT.NONE,false);
		final ComboViewer combo = igrid.createInputViewer(T.T("Rundor:"), 
				ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.getCombo().setVisibleItemCount(20);
		// The combo's input is the current round, so the provider runs getRounds with it.
		combo.setContentProvider(new EntityProvider<Round>(Round.class, getRounds));
		combo.setLabelProvider(new NameableLabelProvider(
				T.T("Runda X", "<key='rank' format='add(1)'>"),combo));
		combo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Keeps the last chosen round for runTask; it stays null until something is
				// selected.
				selectedRound = (Round) ((StructuredSelection)combo.getSelection()).getFirstElement();
			}
		});
		combo.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parent, Object object) {
				return !object.equals(round);
			}
		});
		combo.setInput(round);
		
		ColumnGrid vgrid = grid.createControl(ColumnGrid.class, SWT.NONE, true);
		vgrid.removeSpacing();
		Label l = vgrid.createControl(Label.class, SWT.CENTER | SWT.BORDER, false);
		l.setText(T.T("Matcher i den valda rundan:"));
		final TableViewer viewer = vgrid.createViewer(TableViewer.class, 
				SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY, true,150);
		TableColumn col1 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col1.setText(T.T("Nr"));col1.setWidth(80);
		TableColumn col2 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col2.setText(T.T("Tidpunkt"));col2.setWidth(120);
		TableColumn col5 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col5.setText(T.T("Arena"));col5.setWidth(120);
		TableColumn col6 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col6.setText(T.T("Runda"));col6.setWidth(80);
		TableColumn col3 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col3.setText(T.T("Hemmalag"));col3.setWidth(120);
		TableColumn col4 = new TableColumn(viewer.getTable(),SWT.LEFT);
		col4.setText(T.T("Bortalag"));col4.setWidth(120);
		viewer.getTable().setHeaderVisible(true);
		
		// The combo selection is forwarded to the table, so getElements below receives the chosen
		// round.
		combo.addSelectionChangedListener(new ForwardSelectionListener(viewer));
		viewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object round) {
				// With no round there are no rows rather than a query.
				if (round==null) return new Object[]{};
				return getMatches1.getEntities(Match.class, round).toArray();
			}

			@Override
			public void dispose() {}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {}
		});
		// The six format strings map to the six columns in order; the last two are applied to the
		// team objects returned by getObject.
		viewer.setLabelProvider(new NameableTableLabelProvider (viewer,
				"<'nr'>",
				"v.<key='date' format='fixDate..date(w EE HH:mm)'>",
				"<'arena.name'><'arena.index' before=' '><'arena.index2' format='ALPHA' before=' '>",
				T.T("Runda")+" <key='round.rank' format='add(1)'>",
				"<key='name' else='<'pseudoRank'> in <'pseudoDiv.name'> <'pseudoDiv.suffix'>'><key='suffix' pre=' '>",
				"<key='name' else='<'pseudoRank'> in <'pseudoDiv.name'> <'pseudoDiv.suffix'>'><key='suffix' pre=' '>") {
			
			@Override
			protected Object getObject (Object object, int column) {
				// Columns 0 to 3 format the match itself; column 4 uses the home team, and column
				// 5 or any later index uses the away team.
				switch (column) {
					case 0: return object;
					case 1: return object;
					case 2: return object;
					case 3: return object;
					case 4: return ((Match)object).getHomeTeam();
					default: return ((Match)object).getAwayTeam();
				}
			}
		});
		
		ViewerHandler.select(combo);
		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId) {
		return (0 == buttonId);
	}

	@Override
	protected void init() {
		getShell().setText(T.T("Rundbyte"));
		setTitle(T.T("Byt plats mellan rundor"));
		setMessage(T.T("Välj med vilken runda Runda X ska byta plats med.", 
				round.getName().format("<'name'> <key='rank' format='add(1)'>")));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Id 0 is the id that doPrepare and runTask test for and, through the action, the open()
		// return code that starts the task.
		createButton(parent, 0, T.T("Byt plats mellan rundorna"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void runTask(ProgressListener progress, int buttonId) {
		// The switch runs only for button 0, pairing the dialog's round with the combo's
		// selection.
		if (buttonId==0) 
			switchRounds.runQuery(round,selectedRound); 
	}
}
