/*
 * Dialog for choosing days on which no matches should be played. It shows a calendar starting at
 * the edition's start date and hands the calendar an external SelectionHandler, so the dialog
 * itself stores no selection. setSelectionHandler must be called before the dialog area is
 * created, because createDialogArea reads the edition from the handler.
 */
package renterio.dialog;

import common.T;
import common.Util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;
import renterio.SelectionHandler;
import renterio.datepicker.tabu.SWTTabuCalendar;

public class TabuTimeDialog extends TitleAreaDialog
{

	private SWTTabuCalendar		calendar;
	private SelectionHandler	sh;

	public TabuTimeDialog(Shell shell)
	{
		super( shell );
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		// The icon is loaded from a file path relative to the working directory.
		Image image = new Image( Display.getDefault(), "cupman.ico" );
		getShell().setImage( image );

		new org.eclipse.swt.widgets.Label( parent, SWT.HORIZONTAL | SWT.SEPARATOR ).setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		GridData data = new GridData( GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER );

		ColumnGrid column = new ColumnGrid( parent, SWT.NONE );
		column.setLayoutData( data );
		calendar = column.createControl( SWTTabuCalendar.class, SWT.NONE, false );
		calendar.setCalendar( Util.createFromDate( sh.getEdition().getStartDate() ) );
		calendar.setSelectionHandler( sh );

		new org.eclipse.swt.widgets.Label( parent, SWT.HORIZONTAL | SWT.SEPARATOR ).setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

		getShell().setText( T.T( "Tabu-tider" ) );
		setTitle( T.T( "Lägg till och ta bort tabu-tider" ) );
		setMessage( T.T( "Välj de dagar då det inte ska spelas matcher." ) );

		return null;
	}

	public void setSelectionHandler( SelectionHandler sh )
	{
		this.sh = sh;
	}

	@Override
	protected void createButtonsForButtonBar( Composite parent )
	{
		// Overrides the default button bar so that only a single OK button is shown, with no
		// Cancel.
		createButton( parent, IDialogConstants.OK_ID, T.T( "Klar" ), true );
	}
}
