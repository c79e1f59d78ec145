/*
 * Creates a location with the Miscellaneous feature from a single name field. It follows the same
 * flow as the area dialog: edits copy the text into name and re-run validate, and runTask builds,
 * registers and attaches the location. Validation here checks only for an exactly empty name and
 * runs no duplicate lookup.
 */
package renterio.location.dialog;

import common.ProgressListener;
import common.T;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.impl.EditionLocationWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;

public class CreateOtherDialog extends ActionTitleAreaDialog
{
	private SelectionHandler sh;
	private Text nameField;
	/**
	 * Has no initial value, so init and the modify listener both assign it before calling
	 * validate.
	 */
	private String name;
	private LocationImpl other;


	public CreateOtherDialog(SelectionHandler sh)
	{
		this.sh = sh;
	}


	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		InputGrid grid = new InputGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		//--- Namn ---
		nameField = grid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event)
			{
				name = nameField.getText();
				validate();
			}
		});

		getShell().setText(T.T("Skapa område"));
		setTitle(T.T("Skapa område"));
		setMessage(T.T("Skapa ett nytt område där platser kan placeras"));
		return null;
	}


	public void validate()
	{
		// There is no trim, so a name of only spaces passes and enables OK.
		if (name.equals(""))
		{
			setErrorMessage(T.T("Området måste ha ett namn!"));
			getButton(Dialog.OK).setEnabled(false);
		}
		else
		{
			setErrorMessage(null);
			getButton(Dialog.OK).setEnabled(true);
		}
	}


	@Override
	protected boolean doPrepare(int step)
	{
		if (step == 0)
		{
			return true;
		}

		return false;
	}


	@Override
	protected void init()
	{
		// The field must be read first, because name is still null when init is reached.
		name = nameField.getText();
		validate();
	}


	@Override
	protected void runTask(ProgressListener pl, int step)
	{
		pl.begin(T.T("Skapa område"), T.T("Skapa ett nytt område"), 0);

		other = EntityFactory.construct(LocationImpl.class, sh.getCup());
		// The feature is the only thing that sets this location apart from one made by the area
		// dialog.
		other.support(Capability.Feature.Miscellaneous);
		other.setName(name);

		new EditionLocationWrapper(sh.getEdition()).useLocation(other);

		// As with areas, the new location hangs directly under the earth root.
		LocationImpl.getEarth().appendChild(other);

		pl.end(null);
	}


	/**
	 * Returns the created location, or null before runTask has run.
	 */
	public Location getArea()
	{
		return other;
	}
}
