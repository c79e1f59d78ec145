/*
 * Shows an information dialog with a title, a message and an optional sub-message below it.
 * openMessage runs on the UI thread through syncExec. It stores the texts on a new dialog before
 * calling open(). create() then applies them once the title area exists. Without a sub-message the
 * shell is shortened and the default dialog area is used. With one, the sub-message appears as a
 * label between two separators. The only button is OK.
 */
package renterio.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import renterio.ColumnGrid;

public class MessageDialog extends TitleAreaDialog
{
	private String title;
	private String message;
	private String subMessage;

	private MessageDialog(Shell shell)
	{
		super(shell);
	}

	@Override
	public final void create()
	{
		super.create();
		// With no sub-message the body is empty, so the shell height is fixed at 150 while its
		// width is kept.
		if (subMessage == null)
			getShell().setSize(getShell().getSize().x, 150);
		// Title and message can only be set after super.create() has built the title area.
		setMessage(message);
		setTitle(title);
		getShell().layout();
		setTitleImage(Display.getDefault().getSystemImage(SWT.ICON_INFORMATION));
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The sub-message is shown only when it is non-null; otherwise the default empty area is
		// returned.
		if (subMessage != null)
		{
			new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			ColumnGrid cg = new ColumnGrid(parent, SWT.NONE);
			cg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
			new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label text = cg.createControl(Label.class, SWT.NONE, true);
			text.setText(subMessage);
			return cg;
		}
		else
		{
			return super.createDialogArea(parent);
		}
	}

	public static void openMessage(final String title, final String message)
	{
		openMessage(title, message, null);
	}

	public static void openMessage(final String title, final String message, final String subMessage)
	{
		// syncExec runs the dialog on the UI thread and waits for it. A JFace Dialog blocks in
		// open() by default, so the caller returns only after the dialog is dismissed.
		Display.getDefault().syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// Display.getCurrent() is non-null here because the runnable executes on the UI
				// thread.
				MessageDialog md = new MessageDialog(Display.getCurrent().getActiveShell());
				md.setText(title, message);
				md.setSubMessage(subMessage);
				md.open();
			}
		});
	}

	private void setSubMessage(String subMessage)
	{
		this.subMessage = subMessage;
	}

	private void setText(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}
}
