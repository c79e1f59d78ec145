/*
 * Lets the user edit schedule time rules and choose which teams each rule applies to: whole
 * categories, divisions or single teams. The class annotations place the page in the settings
 * dialog and set its path, title, tags, permissions, required template type, empty-selection
 * handling, help text and module condition. addColumns turns each rule into a table row: its name
 * and description, plus a summary of its scope. doBuildUI writes the same fields the table reads:
 * three radio buttons set "type", and three checkbox combos fill the categories, divisions and
 * teams lists. Each combo is registered with a requireThat condition on its matching type value.
 * getFilterPredicates adds one table filter per current category.
 */
package renterio.settings.dialog.holders.rules.schedule;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import common.Util;
import common.context.Context;
import common.name.Format;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Team;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.TeamImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.RowGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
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
import renterio.settings.dialog.models.schedule.ScheduleRuleModel;
import renterio.settings.dialog.models.schedule.TimeScheduleRuleTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny tidsregel","Ta bort regel"})
@SettingsPath("Schema/Automatiskt/Regler")
@SettingsTags({"Tidsregel"})
@SettingsTitle("Tidsregler f\u00f6r lag")
@SettingsPermission({Cup.Resources.planning,Cup.Resources.cupAdmin})
@RequireTemplateType(TimeScheduleRuleTemplate.class)
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsHelp(shortHelp = "Hj\u00e4lp")
@SettingsRequireModule(not=Cup.Modules.simple)
public class TimeScheduleRuleSettingsHolder extends ViewerSettingsHolder<ScheduleRuleModel.ScheduleRuleTemplate> {
	
	// The base viewer is given the ScheduleRuleModel looked up in the supermodel, so the rows are
	// that model's rule templates.
	public TimeScheduleRuleSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.<ScheduleRuleModel>model(ScheduleRuleModel.class));
	}
	
	@Override
	public void addColumns(TableColumnManager<ScheduleRuleModel.ScheduleRuleTemplate> t) {
		// The name is only a prefix, added when it is non-empty. A rule named "Kväll" shows as
		// "Kväll: " followed by its toString(), while a rule with a null or empty name shows only
		// its toString().
		t.addColumn(common.T.T("Namn")).label(new Function<ScheduleRuleModel.ScheduleRuleTemplate,String>() {
			@Override
			public String apply(ScheduleRuleModel.ScheduleRuleTemplate template) {
				return (Util.isNullOrEmpty(template.name)?"":template.name+": ")+template.toString();
			}
		}).width(200);
		// The format object is read once from the current context's cup, outside the label
		// function, and is captured as final so the division and team cases can both use it on
		// every row.
		final Format formats=Context.getContext().getCup().getFormats();
		t.addColumn(common.T.T("")).label(new Function<ScheduleRuleModel.ScheduleRuleTemplate,String>() {
			@Override
			public String apply(ScheduleRuleModel.ScheduleRuleTemplate template) {
				// template.type must not be null, because switching on a null enum throws
				// NullPointerException.
				switch (template.type) {
				case categories:
					// The "X" in the translated prefix receives the list size. The categories are
					// then joined with ", ", and " och " is passed as the final separator, so
					// three categories give a count of 3 followed by the joined names.
					return common.T.T("X klasser: ",template.categories.size())+Util.join(template.categories,", ",common.T.T(" och "));
				case divisions:
					// mapJoin receives the shortName pattern, the conference format and a mapper
					// that gives each division's local category. The team case below has the same
					// shape but maps each team to its category.
					return common.T.T("X grupper: ",template.divisions.size())+Util.mapJoin(template.divisions,"<'shortName'>",
							formats.format("<*'conference_simple'*>"),", ",common.T.T(" och "),new Util.Mapper<Category,Division>() {
						@Override
						public Category map(Division thing) {
							return thing.getLocalCategory();
						}
					});
				case teams:
					return common.T.T("X lag: ",template.teams.size())+Util.mapJoin(template.teams,"<'shortName'>",
							formats.format("<*'team_simple'*>"),", ",common.T.T(" och "),new Util.Mapper<Category,Team>() {
						@Override
						public Category map(Team thing) {
							return thing.getCategory();
						}
					});
				// Any other type value gives an empty cell.
				default: return "";
				}
			}
		}).width(300);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
		// The three radio buttons share one margin-free row, so the scope choice sits on a single
		// line of the form.
		RowGrid rg = inputGrid.createInputControl(common.T.T("Vilka lag ska p\u00e5verkas av regeln:"), RowGrid.class, 0);
		rg.removeMargins();
		Button categoriesButton = rg.createControl(Button.class,SWT.RADIO,false);
		categoriesButton.setText(common.T.T("V\u00e4lj Klasser"));
		// Each radio is registered with its own ScheduleRuleType constant and bound to the same
		// "type" property. Selecting a button stores that constant in the selected rules.
		register(ControlRegistrationBuilder.radio(categoriesButton,ScheduleRuleModel.ScheduleRuleType.categories).bindTo("type"));
		Button divisionsButton = rg.createControl(Button.class,SWT.RADIO,false);
		divisionsButton.setText(common.T.T("V\u00e4lj Grupper"));
		register(ControlRegistrationBuilder.radio(divisionsButton,ScheduleRuleModel.ScheduleRuleType.divisions).bindTo("type"));
		Button teamsButton = rg.createControl(Button.class,SWT.RADIO,false);
		teamsButton.setText(common.T.T("V\u00e4lj Lag"));
		register(ControlRegistrationBuilder.radio(teamsButton,ScheduleRuleModel.ScheduleRuleType.teams).bindTo("type"));
		
		CheckboxCombo categories = inputGrid.createInputViewer(common.T.T("Lag fr\u00e5n f\u00f6ljande klasser:"), CheckboxCombo.class, 0);
		categories.setContentProvider(new TemplateContentProvider());
		// The label provider uses the categories model and is given the texts shown when every
		// category or no category is checked.
		categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.categoriesModel(),categories,common.T.T("Alla klasser"),common.T.T("Inga klasser")));
		categories.setInput(supermodel.categoriesModel());
		// The categories combo is the only one with a default supplier, which returns
		// categoriesModel().getCurrent(true). The divisions and teams combos have no default.
		register(ControlRegistrationBuilder.checkboxCombo(categories).bindTo("categories").requireThat("type", ScheduleRuleModel.ScheduleRuleType.categories).defaultSupplier(new Supplier<List<CategoriesModel.CategoryModelTemplate>>() {
			@Override
			public List<CategoriesModel.CategoryModelTemplate> get() {
				return supermodel.categoriesModel().getCurrent(true);
			}
		}));
		
		CheckboxCombo divisions = inputGrid.createInputViewer(common.T.T("Lag i f\u00f6ljande grupper:"), CheckboxCombo.class, 0);
		divisions.setContentProvider(new ListContentProvider());
		divisions.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'category.shortName'> <*'conference_simple'*>", divisions)));
		// The division choices are every conference for the supermodel's edition and subcup,
		// fetched once while the form is built.
		divisions.setInput(ConferenceImpl.getAllConferences(supermodel.getEdition(), supermodel.getSubCup()));
		register(ControlRegistrationBuilder.checkboxCombo(divisions).bindTo("divisions").requireThat("type", ScheduleRuleModel.ScheduleRuleType.divisions));
		
		CheckboxCombo teams = inputGrid.createInputViewer(common.T.T("F\u00f6ljande lag:"), CheckboxCombo.class, 0);
		teams.setContentProvider(new ListContentProvider());
		teams.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'category.shortName'> <*'team_simple'*>",teams)));
		// The team choices are every team of the edition and subcup, also fetched once at build
		// time.
		teams.setInput(TeamImpl.byEdition(supermodel.getEdition(),supermodel.getSubCup()));
		register(ControlRegistrationBuilder.checkboxCombo(teams).bindTo("teams").requireThat("type", ScheduleRuleModel.ScheduleRuleType.teams));
		inputGrid.createSpace();
	}
	
	@Override
	public List<FilterPredicate> getFilterPredicates() {
		// Each category currently in the categories model gets one named predicate. A rule passes
		// when its categories list contains that category. A rule scoped by divisions or teams
		// passes only if its categories list also holds that category.
		List<FilterPredicate> filters=new ArrayList<FilterPredicate>();
		for (final CategoriesModel.CategoryModelTemplate category: supermodel.categoriesModel().getCurrent()) {
			filters.add(new FilterPredicate() {
				@Override
				public String getName() {
					return common.T.T("Klass: X", category.name);
				}

				@Override
				public boolean filter(ITemplate object) {
					// The cast assumes every filtered object is a ScheduleRuleTemplate, which
					// matches the rows this viewer shows.
					ScheduleRuleModel.ScheduleRuleTemplate template=(ScheduleRuleModel.ScheduleRuleTemplate)object;
					return template.categories.contains(category);
				}
			});
		}
		return filters;
	}

}
