/*
 * Shows the comments teams have written, for the teams that share a conference with the given
 * team. The combo lists those teams through getTeams and filters out any team without a comment.
 * Selecting a team shows its comment and makes it the current team. A mark button sets the current
 * team's comment as read without closing the dialog. init keeps that button enabled only while the
 * comment is unread.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

import modules.cup.iface.BaseTeam;
import modules.cup.wrap.TeamTimeWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.NameableLabelProvider;

public class HandleTeamCommentDialog extends ActionTitleAreaDialog {

	/**
	 * Button id for "mark as read"; shouldClose keeps the dialog open when this button is pressed.
	 */
	private static final int MARK_ID = 10;

	BaseTeam team;
	
	/**
	 * Joins the membership table with itself to find every team in any conference that team %d
	 * belongs to, including that team.
	 */
	private static final Query getTeams = new Query(HandleTeamCommentDialog.class, 1,
			"SELECT t.* FROM cm.view_teams AS t, \n"
				+ "\tcm.rel_conferenceTeams AS cT1,\n"
				+ "\tcm.rel_conferenceTeams AS cT2 \n"
				+ "\tWHERE t.id = cT1.teamId \n"
				+ "\t\tAND cT2.teamId = %d\n"
				+ "\t\tAND cT1.conferenceId = cT2.conferenceId\n"
		);
	
	public HandleTeamCommentDialog( BaseTeam team ) {
		this.team = team;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		createTopSeparator( parent );
		
		ColumnGrid grid = new ColumnGrid( parent, SWT.NONE );
		grid.setLayoutData( getBodyGridData() );
		
		InputGrid igrid = grid.createControl( InputGrid.class, SWT.NONE, false );
		final ComboViewer combo = igrid.createInputViewer(T.T("Lag:"), ComboViewer.class, SWT.DROP_DOWN|SWT.READ_ONLY );
		
		combo.setContentProvider( new EntityProvider<BaseTeam>( BaseTeam.class, getTeams));
		combo.setLabelProvider( new NameableLabelProvider("<'name'> <'suffix'>", combo) );
		
		combo.setInput( team );
		combo.addFilter( new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parent, Object object) {
				// Teams without a comment are hidden, so a team passed in without a comment is not
				// in the list.
				return new TeamTimeWrapper((BaseTeam)object).hasComment();
			}
		});
		
		ColumnGrid vgrid = grid.createControl( ColumnGrid.class, SWT.NONE, true );
		vgrid.removeSpacing();
		
		vgrid.createControl( Label.class, SWT.CENTER | SWT.BORDER, false ).setText( "Kommentar:" );
		final CLabel text = vgrid.createControl( CLabel.class, SWT.WRAP, true  );
		combo.addSelectionChangedListener( new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection s = (IStructuredSelection) event.getSelection();
				if(s.getFirstElement()!=null) {
					text.setText( new TeamTimeWrapper((BaseTeam)s.getFirstElement()).getComment() );
					// The selected team becomes the target of the mark button, and init refreshes
					// that button's enabled state.
					team = (BaseTeam)s.getFirstElement();
					init();
				}
			}
		});
		
		// Setting the selection fires the listener above, which fills the comment label for the
		// starting team.
		combo.setSelection( new StructuredSelection(team) );
		
		getShell().setText( T.T("Kommentarer"));
		setTitle( T.T("Kommentarer"));
		setMessage( T.T("Inspektera vilka kommentarer de olika lagen skrivit i X", team.getDivision().getName().format( "<'category.name'> <'name'> <key='suffix' format='lugim(<'nbrdiv'>)'>" ) ) );

		
		return null;
	}
	
	
	@Override
	protected boolean doPrepare(int selection) {
		// OK returns false; every other button id, including MARK_ID, returns true.
		if (selection == IDialogConstants.OK_ID)
			return false;
		
		return true;
	}


	@Override
	protected void init() {
		// The null check lets init run before the mark button exists; createButtonsForButtonBar
		// calls init again once it has made the button.
		if(getButton(MARK_ID) != null) {
			getButton(MARK_ID).setEnabled(!new TeamTimeWrapper(team).isCommentRead());
		}
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, MARK_ID, T.T("Markera som läst"), true);
		init();
	}
	
	
	@Override
	protected void runTask(ProgressListener pl, int buttonId) {
		if(buttonId == MARK_ID) {
			// After the comment is marked read, init disables the mark button.
			new TeamTimeWrapper( team ).setCommentRead( true );
			init();
		}
	}


	@Override
	protected boolean shouldClose(int buttonId) {
		// Every button except MARK_ID closes the dialog.
		return (buttonId != MARK_ID);
	}
}
