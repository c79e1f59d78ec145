/*
 * Declares a referee licence for one edition and sub-cup, carrying a rank, the referee positions
 * it covers and the categories it allows; Referee and RefereeCost both hold lists of these
 * licences.
 */
package modules.referee.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public interface License extends Entity {
	
	public void setName(String name);
	public Name getName();
	public String getNameString();
	
	public Edition getEdition();
	
	public SubCup getSubCup();
	
	public int getRank();
	public void setRank(int rank);
	
	public List<Referee.RefereePositions> getPositions();
	public void setRefereePositions(List<Referee.RefereePositions> positions);
	
	public List<Category> getAllowedCategories();
	public void setAllowedCategories(List<Category> allowedCategories);
	public boolean isAllowedCategory(Category category);
	
}
