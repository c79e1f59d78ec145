/*
 * Asks for a name for a new message template. The name field's modify listener keeps the trimmed
 * text in name and enables OK only when it is non-empty. After OK, runTask builds the template
 * from the situation and cup given to the constructor and sets the name on it. getTemplate returns
 * null until runTask has run.
 */
package renterio.dialog;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.messages.MessageTemplateImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;

public class MessageTemplateNameDialog extends ActionTitleAreaDialog
{

	MessageTemplate template;

	private String name;
	private Text nameField;
	private MessageTemplate.MessageSituation situation;
	private Cup cup;

	public MessageTemplateNameDialog(MessageTemplate.MessageSituation situation, Cup cup)
	{
		this.situation = situation;
		this.cup = cup;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent event)
			{
				// The text is trimmed, so input of only spaces counts as empty, and runTask uses
				// the trimmed name.
				name = nameField.getText().trim();
				if (name.equals(""))
				{
					setErrorMessage(T.T("Du m\u00e5ste skriva in ett namn!"));
					getButton(Dialog.OK).setEnabled(false);
				}
				else
				{
					setErrorMessage(null);
					getButton(Dialog.OK).setEnabled(true);
				}
			}
		});

		getShell().setText(T.T("V\u00e4lj namn"));

		setTitle(T.T("V\u00e4lj namn p\u00e5 mallen"));
		setMessage(T.T("V\u00e4lj ett namn p\u00e5 meddelande-mallen s\u00e5 att du kan hitta\nden igen och anv\u00e4nda den vid ett senare tilf\u00e4lle"));

		return null;
	}

	@Override
	protected boolean doPrepare(int buttonId)
	{
		if (buttonId == Dialog.OK)
			return true;
		return false;
	}

	@Override
	protected void init()
	{
		// The field starts empty, and OK is disabled explicitly so the dialog cannot be confirmed
		// before anything is typed.
		nameField.setText("");
		nameField.setFocus();
		getButton(Dialog.OK).setEnabled(false);
	}

	@Override
	protected void runTask(ProgressListener pl, int buttonId)
	{
		// The template is created only here, when the task runs for OK; cancelling leaves template
		// null.
		template = EntityFactory.construct(MessageTemplateImpl.class, situation, cup);
		template.setName(name);
	}

	public MessageTemplate getTemplate()
	{
		return template;
	}
}
