/*
 * Builds a page with a surface combo and a checkbox list of extra field requirements for the
 * selected rule templates. The surface combo lists Surface capability rows from the database plus
 * one extra "does not matter" entry, which is registered as the value that means null. The
 * requirement list offers a fixed pair of Feature values with translated labels. Both viewers are
 * bound by property name, to arenaSurface and to capabilities.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.combo;

import db.Query;

import modules.common.iface.Capability.Feature;
import modules.cup.iface.Cup;
import modules.schedule.iface.Size;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Schema/Spelplatser")
@SettingsTags({})
@SettingsTitle("Andra krav p\u00e5 spelplanen [GUD] (Anv\u00e4nds ej)")
@SettingsRequireModule(not = Cup.Modules.simple)
public class CapabilitiesSettingsHolder extends ViewerSettingsHolder<RuleTemplateTemplate> {

	// Loads every capability row whose feature is Surface; this is the entity source for the
	// surface combo.
	private static final Query getSurfaces = new Query(CapabilitiesSettingsHolder.class, 1, "SELECT * FROM public.entityView_capabilities WHERE feature ='Surface'");
	// Translated once when the class loads. The same instance serves as the extra combo item and
	// as the value registered to mean null, so picking it stores no surface.
	private static final String SURFACE_NOT_MATTER = common.T.T("Spelar ingen roll");

	private ComboViewer arenaSurface;
	private CheckboxCombo capabilities;

	public CapabilitiesSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		arenaSurface = inputGrid.createInputViewer(common.T.T("Underlag:"), ComboViewer.class, SWT.READ_ONLY);
		arenaSurface.setContentProvider(ExtraItemProvider.single(new EntityProvider<>(Size.class, getSurfaces), SURFACE_NOT_MATTER));
		arenaSurface.setLabelProvider(new NameableLabelProvider("<'name'>", arenaSurface));
		arenaSurface.setInput(new Object());
		// Lets the drop-down show up to 100 entries before it scrolls.
		arenaSurface.getCombo().setVisibleItemCount(100);
		register(combo(arenaSurface).bindTo("arenaSurface").valueMeansNull(SURFACE_NOT_MATTER));

		capabilities = inputGrid.createInputViewer(common.T.T("Andra krav:"), CheckboxCombo.class, SWT.NONE);
		capabilities.setLabelProvider(new CheckboxComboLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				Feature f = (Feature) object;
				return translate(f);
			}
		}));
		capabilities.setContentProvider(new ArrayContentProvider());
		// Only Glue and Grandstand are offered, so translate receives just those two values from
		// this viewer.
		capabilities.setInput(new Object[]{Feature.Glue, Feature.Grandstand});
		register(ControlRegistrationBuilder.checkboxCombo(capabilities).bindTo("capabilities"));
	}

	// Maps a feature to its label: Grandstand and Glue get translated texts, and any other feature
	// falls back to toString.
	private String translate(Feature f) {
		if (f == Feature.Grandstand) {
			return common.T.T("Planen m\u00e5ste ha l\u00e4ktare"); 
		} else if (f == Feature.Glue) {
			return common.T.T("Planen till\u00e5ter bollklister");
		}
		return f.toString();
	}
}
