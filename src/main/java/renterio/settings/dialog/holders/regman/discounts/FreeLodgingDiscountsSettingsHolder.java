/*
 * Builds the form for the discount that gives one free booking per team, editing templates of the
 * DiscountFactoryModel taken from the SuperModel. doBuildUI adds two pickers (lodging types and
 * lodging fees), a separator, a discount amount, and a group of date controls. The date controls
 * are switched on by the "limitDate" checkbox: the before/after radios and both calendars are
 * registered with requireThat("limitDate", true). The lodging type list comes from the database
 * through LodgingTypeImpl.SQLAll, while the fee list comes from the SuperModel's lodging
 * alternatives model.
 */
package renterio.settings.dialog.holders.regman.discounts;

import com.google.common.base.Supplier;

import java.util.List;

import modules.cup.iface.Cup;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.FreeLodgingDiscountFactoryTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove(value={"En gratis bokning per lag","Ta bort rabatt"})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp=".")
@SettingsRequireModule(Cup.Modules.lodging)
@RequireTemplateType(FreeLodgingDiscountFactoryTemplate.class)
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTitle("En gratis bokning per lag")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsTags({"Rabatter","Ekonomi"})
@SettingsHolder.Multi
public class FreeLodgingDiscountsSettingsHolder
			extends
				ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {

	private RegClubForm<?> form;

	public FreeLodgingDiscountsSettingsHolder(final SuperModel supermodel) {
		super(supermodel,(DiscountFactoryModel)supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {

		// The lodging type picker fills itself through an EntityProvider built from the
		// LodgingType class and LodgingTypeImpl.SQLAll, and it is given a new Object as its input.
		// Each entry is labelled from the pattern "<'name'>".
		final CheckboxCombo lodgingTypes = inputGrid.createInputViewer(common.T.T("Typer:"), CheckboxCombo.class, 0);
		lodgingTypes.setContentProvider(new EntityProvider<LodgingType>(LodgingType.class,LodgingTypeImpl.SQLAll));
		lodgingTypes.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>",lodgingTypes)));
		lodgingTypes.setInput(new Object());
		// defaultValue gets a list that is loaded right away with getEntities, so the default is
		// the set of lodging types that exist when the form is built. The fee picker below uses a
		// Supplier, which reads its model later instead.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingTypes)
			.bindTo("lodgingTypes")
			.defaultValue(
				LodgingTypeImpl.SQLAll.getEntities(LodgingType.class))
		);


		final CheckboxCombo lodgingAlternatives = inputGrid.createInputViewer(common.T.T("Avgifter:"), CheckboxCombo.class, 0);
		lodgingAlternatives.setContentProvider(new TemplateContentProvider());
		lodgingAlternatives.setLabelProvider(new SettingsModelLabelProvider<LodgingAlternativesModel.LodgingAlternativeTemplate>(supermodel.lodgingAlternativeModel(),lodgingAlternatives,common.T.T("Alla avgifter"),common.T.T("Inga avgifter")));
		lodgingAlternatives.setInput(supermodel.lodgingAlternativeModel());
		// The default fee list is fetched with getCurrent(true) from the lodging alternatives
		// model, but only when the Supplier is called.
		register(ControlRegistrationBuilder.checkboxCombo(lodgingAlternatives)
			.bindTo("lodgingAlternatives")
			.defaultSupplier(new Supplier<List<LodgingAlternativesModel.LodgingAlternativeTemplate>>() {
				@Override
				public List<LodgingAlternativesModel.LodgingAlternativeTemplate> get() {
					return supermodel.lodgingAlternativeModel().getCurrent(true);
				}
			})
		);


		// The separator divides the selection pickers above it from the amount and date fields
		// below it.
		inputGrid.createSeparator();


		// The help text says that 0 in this amount means one fee.
		final Spinner amount = inputGrid.createInputControl(common.T.T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount)
			.bindTo("amount")
			.help(common.T.T("0 = 1 st avgift")));


		// The checkbox is registered under "limitDate". This is the same key that every date
		// control below names in requireThat.
		final Button enableTime = inputGrid.createInputControl("", Button.class,SWT.CHECK);
		enableTime.setText(common.T.T("Begränsa tid när rabatten gäller"));
		register(ControlRegistrationBuilder.button(enableTime)
			.bindTo("limitDate"));


		//Rad: före/efter (Datum)
		final RowGrid rg = inputGrid.createInputControl("Rabatten gäller", RowGrid.class, 0); //IGNORE t_i18n
		// The two radio buttons share the key "beforeDate": "before" is registered with the value
		// true and "after" with false, so choosing one of them stores one boolean.
		final Button before = rg.createControl(Button.class,SWT.RADIO, false);
		before.setText(common.T.T("före"));
		register(ControlRegistrationBuilder.radio(before,true)
			.bindTo("beforeDate")
			.requireThat("limitDate", true));


		final Button after = rg.createControl(Button.class,SWT.RADIO,false);
		after.setText(common.T.T("efter datumen nedan:"));
		register(ControlRegistrationBuilder.radio(after,false)
			.bindTo("beforeDate")
			.requireThat("limitDate", true));



		//Fält: Datum för sista anmälan
		final SWTDaysCalendar date = inputGrid.createInputControl(common.T.T("Anmälningsdatum"), SWTDaysCalendar.class, 0);
		// The registration date and the payment date are bound separately, as "date" and
		// "paymentDate". Both are gated by the same requireThat("limitDate", true) as the radios.
		register(ControlRegistrationBuilder.calendar(date)
			.bindTo("date")
			.requireThat("limitDate", true));

		//Fält: Betalningsdatum
		final SWTDaysCalendar paymentDate = inputGrid.createInputControl(common.T.T("Betalningsdatum"), SWTDaysCalendar.class, 0);
		register(ControlRegistrationBuilder.calendar(paymentDate)
			.bindTo("paymentDate")
			.requireThat("limitDate", true));


	}


}
