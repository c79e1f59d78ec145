/*
 * Builds a new cup registration form for the wizard's current edition and sub-cup, and supplies
 * its settings pages. init constructs the entity, names it, then appends four parts and nine
 * tasks. getWizardPages wraps the same form and returns seven FormSettingsPage instances,
 * ClubInfoPart followed by six tasks. Since form is assigned only in init, init must run before
 * getForm, cancel or getWizardPages. cancel removes the form, whereas finish leaves it unchanged.
 */
package renterio.wizard.newform.forms;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.StandardForm;
import modules.regman.iface.StandardForm.FormParts;
import modules.regman.iface.StandardForm.FormTasks;
import modules.regman.impl.forms.club.StandardFormImpl;

import renterio.regman.manager.SWTFormWrapper;
import renterio.wizard.IWizardPage;
import renterio.wizard.newform.CreateFormWizard;
import renterio.wizard.newform.FormCreator;
import renterio.wizard.newform.settings.FormSettingsPage;

public class StandardFormCreator implements FormCreator<StandardForm> {

	//=========================================
	//		Fields
	//		
	//		
	//=========================================
	
	private StandardForm form;
	private CreateFormWizard wizard;
	
	//=========================================
	//		Construction
	//		
	//		
	//=========================================
	
	public StandardFormCreator(CreateFormWizard wizard) {
		this.wizard = wizard;
	}
	
	//=========================================
	//		Interface FormCreator
	//		
	//		
	//=========================================
	
	public String getName() {
		return T.T("Anmälningsformulär till cup");
	}
	
	public String getFilename() {
		return "images/standardform.png";
	}

	public void init() {
		// construct new standardForm
		form = EntityFactory.construct(StandardFormImpl.class,
				wizard.sh.getEdition(), wizard.sh.getSubCup());

		// The name is set and form.init() is called before any part or task is appended.
		form.setName(T.T("Anmälan"));
		form.init();

		new SWTFormWrapper<StandardForm>(
				form, wizard.sh);
		// create standard formParts and tasks
		List<Enum> list = form.getFormParts();
		// Four parts are appended in order, then the variable is reused to append nine tasks to
		// the list returned by getFormTasks.
		list.add(FormParts.IntroPart);
		list.add(FormParts.ClubInfoPart);
		list.add(FormParts.ShirtColorPart);
		list.add(FormParts.CategoryPart);
		list = form.getFormTasks();
		list.add(FormTasks.PlayerTask);
		list.add(FormTasks.MessageTask);
		list.add(FormTasks.EconomyTask);
		list.add(FormTasks.ArrivalTask);
		list.add(FormTasks.LodgingTask);
		list.add(FormTasks.ShoppingTask);
		list.add(FormTasks.TeamleaderTask);
		list.add(FormTasks.TeamTask);
		list.add(FormTasks.LodgingInfoTask);
	}
	
	@Override
	public void finish() {
	}
	
	@Override
	public void cancel() {
		// Throws NullPointerException when init has not run yet, since form is null until then.
		form.remove();
	}
	
	public StandardForm getForm() {
		return form;
	}

	public List<? extends IWizardPage> getWizardPages() {
		// A fresh wrapper is made on each call and shared by all seven pages. IntroPart,
		// ShirtColorPart, CategoryPart, MessageTask, ShoppingTask and LodgingInfoTask get no page.
		SWTFormWrapper<StandardForm> wrapper = new SWTFormWrapper<StandardForm>(form, wizard.sh);
		List<FormSettingsPage> pages = new ArrayList<FormSettingsPage>();
		pages.add(new FormSettingsPage(wrapper, FormParts.ClubInfoPart));
		pages.add(new FormSettingsPage(wrapper, FormTasks.PlayerTask));
		pages.add(new FormSettingsPage(wrapper, FormTasks.TeamleaderTask));
		pages.add(new FormSettingsPage(wrapper, FormTasks.LodgingTask));
		pages.add(new FormSettingsPage(wrapper, FormTasks.TeamTask));
		pages.add(new FormSettingsPage(wrapper, FormTasks.EconomyTask));
		pages.add(new FormSettingsPage(wrapper, FormTasks.ArrivalTask));
		return pages;
	}
	
}
