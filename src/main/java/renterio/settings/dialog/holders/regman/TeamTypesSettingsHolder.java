/*
 * Builds the main team-type page. It has a table of TeamTypeTemplate rows and a form for the
 * selected row. The table shows each template's name and a team count. The count comes from the
 * template's teamType and the count strategy stored in RegClubFormSettingsModel, so register also
 * subscribes this holder to that model. The form binds the name, lodging type, allowed classes,
 * allowed and required lodging alternatives, primary alternative and autobook flag. For two cup
 * alpha names it also binds a max team count. Annotations mark the page as orderable, with add and
 * remove actions.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.LangTextField;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ExtraItemProvider;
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
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.TeamTypesModel.TeamTypeTemplate;
import renterio.settings.dialog.models.regman.bookinggroup.BookingGroupAlternativeModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTitle("Lagtyper")
@SettingsTags({"Boende", "Lokala lag"})
@SettingsPath("Anmälningar/Boende & mat/Lagtyper")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@SettingsHolder.Multi
@SettingsHolder.Orderable
@SettingsRequireModule(Modules.lodging)
@AddRemove({"Ny lagtyp", "Ta bort lagtyp"})
public class TeamTypesSettingsHolder extends ViewerSettingsHolder<TeamTypeTemplate> {
	public TeamTypesSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.teamTypesModel());
	}

	// These are placeholder items for the two single-choice combos. Picking one stores null in the
	// bound property through valueMeansNull, so they must not equal any real item.
	final static private String NO_LODGING_TYPE = T.T("Ingen särskild");
	final static private String NO_LODGING_ALTERNATIVE = T.T("Ingen");
	
	@Override
	public void addColumns(TableColumnManager<TeamTypeTemplate> t) {
		t.addColumn(T.T("Namn"));
		// The column is computed asynchronously and shows "" until ready. Templates without a
		// teamType always show "". For example, 5 registered teams with maxTeams 8 give "5" plus
		// the T.T max suffix built with 8. With maxTeams 0 the result is just "5".
		t.addColumn(T.T("Antal lag"))
		.label(new Function<TeamTypeTemplate, String>() {
			@Override
			@TableColumnManager.ColumnAsync(defaultValue = "")
			public String apply(TeamTypeTemplate template) {
				if (template.teamType != null) {
					// This reads the first current club form template, so that model must hold at
					// least one. When its strategy is Approved, only approved teams are counted.
					boolean countApproved = supermodel.model(RegClubFormSettingsModel.class)
							.getCurrent()
							.get(0)
							.teamCountStrategy == RegClubForm.TeamCountStrategy.Approved;
					// The empty-string prefix turns the numeric count into the String being built.
					String booked = "" + (template.teamType.getRegisteredTeamCount(supermodel.getForm(),countApproved));
					if (template.maxTeams>0)
						booked += T.T(" (av max. X)", template.maxTeams);
					return booked;
				}
				return "";
			}
		});
	}
	
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
		register(ControlRegistrationBuilder.langText(name)
				.bindTo("name"));

		/**
		 * Lodging type
		 */
		ComboViewer primaryLodgingTypeCombo = inputGrid.createInputViewer(T.T("Typ:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Up to 100 entries are shown in the drop-down before it scrolls.
		primaryLodgingTypeCombo.getCombo().setVisibleItemCount(100);
		// Lodging types are loaded from the database with LodgingTypeImpl.SQLAll. getFirst adds
		// the NO_LODGING_TYPE placeholder as an extra item.
		primaryLodgingTypeCombo.setContentProvider(
				new ExtraItemProvider(new EntityProvider<LodgingType>(LodgingType.class, LodgingTypeImpl.SQLAll)) {
					@Override
					public Object[] getFirst() {
						return new Object[]{NO_LODGING_TYPE};
					}
				});
		primaryLodgingTypeCombo.setLabelProvider(new NameableLabelProvider("<'name'>", primaryLodgingTypeCombo));
		primaryLodgingTypeCombo.setInput(new Object[0]);
		
		register(ControlRegistrationBuilder.combo(primaryLodgingTypeCombo)
				.bindTo("primaryLodgingType")
				.valueMeansNull(NO_LODGING_TYPE));
		
		/**
		 * Categories
		 */
		CheckboxCombo categories= inputGrid.createInputViewer(T.T("Klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		// The label provider is given the categories model plus the texts used when all or no
		// classes are checked.
		categories.setLabelProvider(
				new SettingsModelLabelProvider<>
				(supermodel.categoriesModel(), categories, 
				T.T("Alla klasser"), T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		
		register(ControlRegistrationBuilder.checkboxCombo(categories)
				.bindTo("categories")
				.help(T.T("Här kan du välja att begränsa vilka klasser som får välja denna lagtyp vid anmälan")));
		
		/**
		 * Available Lodging Alternatives
		 */
		CheckboxCombo availableLAs= inputGrid.createInputViewer(T.T("Får boka:"), CheckboxCombo.class, 0);
		availableLAs.setContentProvider(new TemplateContentProvider());
		// Both the lodging alternative model and the booking group alternative model are passed to
		// the labels and the input, so either kind of alternative can be ticked.
		availableLAs.setLabelProvider(
				new SettingsModelLabelProvider<>
				(supermodel.lodgingAlternativeModel(),supermodel.model(BookingGroupAlternativeModel.class), availableLAs,
				T.T("Alla deltagaravgifter"), T.T("Inga deltagaravgifter")));
		availableLAs.setInput(new Object[]{supermodel.lodgingAlternativeModel(), supermodel.model(BookingGroupAlternativeModel.class)});
		
		register(ControlRegistrationBuilder.checkboxCombo(availableLAs)
				.bindTo("availableLodgingAlternatives")
				.help(T.T("Lag av den valda typen får bara boka de alternativ som du väljer här")));
		
		/**
		 * Require Lodging alternatives
		 */
		Button requireLodgingAlternatives = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		requireLodgingAlternatives.setText(T.T("Lagen måste boka något av följande deltagaravgifter för alla deltagare:"));
		register(ControlRegistrationBuilder.button(requireLodgingAlternatives)
				.bindTo("requireLodgingAlternatives"));
		
		/**
		 * Required Lodging alternatives
		 */
		CheckboxCombo requiredLAs= inputGrid.createInputViewer("", CheckboxCombo.class, 0);
		requiredLAs.setContentProvider(new TemplateContentProvider());
		requiredLAs.setLabelProvider(
				new SettingsModelLabelProvider<>
				(supermodel.lodgingAlternativeModel(),supermodel.model(BookingGroupAlternativeModel.class), requiredLAs,
				T.T("Något av alla deltagaravgifter"), T.T("Inget")));
		requiredLAs.setInput(new Object[]{supermodel.lodgingAlternativeModel(), supermodel.model(BookingGroupAlternativeModel.class)});
		
		// requireThat ties this list to the requireLodgingAlternatives checkbox above being true.
		register(ControlRegistrationBuilder.checkboxCombo(requiredLAs)
				.bindTo("requiredLodgingAlternatives")
				.requireThat("requireLodgingAlternatives",true));
		
		/**
		 * Primary Lodging Alternative
		 */
		ComboViewer primaryLodgingAlternativeCombo = inputGrid.createInputViewer(T.T("Primär deltagaravgift:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		primaryLodgingAlternativeCombo.getCombo().setVisibleItemCount(100);
		// The only extra item is NO_LODGING_ALTERNATIVE. The real items come from the lodging
		// alternative model alone; booking group alternatives are not offered here.
		primaryLodgingAlternativeCombo.setContentProvider(
				new ExtraItemProvider(new TemplateContentProvider()) {
					@Override
					public Object[] getFirst() {
						return new Object[]{NO_LODGING_ALTERNATIVE};
					}
				});
		// The label provider receives availableLAs rather than this combo.
		primaryLodgingAlternativeCombo.setLabelProvider(
				new SettingsModelLabelProvider<>
				(supermodel.lodgingAlternativeModel(), availableLAs,
				T.T("Alla deltagaravgifter"), T.T("Inga deltagaravgifter")));
		primaryLodgingAlternativeCombo.setInput(supermodel.lodgingAlternativeModel());
		
		register(ControlRegistrationBuilder.combo(primaryLodgingAlternativeCombo)
				.bindTo("primaryLodgingAlternative")
				.valueMeansNull(NO_LODGING_ALTERNATIVE)
				.help(T.T("Detta används för att automatiskt lägga in boendebokningar. ")));
				
		// The autobook checkbox sits below the primary alternative combo.
		Button autobook = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		autobook.setText(T.T("Fråga om antalet personer i anmälningsformuläret och boka automatiskt dem på den primära deltagaravgiften"));
		register(ControlRegistrationBuilder.button(autobook)
				.bindTo("autobook"));
		
		// The spinner exists only for these two alpha names. For any other cup, maxTeams gets no
		// control on this page, and the count column adds a max suffix only when maxTeams is above
		// 0.
		if (supermodel.getCup().getAlphaName().equals("hallbybollen") || supermodel.getCup().getAlphaName().equals("demo")) {
			Spinner maxTeams = inputGrid.createInputControl(T.T("Max. antal lag (0 = ∞)"), Spinner.class, SWT.BORDER);
			register(ControlRegistrationBuilder.spinner(maxTeams)
					.bindTo("maxTeams")
					.help(T.T("0 betyder att det inte finns någon gräns")));
		}
	}
	
	@Override
	public void register(SuperModel supermodel) {
		super.register(supermodel);
		// After the base registration, this holder also registers against
		// RegClubFormSettingsModel. The count column reads its teamCountStrategy.
		supermodel.register(this, supermodel.model(RegClubFormSettingsModel.class));
	}
}
