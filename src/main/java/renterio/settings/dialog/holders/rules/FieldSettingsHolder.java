/*
 * Builds the field-type page for rule templates and adds table columns. For each template, the
 * columns show how many matches its category has and how many arenas remain usable. The edition
 * and subcup are read from the super model in the constructor and reused by the match-count query,
 * the arena lookups and the arena label provider. In the form, the chosen arenaSize decides which
 * arenas appear in the avoid list: that list keeps only arenas matching the sizes of the selected
 * templates, and it is refreshed when arenaSize changes.
 */
package renterio.settings.dialog.holders.rules;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.checkboxCombo;
import static renterio.settings.object.ControlRegistrationBuilder.combo;
import static renterio.settings.object.ControlRegistrationBuilder.spinner;

import com.google.common.base.Function;

import common.sort.Weight;
import common.sort.WeightUtil;

import db.Filter;
import db.Query;

import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.async.AsyncSorter;
import renterio.providers.content.EntityProvider;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.RuleTemplateModel;
import renterio.settings.dialog.models.RuleTemplateModel.RuleTemplateTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ObjectTemplate;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Schema/Spelplatser")
@SettingsTags({"Plan", "Underlag", "Linjer", "Kvalitet"})
@SettingsTitle("Typ av spelplan")
@SettingsPermission(Cup.Resources.cupAdmin)
@SettingsRequireModule(not = Cup.Modules.simple)
public class FieldSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {

	// Loads the capability rows whose feature is Size; these are the choices for the field-type
	// combo.
	private static final Query getSizes = new Query(FieldSettingsHolder.class, 0, "SELECT * FROM public.entityView_capabilities WHERE feature ='Size'");

	// Counts matches per category for one edition and subcup by joining matches to rounds to
	// divisions. The Filter annotation carries the categoryId condition, and getIntValue is called
	// with the category, edition and subcup.
	@Filter("categoryId=%d")
	private static final Query getMatchCount = new Query(FieldSettingsHolder.class, 1, 
			"SELECT count(*), divisions.categoryId "
			+ " FROM cm.matches, cm.rounds, cm.divisions WHERE"
			+ "\t\tmatches.roundId = rounds.id AND rounds.divisionId = divisions.id"
			+ "\t\tAND divisions.editionId = %d AND divisions.subcupId = %d"
			+ "\tGROUP BY divisions.categoryId");

	private ComboViewer arenaSize;
	private CheckboxCombo tabuArenas;
	private Edition edition;
	private SubCup subcup;

	// Captures edition and subcup once, at construction. The columns and the avoid list all use
	// these two fields.
	public FieldSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RuleTemplateModel.class));
		edition = supermodel.getEdition();
		subcup = supermodel.getSubCup();
	}

	@Override
	public void addColumns(TableColumnManager<RuleTemplateTemplate> t) {
		t.addColumn(common.T.T("Namn"));
		// Computed asynchronously with an empty default. Rows without a ruleTemplate stay blank;
		// other rows show the count for the parent template's category.
		t.addColumn(common.T.T("# matcher")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			@TableColumnManager.ColumnAsync(defaultValue = "")
			public String apply(RuleTemplateTemplate t) {
				if (t.ruleTemplate != null) {
					CategoriesModel.CategoryModelTemplate ct = t.parentTemplate;
					return getMatchCount.getIntValue(ct.category, edition, subcup) + "";
				}
				return "";
			}
		}).width(75);
		t.addColumn(common.T.T("# planer")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			@TableColumnManager.ColumnAsync(defaultValue = "")
			public String apply(RuleTemplateTemplate t) {
				if (t.ruleTemplate != null) {
					// Counts the edition's arenas of the template's size and drops those in
					// tabuArenas. For example, 6 matching arenas with 2 of them avoided gives 4.
					List<Arena> arenas = ArenaImpl.getAllByEditionAndSize(edition, t.arenaSize);
					arenas.removeAll(t.tabuArenas);
					return arenas.size() + "";
				}
				return "";
			}
		}).width(75);
		t.addColumn(common.T.T("Typ av plan")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			@TableColumnManager.ColumnAsync(defaultValue = "")
			public String apply(RuleTemplateTemplate t) {
				// Shows the size's name entry, or nothing when no size is set.
				return t.arenaSize != null ? t.arenaSize.getName().get("name") : "";
			}
		});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		arenaSize = inputGrid.createInputViewer(common.T.T("Typ av plan:"), ComboViewer.class, SWT.READ_ONLY);
		arenaSize.setContentProvider(new EntityProvider<Size>(Size.class, getSizes));
		arenaSize.setLabelProvider(new NameableLabelProvider("<'name'>", arenaSize));
		arenaSize.setInput(new Object());
		register(combo(arenaSize).bindTo("arenaSize"));

		tabuArenas = inputGrid.createInputViewer(common.T.T("Undvik:"), CheckboxCombo.class, SWT.SINGLE | SWT.READ_ONLY);
		tabuArenas.setContentProvider(new ListContentProvider());
		tabuArenas.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<*'arena_simple'*>", tabuArenas, edition, subcup)));
		// Loads every arena for the edition's cup and edition once, when the page is built; the
		// filter below then narrows this list.
		List<Arena> arenas = ArenaImpl.byCupAndEdition.getEntities(Arena.class, edition.getCup(), edition);
		tabuArenas.setInput(arenas);
		// Keeps an arena only if it supports at least one arenaSize used by the currently selected
		// templates. With selected sizes A and B, an arena supporting B and C is shown, because
		// the intersection is B; an arena supporting only C is hidden. With no selected sizes, the
		// set is empty and every arena is hidden.
		tabuArenas.addSyncFilter(new ViewerFilter() {
			@SuppressWarnings("unchecked")
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				Arena arena = (Arena) element;
				Set<Size> selectedSizes = ObjectTemplate.getValues(getSelectedTemplates(), "arenaSize");
				List<Size> arenaSizes = arena.getSupportedSizes();
				selectedSizes.retainAll(arenaSizes);
				return !selectedSizes.isEmpty();
			}
		});
		// Orders arenas by the weight WeightUtil computes for each one.
		tabuArenas.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Arena a = (Arena) object;
				return WeightUtil.arena(a);
			}
		});
		// Refreshes the avoid list when arenaSize changes, because the filter above depends on
		// that value.
		register(checkboxCombo(tabuArenas).bindTo("tabuArenas").refreshOnChange(tabuArenas, "arenaSize"));

		Spinner interStageRest = createInputControl(common.T.T("Max antal samtidiga matcher i klass:"), Spinner.class, SWT.BORDER);
		register(spinner(interStageRest).bindTo("parallellGameCount"));

		// Per their help texts, oneArenaForTeams keeps a team's matches on one day at one venue,
		// and oneArenaForCategory does the same for all matches of a category; both allow
		// different fields at that venue.
		Button oneArenaForTeams = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		oneArenaForTeams.setText(common.T.T("Ett lags matcher under en dag spelas p\u00e5 samma spelplats"));
		register(button(oneArenaForTeams).bindTo("oneArenaForTeams").help(common.T.T("\u00c4r rutan iklickad kommer lagen inte beh\u00f6va resa mellan olika platser under dagen. D\u00e4remot kan de f\u00e5 spela p\u00e5 olika planer som ligger p\u00e5 samma plats.")));

		Button oneArenaForCategory = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		oneArenaForCategory.setText(common.T.T("En klass matcher under en dag spelas p\u00e5 samma spelplats"));
		register(button(oneArenaForCategory).bindTo("oneArenaForCategory").help(common.T.T("\u00c4r rutan iklickad kommer alla matcher i en klass spelas p\u00e5 samma spelplats.Har platsen flera planer f\u00e5r de spela p\u00e5 alla dessa")));
	}
}
