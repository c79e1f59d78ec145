/*
 * Defines a meal choice for an edition, with a display Name and a separate internal name, a rank
 * for ordering, and flags marking it as the standard meal or as stopped. The describe methods
 * return name and description text, either with no argument or for a given Language.
 */
package modules.regman.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Edition;

public interface MealAlternative extends Entity {

    Name getName();

    void setInternalName(String internalName);

    String getInternalName();

    Edition getEdition();

    boolean isStandardMeal();

    void setIsStandardMeal(boolean isStandardMeal);

    boolean isStopped();

    void setIsStopped(boolean isStopped);

    void setRank(int rank);

    int getRank();

    String describeName();

    String describeName(Language language);

    String describeDescription();

    String describeDescription(Language language);

}
