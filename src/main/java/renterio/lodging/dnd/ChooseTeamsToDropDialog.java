/*
 * Lets the user pick which teams of a dropped club move to a lodging, showing the club's teams in
 * two check-box lists filtered by category gender. init checks every team, and the check listeners
 * keep the arrays g and b equal to the checked teams. runTask finds or builds the club entry for
 * the target lodging, moves each picked team into it, and removes the source club once it has no
 * groups left. For a club with one team, open skips the dialog and picks that team directly.
 */
package renterio.lodging.dnd;

import common.EntityWrapper;
import common.ProgressListener;
import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingRegClubImpl;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;

/**
 * This class creates a dialog that lets a user choose which teams of a {@link LodgingRegClub}
 * shall be moved to a {@link Lodging}. Girl teams and boy teams are listed separately.
 * 
 */
public class ChooseTeamsToDropDialog extends ActionTitleAreaDialog {

	/**
	 * Finds an existing lodging entity for the same entity and lodging alternative that is placed
	 * in a dorm of the target lodging; the four arguments of the call in runTask fill the four %d
	 * slots in order.
	 */
	@Cached({Taints.lodging, Taints.location, Taints.general})
	private static final Query getExisting = new Query(ChooseTeamsToDropDialog.class, 1, "" +
			"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, \n" +
											"\t\t\t\t\t\t\tlodging.rel_dormLodgings AS dl, \n" +
											"\t\t\t\t\t\t\tlodging.dorms AS d \n" +
			"\tWHERE d.id != %d \n" +
			"\tAND d.lodgingId = %d\n" +
			"\tAND le.entityId = %d\n" +
			"\tAND le.lodgingAlternativeId = %d\n" +
			"\tAND d.id = dl.dormId \n" +
			"\tAND dl.entityId = le.id\n" +
			"\t\n");
	
	private Lodging lodging;
	private LodgingRegClub club;
	private LodgingRegClub newClub;
	private CheckboxTableViewer girls;
	private CheckboxTableViewer boys;
	private Object[] g;
	/**
	 * Teams checked in the girls and boys lists; runTask moves the contents of both arrays the
	 * same way.
	 */
	private Object[] b;
	private SelectionHandler sh;
	
	
	public ChooseTeamsToDropDialog(LodgingRegClub club, Lodging lodging, SelectionHandler sh) {
		this.lodging = lodging;
		this.club = club;
		this.sh = sh;
	}

	
	@Override
	public int open() {
		// A single team needs no choice: the dialog is not shown, phase 0 is prepared, and the
		// team is put in b with g empty, so the caller's OK path moves it just like a checked
		// team.
		if (club.getTeams().size() == 1) {
			prepare(0);
			
			// Fake selection
			g = new Object[0];
			b = club.getTeams().toArray();
			
			return OK;
		}
		return super.open();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		createTopSeparator(parent);

		GridData data = new GridData(GridData.FILL_BOTH);
		RowGrid grid = new RowGrid(parent, SWT.NONE);
		
		ColumnGrid cg = grid.createControl(ColumnGrid.class, SWT.NONE, true);
		cg.removeSpacing();
		cg.removeMargins();
		grid.setLayoutData(data);

		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Tjejlag:")); //$NON-NLS-1$
		// Both viewers get the same team list in init and the gender filters split it, so a team
		// whose category gender is neither women nor men shows in neither list.
		girls = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
		girls.setContentProvider(new ListContentProvider());
		girls.setLabelProvider(new NameableLabelProvider("<'category.name'> <'suffix'>", girls, sh));
		girls.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				TeamLodger tl = (TeamLodger)element;
				return tl.getEntity().getLocalCategory().getGender() == Category.Gender.women;
			}
			
		});
		girls.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				g = girls.getCheckedElements();
			}
			
		});
		
		cg = grid.createControl(ColumnGrid.class, SWT.NONE, true);
		cg.removeSpacing();
		cg.removeMargins();
		
		cg.createControl(CLabel.class, SWT.CENTER | SWT.BORDER, false).setText(T.T("Pojklag:")); //$NON-NLS-1$
		boys = cg.createViewer(CheckboxTableViewer.class, SWT.BORDER, true);
		boys.setContentProvider(new ListContentProvider());
		boys.setLabelProvider(new NameableLabelProvider("<'category.name'> <'suffix'>", boys, sh));
		boys.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parent, Object element) {
				TeamLodger tl = (TeamLodger)element;
				return tl.getEntity().getLocalCategory().getGender() == Category.Gender.men;
			}
			
		});
		boys.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				b = boys.getCheckedElements();
			}
			
		});
		
		getShell().setText(T.T("Välj lag")); //$NON-NLS-1$
		setTitle(T.T("Välj lag")); //$NON-NLS-1$
		setMessage(T.T("Välj vilka lag som skall bo på X", lodging.getName().get("name"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		return null;
	}

	@Override
	protected boolean doPrepare(int phase) {
		if (phase == 0)
			return true;
		else
			return false;
	}

	@Override
	protected void init() {
		// setAllChecked comes after setInput so every team starts picked; g and b are read here
		// because no check event has fired yet.
		girls.setInput(club.getTeams());
		girls.setAllChecked(true);
		girls.refresh();
		boys.setInput(club.getTeams());
		boys.setAllChecked(true);
		boys.refresh();
		
		g = girls.getCheckedElements();
		b = boys.getCheckedElements();
	}
	
	public LodgingRegClub getLodgingClub() {
		// Null until runTask has run.
		return newClub;
	}
	
	@Taint({Taints.lodging, Taints.location, Taints.general})
	private final static Query move = new Query(ChooseTeamsToDropDialog.class, 0, "SELECT lodging.move_lodgingClubTeams(0,%d,%d)\n");
	
	
	@Override
	protected void runTask(ProgressListener progress, int phase) {
		club.getGroups();
		
		// Reuses the target lodging's existing entry for this entity and alternative when there is
		// one, so teams dropped in separate steps end up in the same club entry.
		newClub = (LodgingRegClub)getExisting.getEntity(club, lodging, club.getEntity(), club.getLodgingAlternative());

		if (newClub == null) {
			newClub = EntityFactory.construct(LodgingRegClubImpl.class, club.getEntity(), club.getLodgingAlternative());
		}
		
		// Handle boys
		for (Object o: b)
			move.runQuery(newClub, ((EntityWrapper)o).getEntity());
		
		// Handle girls
		for (Object o: g)
			move.runQuery(newClub, ((EntityWrapper)o).getEntity());

		// If the current lodging club is empty, then remove it.
		if (club.getGroups() == 0)
			club.remove();
	}	
}
