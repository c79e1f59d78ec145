/*
 * Describes a kind of team offered in one edition. It carries an edition id and edition, a name
 * set from a string but readable as a Name or a string, a rank, per-category prices, lodging
 * settings and a team cap. Lodging is configured as a primary lodging type, a primary lodging
 * alternative, and a flag for requiring alternatives together with a per-alternative required
 * switch. Registration forms are passed in to count registered teams and to ask whether the type
 * is fully booked.
 */
package modules.regman.iface;

import common.name.Name;

import java.util.Collection;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.lodging.iface.LodgingType;

public interface TeamType extends Entity {

	public int getEditionId();

	public void setEditionId(int editionId);

	public Edition getEdition();

	public String getNameString();

	public Name getName();

	public void setName(String name);

	public LodgingType getPrimaryLodgingType();

	public void setPrimaryLodgingType(LodgingType lodgingType);

	public boolean shouldRequireLodgingAlternatives();

	public void setRequireLodgingAlternatives(boolean requireLodgingAlternatives);

	public List<LodgingAlternative> getRequiredLodgingAlternatives();

	public void setLodgingAlternativeRequired(LodgingAlternative lodgingAlternative, boolean required);

	public Collection<Category> getCategories();

	public void addCategory(Category category);

	public void removeCategory(Category category);

	public void setPrice(Category category, double price);

	public int getRank();

	public void setRank(int rank);

	public LodgingAlternative getPrimaryLodgingAlternative();

	public void setPrimaryLodgingAlternative(LodgingAlternative primaryLodgingAlternative);

	/**
	 * The id getter sits beside the object getter, so callers that only need the key do not have
	 * to fetch the alternative.
	 */
	public int getPrimaryLodgingAlternativeId();

	public boolean shouldAutoBook();

	public void setAutoBook(boolean autoBook);

	public int getMaxTeams();

	public void setMaxTeams(int maxTeams);

	/**
	 * The form is typed with a wildcard, so a RegClubForm of any type argument can be passed; the
	 * boolean picks between two ways of counting.
	 */
	public int getRegisteredTeamCount(RegClubForm<?> form, boolean whereThisIsAlternative);

	public boolean isFullyBooked(RegClubForm<?> form);
}
