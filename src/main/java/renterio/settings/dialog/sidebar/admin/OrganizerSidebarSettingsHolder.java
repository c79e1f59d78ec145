/*
 * Shows a fixed warning in the sidebar when the first current organizer template lacks an
 * organizer or a contact email. The supermodel listener builds the organizer model on its first
 * change, with no tournament check, and calls update; after that the model listener re-runs update
 * on each template event while HierarchyGuard.isGod() is true. The label never changes, so
 * updateUI does nothing.
 */
package renterio.settings.dialog.sidebar.admin;

import common.T;
import common.privileges.HierarchyGuard;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.holders.organizer.OrganizerSettingsHolder;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.OrganizerModel;
import renterio.settings.dialog.models.OrganizerModel.OrganizerTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.AbstractSidebarSettingsHolder;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.SidebarShell.AsyncLayout;

@SidebarTitle("Organisatör")
@SidebarType(SidebarTypes.information)
@SidebarLink(OrganizerSettingsHolder.class)
public class OrganizerSidebarSettingsHolder extends AbstractSidebarSettingsHolder {

	private OrganizerModel model;

	public OrganizerSidebarSettingsHolder (SuperModel supermodel) {
		this.model = supermodel.model(OrganizerModel.class);

		supermodel.addListener(new ModelChangeAdapter<ITemplate>() {
			@Override
			public void modelChanged() {
				// isModelBuilt guards against rebuilding, so only the first supermodel change
				// builds the model and triggers update here.
				if (!supermodel.isModelBuilt(model)) {
					supermodel.buildModel(model);
					update();
				}
			}
		});

		model.addListener(new ModelChangeAdapter<OrganizerTemplate>() {
			@Override
			public void removed(OrganizerTemplate object) {
				if (HierarchyGuard.isGod())
					update();
			}
			
			@Override
			public void added(OrganizerTemplate object) {
				if (HierarchyGuard.isGod())
					update();
			}

			@Override
			public void changed(Collection<? extends OrganizerTemplate> objects) {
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
		// An empty collection leaves the current shown or hidden state untouched instead of
		// failing on next().
		if (!model.getCurrent().isEmpty()) {
			OrganizerTemplate cps = model.getCurrent().iterator().next();
			// Either field missing shows the warning, e.g. an organizer with a null contactEmail
			// shows it; both set hides it.
			if (cps.organizer == null || cps.contactEmail == null)
				manager.show();
			else
				manager.hide();
		}
	}
	
	@Override
	public Control buildUI(SuperModel supermodel, ColumnGrid columngrid) {
		ColumnGrid c = columngrid.createControl(ColumnGrid.class, 0, false);
		c.createControl(Label.class, SWT.WRAP, false)
												.setText(T.T("Den här turneringen har ingen Organisatör inlagt eller så saknar organisatören kontaktpersonens e-post!\nDet innebär att man inte kan länka till ett Stripe-konto med den här turneringen"));
		return c;
	}

	/**
	 * Nothing to refresh, since buildUI's label text is fixed.
	 */
	@Override
	public void updateUI(AsyncLayout layout) {}

	@Override
	public String getMessage() {
		return T.T("Turneringen saknar information om Organisatör");
	}
}
