/*
 * Title-area dialog with a single text field whose current text is kept in the public name field
 * for the caller to read once the dialog has closed.
 */
package renterio.dialog;

import common.T;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class NewSystemEmailDialog extends TitleAreaDialog
{

	/**
	 * Stays null if the user never types; otherwise it holds the untrimmed text exactly as
	 * entered.
	 */
	public String name;

	public NewSystemEmailDialog(Shell shell)
	{
		super(shell);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Label topSeparator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		topSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		final InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setMargins(20, 20, 20, 20);

		grid.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
		Text text = grid.createInputControl("Name:", Text.class, SWT.BORDER);
		text.addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent e)
			{
				// Updated on every keystroke, so name always reflects the last edit, including an
				// empty string after clearing.
				name = text.getText();
			}
		});

		getShell().setText(T.T("Välj språk och fil"));

		setTitle(T.T("Välj språk och en översättningsfil"));
		setMessage(T.T("Välj språk och en översättningsfil"));

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Delegates to the JFace default, which creates the standard OK and Cancel buttons.
		super.createButtonsForButtonBar(parent);
	}
}
