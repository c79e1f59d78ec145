/*
 * Lets the user choose how teams are dealt into groups, picking from RuleTemplate.Dealers in a
 * read-only drop-down bound to the RuleTemplateModel of the shared SuperModel. Unlike the
 * sort-order page, the set of choices depends on the edition. doBuildUI reads the edition's game
 * template while it builds the UI, and it narrows the offered dealers to Spread and Cluster when
 * that template has no league stage.
 */
package renterio.settings.dialog.holders.rules;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;

import org.eclipse.jface.viewers.ComboViewer;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Controls how teams are distributed among the groups.
 * <p>
 * See {@link RuleTemplate.Dealers} for more information.
 */
@SettingsHolder.Multi @SettingsHolder.SelectAll @SettingsPath("Lottning/Lagutdelning [GUD]") @SettingsTags({}) @SettingsTitle("Hur skall lagen delas ut? [GUD]")
@SettingsRequireModule(not=Cup.Modules.simple)
public class TeamSpreadSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {
	public TeamSpreadSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override protected void doBuildUI(final SuperModel model, InputGrid inputGrid) {
		// DROP_DOWN together with READ_ONLY lets the user pick only one of the supplied values,
		// not type free text.
		final ComboViewer dealer = inputGrid.createInputViewer(T("Dela ut lagen enligt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		dealer.setContentProvider(new ArrayContentProvider());
		dealer.setLabelProvider(new EnumLabelProvider(
				T("Lika många bra lag i alla grupper"),
				T("Lägg de bästa lagen i den första gruppen osv."),
				T("Dela ut lagen i divisionerna enligt Exempelklubbens modell.")
				));
		// The division model is only offered when the game template contains a league stage
		if(model.getEdition().getGameTemplate().contains(Stage.StageType.league))
			dealer.setInput(RuleTemplate.Dealers.values());
		else
			dealer.setInput(new RuleTemplate.Dealers[]{RuleTemplate.Dealers.Spread, RuleTemplate.Dealers.Cluster });
		// The default Spread is in both input lists, so it can be selected whichever branch ran
		// above. The selection is stored in the model property "dealer".
		register(ControlRegistrationBuilder.combo(dealer).bindTo("dealer").defaultValue(RuleTemplate.Dealers.Spread));
	}
}
