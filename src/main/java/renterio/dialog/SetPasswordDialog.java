/*
 * Dialog for setting a new password on a user. A generated password is filled in as a suggestion,
 * and every edit of the field replaces the stored value. runTask sends the final value to the user
 * cup manager and then updates the user object itself.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import modules.common.iface.User;
import modules.cup.usercup.UserCupManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.InputGrid;

public class SetPasswordDialog extends ActionTitleAreaDialog
{
	private Text			passwordField;
	private Button			sendPasswordMailCheck;
	/**
	 * Generated when the dialog is constructed, so the field opens with a suggestion rather than
	 * empty.
	 */
	private String			password	= Util.generatePassword();
	private User			user;

	public SetPasswordDialog( User user )
	{
		this.user = user;
	}

	@Override
	protected Control createDialogArea( Composite parent )
	{
		createTopSeparator( parent );

		ColumnGrid cg = new ColumnGrid( parent, SWT.NONE );
		cg.setLayoutData( getBodyGridData() );

		Group group = cg.createControl( Group.class, SWT.NONE, false );
		group.setText( T.T( "Lösenord" ) );
		InputGrid grid = group.createBody( InputGrid.class, SWT.NONE );

		passwordField = grid.createInputControl( T.T( "Lösenord:" ), Text.class, SWT.BORDER );
		passwordField.setText( password );
		passwordField.addModifyListener( new ModifyListener()
		{

			@Override
			public void modifyText( ModifyEvent e )
			{
				password = passwordField.getText();
			}
		} );

		getShell().setText( T.T( "Ändra lösenord" ) );
		setTitle( T.T( "Ändra lösenord till användare" ) );
		setMessage( T.T( "Skriv in ett nytt lösenord till användaren" ) );

		return null;
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#doPrepare(int)
	 */
	@Override
	protected boolean doPrepare( int current )
	{
		// Only the first step is prepared; any other step number returns false.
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
		passwordField.setFocus();
	}

	/**
	 * @see renterio.dialog.ActionTitleAreaDialog#runTask(common.ProgressListener, int)
	 */
	@Override
	protected void runTask( ProgressListener pl, int current )
	{
		// The manager is called first; if it throws, the local User keeps its old password.
		UserCupManager.me().setUserPassword( user, password );
		user.setPassword( password );
	}
}
