package common.checklists;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public class Checklist {

	private Edition edition;
	private SubCup subCup;
	private List<ChecklistItem> items = new ArrayList<ChecklistItem>();

	private String name;

	public Checklist(Edition edition, SubCup subCup, String name) {
		this.edition = edition;
		this.subCup = subCup;
		this.name = name;
	}

	public void add(ChecklistItem item) {
		items.add(item);
	}

	public List<ChecklistItem> getItems() {
		return items;
	}

	public Edition getEdition() {
		return edition;
	}

	public SubCup getSubCup() {
		return subCup;
	}

	public String getName() {
		return name;
	}

	public Boolean isApproved(Class<? extends ChecklistItem> cl) {
		return isApproved(cl, items);
	}

	private Boolean isApproved(Class<? extends ChecklistItem> cl, List<ChecklistItem> list) {
		if (list == null)
			return null;
		for (ChecklistItem item : list) {

			// Have we found it?
			if (item.getClass().equals(cl))
				return item.isApproved(this);

			// Have we found it in the sublist?
			List<ChecklistItem> sublist = item.getSublist();
			Boolean subapproved = isApproved(cl, sublist);
			if (subapproved != null)
				return subapproved; // If subapproved is null we keep looking,
									// otherwise we found it in the sublist

		}
		return null; // Nope, didn't find it.
	}

}
