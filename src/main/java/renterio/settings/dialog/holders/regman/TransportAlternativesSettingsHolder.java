/*
 * Builds the edit form for transport alternatives in the settings dialog. Each control is bound to
 * a named property of the selected TransportAlternativeTemplate through ControlRegistrationBuilder
 * and register. The arrival and departure prices are conditioned on the hasSingleJourneyPrice
 * checkbox, and the shared return price on hasReturnJourneyPrice. The travel-center combo is
 * filled from the edition's locations, and both day combos read the edition day model, which the
 * constructor also registers this holder against; register(SuperModel) adds the cup model.
 * addColumns adds nothing, so no table columns are defined here.
 */
package renterio.settings.dialog.holders.regman;

import common.Util;

import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.regman.impl.TravelCenterImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.LangTextField;
import renterio.VatText;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TransportAlternativesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The annotation values set single selection within a multi-item holder, the add/remove button
 * texts, the dialog path, title and tags, the regman or cupAdmin permission and the transport
 * module requirement.
 */
@SettingsHolder.Multi(onlySelectSingle = true)
@AddRemove({"Nytt alternativ", "Ta bort alternativ"})
@SettingsTitle("Transportalternativ")
@SettingsTags({"Transit", "Shuttle"})
@SettingsPath("Anmälningar/Transportalternativ")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.transport)
public class TransportAlternativesSettingsHolder extends ViewerSettingsHolder<TransportAlternativesModel
	.TransportAlternativeTemplate>
{
	// Takes the TransportAlternativesModel instance held by the super model as the viewer's data.
	public TransportAlternativesSettingsHolder(SuperModel supermodel)
	{
		super(supermodel, supermodel.model(TransportAlternativesModel.class));

		// Also registers against the edition day model, the same model that both day combos in
		// doBuildUI take as input.
		supermodel.register(this, supermodel.editionDayModel());

	}

	// Left empty, so this holder adds no columns to the table of alternatives.
	@Override
	public void addColumns(TableColumnManager<TransportAlternativesModel.TransportAlternativeTemplate> t)
	{

	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{
		LangTextField name = inputGrid.createInputControl(common.T.T("Namn:"), LangTextField.class, SWT.BORDER);
		// The bindTo names must match property names on TransportAlternativeTemplate, and the
		// requireThat keys below refer to these same names.
		register(ControlRegistrationBuilder.langText(name).bindTo("name"));

		Button hasSingle = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		hasSingle.setText(common.T.T("Det går att boka tur och retur separat"));
		register(ControlRegistrationBuilder.button(hasSingle).bindTo("hasSingleJourneyPrice"));

		VatText arrivalPrice = inputGrid.createInputControl("Ankomst:", VatText.class, SWT.BORDER);
		// Arrival and departure prices are conditioned on hasSingleJourneyPrice being true, which
		// is the property bound to the checkbox just above; both use the TransactionFee.other fee
		// kind.
		register(ControlRegistrationBuilder.vatText(arrivalPrice, supermodel, ControlRegistrationBuilder.TransactionFee.other).bindTo("arrivalJourneyPrice").requireThat("hasSingleJourneyPrice", true));

		VatText departureJourneyPrice = inputGrid.createInputControl("Avfärd:", VatText.class, SWT.BORDER);
		register(ControlRegistrationBuilder.vatText(departureJourneyPrice, supermodel, ControlRegistrationBuilder.TransactionFee.other).bindTo("departureJourneyPrice").requireThat("hasSingleJourneyPrice", true));

		Button hasReturn = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		hasReturn.setText(common.T.T("Tur och retur har gemensamt pris:"));
		register(ControlRegistrationBuilder.button(hasReturn).bindTo("hasReturnJourneyPrice"));

		// The combined price is conditioned on hasReturnJourneyPrice instead, so the two pricing
		// modes are gated independently: with both checkboxes ticked, the conditions for all three
		// price fields hold.
		VatText returnPrice = inputGrid.createInputControl("Tur/Retur:", VatText.class, SWT.BORDER);
		register(ControlRegistrationBuilder.vatText(returnPrice, supermodel, ControlRegistrationBuilder.TransactionFee.other)
			.bindTo("returnJourneyPrice").requireThat("hasReturnJourneyPrice", true));

		CheckboxCombo tcCombo = inputGrid.createInputViewer("Varifrån kan man åka:", CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		tcCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", tcCombo)));
		tcCombo.setContentProvider(new ListContentProvider());
		// Options are the edition's locations with the TravelCenter feature, each turned into a
		// TravelCenterImpl by the anonymous converter; the checked ones are bound to
		// travelCenters.
		tcCombo.setInput(Util.filterList(LocationImpl.getLocationsByEditionFeature(supermodel.getEdition(),
			Capability.Feature.TravelCenter), new Util.Converter<Location, TravelCenterImpl>()
		{
			@Override
			public TravelCenterImpl convert(Location s)
			{
				// Takes the first TravelCenterImpl child of the location for this edition, so a
				// location with several offers only the first, and each listed location is
				// expected to have at least one.
				return s.getChildren(TravelCenterImpl.class, supermodel.getEdition()).get(0);
			}
		}));
		register(ControlRegistrationBuilder.checkboxCombo(tcCombo).bindTo("travelCenters"));

		CheckboxCombo arrivalDaysCombo = inputGrid.createInputViewer("Vilka dagar kan man ankomma:",
			CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Both day combos label items from the edition day model and pass texts for the all-days
		// and no-days cases; arrival and departure selections go to separate properties.
		arrivalDaysCombo.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.editionDayModel(), arrivalDaysCombo, common.T.T("Alla dagar"), common.T.T("Inga dagar")));
		arrivalDaysCombo.setContentProvider(new TemplateContentProvider());
		arrivalDaysCombo.setInput(supermodel.editionDayModel());
		register(ControlRegistrationBuilder.checkboxCombo(arrivalDaysCombo).bindTo("arrivalEditionDays"));

		CheckboxCombo departureDaysCombo = inputGrid.createInputViewer("Vilka dagar kan man avresa:",
			CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		departureDaysCombo.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.editionDayModel(), departureDaysCombo, common.T.T("Alla dagar"), common.T.T("Inga dagar")));
		departureDaysCombo.setContentProvider(new TemplateContentProvider());
		departureDaysCombo.setInput(supermodel.editionDayModel());
		register(ControlRegistrationBuilder.checkboxCombo(departureDaysCombo).bindTo("departureEditionDays"));
		
	}

	// Registers the holder against the cup model; the constructor separately registers it against
	// the edition day model.
	@Override
	public void register(SuperModel supermodel)
	{
		supermodel.register(this, supermodel.cupModel());
	}
}
