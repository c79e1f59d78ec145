/*
 * Builds checklists from domain objects, and from main prints each item's approval state for one
 * registration form against a developer database.
 */
package common.checklists;

import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.Logga;

import db.Database;

import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.FormImpl;

/**
 * This class will help you make and fill Checklists with items.
 */
public class Checklists {

	/**
	 * The checklist takes the form's edition and sub cup and the name "RegClubForm", which
	 * together with each item's class simple name select the approval row that item reads.
	 */
	public static Checklist makeRegistrationFormChecklist(RegClubForm<?> form) {
		Checklist checklist = new Checklist(form.getEdition(), form.getSubCup(), "RegClubForm");
		checklist.add(new ConfigureCategoriesChecklistItem(form.getEdition(), form.getSubCup()));
		return checklist;
	}

	/**
	 * Logging, the developer context and the database are set up before the form is loaded,
	 * because loading the form and reading approval rows both go through them.
	 */
	public static void main(String[] args) {
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Context.setContext(new DeveloperWebContext());
		Database.open();

		int formId = 1866629;
		RegClubForm<?> form = (RegClubForm<?>) FormImpl.SQL.getEntity(formId);
		Checklist checklist = makeRegistrationFormChecklist(form);

		for (ChecklistItem item : checklist.getItems()) {
			System.out.println(item.getTitle() + ": " + (item.isApprovable() ? "approvable" : "not approvable") + " -- " + (item.isApproved(checklist) ? "approved" : "not approved"));
			// getApprovedByUser looks the user up by the stored approver id, which
			// getApprovedByUserId returns as 0 when no approval row exists.
			System.out.println(item.getApprovedByUser(checklist).getEmail());
			System.out.println(item.getApprovedTime(checklist));
		}

	}

}
