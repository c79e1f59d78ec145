/*
 * Adds a settings page where the order used to sort teams is picked from RuleTemplate.SortOrders
 * in a read-only drop-down. The constructor attaches the holder to the RuleTemplateModel of the
 * shared SuperModel. doBuildUI creates the combo, fills it with the enum values and registers a
 * binding, so the selection is read from and written to that model.
 */
package renterio.settings.dialog.holders.rules;

import static common.T.T;

import modules.cup.iface.Cup;
import modules.cup.iface.RuleTemplate;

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
 * Controls how teams are sorted.
 * <p>
 * See {@link RuleTemplate.SortOrders} for more information.
 */
@SettingsHolder.Multi @SettingsHolder.SelectAll @SettingsPath("Lottning/Lagutdelning [GUD]") @SettingsTags({}) @SettingsTitle("Hur skall lagen sorteras? [GUD]")
@SettingsRequireModule(not=Cup.Modules.simple)
public class TeamOrderSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {
	public TeamOrderSettingsHolder(SuperModel supermodel) {
		// Passes the RuleTemplateModel looked up from the super model to the base class; the
		// "sortOrder" binding below acts on that model.
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override protected void doBuildUI(final SuperModel model, InputGrid inputGrid) {
		final ComboViewer sortOrder = inputGrid.createInputViewer(T("Sortera lagen enligt:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		sortOrder.setContentProvider(new ArrayContentProvider());
		sortOrder.setLabelProvider(new EnumLabelProvider(T("Slumpvis ordning"), T("Efter deras ranking"), T("Bokstavsordning")));
		// Every SortOrders constant is offered. ArrayContentProvider turns the array into the
		// combo's items.
		sortOrder.setInput(RuleTemplate.SortOrders.values());
		// The chosen constant is stored in the model property "sortOrder", with Random given as
		// the binding's default.
		register(ControlRegistrationBuilder.combo(sortOrder).bindTo("sortOrder").defaultValue(RuleTemplate.SortOrders.Random));
	}
}
