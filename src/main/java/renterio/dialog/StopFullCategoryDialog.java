/*
 * Dialog shown when a category has run out of team places, offering three choices: mark it full,
 * raise the team limit, or drop the limit. Radio button listeners set one of the stop, increase
 * and remove flags, enable the limit spinner only for increase, and call validate. validate keeps
 * OK disabled while the new limit is below the number of teams already entered. runTask then
 * applies the selected choice to the category.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.cup.iface.LocalCategory;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import renterio.ColumnGrid;
import renterio.RowGrid;
import renterio.util.GUI;

public class StopFullCategoryDialog extends ActionTitleAreaDialog
{
	private Button				stopButton;
	private Button				increaseButton;
	private Button				removeButton;
	private Label				maxLabel;
	private Spinner				maxCountSpinner;
	/**
	 * At most one of these three flags is true, since each radio listener sets its own flag and
	 * clears the other two; all are false until a choice is made, and runTask then changes
	 * nothing.
	 */
	private boolean				stop;
	private boolean				increase;
	private boolean				remove;
	/**
	 * Proposed team limit, seeded in init with the current team count and updated by the spinner.
	 */
	private int					count;
	private LocalCategory		category;
	private RegClubForm<?>		form;

	public StopFullCategoryDialog(LocalCategory category, RegClubForm<?> form)
	{
		this.category = category;
		this.form = form;
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		createTopSeparator( parent );
		String name = category.getName().get( "shortName" );

		ColumnGrid column = new ColumnGrid( parent, SWT.NONE );
		column.setLayoutData( getBodyGridData() );
		column.setMargin( 24 );

		stopButton = column.createControl( Button.class, SWT.RADIO, false );
		stopButton.setText( T.T( "1. Stoppa alla anmälningar till X", name ) );

		stopButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				stop = true;
				increase = false;
				remove = false;
				GUI.setGray( maxLabel );
				maxCountSpinner.setEnabled( false );
				validate();
			}
		} );

		increaseButton = column.createControl( Button.class, SWT.RADIO, false );
		increaseButton.setText( T.T( "2. Öka antalet lagplatser" ) );

		increaseButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				increase = true;
				stop = false;
				remove = false;
				// Passing null restores the default colour that GUI.setGray replaced.
				maxLabel.setForeground( null );
				maxCountSpinner.setEnabled( true );
				validate();
			}
		} );

		RowGrid row = column.createControl( RowGrid.class, SWT.NONE, false );
		row.createControl( Label.class, SWT.NONE, false, 24 );
		maxLabel = row.createControl( Label.class, SWT.NONE, false );
		maxLabel.setText( T.T( "Max antal lag:" ) );
		GUI.setGray( maxLabel );
		maxCountSpinner = row.createControl( Spinner.class, SWT.BORDER, true );
		maxCountSpinner.setEnabled( false );
		maxCountSpinner.setMinimum( 0 );
		// No practical upper bound; the lower bound of zero is also the value the remove choice
		// writes as the limit.
		maxCountSpinner.setMaximum( Integer.MAX_VALUE );
		maxCountSpinner.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				count = maxCountSpinner.getSelection();
				validate();
			}
		} );

		removeButton = column.createControl( Button.class, SWT.RADIO, false );
		removeButton.setText( T.T( "3. Ta bort maxgränsen helt" ) );

		removeButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				remove = true;
				increase = false;
				stop = false;
				GUI.setGray( maxLabel );
				maxCountSpinner.setEnabled( false );
				validate();
			}
		} );

		getShell().setText( T.T( "Platserna slut i X", name ) );
		setTitle( T.T( "Vad vill du göra?" ) );
		// The name is formatted into %s after translation, whereas the shell text passes it to T.T
		// as an argument.
		setMessage( String.format( T.T( "Du kan välja mellan att stoppa anmälningarna till %s helt, \nöka den satta gränsen eller ta bort den helt." ), name ) );

		return column;
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#doPrepare(int)
	 */
	@Override
	protected boolean doPrepare( int current )
	{
		if( current == 0 )
			return true;
		return false;
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#init()
	 */
	@Override
	protected void init()
	{
		// Spinner.setSelection does not fire a selection event, so count is assigned directly to
		// stay in step with the spinner.
		maxCountSpinner.setSelection( form.getTeamCount( category, false ) );
		count = form.getTeamCount( category, false );
	}

	/**
	 * Calls getButton for the OK button, so the button bar must exist; in this class validate is
	 * only reached from widget listeners fired by user clicks.
	 */
	protected void validate()
	{
		if( increase )
		{
			int teamCount = form.getTeamCount( category, false );
			// Example: with 18 teams entered, a limit of 16 shows the error and disables OK, while
			// 18 or more clears it.
			if( teamCount > count )
			{
				setErrorMessage( T.T( "Du måste höja gränsen ytterligare för att alla lag ska få plats" ) );
				getButton( IDialogConstants.OK_ID ).setEnabled( false );
			}
			else
			{
				setErrorMessage( null );
				getButton( IDialogConstants.OK_ID ).setEnabled( true );
			}
		}
		else
		{
			setErrorMessage( null );
			getButton( IDialogConstants.OK_ID ).setEnabled( true );
		}
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#runTask(common.ProgressListener, int)
	 */
	@Override
	protected void runTask( ProgressListener pl, int current )
	{
		if( increase )
			category.setTeamLimit( count );
		if( stop )
			category.setFull( true );
		if( remove )
			category.setTeamLimit( 0 );
	}

}
