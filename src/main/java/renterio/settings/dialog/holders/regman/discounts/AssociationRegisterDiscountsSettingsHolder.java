/*
 * Edits association discounts. Each discount template holds an amount that may be a percentage, a
 * checked set of associations and, when the cup uses lodging, whether the discount applies to
 * registration fees and lodging fees. The association table is filled by a search field. Typing
 * more than two characters lists matches from the common association register plus matching
 * associations from the settings, and shorter text lists every association from the settings. Each
 * control is registered with the property it edits, and the form kept from the constructor decides
 * whether the lodging options are built.
 */
package renterio.settings.dialog.holders.regman.discounts;

import common.T;
import common.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.CommonAssociationRegister;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.CollectionContentProvider;
import renterio.providers.label.StandardLabelProvider;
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
import renterio.settings.dialog.models.regman.AssociationsModel;
import renterio.settings.dialog.models.regman.AssociationsModel.AssociationsTemplate;
import renterio.settings.dialog.models.regman.discounts.AssociationRegisterDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove(value = { "Föreningsrabatt", "Ta bort rabatt" })
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value = { "Rabatter", "Ekonomi" })
@SettingsTitle("Föreningsrabatt")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@RequireTemplateType(AssociationRegisterDiscountFactoryTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.associationRegister)
@SettingsHelp(shortHelp = "Föreningsrabatten ger utvalda föreningar en automatisk rabatt på valda delar av deras anmälan.")
public class AssociationRegisterDiscountsSettingsHolder extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	public AssociationRegisterDiscountsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		// Kept so doBuildUI can check which modules the form's cup uses.
		this.form = supermodel.getForm();
	}

	private RegClubForm<?> form;
	private CheckboxTableViewer viewer;
	private Text searchText;
	
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// The visible caption is the checkbox's own text, not the grid label.
		Button percentual = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		percentual.setText(T.T("Rabatten är procentuell (1-100)?:"));
		register(ControlRegistrationBuilder.button(percentual).bindTo("percentual"));

		// The checkbox caption asks for a value from 1 to 100 when the discount is percentual, so
		// an amount of 10 then reads as ten percent.
		Spinner amount = inputGrid.createInputControl(T.T("Rabatt:"), Spinner.class, SWT.BORDER);
		register(ControlRegistrationBuilder.spinner(amount).bindTo("amount"));

		searchText = inputGrid.createInputControl(T.T("Sök föreningar:"), Text.class, SWT.BORDER);
		// The listener reads the viewer field when the text changes, not when the listener is
		// created. It therefore relies on the viewer assigned further down having been created
		// before the first change.
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				List<CommonAssociationRegister.CommonAssociationEntry> commonEntries =
						CommonAssociationRegister.search(supermodel.getTournament(), supermodel.getCup().getNation(), searchText.getText());
				List<AssociationsTemplate> settingsEntries = supermodel.model(AssociationsModel.class).getCurrent();
				String search = searchText.getText();
				search = search.trim();
				// Trimmed length decides the branch: "ab " trims to two characters and lists all
				// settings associations, while "abc" uses the register search and filters the
				// settings list.
				if (search.length() > 2) {
					final String name = search.toLowerCase().trim();
					// A LinkedHashSet keeps register hits ahead of settings entries and drops any
					// entry equal to one already added.
					Set<AssociationRegisterDiscountFactoryEntry> input = new LinkedHashSet<>();
					input.addAll(Util.filterList(commonEntries, new Util.Converter<CommonAssociationRegister.CommonAssociationEntry, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(CommonAssociationRegister.CommonAssociationEntry entry) {
							return new AssociationRegisterDiscountFactoryEntry(entry.nationId, entry.name);
						}
					}));
					input.addAll(Util.filterList(settingsEntries, new Util.Converter<AssociationsModel.AssociationsTemplate, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(AssociationsTemplate template) {
							// Case-insensitive containment: both sides are lowercased, and names
							// that don't match convert to null.
							if (template.name.toLowerCase().contains(name)) {
								return new AssociationRegisterDiscountFactoryEntry(template.nation.getId(), template.name);
							} else {
								return null;
							}
						}
					}));
					// Replaces the table's whole input with the new matches.
					viewer.setInput(input);
				} else {
					Set<AssociationRegisterDiscountFactoryEntry> input = new LinkedHashSet<>();
					input.addAll(Util.filterList(settingsEntries, new Util.Converter<AssociationsModel.AssociationsTemplate, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(AssociationsTemplate template) {
							return new AssociationRegisterDiscountFactoryEntry(template.nation.getId(), template.name);
						}
					}));
					viewer.setInput(input);
				}
			}
		});
		
		viewer = inputGrid.createInputViewer(T.T("Välj föreningar:"), CheckboxTableViewer.class, SWT.FULL_SELECTION | SWT.BORDER);
		viewer.setContentProvider(new CollectionContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {});
		// The first column is widened to 250 so longer association names fit.
		TableColumn column = viewer.getTable().getColumn(0);
		column.setWidth(250);
		((GridData)viewer.getControl().getLayoutData()).grabExcessVerticalSpace = true;
		((GridData)viewer.getControl().getLayoutData()).heightHint = 175;
		
		// With an empty set as the default, a new discount starts with no associations checked.
		register(ControlRegistrationBuilder.checkboxTable(viewer).bindTo("associations").defaultValue(new HashSet<AssociationRegisterDiscountFactoryEntry>()));
		// The table starts empty; the search listener is what fills it.
		viewer.setInput(Collections.EMPTY_LIST);
		
		// Checked once while building: if the cup does not use lodging, the two fee options are
		// never created or bound.
		if (form.getEdition().getCup().uses(Cup.Modules.lodging)) {
			// Empty grid label; the caption is the checkbox text, as for the percentual option.
			Button discountRegistrationFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountRegistrationFee.setText(T.T("Ge rabatt till varje anmälningsavgift"));
			register(ControlRegistrationBuilder.button(discountRegistrationFee).bindTo("discountRegistrationFee"));
			
			Button discountLodgingFee = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			discountLodgingFee.setText(T.T("Ge rabatt till varje deltagar/boende-avgift"));
			register(ControlRegistrationBuilder.button(discountLodgingFee).bindTo("discountLodgingFee"));
		}
	}
}
