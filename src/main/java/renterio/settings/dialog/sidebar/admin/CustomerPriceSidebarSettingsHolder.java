/*
 * Shows a fixed warning in the sidebar when the tournament's customer price settings have no
 * customer type or an unknown one. The tournament is read from the supermodel once in the
 * constructor; the supermodel listener builds the customer price model on the first change where
 * that tournament exists and then calls update, and the model listener re-runs update on every
 * template event while HierarchyGuard.isGod() is true. The panel content never changes, so
 * updateUI does nothing.
 */
package renterio.settings.dialog.sidebar.admin;

import common.T;
import common.privileges.HierarchyGuard;

import java.util.Collection;

import modules.cup.iface.CustomerPriceSettings;
import modules.cup.iface.Tournament;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.price.CustomerLicensePriceSettingsHolder;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.AbstractSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.SidebarShell.AsyncLayout;

@SidebarTitle("Prisavtal")
@SidebarType(SidebarTypes.information)
@SidebarLink(CustomerLicensePriceSettingsHolder.class)
public class CustomerPriceSidebarSettingsHolder extends AbstractSidebarSettingsHolder {

	private CustomerPriceSettingsModel model;
	private SuperModel supermodel;
	private Tournament tournament;

	public CustomerPriceSidebarSettingsHolder (SuperModel supermodel) {
		this.supermodel = supermodel;
		this.model = supermodel.model(CustomerPriceSettingsModel.class);
		// Captured once: a tournament the supermodel gets after construction is not seen by the
		// listener or by update, which both test this field.
		this.tournament = supermodel.getTournament();

		supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
			@Override
			public void modelChanged() {
				if (tournament != null) {
					if (!supermodel.isModelBuilt(model)) {
						supermodel.buildModel(model);
						update();
					}
				}
			}
		});

		model.addListener(new ModelChangeAdapter<CustomerPriceSettingsTemplate>() {
			@Override
			public void removed(CustomerPriceSettingsTemplate object) {
				if (HierarchyGuard.isGod())
					update();
			}
			
			@Override
			public void added(CustomerPriceSettingsTemplate object) {
				if (HierarchyGuard.isGod())
					update();
			}

			@Override
			public void changed(Collection<? extends CustomerPriceSettingsTemplate> objects) {
				if (HierarchyGuard.isGod())
					update();
			}
			
			@Override
			public void modelChanged() {
				if (HierarchyGuard.isGod())
					update();
			}
		});
	}

	private void update() {
		// Without a tournament the panel keeps whatever shown or hidden state it already has.
		if (tournament == null)
			return;
		CustomerPriceSettingsTemplate cps = model.getCurrent().iterator().next();
		// Both tests use ==, so a null customerType is compared without a dereference; null or
		// unknown shows the warning, and any other type hides it.
		if (cps.customerType == CustomerPriceSettings.CustomerType.unknown || cps.customerType == null)
			manager.show();
		else
			manager.hide();
	}
	
	@Override
	public Control buildUI(SuperModel supermodel, ColumnGrid columngrid) {
		ColumnGrid c = columngrid.createControl(ColumnGrid.class, 0, false);
		c.createControl(Label.class, SWT.WRAP, false).setText(T.T("Den här turneringen har inget eller ett okänt Prisavtal inlagt!"));
		return c;
	}

	/**
	 * Empty because the label text set in buildUI is fixed.
	 */
	@Override
	public void updateUI(AsyncLayout layout) {}

	@Override
	public String getMessage() {
		return T.T("Turneringen saknar prisavtal");
	}
}
