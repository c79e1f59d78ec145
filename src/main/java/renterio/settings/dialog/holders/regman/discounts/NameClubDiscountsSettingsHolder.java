/*
 * Provides an editor page for the friendship discount template, which gives chosen clubs a fixed
 * or percentage discount on registration fees and, when the cup uses lodging, on lodging fees.
 * doBuildUI registers the discount controls by property name like the other discount holders. It
 * lists clubs through an EntityProvider query scoped to the edition and sub-cup instead of a
 * settings model. An extra push button looks up or creates a club and adds it straight into the
 * first selected template, so it relies on a template being selected and on the form kept from the
 * constructor.
 */
package renterio.settings.dialog.holders.regman.discounts;

import common.T;
import common.Util;
import common.sort.Weight;

import modules.cup.iface.Cup;
import modules.cup.iface.NameClub;
import modules.cup.impl.NameClubImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.EntityProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.holders.regman.discounts.dialogs.NewNameClubDialog;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.dialog.models.regman.discounts.NameClubDiscountFactoryTemplate;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.wizard.TipControl;

@SettingsHolder.Multi
@AddRemove({"Vänskapsrabatt", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags({"Rabatter", "Ekonomi"})
@SettingsTitle("Vänskapsrabatt")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@RequireTemplateType(NameClubDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Vänskapsrabatten ger utvalda föreningar en automatisk rabatt på valda delar av deras anmälan.")
public class NameClubDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	
	private RegClubForm<?> form;
	public NameClubDiscountsSettingsHolder(final SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}
	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		final TipControl tip = inputGrid.createInputControl("NO LABEL", TipControl.class, SWT.BORDER);
		tip.setText(T.T("Vänskapsrabatten ger utvalda föreningar en automatisk rabatt på valda delar av deras anmälan."));
		
		final Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T.T("Rabatten är procentuell (1-100)?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));

		final Spinner amount = inputGrid.createInputControl(T.T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));
		
		final Button discountRegistrationFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		discountRegistrationFee.setText(T.T("Ge rabatt till varje anmälningsavgift"));
		register(ControlRegistrationBuilder.button(discountRegistrationFee).bindTo("discountRegistrationFee"));
		
		// The lodging fee checkbox is only created and registered when the form's cup uses the
		// lodging module; otherwise no control on this page is bound to "discountLodgingFee".
		if (form.getEdition().getCup().uses(Cup.Modules.lodging)) {
			final Button discountLodgingFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountLodgingFee.setText(T.T("Ge rabatt till varje deltagar/boende-avgift"));
			register(ControlRegistrationBuilder.button(discountLodgingFee).bindTo("discountLodgingFee"));
		}
		
		final CheckboxCombo globalClubs = inputGrid.createInputViewer(T.T("Föreningar som får rabatt:"), CheckboxCombo.class, SWT.NONE);
		// Clubs come from NameClubImpl.query_byEdSc, with the edition and sub-cup as input, and
		// each label shows the name followed by the nation name in parentheses.
		globalClubs.setContentProvider(new EntityProvider<NameClub>(NameClub.class, NameClubImpl.query_byEdSc));
		globalClubs.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'> (<'nation.name'>)", globalClubs)));
		globalClubs.setInput(new Object[]{supermodel.getEdition(), supermodel.getSubCup()});
		// Sorts by the lower-cased "name" entry, so "alpha" and "Beta" order as alpha, Beta
		// regardless of case.
		globalClubs.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				NameClub gc = (NameClub) object;
				return new Weight(gc.getName().get("name").toLowerCase());
			}
		});
		// Unlike the other combos in this package, this one has no default supplier.
		register(ControlRegistrationBuilder.checkboxCombo(globalClubs).bindTo("globalClubs"));
		Button addNameClubButton = inputGrid.createInputControl("", Button.class, SWT.PUSH);
		addNameClubButton.setText(T.T("Lägg till klubb"));
		addNameClubButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NewNameClubDialog d = new NewNameClubDialog(null);
				d.setDefaultNation(supermodel.getCup().getNation());
				if (d.open() == Dialog.OK) {
					// Looks the club up by name, nation, edition and sub-cup first and constructs
					// a new one only when none exists, so entering an existing name reuses that
					// club.
					NameClub nc = NameClubImpl.byName(d.getName(), d.getNation(), form.getEdition(), form.getSubCup()); 
					if (nc == null) {
						nc =  NameClubImpl.construct(d.getName(), d.getNation(), form.getEdition(), form.getSubCup());
					}
					// The combo is refreshed before the club is added, so the new club is already
					// among its items when the holder's refresh() below updates the selection.
					globalClubs.refresh();
					// Only the first selected template gets the club, even when several are
					// selected.
					NameClubDiscountFactoryTemplate t = (NameClubDiscountFactoryTemplate) Util.first(getSelectedTemplates());
					t.globalClubs.add(nc);
					refresh();
				}
			}
		});
	}
}
