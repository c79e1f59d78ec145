/*
 * Orders teams by the gender of their local category, then by that category's age, then by suffix.
 */
package modules.cup.impl;

import java.util.Comparator;

import modules.cup.iface.Category;
import modules.cup.iface.Team;

public class TeamComparator implements Comparator<Team> {
@Override public int compare(Team adam, Team eve) {
	Category ronny = adam.getLocalCategory();
	Category ragge =  eve.getLocalCategory();
	// Genders are compared with == first and ordered with compareTo only when they differ; age and
	// suffix differences come from subtraction, e.g. ages 12 and 14 give -2.
	if (ronny.getGender() == ragge.getGender())
		     if (ronny.getAge() == ragge.getAge())      return adam.suffix() - eve.suffix();
		else                                            return ronny.getAge() - ragge.getAge();
	else                                               return adam.getLocalCategory().getGender().compareTo(eve.getLocalCategory().getGender());
	}
}
