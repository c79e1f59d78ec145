/*
 * Page showing every Modules constant as a checkbox row ordered by display name, with the checked
 * rows bound to the modules property of the CupTemplate from cupModel. It overrides register so
 * that the holder is registered with the SuperModel through an empty ModelChangeAdapter.
 */
package renterio.settings.dialog.holders.cup;

import static renterio.settings.object.ControlRegistrationBuilder.checkboxTable;

import modules.cup.iface.Cup.Modules;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;

@SettingsTags({"Rättigheter", "Moduler"})
@SettingsTitle("")
@SettingsPath("Cup/Moduler")
public class CupModulesSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate>
{
	// Table label provider for the module rows. It returns no images, and its text is the module's
	// display name for every column index.
	public static class ModuleLabelProvider extends StandardLabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Elements that are not Modules get null text. The input here is only
			// Modules.values(), so in this table that case does not occur.
			if (element instanceof Modules)
				return ((Modules)element).getDisplayName();
			else
				return null;
		}
		
	}

	public CupModulesSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	public void register(SuperModel supermodel) {
		// The anonymous adapter subclass overrides nothing, so the registration adds no change
		// handling beyond what ModelChangeAdapter itself defines.
		supermodel.register(this, supermodel.cupModel(), new ModelChangeAdapter<CupModel.CupTemplate>() { });
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		CheckboxTableViewer cbtv = inputGrid.createInputViewer("", CheckboxTableViewer.class, SWT.BORDER | SWT.FULL_SELECTION);
		cbtv.setContentProvider(new ArrayContentProvider());
		cbtv.setLabelProvider(new ModuleLabelProvider());
		cbtv.setInput(Modules.values());
		cbtv.setComparator(new ViewerComparator());
		// Column 0 is made 300 pixels wide so that display names fit; this requires the table to
		// already have at least one column.
		cbtv.getTable().getColumn(0).setWidth(300);
		// In JFace, ViewerSorter extends ViewerComparator and setSorter sets the same comparator
		// slot, so the display-name order below is the one that applies.
		cbtv.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// The casts hold because the viewer's only input is Modules.values().
				Modules m1 = (Modules) e1;
				Modules m2 = (Modules) e2;
				// String.compareTo orders by character code, so the comparison is case-sensitive
				// and does not follow locale collation.
				return m1.getDisplayName().compareTo(m2.getDisplayName());
			}
		});
		GridData gd = (GridData) cbtv.getTable().getLayoutData();
		// The cast requires GridData layout data on the table. A fixed 350-pixel height keeps the
		// module list within that space, and longer lists scroll.
		gd.heightHint = 350;
		// The set of checked rows is bound to the template's modules property.
		register(checkboxTable(cbtv).bindTo("modules"));
	}
}
