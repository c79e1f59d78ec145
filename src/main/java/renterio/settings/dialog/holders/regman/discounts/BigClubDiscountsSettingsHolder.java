/*
 * Builds the settings form for a lodging-based big-club discount, editing templates of the
 * discount factory model. Two spinners hold a count and an amount. A checkbox combo lists the
 * lodging types returned by the LodgingTypeImpl.SQLAll query. Each control is registered under a
 * template property name. The sibling discount holders reuse this holder's settings path through
 * SettingsPathFromHolder.
 */
package renterio.settings.dialog.holders.regman.discounts;

import common.T;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.discounts.BigClubDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.wizard.TipControl;

/**
 * The annotations limit this holder to BigClubDiscountFactoryTemplate instances and to cups with
 * the lodging module, and tie it to the regman and cupAdmin resources.
 */
@SettingsHolder.Multi
@AddRemove({"Ny storklubbsrabatt för boende", "Ta bort rabatt"})
@SettingsPath("Anmälningar/Ekonomi/Rabatter")
@SettingsTags(value = {"Rabatter", "Ekonomi"})
@SettingsTitle("Storklubbsrabatt för boende")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@RequireTemplateType(BigClubDiscountFactoryTemplate.class) 
@SettingsRequireModule(Cup.Modules.lodging)
@SettingsHelp( shortHelp = "Storklubbsrabatten används för att premiera stora klubbar. Den ger en viss rabatt på allt boende om antalet boende överstiger en viss gräns. Det är också möjligt att begränsa de boendetyper som ger upphov till storklubbsrabatten och som i sin tur blir rabatterade." )
public class BigClubDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate>{
	
	private RegClubForm<?> form;

	public BigClubDiscountsSettingsHolder(SuperModel supermodel) {
		// Same model lookup as the other discount holders, so all of them edit templates of one
		// DiscountFactoryModel.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		this.form = supermodel.getForm();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid)	{
		
		// The tip shows inside the form the same text as the annotation's shortHelp.
		TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
		tip.setText(T.T("Storklubbsrabatten används för att premiera stora klubbar. Den ger en viss rabatt på allt boende om antalet boende överstiger en viss gräns. Det är också möjligt att begränsa de boendetyper som ger upphov till storklubbsrabatten och som i sin tur blir rabatterade."));
		
		Spinner count = inputGrid.createInputControl(T.T("Minst antal:"), Spinner.class, SWT.BORDER);		
		// Bound to "count"; no minimum or maximum is set here, so the Spinner keeps SWT's default
		// range.
		register(ControlRegistrationBuilder.spinner(count).bindTo("count"));
		
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt per boende:"), Spinner.class, SWT.BORDER);		
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		CheckboxCombo lodgingTypes = inputGrid.createInputViewer(T.T("Typer:"), CheckboxCombo.class,SWT.NONE);			
		// Elements come from the LodgingTypeImpl.SQLAll query, typed as LodgingType.
		lodgingTypes.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class, LodgingTypeImpl.SQLAll));
		lodgingTypes.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", lodgingTypes)));
		// Setting a non-null input makes the viewer ask its content provider for elements; the
		// Object passed carries no data of its own.
		lodgingTypes.setInput(new Object());
		// A new template defaults to every lodging type the same query returns, fetched once while
		// the form is built.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingTypes).bindTo("lodgingTypes").defaultValue(LodgingTypeImpl.SQLAll.<LodgingType>getEntities(LodgingType.class)));
	}	
}
