/*
 * Orders categories by gender, then by age ascending, then by the "name" part of their names.
 */
package modules.cup.impl;

import java.util.Comparator;

import modules.cup.iface.Category;

public class CategoryComparator implements Comparator<Category> {

	@Override
	public int compare(Category adam, Category eve) {
		int genderDiff = adam.getGender().compareTo(eve.getGender());
		if (genderDiff == 0) {
			int ageDiff = adam.getAge() - eve.getAge();
			if (ageDiff == 0) {
				return adam.getName().get("name").compareTo(eve.getName().get("name"));
			} else {
				return ageDiff;
			}
		} else {
			return genderDiff;
		}
	}

}
