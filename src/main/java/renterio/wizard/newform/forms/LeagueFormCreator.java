/*
 * Builds a new league registration form for the wizard's current edition and sub-cup, and supplies
 * the settings pages that configure it. init constructs the entity, names it and appends five
 * standard parts and four tasks. getWizardPages then wraps that same form and returns six
 * FormSettingsPage instances, one for each configurable part or task. The form field is shared
 * state, so init must run before getForm, cancel or getWizardPages. cancel deletes the created
 * form, while finish leaves it as built.
 */
package renterio.wizard.newform.forms;

import common.T;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.LeagueForm;
import modules.regman.iface.LeagueForm.FormParts;
import modules.regman.iface.LeagueForm.FormTasks;
import modules.regman.impl.forms.club.LeagueFormImpl;

import renterio.regman.manager.SWTFormWrapper;
import renterio.wizard.IWizardPage;
import renterio.wizard.newform.CreateFormWizard;
import renterio.wizard.newform.FormCreator;
import renterio.wizard.newform.settings.FormSettingsPage;

public class LeagueFormCreator implements FormCreator<LeagueForm> {
	
	/**
	 * Query tied to this class with id 0; its %d placeholder takes a cup id.
	 */
	private static final Query getEditions 
										= new Query(LeagueFormCreator.class, 0,
												"SELECT e.* FROM cm.entityView_editions AS e\n"+
												"	WHERE	e.cupId = %d\n");

	//=========================================
	//		Fields
	//		
	//		
	//=========================================
	
	private LeagueForm form;
	private CreateFormWizard wizard;
	
	//=========================================
	//		Construction
	//		
	//		
	//=========================================
	
	public LeagueFormCreator(CreateFormWizard wizard) {
		this.wizard = wizard;
	}
	
	//=========================================
	//		Interface FormCreator
	//		
	//		
	//=========================================
	
	
	public String getName() {
		return T.T("Anmälningsformulär till seriespel");
	}
	
	public String getFilename() {
		return "images/leagueform.png";
	}

	public void init() {
		// construct new league form
		form = EntityFactory.construct(LeagueFormImpl.class,
				wizard.sh.getEdition(), wizard.sh.getSubCup());

		// The name is set before form.init() is called, and parts and tasks are appended only
		// after both.
		form.setName(T.T("Anmälan"));
		form.init();

		new SWTFormWrapper<LeagueForm>(
				form, wizard.sh);
		// create standard formParts and tasks
		List<Enum> list = form.getFormParts();
		// Parts are appended in this order, starting with IntroPart, to the list returned by
		// getFormParts; the same local variable is then reused for the list returned by
		// getFormTasks.
		list.add(FormParts.IntroPart);
		list.add(FormParts.ContactInfoPart);
		list.add(FormParts.TeamInfoPart);
		list.add(FormParts.RankPart);
		list.add(FormParts.TimePart);
		list = form.getFormTasks();
		list.add(FormTasks.PlayerTask);
		list.add(FormTasks.MessageTask);
		list.add(FormTasks.TimeTask);
		list.add(FormTasks.EconomyTask);
	}
	
	@Override
	public void finish() {
	}
	
	@Override
	public void cancel() {
		// Throws NullPointerException if init has not run, since form is still null then.
		form.remove();
	}
	
	public LeagueForm getForm() {
		return form;
	}

	public List<? extends IWizardPage> getWizardPages() {
		// Each call makes a fresh wrapper that all six pages share; IntroPart, MessageTask and
		// TimeTask get no settings page, and the page order differs from the order in which parts
		// were added.
		SWTFormWrapper<LeagueForm> wrapper = new SWTFormWrapper<LeagueForm>(form, wizard.sh);
		List<FormSettingsPage> pages = new ArrayList<FormSettingsPage>();
		pages.add(new FormSettingsPage(wrapper, FormParts.ContactInfoPart));
		pages.add(new FormSettingsPage(wrapper, FormParts.TimePart));
		pages.add(new FormSettingsPage(wrapper, FormTasks.PlayerTask));
		pages.add(new FormSettingsPage(wrapper, FormParts.RankPart));
		pages.add(new FormSettingsPage(wrapper, FormTasks.EconomyTask));
		pages.add(new FormSettingsPage(wrapper, FormParts.TeamInfoPart));
		return pages;
	}
	
}
