/*
 * Builds the editor for one arena placement rule and binds each control to a named property of the
 * selected ScheduleRuleModel template through register calls. The page runs top to bottom. A
 * highlighted notice comes first, then an "all" checkbox on which the min and max toggles and
 * spinners are conditioned. Next is a checkbox combo of the cup's arenas, with one filter per
 * area. Last, a three-way "type" radio that each of the categories, divisions and teams combos
 * requires a value of. The arena, division and team lists are loaded while doBuildUI runs.
 */
package renterio.settings.dialog.holders.rules.schedule;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import common.T;
import common.sort.Weight;
import common.sort.WeightUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.TeamImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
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
import renterio.settings.dialog.models.schedule.LocationScheduleRuleTemplate;
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

/**
 * Plats för lag
 */
@SettingsHolder.Multi
@AddRemove(value = { "Ny platsregel", "Ta bort regel" })
@SettingsPath(value = "Schema/Automatiskt/Regler")
@SettingsTags(value = "Spelplaner")
@SettingsTitle(value = "Spelplatsregler f\u00f6r lag")
@SettingsPermission(value = { Cup.Resources.planning, Cup.Resources.cupAdmin })
@RequireTemplateType(value = LocationScheduleRuleTemplate.class)
@EmptySelectionStrategy(value = EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hj\u00e4lp")
@SettingsRequireModule(not = Cup.Modules.simple)
public class LocationScheduleRuleSettingsHolder extends
		ViewerSettingsHolder<ScheduleRuleModel.ScheduleRuleTemplate> {
	
	// Edits templates of ScheduleRuleModel, the same model the per-day time rule holder uses; the
	// class annotation names LocationScheduleRuleTemplate as the required template type.
	public LocationScheduleRuleSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(ScheduleRuleModel.class));
	}

	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		{ // Warning that the rule only applies to group play unless it applies to all matches
			Label warning = inputGrid.createInputControl("NO LABEL", Label.class, SWT.WRAP);
			// The pale yellow background, RGB 255/255/200, sets the notice apart from the input
			// rows below it.
			warning.setBackground(GUI.SWTColor(new RGB(255, 255, 200)));
			warning.setText(T.T("OBS! Denna regeln g\u00e4ller endast gruppspelsmatcher om man v\u00e4ljer n\u00e5got annat \u00e4n \"G\u00e4ller alla matcher\""));
		}
		
		{ // Apply to all / min max settings
			// Bound to "all"; the useMin and useMax checkboxes and both spinners carry the
			// condition that "all" is false, so this one box is tied to all four controls.
			final Button all = createInputControl("NO LABEL", Button.class, SWT.CHECK);
			((GridData) all.getLayoutData()).horizontalIndent = 5;
			register(ControlRegistrationBuilder.button(all).bindTo("all"));
			all.setText(T.T("G\u00e4ller alla matcher"));
			
			final Button useMin = createInputControl("NO LABEL", Button.class, SWT.CHECK);
			((GridData) useMin.getLayoutData()).horizontalIndent = 5;
			// The checkbox needs only "all" to be false, while its spinner adds a second condition
			// on useMin itself, so the minimum has two gates: "all" off and useMin on.
			register(ControlRegistrationBuilder.button(useMin)
					.requireThat("all", false)
					.bindTo("useMin"));
			useMin.setText(T.T("S\u00e4tt minsta antal matcher (bara gruppspel):"));
			// The spinner is created on the input grid with a label, while the checkboxes above
			// are created through the holder with "NO LABEL".
			Spinner min = inputGrid.createInputControl(T.T("Minsta antal matcher:"), Spinner.class, SWT.BORDER);
			register(ControlRegistrationBuilder.spinner(min)
					.requireThat("all", false)
					.requireThat("useMin", true)
					.bindTo("min"));

			inputGrid.createSpace();

			// Mirrors the useMin pair: the checkbox binds "useMax" under the "all" condition, and
			// the max spinner needs both "all" false and useMax true.
			final Button useMax = createInputControl("NO LABEL", Button.class, SWT.CHECK);
			((GridData) useMax.getLayoutData()).horizontalIndent = 5;
			register(ControlRegistrationBuilder.button(useMax)
					.requireThat("all", false)
					.bindTo("useMax"));
			useMax.setText(T.T("S\u00e4tt st\u00f6rsta antal matcher (bara gruppspel):"));
			Spinner max = inputGrid.createInputControl(T.T("St\u00f6rsta antal matcher:"), Spinner.class, SWT.BORDER);
			register(ControlRegistrationBuilder.spinner(max)
					.requireThat("all", false)
					.requireThat("useMax", true)
					.bindTo("max"));
		}
		
		inputGrid.createSpace();

		{ // Arena
			CheckboxCombo arenasCombo = inputGrid.createInputViewer(T.T("Vilka spelplaner:"), CheckboxCombo.class, SWT.DROP_DOWN | SWT.READ_ONLY);
			arenasCombo.setContentProvider(new ListContentProvider());
			arenasCombo.setLabelProvider(new CheckboxComboLabelProvider(
					new NameableLabelProvider("<*'arena_simple'*>", arenasCombo, supermodel.getEdition(), supermodel.getSubCup())));
			// The list is sorted in place by the WeightUtil arena weight before it becomes the
			// combo input, so the area loop below walks the arenas in that order.
			List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, supermodel.getCup(), supermodel.getEdition());
			Collections.sort(arenas, new Comparator<Arena>(){
				@Override
				public int compare(Arena o1, Arena o2) {
					return WeightUtil.arena(o1).compareTo(WeightUtil.arena(o2));
				}});
			arenasCombo.setInput(arenas);
			// Besides the pre-sorted list, the combo gets its own sorter whose weight is built
			// from the arena's name, parent index and index.
			arenasCombo.setSorter(new AsyncSorter() {
				@Override
				public Weight getWeight(Object object) {
					Arena a = (Arena) object;
					return new Weight(a.getName().get("name"), a.getParentIndex(), a.getIndex());
				}
			});
			// Add filters based on areas
			Set<Location> areas = new HashSet<Location>();
			// Collecting areas into a HashSet drops duplicates, judged by Location equals and
			// hashCode, so three arenas in one area give a single filter; filter order follows
			// hash iteration, not arena order.
			for (Arena a : arenas) {
				areas.add(a.getArea());
			}
			// The earth location is taken out so it gets no filter entry; if no arena uses it,
			// remove changes nothing.
			areas.remove(LocationImpl.getEarth());

			// Each iteration captures its own final area, so every predicate compares against the
			// area it was built for.
			for (final Location area : areas) {
				arenasCombo.addFilter(area.getName().get("name"), new Predicate<Arena>() {
					@Override
					public boolean apply(Arena input) {
						// Calling equals on the captured area means an arena whose getArea returns
						// null is not matched by any filter.
						return area.equals(input.getArea());
					}
				});
			}

			// Bound to "arenas" with no condition, so the arena choice is kept whichever type
			// radio is selected.
			register(ControlRegistrationBuilder.checkboxCombo(arenasCombo).bindTo("arenas"));
		}

		inputGrid.createSpace();
		inputGrid.createSpace();

		RowGrid rg = inputGrid.createInputControl(T.T("Vilka lag ska p\u00e5verkas av regeln:"), RowGrid.class, SWT.NONE);
		rg.removeMargins();

		{ // Choose categories, divisions or teams
			// All three radios bind the single "type" property, each with its own ScheduleRuleType
			// constant, and each combo below requires one of those constants.
			Button categoriesButton = rg.createControl(Button.class, SWT.RADIO, false);
			categoriesButton.setText(T.T("V\u00e4lj Klasser"));
			register(ControlRegistrationBuilder.radio(categoriesButton, ScheduleRuleModel.ScheduleRuleType.categories).bindTo("type"));

			Button divisionsButton = rg.createControl(Button.class, SWT.RADIO, false);
			divisionsButton.setText(T.T("V\u00e4lj Grupper"));
			register(ControlRegistrationBuilder.radio(divisionsButton, ScheduleRuleModel.ScheduleRuleType.divisions)
					.bindTo("type"));

			Button teamsButton = rg.createControl(Button.class, SWT.RADIO, false);
			teamsButton.setText(T.T("V\u00e4lj Lag"));
			register(ControlRegistrationBuilder.radio(teamsButton, ScheduleRuleModel.ScheduleRuleType.teams)
					.bindTo("type"));
		}

		{ // Choose categories
			CheckboxCombo categories = inputGrid.createInputViewer(T.T("Lag fr\u00e5n f\u00f6ljande klasser:"),
					CheckboxCombo.class, SWT.NONE);
			categories.setContentProvider(new TemplateContentProvider());
			categories.setLabelProvider(new SettingsModelLabelProvider<>(
					supermodel.categoriesModel(), categories, T.T("Alla klasser"), T.T("Inga klasser")));
			categories.setInput(supermodel.categoriesModel());

			// Only this combo has a default supplier, which yields the categories model's
			// getCurrent(true) list; the divisions and teams combos get none.
			register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories")
					.requireThat("type", ScheduleRuleModel.ScheduleRuleType.categories)
					.defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
						@Override
						public List<CategoriesModel.CategoryModelTemplate> get() {
							return supermodel.categoriesModel().getCurrent(true);
						}
					}));
		}

		{ // Choose divisions
			CheckboxCombo divisions = inputGrid.createInputViewer(T.T("Lag i f\u00f6ljande grupper:"),
					CheckboxCombo.class, SWT.NONE);
			divisions.setContentProvider(new ListContentProvider());
			divisions.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'category.shortName'> <*'division_simple'*>",
					divisions)));
			// Divisions and teams are read for the edition and sub-cup, while the arenas above
			// were read for the cup and edition.
			divisions.setInput(DivisionImpl.getAllDivisions(supermodel.getEdition(), supermodel.getSubCup()));
			register(ControlRegistrationBuilder.checkboxCombo(divisions).bindTo("divisions")
					.requireThat("type", ScheduleRuleModel.ScheduleRuleType.divisions));
		}

		{ // Choose teams
			CheckboxCombo teams = inputGrid.createInputViewer(T.T("F\u00f6ljande lag:"), CheckboxCombo.class, SWT.NONE);
			teams.setContentProvider(new ListContentProvider());
			teams.setLabelProvider(new CheckboxComboLabelProvider(
					new NameableLabelProvider("<'category.shortName'> <*'team_simple'*>", teams)));
			teams.setInput(TeamImpl.byEdition(supermodel.getEdition(), supermodel.getSubCup()));
			register(ControlRegistrationBuilder.checkboxCombo(teams).bindTo("teams")
					.requireThat("type", ScheduleRuleModel.ScheduleRuleType.teams));
		}

		inputGrid.createSpace();
	}
}
