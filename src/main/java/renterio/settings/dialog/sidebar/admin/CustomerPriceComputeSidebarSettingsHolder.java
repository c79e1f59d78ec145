/*
 * Shows a sidebar panel listing the estimated customer price from
 * CustomerPriceCalculator.getEstimatedCustomerPrice, one row per price part plus a total. The
 * supermodel listener builds the customer price settings model once a tournament exists; the model
 * listener re-runs update on template events while HierarchyGuard.isGod() is true. update shows or
 * hides the panel from the first current template. updateUI starts an async task whose runTask
 * stores the estimate and whose updateGUI rebuilds the grid from it.
 */
package renterio.settings.dialog.sidebar.admin;

import common.T;
import common.intercom.CustomerPrice;
import common.intercom.CustomerPrice.CustomerPricePart;
import common.intercom.CustomerPriceCalculator;
import common.privileges.HierarchyGuard;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.async.AsyncTask;
import renterio.settings.ITemplate;
import renterio.settings.dialog.models.CustomerPriceSettingsExtraModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel;
import renterio.settings.dialog.models.CustomerPriceSettingsModel.CustomerPriceSettingsTemplate;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.AbstractSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.SidebarShell.AsyncLayout;

@SidebarTitle("Prisavtal - Beräknat pris")
@SidebarType(SidebarTypes.information)
public class CustomerPriceComputeSidebarSettingsHolder extends AbstractSidebarSettingsHolder {

	private CustomerPriceSettingsModel model;

	private InputGrid ig;

	private SuperModel supermodel;

	/**
	 * Both fields are assigned before the listeners are added, since update reads model and
	 * supermodel.
	 */
	public CustomerPriceComputeSidebarSettingsHolder (SuperModel supermodel) {
		this.supermodel = supermodel;
		this.model = supermodel.model(CustomerPriceSettingsModel.class);

		supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
			@Override
			public void modelChanged() {
				// The isModelBuilt check makes the build and update happen at most once from this
				// listener, and only after the supermodel reports a tournament.
				if (supermodel.getTournament() != null) {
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
		// Only the first template is consulted; null settings or showPriceInSidebar false hides
		// the panel, and both being set shows it.
		CustomerPriceSettingsTemplate cps = model.getCurrent().iterator().next();
		if (cps.settings != null && cps.showPriceInSidebar) {
			supermodel.builtModel(CustomerPriceSettingsExtraModel.class);
			manager.show();
		} else
			manager.hide();
	}
	
	@Override
	public Control buildUI(SuperModel supermodel, ColumnGrid columngrid) {
		// updateGUI fills this grid, so buildUI must have run before any updateUI call.
		ig = columngrid.createControl(InputGrid.class, 0, false, 300);
		ig.setPack(false);

		return ig;
	}
	
	private AsyncTask updateUITask = new AsyncTask() {
		private CustomerPrice estimate;

		@Override
		protected void updateGUI() {
			// Clearing before adding means each run shows exactly the current estimate's parts
			// plus one total row, e.g. three parts give four labels.
			ig.clear();
			for (CustomerPricePart part : estimate.rows)
				ig.createInputControl(part.describe(), Label.class, SWT.RIGHT).setText(T.moneyNoSymbol(part.cost, estimate.currency.getJavaCurrency()));
			ig.createInputControl(T.T("Totalt:"), Label.class, SWT.RIGHT).setText(T.moneyNice(estimate.total, estimate.currency.getJavaCurrency()));
			ig.pack();
			layout.layout();
			ig.getShell().layout(new Control[] { ig });
		}

		@Override
		protected void runTask() {
			CustomerPriceCalculator calculator = new CustomerPriceCalculator(supermodel);
			// runTask only stores the estimate; updateGUI reads this field, so it depends on
			// runTask having finished first.
			estimate = calculator.getEstimatedCustomerPrice();
		}
	};
	
	private AsyncLayout layout;

	@Override
	public void updateUI(AsyncLayout layout) {
		// The layout is kept in a field for updateGUI, which calls layout.layout() after packing
		// the grid.
		this.layout = layout;
		updateUITask.start();
	}

	@Override
	public String getMessage() {
		return T.T("Turneringen saknar prisavtal");
	}
}
