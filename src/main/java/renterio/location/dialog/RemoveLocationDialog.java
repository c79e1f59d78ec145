/*
 * Asks whether to delete a location entirely or only stop using it under the current edition. It
 * looks up every edition using the location and takes the current edition out of that list. Full
 * removal is enabled only when no other edition remains. The edition-only option is enabled only
 * when the current edition uses the location. The radio listeners set removeComplete and
 * removeEdition, and runTask reads them. init repeats the edition lookup to disable OK when
 * neither option applies.
 */
package renterio.location.dialog;

import common.ProgressListener;
import common.T;
import common.Util;

import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.impl.EditionLocationWrapper;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.Group;
import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.wizard.TipControl;

public class RemoveLocationDialog extends ActionTitleAreaDialog
{
	private SelectionHandler sh;
	private Location location;
	/**
	 * After createDialogArea at most one of these is true, matching the pre-selected radio.
	 */
	private boolean removeComplete = false, removeEdition = true;


	public RemoveLocationDialog(SelectionHandler sh, Location location)
	{
		this.sh = sh;
		this.location = location;
	}


	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);

		ColumnGrid grid = new ColumnGrid(parent, SWT.NONE);
		grid.setLayoutData(getBodyGridData());

		TipControl tip = grid.createControl(TipControl.class, SWT.BORDER, false);

		Group group = grid.createControl(Group.class, SWT.NONE, true);
		group.setText(T.T("Vad vill du göra?"));

		List<Edition> editions = EditionLocationWrapper.getEditions(location);
		// remove reports whether the current edition was in the list. Afterwards the list holds
		// only other editions.
		boolean current = editions.remove(sh.getEdition());

		ColumnGrid cg = group.createBody(ColumnGrid.class, SWT.NONE);

		// Radera komplett
		Button b = cg.createControl(Button.class, SWT.RADIO, false);
		b.setText(T.T("Ta bort X helt och hållet!", location.getName().get("name")));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (((Button) e.widget).getSelection())
				{
					removeComplete = true;
					removeEdition = false;
				}
			}
		});
		// Example: a location used only by the current edition gives current true and an empty
		// list. Both options are enabled, and the edition-only option is pre-selected.
		b.setSelection(!current);
		b.setEnabled(editions.isEmpty());

		// Radera bara från utgåvan
		b = cg.createControl(Button.class, SWT.RADIO, false);
		b.setText(T.T("Sluta använda X under Y", location.getName().get("name"), sh.getEdition().getName().get("name")));
		b.setEnabled(current);
		b.setSelection(current);
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (((Button) e.widget).getSelection())
				{
					removeComplete = false;
					removeEdition = true;
				}
			}
		});

		// setSelection does not fire selection listeners in SWT, so the flags are set directly to
		// match the initial radio state.
		removeComplete = !current;
		removeEdition = current;

		String tipText = "";
		if (current)
		{
			tipText = tipText + T.T("Du kan välja att bara ta bort X under den nuvarande utgåvan, Y.\nPlatsen kommer då finnas kvar, och kan användas under andra utgåvor",
					location.getName().get("name"), sh.getEdition().getName().get("name"));
		}
		else
		{
			tipText = tipText + T.T("X används inte under den nuvarande utgåvan, Y.",
					location.getName().get("name"), sh.getEdition().getName().get("name"));
		}

		// The tip explains full removal when no other edition blocks it, or why it is blocked
		// otherwise.
		if (editions.isEmpty())
		{
			tipText = tipText + T.T("\n\nEftersom X inte används under någon annan utgåva kan du välja att ta bort platsen\n" +
				"helt. Gör du det kommer platsen helt försvinna, och alla matcher etc. som är förlagda till\n" +
				"platsen kommer att sluta vara schemalagda!", location.getName().get("name"));
		}
		else
		{
			tipText = tipText + T.T("\n\nEftersom X används under Y kan du inte välja att ta bort platsen\n" +
				"helt. Den måste finnas kvar för att resultat och spelschema från tidigare\nutgåvor ska kunna sparas.",
				location.getName().get("name"), T.and(Util.getNamedList(editions, "<'name'>")));
		}

		tip.setText(tipText);


		getShell().setText(T.T("Ta bort plats"));
		setTitle(T.T("Ta bort plats"));
		setMessage(T.T("Ta bort X!", location.getName().get("name")));
		return null;
	}


	/**
	 * Left empty because the allowed choices are limited by enabling the radios instead.
	 */
	public void validate()
	{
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
		List<Edition> editions = EditionLocationWrapper.getEditions(location);
		boolean current = editions.remove(sh.getEdition());

		// Example: the location is not used now but another edition uses it. Both radios are then
		// disabled and nothing is selected, so OK is turned off.
		if (!current && !editions.isEmpty())
		{
			getButton(Dialog.OK).setEnabled(false);
		}
	}


	@Override
	protected void runTask(ProgressListener pl, int step)
	{
		if (removeComplete)
		{
			// Full removal takes precedence whenever removeComplete is set.
			location.remove();
		}
		else if (removeEdition)
		{
			unuseLocation(location);
		}
	}


	/**
	 * Walks depth-first, taking each location out of the current edition before its children. A
	 * child location therefore stops being used along with its parent.
	 */
	private void unuseLocation(Location location)
	{
		EditionLocationWrapper elw = new EditionLocationWrapper(sh.getEdition());
		elw.unuseLocation(location);

		for (Location l : location.getChildren())
		{
			unuseLocation(l);
		}
	}
}
