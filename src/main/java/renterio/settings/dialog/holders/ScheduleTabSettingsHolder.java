/*
 * Builds the settings page for schedule tabs of the current edition and sub-cup. A table lists
 * each tab's name and group, and an input grid edits the selected tab's name, group, split
 * threshold and chosen arenas. The class annotations give the settings path, title, add/remove
 * labels and required permissions, and mark the holder as Multi and Orderable.
 */
package renterio.settings.dialog.holders;

import com.google.common.base.Predicate;

import common.sort.Weight;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.SizeImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.ScheduleTabsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Ny flik", "Ta bort flik" })
@SettingsPath("Schema/Flikar")
@SettingsTitle(value = "Inställningar")
@SettingsPermission(value = { Cup.Resources.planning, Cup.Resources.cupAdmin })
@SettingsHolder.Orderable
public class ScheduleTabSettingsHolder extends ViewerSettingsHolder<ScheduleTabsModel.ScheduleTabTemplate> {

	// Taken from the supermodel at construction. Used to load the arenas, label them and look up
	// their sizes.
	private Edition edition;
	private SubCup subCup;

	public ScheduleTabSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(ScheduleTabsModel.class));
		this.edition = supermodel.getEdition();
		this.subCup = supermodel.getSubCup();
	}

	@Override
	public void addColumns(TableColumnManager<ScheduleTabsModel.ScheduleTabTemplate> t) {
		// Columns read the tab's name and group properties reflectively, and the name column is
		// fixed at 200 pixels wide.
		t.addColumn(common.T.T("Namn")).reflection("name").width(200);
		t.addColumn(common.T.T("Grupp")).reflection("group");
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		Text name = inputGrid.createInputControl(common.T.T("Namn:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));

		Text group = inputGrid.createInputControl(common.T.T("Gruppera efter:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder
				.text(group)
				.bindTo("group")
				.help("Genom att välja en grupp till fliken kan du styra (dvs. lägga till och ta bort) alla flikar"
						+ "med samma grupp på samma gång i schemaläggningen. Det underlättar t.ex. om du ofta byter mellan "
						+ " två olika vyer."));

		Spinner splitAt = inputGrid.createInputControl(common.T.T("# Planer -> Dela flik:"), Spinner.class, SWT.BORDER);
		// Defaults to 25. Per the help text, 0 means the tab is never split.
		register(ControlRegistrationBuilder.spinner(splitAt).bindTo("splitAt")
				.help("Om du fyller i en annan siffra än 0 här kommer fliken automatiskt delas i två om det finns fler spelplaner än så i fliken").defaultValue(25));

		CheckboxCombo arenas = inputGrid.createInputViewer(common.T.T("Planer:"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		arenas.setContentProvider(new ListContentProvider());
		arenas.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", arenas, edition, subCup)));
		// The same arena list feeds both the checkbox combo and the size lookup used for filters.
		List<Arena> input = ArenaImpl.getAllByEdition(edition);
		arenas.setInput(input);

		arenas.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Arena a = (Arena) object;
				// Arena order is built from the arena's name, its parent index and its own index.
				return new Weight(a.getName().get("name"), a.getParentIndex(), a.getIndex());
			}
		});

		Set<Size> sizes = SizeImpl.getSizes(input, edition);
		// Size filters are offered only when the arenas cover more than one size. Each filter
		// keeps arenas whose sizes include that size.
		if (sizes.size() > 1) {
			for (final Size size : sizes) {
				arenas.addFilter(size.getName().get("name"), new Predicate<Arena>() {
					@Override
					public boolean apply(Arena arena) {
						return SizeImpl.getSizes(arena, edition).contains(size);
					}
				});
			}
		}

		// The checked arenas are bound to the tab's arenas property.
		register(ControlRegistrationBuilder.checkboxCombo(arenas).bindTo("arenas"));
	}

}
