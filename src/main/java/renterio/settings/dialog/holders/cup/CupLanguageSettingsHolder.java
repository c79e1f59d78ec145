/*
 * Page for the cup's default language, other languages and default currency, bound to the
 * CupTemplate from cupModel. A state listener, registered before any control, keeps the default
 * language inside the languages list: after either property changes, it adds the default language
 * to the list if it is missing. Each selector fills its entries from an EntityProvider over the
 * entities' getAll source.
 */
package renterio.settings.dialog.holders.cup;

import static renterio.settings.object.ControlRegistrationBuilder.checkboxCombo;
import static renterio.settings.object.ControlRegistrationBuilder.combo;

import common.T;

import java.util.Collection;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup.Resources;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.IObjectStateListener;

@SettingsTags({"Språk", "Valuta"})
@SettingsTitle("Språk/Valuta")
@SettingsPath("Cup")
@SettingsPermission(Resources.cupAdmin)
public class CupLanguageSettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate>
{
	public CupLanguageSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.cupModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		registerStateListener(new IObjectStateListener<CupModel.CupTemplate>() {
			@Override
			public void stateChanged(String key, Map<? extends CupModel.CupTemplate, ? extends Object> values) {
				// Keys are the property names given to bindTo below, and the currency key is
				// ignored. Example: with svenska as default, unticking svenska under other
				// languages fires "languages", and the model list gets svenska back.
				if (key.equals("language") || key.equals("languages")) {
					// Only the first template in the map is checked, and next() throws on an empty
					// map.
					CupModel.CupTemplate object = values.keySet().iterator().next();
					if (!object.languages.contains(object.language)) {
						// This changes the template's list in place and does not replace it.
						object.languages.add(object.language);
					}
				}
			}
			@Override
			public void selectionChanged(Collection<? extends CupModel.CupTemplate> objects) { }
		});
		
		ComboViewer language = inputGrid.createInputViewer(T.T("Standardspråk:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Up to 100 entries show in the drop-down without scrolling.
		language.getCombo().setVisibleItemCount(100);
		language.setContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll));
		language.setLabelProvider(new NameableLabelProvider("<'name'>", language));
		// A JFace viewer asks its content provider for elements only once it has an input. The
		// empty array serves as that input, and the EntityProvider builds the entries from
		// LanguageImpl.getAll.
		language.setInput(new Object[0]);
		// When the template has no language, LanguageImpl.svenska() is used.
		register(combo(language).bindTo("language").defaultValue(LanguageImpl.svenska()));
		CheckboxCombo languages = inputGrid.createInputViewer(T.T("Övriga språk:"), CheckboxCombo.class, SWT.BORDER);
		languages.setContentProvider(new EntityProvider<Language>(Language.class, LanguageImpl.getAll));
		// The name label provider is wrapped so that the checkbox combo can render its rows.
		languages.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", languages)));			
		languages.setInput(new Object[0]);
		register(checkboxCombo(languages).bindTo("languages"));
		
		ComboViewer currency = inputGrid.createInputViewer(T.T("Standardvaluta:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		currency.getCombo().setVisibleItemCount(100);
		currency.setContentProvider(new EntityProvider<Currency>(Currency.class, CurrencyImpl.getAll));
		currency.setLabelProvider(new NameableLabelProvider("<'name'>", currency));
		currency.setInput(new Object[0]);
		// When the template has no currency, CurrencyImpl.sek() is used.
		register(combo(currency).bindTo("currency").defaultValue(CurrencyImpl.sek()));
	}
}
