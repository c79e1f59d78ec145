/*
 * Builds the settings form for a discount given to chosen associations, editing templates of the
 * discount factory model. A search field feeds a checkbox table. Each text change rebuilds the
 * table input from the common association register and from the associations settings model. The
 * checked rows are saved under "associations". The listener and the table share the viewer field,
 * and a lodging checkbox is added only when the cup uses the lodging module.
 */
package renterio.settings.dialog.holders.regman.discounts;

import common.T;
import common.Util;
import common.Util.Converter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.common.CommonAssociationRegister;
import modules.common.CommonAssociationRegister.CommonAssociationEntry;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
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

/**
 * SettingsHolder for enabling full discounts to entries in the Association Register.
 * Basically provides a UI for selecting which associations the holder is to be
 * enabled for.
 * 
 */
@SettingsHolder.Multi
@AddRemove({"Föreningsrabatt", "Ta bort rabatt"})
@SettingsPathFromHolder(BigClubDiscountsSettingsHolder.class)
@SettingsTags(value = {"Rabatter", "Ekonomi"})
@SettingsTitle("Föreningsrabatt")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@RequireTemplateType(AssociationRegisterDiscountFactoryTemplate.class)
@SettingsRequireModule(Cup.Modules.associationRegister)
@SettingsHelp( shortHelp = "Föreningsrabatten ger utvalda föreningar en automatisk rabatt på valda delar av deras anmälan." )
public class AssociationRegisterFullDiscountsSettingsHolder
		extends ViewerSettingsHolder<DiscountFactoryModel.DiscountFactoryTemplate> {
	
	// Registration form taken from the supermodel at construction; doBuildUI reads it to reach the
	// cup and decide whether the lodging option is shown.
	private RegClubForm<?> form;
	// Assigned in doBuildUI after the search listener is attached; the listener reads this field
	// when an event fires, not when the listener is created.
	private CheckboxTableViewer viewer;
	private Text searchText;

	public AssociationRegisterFullDiscountsSettingsHolder(
			final SuperModel supermodel) {
		// The holder edits templates of DiscountFactoryModel, looked up from the same supermodel
		// that later supplies tournament, cup and associations.
		super(supermodel, supermodel.model(DiscountFactoryModel.class));
		form = supermodel.getForm();
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
		searchText = inputGrid.createInputControl(
				T.T("Sök föreningar:"), 
				Text.class, 
				SWT.BORDER);
		// Runs on every text change and replaces the whole table input rather than filtering the
		// rows already shown.
		searchText.addModifyListener(new ModifyListener() {			
			@Override
			public void modifyText(ModifyEvent event) {
				// fetch common entries
				List<CommonAssociationEntry> commonEntries = CommonAssociationRegister.search(
						supermodel.getTournament(), 
						supermodel.getCup().getNation(), 
						searchText.getText());

				// fetch settings entries
				List<AssociationsTemplate> settingsEntries = supermodel.model(AssociationsModel.class).getCurrent();
				
				// Trimmed before the length test, so spaces alone never reach the merged branch;
				// the register search above gets the untrimmed text.
				String search = searchText.getText();
				search = search.trim();
				
				// Three or more non-blank characters select the merged result. Example: " ab "
				// trims to "ab", which has length 2, so the else branch lists every configured
				// association; "abc" comes here.
				if (search.length() > 2) {

					final String name = search.toLowerCase().trim();
					
					// merge the two sets
					Set<AssociationRegisterDiscountFactoryEntry> input = new LinkedHashSet<>();
					// Register hits are converted as returned, with no local name test, and go in
					// first. The LinkedHashSet keeps insertion order and keeps only the first of
					// any equal entries.
					input.addAll(Util.filterList(commonEntries, new Converter<CommonAssociationEntry, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(
								CommonAssociationEntry entry) {
							return new AssociationRegisterDiscountFactoryEntry(entry.nationId, entry.name);
						}						
					}));
					input.addAll(Util.filterList(settingsEntries, new Converter<AssociationsTemplate, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(
								AssociationsTemplate entry) {
							// Configured associations are matched locally by a case-insensitive
							// substring test; "Ab" matches "IK Abc" because both sides are
							// lowercased. A template that does not match converts to null rather
							// than to an entry.
							if (entry.name.toLowerCase().contains(name)) {
								return new AssociationRegisterDiscountFactoryEntry(entry.nation.getId(), entry.name);
							}
							return null;
						}						
					}));
					viewer.setInput(input);
				}
				else {
					// With a short or empty search the register is not used and every association
					// from the settings model is listed.
					Set<AssociationRegisterDiscountFactoryEntry> input = new LinkedHashSet<>();
					input.addAll(Util.filterList(settingsEntries, new Converter<AssociationsTemplate, AssociationRegisterDiscountFactoryEntry>() {
						@Override
						public AssociationRegisterDiscountFactoryEntry convert(
								AssociationsTemplate entry) {
							return new AssociationRegisterDiscountFactoryEntry(entry.nation.getId(), entry.name);
						}						
					}));
					viewer.setInput(input);
				}
			}
		});
		
		viewer = inputGrid.createInputViewer(
				T.T("Välj föreningar:"), 
				CheckboxTableViewer.class, 
				SWT.FULL_SELECTION | SWT.BORDER);		
		// Inputs given to this viewer are LinkedHashSets from the listener or an empty List, so
		// the content provider must accept either collection type.
		viewer.setContentProvider(new CollectionContentProvider());
		viewer.setLabelProvider(new StandardLabelProvider() {				
		});

		TableColumn column = viewer.getTable().getColumn(0);
		column.setWidth(250);

		((GridData) viewer.getControl().getLayoutData()).grabExcessVerticalSpace = true;
		((GridData) viewer.getControl().getLayoutData()).heightHint = 130;

		// Checked rows are bound to the template's "associations" property; a new template starts
		// with an empty HashSet, so no row is checked.
		register(ControlRegistrationBuilder.checkboxTable(viewer).bindTo("associations").defaultValue(new HashSet<>()));			

		// Starts empty: no rows appear until the user types, and from then on the listener
		// supplies all input.
		viewer.setInput(Collections.emptyList());

		// The lodging option depends on the cup reached through the form's edition, not on
		// supermodel.getCup(), which the search uses.
		if (form.getEdition().getCup().uses(Cup.Modules.lodging)) {
			Button discountLodgingFee = inputGrid.createInputControl(
					"", 
					Button.class, 
					SWT.CHECK);
			discountLodgingFee.setText(T.T("Ge rabatt till varje deltagar/boende-avgift"));			
			// Bound to "discountLodgingFee"; when the cup lacks the lodging module, no control is
			// registered for that property.
			register(ControlRegistrationBuilder.button(discountLodgingFee).bindTo("discountLodgingFee"));
		}
	}
}
