/*
 * Builds a new local referee registration form for the wizard's current edition and sub-cup, and
 * supplies its settings pages. init constructs the entity, logs its id, names it, and appends five
 * parts and four tasks. getWizardPages wraps that form and returns four FormSettingsPage
 * instances, all of them for parts. Because form is set only in init, init must run before
 * getForm, cancel or getWizardPages. cancel deletes the form; finish keeps it.
 */
package renterio.wizard.newform.forms;

import common.T;
import common.log.Logga;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.LocalRefereeForm.RefereeFormParts;
import modules.regman.iface.LocalRefereeForm.RefereeFormTasks;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import renterio.regman.manager.SWTFormWrapper;
import renterio.wizard.IWizardPage;
import renterio.wizard.newform.CreateFormWizard;
import renterio.wizard.newform.FormCreator;
import renterio.wizard.newform.settings.FormSettingsPage;

public class RefereeFormCreator implements FormCreator<LocalRefereeForm> {

	//=========================================
	//		Fields
	//		
	//		
	//=========================================
	
	private LocalRefereeForm form;
	private CreateFormWizard wizard;
	
	//=========================================
	//		Construction
	//		
	//		
	//=========================================
	
	public RefereeFormCreator(CreateFormWizard wizard) {
		this.wizard = wizard;
	}
	
	//=========================================
	//		Interface FormCreator
	//		
	//		
	//=========================================
	
	public String getName() {
		return T.T("Domaranmälan");
	}
	
	public String getFilename() {
		return "images/standardform.png";
	}

	public void init() {
		// construct new referee form
		form = EntityFactory.construct(LocalRefereeFormImpl.class,
				wizard.sh.getEdition(), wizard.sh.getSubCup());
		// Logs the id that EntityFactory.construct gave the new entity, before any name is set.
		Logga.Debug("RefereeForm", "Created. Id = "+form.getId());

		form.setName(T.T("Domaranmälan"));
		form.init();

		new SWTFormWrapper<LocalRefereeForm>(
				form, wizard.sh);
		// create standard formParts and tasks
		List<Enum> list = form.getFormParts();
		// Parts are appended in this order to the list returned by getFormParts; the variable is
		// then reused for the task list, which receives four tasks with MessageTask last.
		list.add(RefereeFormParts.IntroPart);
		list.add(RefereeFormParts.RefereeContactInfoPart);
		list.add(RefereeFormParts.RefereePartnerPart);
		list.add(RefereeFormParts.RefereeMiscPart);
		list.add(RefereeFormParts.RefereeTimePart);
		list = form.getFormTasks();
		list.add(RefereeFormTasks.RefereeMiscTask);
		list.add(RefereeFormTasks.RefereePartnerTask);
		list.add(RefereeFormTasks.RefereeTimeTask);
		list.add(RefereeFormTasks.MessageTask);
	}
	
	@Override
	public void finish() {
	}
	
	@Override
	public void cancel() {
		// Requires init to have run, or form is null and this throws NullPointerException.
		form.remove();
	}
	
	public LocalRefereeForm getForm() {
		return form;
	}

	public List<? extends IWizardPage> getWizardPages() {
		// A new wrapper is made on every call and shared by the four pages. Only the four referee
		// parts after IntroPart get a page, in the same order they were added; none of the tasks
		// has one.
		SWTFormWrapper<LocalRefereeForm> wrapper = new SWTFormWrapper<LocalRefereeForm>(form, wizard.sh);
		List<FormSettingsPage> pages = new ArrayList<FormSettingsPage>();
		pages.add(new FormSettingsPage(wrapper, RefereeFormParts.RefereeContactInfoPart));
		pages.add(new FormSettingsPage(wrapper, RefereeFormParts.RefereePartnerPart));
		pages.add(new FormSettingsPage(wrapper, RefereeFormParts.RefereeMiscPart));
		pages.add(new FormSettingsPage(wrapper, RefereeFormParts.RefereeTimePart));
		return pages;
	}
	
}
