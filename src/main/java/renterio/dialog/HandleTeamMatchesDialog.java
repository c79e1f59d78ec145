/*
 * Lists the matches of a conference, either all of them or only those of one chosen team. The
 * combo shows an extra text entry for all teams ahead of the teams from getTeams. A
 * ForwardSelectionListener built on the table viewer links the combo to the table. The table's
 * content provider treats a String as the extra entry and fetches matches by division with
 * getMatches1; it fetches matches of a team by match actor with getMatches2. The table shows
 * number, time, arena, round and both teams, and the only button is Done.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Match;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.listeners.ForwardSelectionListener;
import renterio.providers.ViewerHandler;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.NameableTableLabelProvider;

public class HandleTeamMatchesDialog extends ActionTitleAreaDialog {

	BaseTeam team;
	Conference conference;

	private String name;
	private Text nameField;

	/**
	 * Supplies the cup whose formats render the conference name and the table cells.
	 */
	private SelectionHandler sh;

	
	/**
	 * Teams that belong to conference %d.
	 */
	private static final Query getTeams = new Query(HandleTeamMatchesDialog.class, 1,
			"SELECT t.* FROM cm.view_teams AS t, cm.rel_conferenceTeams AS ct\n"
				+ "\tWHERE ct.teamId = t.id AND ct.conferenceId = %d\n");
	
	
	/**
	 * Every match in the rounds of division %d; it is filled from the conference when the extra
	 * entry is chosen.
	 */
	private static final Query getMatches1 = new Query(HandleTeamMatchesDialog.class, 2,
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r\n"
				+ "\tWHERE m.roundId = r.id AND r.divisionId = %d\n"
	);
	
	/**
	 * Matches in which entity %d takes part as an actor.
	 */
	private static final Query getMatches2 = new Query(HandleTeamMatchesDialog.class, 3,
			"SELECT m.* FROM cm.entityView_matches AS m, cash.matchActors AS ma\n"
				+ "\tWHERE m.id = ma.matchId AND ma.entityId = %d\n"
	);

	
	
	public HandleTeamMatchesDialog(SelectionHandler sh, Conference conference, BaseTeam team) {
		this.conference = conference;		
		this.team = team;
		this.sh = sh;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator( parent );
		
		ColumnGrid grid = new ColumnGrid( parent, SWT.NONE );
		grid.setLayoutData( getBodyGridData() );
		
		InputGrid igrid = grid.createControl( InputGrid.class, SWT.NONE, false );
		ComboViewer combo = igrid.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY );
		// getFirst adds one String entry before the teams; the content provider below tells it
		// apart from teams by its type.
		ExtraItemProvider eip = new ExtraItemProvider( new EntityProvider<BaseTeam>( BaseTeam.class, getTeams)) {
			@Override
			public Object[] getFirst() {
				String divname = conference.getName().format( sh.getCup().getFormats().format("<*'division_simple'*>"));
				return new Object[] { T.T("(Alla lag i X)", divname)};
			}
		};
		
		// Shows up to 20 items before the list scrolls.
		combo.getCombo().setVisibleItemCount(20);		
		combo.setContentProvider( eip );
		combo.setLabelProvider( new NameableLabelProvider("<'name'> <'suffix'>", combo) );
		
		combo.setInput( conference );

		
		ColumnGrid vgrid = grid.createControl( ColumnGrid.class, SWT.NONE, true );
		vgrid.removeSpacing();
		vgrid.createControl( Label.class, SWT.CENTER | SWT.BORDER, false ).setText( T.T("Matcher:") );
		TableViewer viewer = vgrid.createViewer( TableViewer.class, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY, true, 250);

		TableColumn col1 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col1.setText(T.T("Nr"));
		col1.setWidth(80);

		TableColumn col2 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col2.setText(T.T("Tidpunkt"));
		col2.setWidth(120);

		TableColumn col5 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col5.setText(T.T("Arena"));
		col5.setWidth(120);

		TableColumn col6 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col6.setText(T.T("Runda"));
		col6.setWidth(80);

		
		TableColumn col3 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col3.setText(T.T("Hemmalag"));
		col3.setWidth(120);

		TableColumn col4 = new TableColumn( viewer.getTable(), SWT.LEFT );
		col4.setText(T.T("Bortalag"));
		col4.setWidth(120);
		

		viewer.getTable().setHeaderVisible(true);
		
		combo.addSelectionChangedListener( new ForwardSelectionListener( viewer ));
		
		viewer.setContentProvider( new IStructuredContentProvider() {			
			@Override
			public void dispose() {}
			
			@Override
			public Object[] getElements(Object team) {
				// A null input gives an empty table.
				if(team==null) {
					return new Object[]{};
				} else if(team instanceof String ) {
					// The extra "all teams" entry selects every match in the conference
					return getMatches1.getEntities( Match.class, conference).toArray();					
				} else {
					return getMatches2.getEntities( Match.class, team).toArray();					
				}
			}
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
		});
		
		// Six formats, one per column, matched by column index with the objects from getObject.
		viewer.setLabelProvider( new NameableTableLabelProvider( viewer, sh, new String[] {"<'nr'>", "v.<key='date' format='fixDate..date(w EE HH:mm)'>", "<*format='source(arena)' 'arena_simple'*>", "<*'round_simple'*>", "<*'matchActor_simple'*>", "<*'matchActor_simple'*>"}) {
			@Override
			protected Object getObject(Object object, int column) {
				// Columns 0 to 2 format the match itself, 3 its round and 4 the home team; any
				// other index, in practice 5, gives the away team.
				switch(column) {
				case 0:
					return object;
				case 1:
					return object;
				case 2:
					return object;
				case 3:
					return ((Match)object).getRound();
				case 4:
					return ((Match)object).getHomeTeam();
				default:
					return ((Match)object).getAwayTeam();
				}
			}
		});
		
		// With no team given, the initial combo selection is left to ViewerHandler.select.
		if(team!=null) {
			combo.setSelection( new StructuredSelection(team) );		
		} else {
			ViewerHandler.select( combo );
		}
		
		getShell().setText( T.T("Matcher"));
		setTitle( T.T("Matcher"));
		setMessage( String.format( conference.getName().format( sh.getCup().getFormats().format("Inspektera de olika matcherna i <*'division_simple'*>)"))));

		
		return null;
	}
	
	
	@Override
	protected boolean doPrepare(int selection) {
		// Returns false for every button id.
		return false;
	}


	@Override
	protected void init() {}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A single Done button that uses the OK id.
		createButton(parent, IDialogConstants.OK_ID, T.T("Färdig"), true);
	}
	
	
	@Override
	protected void runTask(ProgressListener pl, int selection) {
	
	}
}
