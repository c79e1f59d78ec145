package common.checklists;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.TournamentImpl;

/**
 * This item is approvable when the tournament has a set of categories that
 * connected clubs can register their teams in.
 */
public class ConfigureCategoriesChecklistItem extends ChecklistItem {

	private Edition edition;
	private SubCup subCup;

	public ConfigureCategoriesChecklistItem(Edition edition, SubCup subCup) {
		this.edition = edition;
		this.subCup = subCup;
	}

	@Override
	public boolean isApprovable() {
		return TournamentImpl.get(edition, subCup).getRegistrationCategories().size() > 0;
	}

	@Override
	public boolean isAvailable(Checklist checklist) {
		return true;
	}

	@Override
	public String getTitle() {
		return T.T("Kategorier");
	}

	@Override
	public String getTextForAction() {
		return T.T("Lägg in kategorier!");
	}

	@Override
	public String getTextForApproval() {
		return T.T("Du har x kategorier: P13, F13....");
	}

}
