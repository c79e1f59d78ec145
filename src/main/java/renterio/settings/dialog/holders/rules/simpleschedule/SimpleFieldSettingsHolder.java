/*
 * Edits the playing-field settings of each rule template: the field size it needs and the arenas
 * it should avoid. The constructor stores the edition and subcup, which the columns and the arena
 * label provider then use. Three asynchronous columns show, per template, the match count of its
 * category, the number of arenas of its size that are not avoided, and the size name. In the form,
 * the list of arenas to avoid is filtered by the sizes of the selected templates. Its registration
 * is set to refresh when "arenaSize" changes, so the list follows the chosen size.
 */
package renterio.settings.dialog.holders.rules.simpleschedule;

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
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.ObjectTemplate;

@SettingsHolder.Multi
@SettingsHolder.SelectAll
@SettingsPath("Schema/Spelplatser")
@SettingsTags({"Plan","Underlag","Linjer","Kvalitet"})
@SettingsTitle("Typ av spelplan")
@SettingsPermission(Cup.Resources.cupAdmin)
@SettingsRequireModule(not=Cup.Modules.simple)
public class SimpleFieldSettingsHolder extends ViewerSettingsHolder<RuleTemplateModel.RuleTemplateTemplate> {
	public SimpleFieldSettingsHolder(SuperModel supermodel) {
		// The rows come from the RuleTemplateModel held by the supermodel.
		super(supermodel, supermodel.<RuleTemplateModel>model(RuleTemplateModel.class));
		edition = supermodel.getEdition();
		subcup = supermodel.getSubCup();
	}
	
	// This query lists the capability rows whose feature is 'Size', and it feeds the size combo's
	// EntityProvider.
	private final static Query getSizes=new Query(SimpleFieldSettingsHolder.class,0,"SELECT * FROM public.entityView_capabilities WHERE feature ='Size'");
	// The query counts matches per category by joining matches to rounds to divisions, restricted
	// by the edition id and subcup id placeholders. The @Filter adds a categoryId condition, and
	// the count and the category id are returned per category group.
	@Filter("categoryId=%d")
	private final static Query getMatchCount=new Query(SimpleFieldSettingsHolder.class,1,"SELECT count(*), divisions.categoryId "
			+ " FROM cm.matches, cm.rounds, cm.divisions WHERE"
			+ "\t\tmatches.roundId = rounds.id AND rounds.divisionId = divisions.id"
			+ "\t\tAND divisions.editionId = %d AND divisions.subcupId = %d"
			+ "\tGROUP BY divisions.categoryId"
			);
	@Override
	public void addColumns(TableColumnManager<RuleTemplateModel.RuleTemplateTemplate> t) {
		// The column is async with an empty default, so the cell stays blank until the database
		// count returns. Templates without a ruleTemplate also show blank.
		t.addColumn(common.T.T("# matcher")).width(75).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			public @TableColumnManager.ColumnAsync(defaultValue="") String apply(RuleTemplateModel.RuleTemplateTemplate t) {
				if (t.ruleTemplate != null) {
					return ""+getMatchCount.getIntValue(t.parentTemplate.category,edition,subcup);
				} else return "";
			}
		});
		t.addColumn(common.T.T("# planer")).width(75).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			public @TableColumnManager.ColumnAsync(defaultValue="") String apply(RuleTemplateModel.RuleTemplateTemplate t) {
				if (t.ruleTemplate != null) {
					// Arenas of the edition that offer the template's size are counted after
					// removing its avoided arenas. For example, 6 matching arenas with 2 avoided
					// show "4".
					List<Arena> arenas=ArenaImpl.getAllByEditionAndSize(edition, t.arenaSize);
					arenas.removeAll(t.tabuArenas);
					return ""+arenas.size();
				} else return "";
			}
		});
		t.addColumn(common.T.T("Typ av plan")).label(new Function<RuleTemplateModel.RuleTemplateTemplate, String>() {
			@Override
			public @TableColumnManager.ColumnAsync(defaultValue="") String apply(RuleTemplateModel.RuleTemplateTemplate t) {
				// A template with no size shows an empty cell instead of a name.
				return t.arenaSize!=null?t.arenaSize.getName().get("name"):"";
			}
		});
	}
	
	private ComboViewer arenaSize;
	private CheckboxCombo tabuArenas;
	private Edition edition;
	private SubCup subcup;
	@SuppressWarnings("unchecked")
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		arenaSize = inputGrid.createInputViewer(common.T.T("Typ av plan:"), ComboViewer.class,SWT.READ_ONLY);
		// The size entries come from the provider built on Size.class and getSizes. The bare
		// Object passed to setInput carries no data of its own.
		arenaSize.setContentProvider(new EntityProvider<>(Size.class,getSizes));
		arenaSize.setLabelProvider(new NameableLabelProvider("<'name'>", arenaSize));
		arenaSize.setInput(new Object());
		register(ControlRegistrationBuilder.combo(arenaSize).bindTo("arenaSize"));
		
		tabuArenas=inputGrid.createInputViewer(common.T.T("Undvik:"), CheckboxCombo.class,SWT.DROP_DOWN | SWT.READ_ONLY);
		tabuArenas.setContentProvider(new ListContentProvider());
		tabuArenas.setLabelProvider(new CheckboxComboLabelProvider(
				new NameableLabelProvider("<*'arena_simple'*>", tabuArenas,edition,subcup)));
		// Every arena of the edition's cup and edition is loaded once as the candidate list.
		List<Arena> arenas=ArenaImpl.byCupAndEdition.getEntities(Arena.class,edition.getCup(),edition);
		tabuArenas.setInput(arenas);
		// An arena is kept only if it supports at least one of the sizes set on the currently
		// selected templates. For example, with 7v7 and 11v11 selected, an arena supporting only
		// 5v5 is hidden. The sizes are read again each time an element is checked.
		tabuArenas.addSyncFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				Arena arena=(Arena)element;
				Set<Size> selectedSizes=ObjectTemplate.getValues(SimpleFieldSettingsHolder.this.getSelectedTemplates(), "arenaSize");
				java.util.List<Size> arenaSizes=arena.getSupportedSizes();
				selectedSizes.retainAll(arenaSizes);
				return !selectedSizes.isEmpty();
			}
			
		});
		// The arenas are ordered by the weight WeightUtil assigns to each arena.
		tabuArenas.setSorter(new AsyncSorter() {
			@Override
			public Weight getWeight(Object object) {
				Arena arena=(Arena)object;
				return WeightUtil.arena(arena);
			}
		});
		// refreshOnChange on "arenaSize" re-runs the size filter above after the size combo
		// changes.
		register(ControlRegistrationBuilder.checkboxCombo(tabuArenas).bindTo("tabuArenas").refreshOnChange(tabuArenas, "arenaSize"));
	}

}
