/*
 * Adds an advanced settings page that limits each cup administrator template to a subset of the
 * cup's sports (sub-cups), using a checkbox combo bound to the template's "subcups" property. The
 * page uses the same users model as the main users page and refreshes whenever that model reports
 * changes.
 */
package renterio.settings.dialog.holders;

import common.T;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.iface.SubCup;

import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.Advanced;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Användare")
@SettingsTags("Sport")
@SettingsTitle("Behörigheter för sporter")
@SettingsPermission(Cup.Resources.userAdmin)
@Advanced
public class UsersSubCupSettingsHolder extends ViewerSettingsHolder<CupAdminModel.CupAdminTemplate> {
	private CheckboxCombo sportsCombo;
	private Cup cup;

	public UsersSubCupSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.usersModel());
		this.cup = supermodel.getCup();
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// Refreshes when templates change elsewhere, for example through the users page on the
		// same model.
		primaryModel.addListener(new ModelChangeAdapter<CupAdminModel.CupAdminTemplate>() {
			@Override
			public void changed(Collection<? extends CupAdminModel.CupAdminTemplate> objects) {
				refresh();
			}
		});

		List<SubCup> subcups = supermodel.getCup().getSubCups();
		sportsCombo = createInputViewer(T.T("Sporter:"), CheckboxCombo.class, SWT.BORDER);
		sportsCombo.setContentProvider(new ArrayContentProvider());
		// New templates default to every sub-cup selected. The default is a new HashSet, so edits
		// to it leave the cup's list unchanged.
		register(ControlRegistrationBuilder.checkboxCombo(sportsCombo).bindTo("subcups").defaultValue(new HashSet<SubCup>(subcups)));
		sportsCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", sportsCombo), subcups, T.T("Alla sporter")));
		// Replaces the ArrayContentProvider set above before setInput, so the combo reads the List
		// input through the collection provider.
		sportsCombo.setContentProvider(new CollectionContentProvider());
		sportsCombo.setInput(subcups);
		sportsCombo.setDisabledText("");

	}
}
