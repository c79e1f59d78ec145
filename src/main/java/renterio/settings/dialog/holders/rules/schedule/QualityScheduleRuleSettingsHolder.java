/*
 * Builds the editing form for quality rules among the automatic schedule rules, and supplies
 * category filters for the rule list. doBuildUI creates each SWT control and registers it with a
 * binding to a named property of the selected ScheduleRuleTemplate. Its requireThat conditions
 * chain the controls: the min and max spinners depend on both the "all" checkbox and their own use
 * checkbox, and each team-selection combo depends on the value of the "type" radio group.
 * getFilterPredicates does not touch the form and reads only the current categories from the
 * shared SuperModel.
 */
package renterio.settings.dialog.holders.rules.schedule;

import static common.T.T;
import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.checkboxCombo;
import static renterio.settings.object.ControlRegistrationBuilder.combo;
import static renterio.settings.object.ControlRegistrationBuilder.radio;
import static renterio.settings.object.ControlRegistrationBuilder.spinner;

import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Cup;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.TeamImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.content.NumberContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.providers.label.StandardLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.FilterPredicate;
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
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.models.schedule.QualityScheduleRuleTemplate;
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.util.GUI;

/**
 * The annotations place this form under the same settings path as the other schedule rule holders
 * and restrict it to the planning or cup-admin resources. They also name
 * QualityScheduleRuleTemplate as the required template type and mark the form as not for the
 * simple module.
 */
@SettingsHolder.Multi
@AddRemove({ "Ny kvalitetsregel", "Ta bort regel" })
@SettingsPath("Schema/Automatiskt/Regler")
@SettingsTags("Spelplaner")
@SettingsTitle("Kvalitetsgarantier för lag")
@SettingsPermission({ Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(QualityScheduleRuleTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp="Hjälp")
@SettingsRequireModule(not=Cup.Modules.simple)
public class QualityScheduleRuleSettingsHolder extends ViewerSettingsHolder<ScheduleRuleModel.ScheduleRuleTemplate> {
	public QualityScheduleRuleSettingsHolder(SuperModel supermodel) {
		// Edits the templates of the shared ScheduleRuleModel, which is the same model the rule
		// name holder passes to its superclass.
		super(supermodel,supermodel.model(ScheduleRuleModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {		
		// warning:
		Label warningLabel = inputGrid.createInputControl("NO LABEL",Label.class,SWT.WRAP);
		// The light yellow background sets the note apart from the input rows, and SWT.WRAP lets
		// the long warning text break over several lines.
		warningLabel.setBackground(GUI.SWTColor(new RGB(0xFF, 0xFF, 0xC8)));		
		warningLabel.setText(T("OBS! Denna regeln gäller endast gruppspelsmatcher om man väljer något annat än \"Gäller alla matcher\""));
		
		// gäller alla
		Button all = createInputControl("NO LABEL",Button.class,SWT.CHECK);
		((GridData)all.getLayoutData()).horizontalIndent = 5;
		// Bound to "all" with no condition, so this checkbox is the switch that every min and max
		// control below names in its requireThat. The GridData cast above assumes the control was
		// laid out with a grid layout.
		register(button(all).bindTo("all"));
		all.setText(T("Gäller alla matcher"));
		
		// minsta:
		Button useMin = createInputControl("NO LABEL",Button.class,SWT.CHECK);
		((GridData)useMin.getLayoutData()).horizontalIndent = 5;
		register(button(useMin).requireThat("all", false).bindTo("useMin"));
		useMin.setText(T("Sätt minsta antal matcher:"));
		
		Spinner min = inputGrid.createInputControl(T("Minsta antal matcher:"), Spinner.class,SWT.BORDER);
		// Carries two conditions, "all" false and "useMin" true, so the minimum is only in play
		// when the rule is limited and its own checkbox is ticked.
		register(spinner(min).requireThat("all", false).requireThat("useMin", true).bindTo("min"));
		
		inputGrid.createSpace();
		
		// största:
		Button useMax = createInputControl("NO LABEL",Button.class,SWT.CHECK);
		((GridData)useMax.getLayoutData()).horizontalIndent = 5;
		register(button(useMax).requireThat("all", false).bindTo("useMax"));
		useMax.setText(T("Sätt största antal matcher:"));
		
		Spinner max = inputGrid.createInputControl(T("Största antal matcher:"), Spinner.class,SWT.BORDER);
		// Mirrors the minimum spinner, with "useMax" as its own checkbox and "max" as its
		// property.
		register(spinner(max).requireThat("all", false).requireThat("useMax", true).bindTo("max"));
		
		inputGrid.createSpace();
		
		// kvalitet:
		ComboViewer quality = inputGrid.createInputViewer(T("Kvalitet på planerna:"), ComboViewer.class,SWT.DROP_DOWN | SWT.READ_ONLY);
		quality.setContentProvider(new NumberContentProvider(false));
		// Maps the quality scale from -2 to 2 to symbol-and-word labels, and any other integer
		// gets an empty label. The cast assumes the content provider hands over Integers.
		quality.setLabelProvider(new StandardLabelProvider() {
			@Override
			public String getText(Object object) {
				Integer quality = (Integer) object;
				if(quality == -2) return "-- (Mycket dålig)";
				if(quality == -1) return "- (Dålig)";
				if(quality == 0) return "0 (Neutral)";
				if(quality == 1) return "+ (Bra)";
				if(quality == 2) return "++ (Mycket bra)";
				return "";
			}
		});
		// The input holds the two ends of the scale, -2 and 2, which go to NumberContentProvider;
		// the label cases above cover every whole value between them.
		quality.setInput(new Object[]{-2,2});
		// New rules start at 0, the neutral quality.
		register(combo(quality).bindTo("quality").defaultValue(0));
		
		inputGrid.createSpace();
		inputGrid.createSpace();
		
		// kategorier/grupper:
		RowGrid rg = inputGrid.createInputControl(T("Vilka lag ska påverkas av regeln:"),RowGrid.class,0);
		rg.removeMargins();
		
		Button categoriesButton = rg.createControl(Button.class,SWT.RADIO,false);
		categoriesButton.setText(T("Välj Klasser"));
		// All three radios bind to the same "type" property, each with its own ScheduleRuleType
		// value. The chosen radio therefore decides which of the three selection combos below
		// meets its requireThat on type.
		register(radio(categoriesButton, ScheduleRuleModel.ScheduleRuleType.categories).bindTo("type"));
		
		Button divisionsButton = rg.createControl(Button.class,SWT.RADIO,false);
		divisionsButton.setText(T("Välj Grupper"));
		register(radio(divisionsButton,ScheduleRuleModel.ScheduleRuleType.divisions).bindTo("type"));
		
		Button teamsButton = rg.createControl(Button.class,SWT.RADIO,false);
		teamsButton.setText(T("Välj Lag"));
		register(radio(teamsButton, ScheduleRuleModel.ScheduleRuleType.teams).bindTo("type"));
		
		// klasser
		CheckboxCombo categories = inputGrid.createInputViewer(T("Lag från följande klasser:"),CheckboxCombo.class,0);
		categories.setContentProvider(new TemplateContentProvider());
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(), categories, T("Alla klasser"), T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// Applies only when type is categories. The default supplier calls getCurrent on the
		// categories model each time it is asked, instead of holding a list fixed when the form
		// was built.
		register(checkboxCombo(categories).bindTo("categories").requireThat("type", ScheduleRuleModel.ScheduleRuleType.categories).defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			}
		}));
		
		// grupper
		CheckboxCombo divisions = inputGrid.createInputViewer(T("Lag i följande grupper:"),CheckboxCombo.class,0);
		divisions.setContentProvider(new ListContentProvider());
		divisions.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'category.shortName'> <*'division_simple'*>", divisions)));
		// The division and team lists are loaded once, for the SuperModel's edition and sub-cup,
		// when the form is built. Unlike categories, these two combos have no default supplier.
		divisions.setInput(DivisionImpl.getAllDivisions(supermodel.getEdition(), supermodel.getSubCup()));
		register(checkboxCombo(divisions).bindTo("divisions").requireThat("type", ScheduleRuleModel.ScheduleRuleType.divisions));
		
		// lag
		CheckboxCombo teams = inputGrid.createInputViewer(T("Följande lag:"),CheckboxCombo.class,0);
		teams.setContentProvider(new ListContentProvider());
		teams.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'category.shortName'> <*'team_simple'*>", teams)));
		teams.setInput(TeamImpl.byEdition(supermodel.getEdition(), supermodel.getSubCup()));
		register(checkboxCombo(teams).bindTo("teams").requireThat("type", ScheduleRuleModel.ScheduleRuleType.teams));
		
		inputGrid.createSpace();
	}

	@Override
	public List<FilterPredicate> getFilterPredicates() {
		List<FilterPredicate> filters = new ArrayList<>();
		// Creates one predicate per current category, so with no categories the returned list is
		// empty. Each anonymous predicate captures its own final loop variable.
		for(final CategoriesModel.CategoryModelTemplate category : supermodel.categoriesModel().getCurrent()) {
			filters.add(new FilterPredicate() {
				@Override
				public String getName() {
					return T("Klass: X",category.name);
				}
				
				@Override
				public boolean filter(ITemplate object) {
					ScheduleRuleModel.ScheduleRuleTemplate template = (ScheduleRuleModel.ScheduleRuleTemplate) object;
					
					// Tests only the template's categories list, whatever its type value, so
					// divisions or teams selections play no part in the match. The cast assumes
					// every filtered object is a ScheduleRuleTemplate.
					return template.categories.contains(category);
				}
			});
		}
		return filters;
	}
}
