/*
 * Collects scheduling rule settings for an edition and subcup, then writes them into each
 * category's rule template when the wizard finishes. Values live in two layers: general values
 * seeded from the sport's defaults, and per-category overrides. The Setting objects handed out are
 * cached views that read and write those maps. useOldEdition fills both layers from an earlier
 * edition, and finish also tags the edition as scheduling started.
 */
package renterio.wizard.beginscheduling;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.RuleTemplateImpl;

import renterio.SelectionHandler;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.beginscheduling.categories.CategoryChapter;
import renterio.wizard.beginscheduling.settings.SettingsChapter;

public class BeginSchedulingWizard extends Wizard {
	
	private Edition edition;
	private SubCup subcup;
	
	private Edition oldEdition;
	private SubCup oldSubcup;
	
	public SelectionHandler sh;

	/**
	 * Cache of Setting views per category and key, so repeated calls return the same object.
	 * values holds only category entries that differ from the general value.
	 */
	private Map<Category, Map<RuleTemplate.Settings, Setting>> settings = new HashMap<Category, Map<RuleTemplate.Settings,Setting>>();
	private Map<RuleTemplate.Settings, Setting> generalSettings = new HashMap<RuleTemplate.Settings, Setting>();

	private Map<Category, Map<RuleTemplate.Settings, String>> values = new HashMap<Category, Map<RuleTemplate.Settings,String>>();
	private Map<RuleTemplate.Settings, String> generalValues;
	
	public BeginSchedulingWizard(SelectionHandler sh, Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
		this.sh = sh;
		// defaultValues reads subcup, so subcup must be assigned first; the chapters are refreshed
		// only after setChapters has registered them.
		generalValues = defaultValues();
		setChapters(
				new SettingsChapter(this),
				new CategoryChapter(this),
				new FinishChapter(this, GUI.getSystemTriade()[1])
		);
		
		getChapter(SettingsChapter.class).refresh();
		getChapter(CategoryChapter.class).refresh();
	}

	public Map<RuleTemplate.Settings, String> defaultValues() {
		Map<RuleTemplate.Settings, String> values = new HashMap<RuleTemplate.Settings, String>();
		Sport sport = subcup.getSport();
		// Produces one entry for every RuleTemplate.Settings constant, taken from the sport's rule
		// setting.
		for(RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
			values.put(s, sport.getRuleSetting(s).get());
		}
		return values;
	}

	public Setting getSetting(final Category category, final RuleTemplate.Settings key) {
		if (!settings.containsKey(category)) {
			settings.put(category, new HashMap<RuleTemplate.Settings, Setting>());
		}
		Map<RuleTemplate.Settings, Setting> map = settings.get(category);
		
		if (!map.containsKey(key)) {
			map.put(key, new AbstractSettingImpl() {
				// Example: if the general value is "3" and the category has no entry, get returns
				// "3". After set("5") it returns "5". After set("3") the override is removed, so
				// later general changes show through again.
				@Override protected String doGet() {
					Map<RuleTemplate.Settings, String> values = getValues(category);
					if (!values.containsKey(key)) {
						return generalValues.get(key);
					}
					return values.get(key);
				}
				@Override protected void doSet(String value) {
					if (value.equals(generalValues.get(key))) {
						getValues(category).remove(key);
					}
					else {
						getValues(category).put(key, value);
					}
				
				}
			});
			return map.get(key);
		}
		return map.get(key);
	}
	
	public Setting getGeneralSetting(final RuleTemplate.Settings key) {
		if (!generalSettings.containsKey(key)) {
			generalSettings.put(key, new AbstractSettingImpl() {
				@Override
				protected String doGet() {
					return generalValues.get(key);
				}
				@Override
				protected void doSet(String value) {
					generalValues.put(key, value);
				}
			});
		}
		// Returns null whenever any category overrides this key, even though the cached view was
		// just created; callers must handle null.
		if (hasCategorySettings(key)) return null;
		return generalSettings.get(key);
	}
	

	private boolean hasCategorySettings(RuleTemplate.Settings key) {
		// An empty per-category map counts as having no override.
		for(Category category :  values.keySet()) {
			if (values.get(category).containsKey(key)) return true;
		}
		return false;
	}

	/**
	 * Creates the category's override map lazily, so doSet can always write into it.
	 */
	private Map<RuleTemplate.Settings, String> getValues(Category category) {
		if (!values.containsKey(category)) {
			values.put(category, new HashMap<RuleTemplate.Settings, String>());
		}
		return values.get(category);
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public boolean finish() {
		for(Category category : getCategories()) {
			RuleTemplate rules = category.getLocal(subcup, edition, null).getRuleTemplate();
			for(RuleTemplate.Settings s : RuleTemplate.Settings.getSchedulingSettings()) {
				String value = getSetting(category, s).get();
				// A null setting is stored as an empty string.
				value = (value != null) ? value : "";
				System.out.println("Setting " + s + " = '" + value + "' on " + category.getName().get("name"));
				rules.getRuleSetting(s).set( value );
			}
		}
		// The status tag uses the edition and subcup from the selection handler, not this wizard's
		// own fields.
		sh.getEdition().tagEditionStatus(sh.getSubCup(), Edition.EditionStatusTags.Scheduling_started);
		return true;
	}

	@Override
	public String getLabel() {
		return T.T("Börja schemalägga");
	}

	@Override
	public void start() {
	}
	
	public Edition getEdition() {
		return edition;
	}
	
	public List<Category> getCategories() {
		return null;
	}
	
	public SubCup getSubcup() {
		return subcup;
	}

	@SuppressWarnings("unchecked")
	public void useOldEdition(Edition edition) {
		// A null edition clears both old fields and leaves current values untouched. Otherwise the
		// general values are replaced from the old rules first, then each category is set through
		// getSetting. Values equal to the new general value are therefore not stored as overrides.
		this.oldEdition = edition;
		this.oldSubcup = null;
		if (oldEdition != null) {
			this.oldSubcup = edition.getSubCup(subcup.getSport());
			RuleTemplate rt = RuleTemplateImpl.getRules(oldEdition, oldSubcup, getOldCategory());
			for(RuleTemplate.Settings s : RuleTemplate.Settings.getSchedulingSettings()) {
				generalValues.put(s, rt.getRuleSetting(s).get());
			}
			List<Category> categories = getCategories();
			for(Category c : categories) {
				Category oldCategory = getOldCategory(c);
				if (oldCategory != null) {
					rt = RuleTemplateImpl.getRules(oldEdition, oldSubcup, oldCategory);
					for(RuleTemplate.Settings s : RuleTemplate.Settings.getSchedulingSettings()) {
						getSetting(c, s).set(rt.getRuleSetting(s).get());
					}
				}
			}
		}
	}

	public Edition getOldEdition() {
		return oldEdition;
	}

	public SubCup getOldSubcup() {
		return oldSubcup;
	}

	public Category getOldCategory(Category category) {
		List<Category> categories = null;
		if (categories.contains(category)) return category;
		for(Category c : categories) {
			// When the category itself is absent, the first category with the same age and gender
			// is used.
			if (c.getAge() == category.getAge() && c.getGender() == category.getGender()) return c;
		}
		return null;
	}
	
	public Category getOldCategory() {
		return null;
	}

	public Edition.GameTemplates getGameTemplate() {
		return edition.getGameTemplate();
	}
}
