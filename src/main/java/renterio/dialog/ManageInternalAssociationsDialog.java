/*
 * Opens a dialog that shows the internal association settings for one sport through a
 * SettingsComposite holding a single InternalAssociationsSettingsHolder over a SuperModel. The
 * sport is normalized in the constructor before it feeds the model and the titles. The model is
 * built in createDialogArea, and runTask calls manifest on it with a new ProgressAdapter;
 * doPrepare answers true only for step 0.
 */
package renterio.dialog;

import common.ProgressAdapter;
import common.ProgressListener;
import common.T;

import modules.common.InternalAssociationRegister;
import modules.cup.iface.Sport;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.SettingsComposite;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.holders.regman.association.InternalAssociationsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;

public class ManageInternalAssociationsDialog extends ActionTitleAreaDialog
{
	private SettingsComposite sc;
	private SuperModel sm;
	private Sport sport;
	
	public ManageInternalAssociationsDialog(Sport sport)
	{
		this.sport = InternalAssociationRegister.normalizeSport(sport);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		createTopSeparator(parent);
		ColumnGrid cg = new ColumnGrid(parent, 0);
		cg.setLayoutData(getBodyGridData());
		
		sc = cg.createControl(SettingsComposite.class, 0, false);
		sm = new SuperModel(sport);
		sc.show(sm, new SettingsHolder[] { new InternalAssociationsSettingsHolder(sm) });
		GridData gd_sc = getBodyGridData();
		gd_sc.heightHint = 600;
		gd_sc.grabExcessHorizontalSpace = true;
		sc.setLayoutData(gd_sc);
		
		// Lays out again now that the composite has its final layout data.
		parent.layout();
		
		getShell().setText(T.T("Internt föreningsregister - X", sport.getNameString()));
		setTitle(T.T("Internt föreningsregister - X", sport.getNameString()));
		return cg;
	}
	
	@Override
	protected boolean doPrepare(int step)
	{
		if(step == 0)
			return true;
		else
			return false;
	}
	
	@Override
	protected void init()
	{
		// Recomputes the whole shell's layout, including all nested composites, once the dialog is
		// initialized.
		getShell().layout(true, true);
	}
	
	protected void validate()
    {
    }
	
	@Override
	protected void runTask(ProgressListener progressListener, int step)
	{
		sm.manifest(new ProgressAdapter());
	}
}
