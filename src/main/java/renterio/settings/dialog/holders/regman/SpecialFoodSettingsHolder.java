/*
 * Builds the page where the special food options offered at registration are chosen from a check
 * box combo. The holder edits SpecialFoodTemplate from the SuperModel's special foods model. The
 * combo is bound to the template's foods property and filled with every SpecialFoods value.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.name.NameImpl;
import common.translation.TranslationManager;

import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.SpecialFoodModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Boende & mat")
@SettingsTags({ "Specialmat", "Matpreferenser" })
@SettingsTitle("Specialmat")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(value=Cup.Modules.regman, not=Cup.Modules.simple)
public class SpecialFoodSettingsHolder extends ViewerSettingsHolder<SpecialFoodModel.SpecialFoodTemplate> {


	public SpecialFoodSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.specialFoodsModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		CheckboxCombo foodCombo = inputGrid.createInputViewer(T.T("Specialmatsalternativ:"), CheckboxCombo.class, SWT.BORDER);
		// The combo is registered before its content provider, label provider, none text and input
		// are set.
		register(ControlRegistrationBuilder.checkboxCombo(foodCombo).bindTo("foods"));
		foodCombo.setContentProvider(new ArrayContentProvider());
		foodCombo.setLabelProvider(new CheckboxComboLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				Language sv = TranslationManager.getLanguage();
				// The label key is the translated "SpecialFood-" prefix joined with the element's
				// string form, then translated into the language TranslationManager returns. For
				// an element whose string form is X, the key is the prefix followed by X.
				return NameImpl.translate(T.T("SpecialFood-")+element).get(sv);	
			}
		}));
		foodCombo.setNoneText(T.T("Ej aktiverat"));
		// The input is the full SpecialFoods value array, so each value becomes one entry in the
		// combo, labelled by the provider above.
		foodCombo.setInput(SpecialFoodFormImpl.SpecialFoods.values());
	}

}
