/*
 * Collects the rule-setting values used when results entry begins for one sub-cup edition, and
 * writes them into each category's rule template when the wizard finishes. General values start
 * from the sport's rule settings. Per-category maps keep only the values that differ from the
 * general ones. Chapters and pages read and edit these values through cached Setting objects, so
 * the general value and a category's own value are resolved in one place.
 */
package renterio.wizard.beginresults;

import common.T;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Setting;
import modules.common.impl.AbstractSettingImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.GameTemplates;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.RuleTemplate.Settings;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.RuleTemplateImpl;

import renterio.SelectionHandler;
import renterio.util.GUI;
import renterio.wizard.FinishChapter;
import renterio.wizard.Wizard;
import renterio.wizard.beginresults.categories.CategoryChapter;
import renterio.wizard.beginresults.settings.SettingsChapter;

public class BeginResultsWizard extends Wizard {
	private Edition edition;
	private SubCup subcup;
	private Edition oldEdition;
	private SubCup oldSubcup;
	public SelectionHandler sh;
	/**
	 * Cache of Setting objects per category and key, filled lazily by getSetting, so repeated
	 * calls hand out the same object.
	 */
	private Map<Category,Map<Settings,Setting>> settings=new HashMap<Category,Map<Settings,Setting>>();
	private Map<Settings,Setting> generalSettings=new HashMap<Settings,Setting>();
	/**
	 * Holds only per-category overrides; a key missing from a category's map means that category
	 * follows generalValues.
	 */
	private Map<Category,Map<Settings,String>> values=new HashMap<Category,Map<Settings,String>>();
	private Map<Settings,String> generalValues;
	
	public BeginResultsWizard(SelectionHandler sh,Edition edition,SubCup subcup){
		this.edition=edition;
		this.subcup=subcup;
		this.sh=sh;
		// Must run after subcup is assigned, because defaultValues reads the sub-cup's sport.
		generalValues=defaultValues();
		setChapters(new SettingsChapter(this),new CategoryChapter(this),new FinishChapter(this,GUI.getSystemTriade()[1]));
		// The chapters are refreshed only after setChapters, so that getChapter can find them.
		getChapter(SettingsChapter.class).refresh();
		getChapter(CategoryChapter.class).refresh();
	}

	/**
	 * Builds a fresh map with one entry per Settings constant, each taken from the sport's current
	 * rule setting.
	 */
	public Map<Settings,String> defaultValues() {
		Map<Settings,String> values=new HashMap<Settings,String>();
		Sport sport=subcup.getSport();
		for(Settings s : Settings.values()){
			values.put(s,sport.getRuleSetting(s).get());
		}
		return values;
	}

	/**
	 * The returned Setting reads the category's override and falls back to the general value.
	 * Writing a value equal to the general one removes the override instead of storing it. For
	 * example, with general "3", setting "3" removes the key, so a later general change to "5" is
	 * seen by the category, while setting "4" is stored as an override.
	 */
	public Setting getSetting(final Category category,final Settings key){
		if(!settings.containsKey(category)){
			settings.put(category,new HashMap<Settings,Setting>());
		}
		Map<Settings,Setting> map=settings.get(category);
		if(!map.containsKey(key)){
			map.put(key,new AbstractSettingImpl() {				
				@Override
				protected String doGet() {
					Map<Settings,String> values=getValues(category);
					if(!values.containsKey(key)){
						return generalValues.get(key);
					}
					return values.get(key);
				}				
				@Override
				protected void doSet(String value) {
					if(value.equals(generalValues.get(key))){
						getValues(category).remove(key);
					}else{
						getValues(category).put(key,value);
					}
				}
			});
		}
		return map.get(key);
	}

	/**
	 * The general Setting is cached before the override check, so the same object comes back once
	 * no category overrides the key any more.
	 */
	public Setting getGeneralSetting(final Settings key){
		if(!generalSettings.containsKey(key)){
			generalSettings.put(key,new AbstractSettingImpl() {				
				@Override
				protected String doGet() {
					return generalValues.get(key);
				}				
				@Override
				protected void doSet(String value) {
					generalValues.put(key,value);
				}
			});
		}
		// No common setting while some category has its own value for the key.
		if(hasCategorySettings(key)){
			return null;
		}
		return generalSettings.get(key);
	}

	/**
	 * Scans every category's override map and stops at the first one that contains the key.
	 */
	private boolean hasCategorySettings(Settings key) {
		for(Category category : values.keySet()){
			if(values.get(category).containsKey(key)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates an empty override map on first use, so the Setting callbacks can put and remove
	 * entries without null checks.
	 */
	private Map<Settings,String> getValues(Category category){
		if(!values.containsKey(category)){
			values.put(category,new HashMap<Settings,String>());
		}
		return values.get(category);
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean finish() {
		// For each category and each results setting, copies the resolved value (override or
		// general) into the category's local rule template; a null value is written as an empty
		// string.
		for(Category category : getCategories()){
			RuleTemplate rules=category.getLocal(subcup,edition,null).getRuleTemplate();
			for(Settings s : Settings.getResultsSettings()){
				String value=getSetting(category,s).get();
				value=value!=null ? value : "";
				System.out.println("Setting "+s+" = '"+value+"' on "+category.getName().get("name"));
				rules.getRuleSetting(s).set(value);
			}
		}
		return true;
	}

	@Override
	public String getLabel() {
		return T.T("Börja mata in resultat");
	}

	@Override
	public void start() {
	}

	public Edition getEdition() {
		return edition;
	}

	public List<Category> getCategories() {
		// TODO Leta fram aktuella klasser.
		return null;
	}

	public SubCup getSubcup() {
		return subcup;
	}

	/**
	 * Passing null clears the old edition and sub-cup and leaves the current values unchanged.
	 */
	public void useOldEdition(Edition edition){
		oldEdition=edition;
		oldSubcup=null;
		if(oldEdition!=null){
			oldSubcup=edition.getSubCup(subcup.getSport());
			RuleTemplate rt=RuleTemplateImpl.getRules(oldEdition,oldSubcup,getOldCategory());
			for(Settings s : Settings.getResultsSettings()){
				// General values are copied before category values, so the getSetting writes below
				// compare against the old edition's general values and store only real
				// differences.
				generalValues.put(s,rt.getRuleSetting(s).get());
			}
			List<Category> categories=getCategories();
			for(Category c : categories){
				Category oldCategory=getOldCategory(c);
				if(oldCategory!=null){
					rt=RuleTemplateImpl.getRules(oldEdition,oldSubcup,oldCategory);
					for(Settings s : Settings.getResultsSettings()){
						getSetting(c,s).set(rt.getRuleSetting(s).get());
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

	public Category getOldCategory(Category category){
		List<Category> categories=null;
		if(categories.contains(category)){
			return category;
		}
		// Without an exact match, the first category with the same age and gender is taken as the
		// counterpart.
		for(Category c : categories){
			if(c.getAge()==category.getAge() && c.getGender()==category.getGender()){
				return c;
			}
		}
		return null;
	}

	public Category getOldCategory() {
		return null;
	}

	public GameTemplates getGameTemplate() {
		return edition.getGameTemplate();
	}
}
