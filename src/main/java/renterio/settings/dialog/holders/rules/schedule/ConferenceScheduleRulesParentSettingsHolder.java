/*
 * Shows a table of the categories from CategoriesModel with a single name column and no input
 * controls of its own. It is declared with the same title, tag, path, permissions and module
 * requirement as ConferenceScheduleRulesSettingsHolder, so both holders are registered for the
 * same automatic group-scheduling settings path.
 */
package renterio.settings.dialog.holders.rules.schedule;

import static common.T.T;

import com.google.common.base.Function;

import modules.cup.iface.Cup;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;

@SettingsHolder.Multi @SettingsTitle("Automatisk schemaläggning - Grupper") @SettingsTags("Speldagar") @SettingsPath("Schema/Automatiskt/Grupper")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin}) @SettingsRequireModule(not = Cup.Modules.simple)
public class ConferenceScheduleRulesParentSettingsHolder extends ViewerSettingsHolder<CategoriesModel.CategoryModelTemplate> {
	public ConferenceScheduleRulesParentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(CategoriesModel.class));
	}

	@Override public void addColumns(TableColumnManager<CategoriesModel.CategoryModelTemplate> t) {
		// Each row's text is the category template's name field, read directly. The width of 200
		// matches the name column on the group day-rules page.
		t.addColumn(T("Namn")).label(new Function<CategoriesModel.CategoryModelTemplate, String>() {
			@Override public String apply(CategoriesModel.CategoryModelTemplate template) {
				return template.name;
			}
		}).width(200);
	}

	// Builds no input controls, so this holder adds only the table column above.
	@Override protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
	}
}
