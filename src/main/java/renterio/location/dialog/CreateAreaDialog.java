/*
 * Lets the user name and create a new area location. Each edit to the name field copies the text
 * into name and re-runs validate. Validation rejects a blank name, or one already held by an
 * Area-feature location in the current cup, by counting matches with getAreaByName. runTask builds
 * the location with the Area feature, puts it in use under the current edition and attaches it
 * under the earth root. getArea then returns the new location.
 */
package renterio.location.dialog;

import common.ProgressListener;
import common.T;

import db.Query;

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

public class CreateAreaDialog extends ActionTitleAreaDialog
{
	private SelectionHandler sh;
	private Text nameField;
	/**
	 * Starts empty rather than null, so validate can trim it when init runs before anything has
	 * been typed.
	 */
	private String name = "";
	private LocationImpl area;


	public CreateAreaDialog(SelectionHandler sh)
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
				// The field is copied on every keystroke because validate and runTask read name,
				// not the widget.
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
		// The trim makes a name of only spaces, such as "   ", count as empty, so OK stays
		// disabled.
		if (name.trim().equals(""))
		{
			setErrorMessage(T.T("Området måste ha ett namn!"));
			getButton(Dialog.OK).setEnabled(false);
		}
		else if (getAreaByName.getIntValue(sh.getCup(), name, Capability.Feature.Area) > 0)
		{
			// A count above zero means a location in this cup already has exactly this name and
			// the Area feature.
			setErrorMessage(T.T("Området finns redan!"));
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
		// The task has only one step: step 0 proceeds, and any other step returns false.
		if (step == 0)
		{
			return true;
		}

		return false;
	}


	@Override
	protected void init()
	{
		validate();
	}


	/**
	 * The three format slots are filled in order with the cup id, the name and the feature, as
	 * validate passes them. The joins keep only locations linked to a capability with that
	 * feature.
	 */
	private static final Query getAreaByName = new Query(CreateAreaDialog.class, 0,
		"SELECT count(*) FROM locations AS l, rel_locationcapabilities AS lc, capabilities As c\n" +
		"	WHERE l.id = lc.locationId AND\n" +
		"		l.cupId = %d AND\n" +
		"		l.name = '%s' AND\n" +
		"		lc.capabilityId = c.id AND\n" +
		"		c.feature = '%s'\n");


	@Override
	protected void runTask(ProgressListener pl, int step)
	{
		pl.begin(T.T("Skapa område"), T.T("Skapa ett nytt område"), 0);

		area = EntityFactory.construct(LocationImpl.class, sh.getCup());
		area.support(Capability.Feature.Area);
		area.setName(name);

		// Creating the location is not enough: it must also be put in use under the current
		// edition.
		new EditionLocationWrapper(sh.getEdition()).useLocation(area);

		// The earth root becomes the parent of the new area.
		LocationImpl.getEarth().appendChild(area);

		pl.end(null);
	}


	/**
	 * Returns null until runTask has run.
	 */
	public Location getArea()
	{
		return area;
	}
}
