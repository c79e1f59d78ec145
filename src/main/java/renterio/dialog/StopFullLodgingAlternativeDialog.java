/*
 * Dialog shown when a lodging alternative is full, offering to mark it full, raise its resident
 * limit, or remove the limit. Each radio listener sets one of the stop, increase and remove flags
 * and clears the other two. It enables the limit spinner only for increase, then calls validate,
 * which disables OK while the proposed limit is below the current bookings. runTask applies the
 * chosen action to the lodging alternative.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.regman.iface.LodgingAlternative;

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

public class StopFullLodgingAlternativeDialog extends ActionTitleAreaDialog
{

	private Button				stopButton;
	private Button				increaseButton;
	private Button				removeButton;
	private Label				maxLabel;
	private Spinner				maxCountSpinner;
	private boolean				stop;
	private boolean				increase;
	private boolean				remove;
	/**
	 * Proposed resident limit, seeded from the current bookings in init and updated by the
	 * spinner.
	 */
	private int					count;
	private LodgingAlternative	la;

	public StopFullLodgingAlternativeDialog(LodgingAlternative la)
	{
		this.la = la;
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		createTopSeparator( parent );
		String name = la.getCompleteNameString();

		ColumnGrid column = new ColumnGrid( parent, SWT.NONE );
		column.setMargin( 24 );
		column.setLayoutData( getBodyGridData() );

		stopButton = column.createControl( Button.class, SWT.RADIO, false );
		stopButton.setText( T.T( "1. Stoppa alla anm\u00e4lningar till X", name ) );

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
		increaseButton.setText( T.T( "2. \u00d6ka antalet boende" ) );

		increaseButton.addSelectionListener( new SelectionAdapter()
		{
			@Override
			public void widgetSelected( SelectionEvent e )
			{
				increase = true;
				stop = false;
				remove = false;
				// Resets the label to its default colour, undoing the grey set while the spinner
				// is disabled.
				maxLabel.setForeground( null );
				maxCountSpinner.setEnabled( true );
				validate();
			}
		} );

		RowGrid row = column.createControl( RowGrid.class, SWT.NONE, false );
		row.createControl( Label.class, SWT.NONE, false, 24 );
		maxLabel = row.createControl( Label.class, SWT.NONE, false );
		maxLabel.setText( T.T( "Max antal boende:" ) );
		GUI.setGray( maxLabel );
		maxCountSpinner = row.createControl( Spinner.class, SWT.BORDER, true );
		maxCountSpinner.setEnabled( false );
		maxCountSpinner.setMinimum( 0 );
		// The spinner accepts any non-negative value; the remove choice writes zero as the limit.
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
		removeButton.setText( T.T( "3. Ta bort maxgr\u00e4nsen helt" ) );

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
		setTitle( T.T( "Vad vill du g\u00f6ra?" ) );
		// Here the name goes to T.T as an argument, the same way as in the shell text.
		setMessage( T.T( "Du kan v\u00e4lja mellan att stoppa anm\u00e4lningarna till X helt, \n\u00f6ka den satta gr\u00e4nsen eller ta bort den helt.", name ) );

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
		// Setting the spinner programmatically raises no selection event, hence the direct
		// assignment to count.
		maxCountSpinner.setSelection( la.getBookings() );
		count = la.getBookings();
	}

	protected void validate()
	{
		// Only the increase choice is checked; stop and remove always leave OK enabled and the
		// error cleared.
		if( increase )
		{
			int teamCount = la.getBookings();
			// Example: with 40 bookings, a count of 35 disables OK and shows the error, while 40
			// enables it because equality passes.
			if( teamCount > count )
			{
				setErrorMessage( T.T( "Du m\u00e5ste h\u00f6ja gr\u00e4nsen ytterligare f\u00f6r att alla lag ska f\u00e5 plats" ) );
				// getButton needs the button bar to exist; in this class validate is only called
				// from listeners fired by user clicks.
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
		// With no radio button chosen, all flags are false and nothing is changed.
		if( increase )
			la.setMaxResidents( count );
		if( stop )
			la.setFull( true );
		if( remove )
			la.setMaxResidents( 0 );
	}

}
