/*
 * Sets up the draw for an edition and sub-cup, holding every choice in memory until finish writes
 * it to the edition. The constructor picks the chapters, depending on whether the edition already
 * has an initial stage. Rule values live in generalValues plus per-category override maps. The
 * Setting wrappers from getSetting read a category's override and fall back to the general value.
 * finish realizes stages first, then transitions, because transitions need the ids of the realized
 * stages.
 */
package renterio.wizard.beginlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Sport;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Tournament;
import modules.cup.impl.RuleTemplateImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;

import org.eclipse.swt.graphics.Image;

import renterio.SelectionHandler;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.beginlot.categories.CategoryChapter;
import renterio.wizard.beginlot.gametemplate.GameTemplateChapter;
import renterio.wizard.beginlot.settings.SettingsChapter;
import renterio.wizard.beginlot.template.Conference2PlayoffTemplate;
import renterio.wizard.beginlot.template.ConferencePlayoff2Template;
import renterio.wizard.beginlot.template.ConferencePlayoff3Template;
import renterio.wizard.beginlot.template.ConferencePlayoffTemplate;
import renterio.wizard.beginlot.template.ConferenceTemplate;
import renterio.wizard.beginlot.template.GameTemplateHandler;
import renterio.wizard.beginlot.template.LeagueCupTemplate;
import renterio.wizard.beginlot.template.LeagueTemplate;
import renterio.wizard.beginlot.template.PlayoffTemplate;
import renterio.wizard.beginlot.time.TimeAlternativeChapter;
import renterio.wizard.beginlot.time.TimeArenaPage;
import renterio.wizard.beginlot.time.TimeTabuPage;

public class BeginLotWizard extends Wizard {
	private Edition.GameTemplates gameTemplate;
	
	private Edition edition;
	private SubCup subcup;
	
	// reuse settings
	private Edition oldEdition;
	private SubCup oldSubcup;
	
	// temporary, not realized stages that will be realized when finish is called
	private List<StageTemplate> stages = new ArrayList<StageTemplate>();
	
	// temporary, not realized transitions, realized when finish is called
	private List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
	
	/**
	 * Cached Setting wrappers per category, created lazily by getSetting; they hold no values
	 * themselves, all reads and writes go through values and generalValues.
	 */
	private Map<Category, Map<RuleTemplate.Settings, Setting>> settings
		= new HashMap<Category, Map<RuleTemplate.Settings, Setting>>();
	
	private Map<RuleTemplate.Settings, Setting> generalSettings = new HashMap<RuleTemplate.Settings, Setting>();
	
	/**
	 * Per-category overrides: a key is present only while that category's value differs from
	 * generalValues.
	 */
	private Map<Category, Map<RuleTemplate.Settings, String>> values
		= new HashMap<Category, Map<RuleTemplate.Settings, String>>();
	/**
	 * Assigned only by the three-argument constructor and filled with the sport's defaults.
	 */
	private Map<RuleTemplate.Settings, String> generalValues;
	
	/**
	 * When true, finish rebuilds the stages even though the edition already has an initial stage,
	 * and removes the old ones.
	 */
	private boolean reset;
	
	public SelectionHandler sh;
	
	/**
	 * Offers only the game template choice and the finish chapter; generalValues is not assigned
	 * here.
	 */
	public BeginLotWizard(SelectionHandler sh, Edition edition, SubCup subcup, boolean reset) {
		this.edition = edition;
		this.subcup = subcup;
		this.sh = sh;
		
		this.reset = reset;
		
		setChapters(new GameTemplateChapter(this, reset),
			new FinishChapter(this, GUI.getSystemTriade()[1])
		);
	}
	
	public BeginLotWizard(SelectionHandler sh, Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
		this.sh = sh;
		
		reset = false;
		
		generalValues = defaultValues();

		// No initial stage means no draw exists yet, so the template must be chosen too.
		if (edition.getInitialStage() == null) {
			setChapters(
				new GameTemplateChapter(this),
				new SettingsChapter(this),
				new CategoryChapter(this),
				new TimeAlternativeChapter(this),
				new FinishChapter(this, GUI.getSystemTriade()[1])
			);
		} else {
			// The template is fixed by the edition; league templates keep the category and time
			// chapters. setGameTemplate must run after setChapters because it looks up
			// TimeAlternativeChapter, and the refreshes follow so the chapters reflect the
			// template.
			if (edition.getGameTemplate().contains(Stage.StageType.league)) {
				setChapters(
					new SettingsChapter(this),
					new CategoryChapter(this),
					new TimeAlternativeChapter(this),
					new FinishChapter(this, GUI.getSystemTriade()[1])
				);
				setGameTemplate(edition.getGameTemplate());
				getChapter(SettingsChapter.class).refresh();
				getChapter(CategoryChapter.class).refresh();
			} else {
				// Without a TimeAlternativeChapter, setGameTemplate takes its null-checked branch.
				setChapters(
					new SettingsChapter(this),
					new FinishChapter(this, GUI.getSystemTriade()[1])
				);
				setGameTemplate(edition.getGameTemplate());
				getChapter(SettingsChapter.class).refresh();
			}
		}

	}
	
	/**
	 * One entry per Settings constant, read from the sub-cup's sport.
	 */
	public Map<RuleTemplate.Settings, String> defaultValues() {
		Map<RuleTemplate.Settings, String> values = new HashMap<RuleTemplate.Settings, String>();
		
		Sport sport = subcup.getSport();
		for (final RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
			values.put(s, sport.getRuleSetting(s).get());
		}
		
		return values;
	}
	
	/**
	 * Example: with general value "3", setting "5" stores an override for the category; setting
	 * "3" again removes it, so get falls back to the general value and hasCategorySettings stops
	 * reporting the key.
	 */
	public Setting getSetting(final Category category, final RuleTemplate.Settings key) {
		if (!settings.containsKey(category)) {
			settings.put(category, new HashMap<RuleTemplate.Settings, Setting>());
		}
		Map<RuleTemplate.Settings, Setting> map = settings.get(category);
		if (!map.containsKey(key)) {
			map.put(key, new AbstractSettingImpl() {
				@Override
				protected String doGet() {
					Map<RuleTemplate.Settings, String> values = getValues(category);
					if (!values.containsKey(key)) return generalValues.get(key);
					return values.get(key);
				}
				
				@Override
				protected void doSet(String value) {
					if (value.equals(generalValues.get(key))) getValues(category).remove(key);
					else getValues(category).put(key, value);
				}
			});
		}
		return map.get(key);
	}
	
	/**
	 * The wrapper is cached even when null is returned, which happens while any category overrides
	 * the key.
	 */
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
		
		if (hasCategorySettings(key)) return null;
		return generalSettings.get(key);
	}
	
	/**
	 * True if any category's override map contains the key.
	 */
	private boolean hasCategorySettings(RuleTemplate.Settings key) {
		for (Category category : values.keySet()) {
			if (values.get(category).containsKey(key)) {
				return true;
			}
		}
		return false;
	}
	
	private Map<RuleTemplate.Settings, String> getValues(Category category) {
		if (!values.containsKey(category)) {
			values.put(category, new HashMap<RuleTemplate.Settings, String>());
		}
		return values.get(category);
	}
	
	public void cancel() {
		
	}
	
	public boolean finish() {
		// Read before setInitialStage below changes it, so it still tells whether this edition had
		// no draw.
		boolean newGameTemplate = edition.getInitialStage() == null;
		if (newGameTemplate || reset) {
			Set<Stage> oldStages = new HashSet<Stage>();
			if (reset) {
				// Captured before the new stages are realized, so they can be removed afterwards.
				oldStages = edition.getStages();
			}
			// realize all stages
			for (StageTemplate template : stages) template.realize(edition.getCup());
			
			edition.setGameTemplate(gameTemplate);
			
			// The first stage template becomes the entry stage; stages must not be empty here or
			// get(0) throws IndexOutOfBoundsException.
			edition.setInitialStage(stages.get(0).realization);
			
			if (reset) {
				for (Stage stage : oldStages) {
					stage.remove();
				}
			}
			// Teams registered before, or left without a stage by the removed stages, start in the
			// initial stage, as a team registered later does.
			for (SubCup sc : edition.getSubCups())
				for (Team team : TeamImpl.byEdition(edition, sc))
					if (team.getStage() == null) team.setStage(edition.getInitialStage());
		}
		
		// Marks the edition as original for this sub-cup only when settings are not reused from an
		// earlier edition.
		if (oldEdition == null) edition.setOriginal(subcup, true);

		// realize all transitions, now that all stages exist
		if (newGameTemplate || reset) {
			// Must follow stage realization, since TransitionTemplate.realize reads each stage's
			// realization id.
			for (TransitionTemplate template : transitions) template.realize();
		}
		
		// bind rules to categories
		if (oldEdition != null || (generalSettings != null && !generalSettings.isEmpty())) {
			for (Category category : getCategories()) {
				RuleTemplate rules = category.getLocal(subcup, edition).getRuleTemplate();

				// A category without its own rule template gets a new one with default values
				// before being overwritten.
				if (rules == null) {
					rules = EntityFactory.construct(RuleTemplateImpl.class, edition.getCup());
					RuleTemplateImpl.setDefaults(rules);
				}
				
				for (RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
					String value = getSetting(category, s).get();
					// A null value is stored as an empty string.
					value = value != null ? value : "";
					System.out.println("Setting " + s + " = '" + value + "' on " + category.getName().get("name"));
					rules.getRuleSetting(s).set(value);
				}
				category.bind(edition, subcup, rules);
			}
		}
		return true;
	}
	
	public String getLabel() {return common.T.T("B\u00f6rja lotta");}
	public void start() {}
	
	public Edition.GameTemplates getGameTemplate() {return gameTemplate;}
	
	/**
	 * League templates append the arena and tabu time pages; others tear the time pages out if
	 * that chapter exists.
	 */
	public void setGameTemplate(Edition.GameTemplates gameTemplate) {
		this.gameTemplate = gameTemplate;
		
			if (this.gameTemplate.contains(Stage.StageType.league)) {
				TimeAlternativeChapter chapter = getChapter(TimeAlternativeChapter.class);
				chapter.appendPages(new TimeArenaPage(this));
				chapter.appendPages(new TimeTabuPage(this));
			} else {
				TimeAlternativeChapter chapter = getChapter(TimeAlternativeChapter.class);
				if (chapter!=null) chapter.tearPages();	
			}
	}
	
	public GameTemplateHandler getGameTemplateHandler() {
		return getGameTemplateHandler(gameTemplate);
	}
	
	/**
	 * Returns null for a null template or one not listed in the switch.
	 */
	public GameTemplateHandler getGameTemplateHandler(Edition.GameTemplates gameTemplate) {
		if (gameTemplate == null) return null;
		switch (gameTemplate) {
			case conference: return new ConferenceTemplate(this);
			case conference2Playoff: return new Conference2PlayoffTemplate(this);
			case conferencePlayoff: return new ConferencePlayoffTemplate(this);
			case conferencePlayoff2: return new ConferencePlayoff2Template(this);
			case conferencePlayoff3: return new ConferencePlayoff3Template(this);
			case league: return new LeagueTemplate(this);
			case leagueCup: return new LeagueCupTemplate(this);
			case playoff: return new PlayoffTemplate(this);
		}
		return null;
	}
	
	public Edition getEdition() {return edition;}
	
	public List<LocalCategory> getCategories() {
		Tournament t = TournamentImpl.get(edition, subcup);
		return t.getAllCategories();
	}
	
	/**
	 * Conference and league share the group image; any other type keeps the empty name.
	 */
	public Image getStageTypeImage(Stage.StageType stageType) {
		String name = "";
		switch (stageType) {
			case conference:
			case league:
				name = "images/group.png";
				break;
			case playoff:
				name = "images/playoff.png";
				break;
			
		}
		
		return GUI.loadImage(name, true);
	}
	
	public SubCup getSubcup() {return subcup;}
	
	/**
	 * General values come from the old tournament's first category. Per-category values are
	 * written through getSetting, so values equal to the general ones do not become overrides.
	 * Passing null clears oldEdition and oldSubcup but leaves the values already copied.
	 */
	public void useOldEdition(Edition edition) {
		oldEdition = edition;
		oldSubcup = null;
		if (oldEdition != null) {
			// The old sub-cup is matched by the current sub-cup's sport.
			oldSubcup = edition.getSubCup(subcup.getSport());
			
			// general values
			RuleTemplate rt = RuleTemplateImpl.getRules(oldEdition, oldSubcup, getOldCategory());
			for (RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
				generalValues.put(s, rt.getRuleSetting(s).get());
			}
			
			// category dependent values
			List<LocalCategory> categories = getCategories();
			for (Category c : categories) {
				Category oldCategory = getOldCategory(c);
				if (oldCategory != null) {
					rt = RuleTemplateImpl.getRules(oldEdition, oldSubcup, oldCategory);
					for (RuleTemplate.Settings s : RuleTemplate.Settings.values()) {
						getSetting(c, s).set(rt.getRuleSetting(s).get());
					}
				}
			}
		}
	}
	
	public Edition getOldEdition() {return oldEdition;}
	
	public SubCup getOldSubcup() {return oldSubcup;}
	
	/**
	 * Returns the same category if the old tournament has it, else the first with equal age and
	 * gender, else null.
	 */
	public Category getOldCategory(Category category) {
		Tournament t = TournamentImpl.get(oldEdition, oldSubcup);
		List<LocalCategory> categories = t.getAllCategories();
		if (categories.contains(category)) return category;
		for (Category c : categories) {
			if (c.getAge() == category.getAge() && c.getGender() == category.getGender()) return c;
		}
		return null;
	}
	
	/**
	 * The first category of the old tournament stands for its general rules.
	 */
	public Category getOldCategory() {
		Tournament t = TournamentImpl.get(oldEdition, oldSubcup);
		return t.getAllCategories().get(0);
	}
	
	
	
	public void setStages(List<StageTemplate> stages) { this.stages = stages; }
	
	public void setTransitions(List<TransitionTemplate> transitions) { this.transitions = transitions; }
	
	/**
	 * Assigns a new list instead of clearing, so a list handed in through setTransitions is left
	 * as it was.
	 */
	public void removeTranitions() { transitions = new ArrayList<TransitionTemplate>(); }
	
	/**
	 * Replaces any earlier stage list with a single-stage one.
	 */
	public void setStage(StageTemplate stage) {
		stages = new ArrayList<StageTemplate>();
		stages.add(stage);
		
	}
}
