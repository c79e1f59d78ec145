/*
 * Holds review settings for an edition: lists of categories and referee positions, the
 * RefereeReviewScale used, a list of ranked titles and a flag for registering yellow and red
 * cards; RefereeReview reaches these through getReviewSettings.
 */
package modules.referee.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;

public interface RefereeReviewSettings extends Entity {
		
	public List<Category> getCategories();
	public void setCategories(List<Category> categories);
	
	public List<Referee.RefereePositions> getPositions();
	public void setPositions(List<Referee.RefereePositions> positions);
		
	public RefereeReview.RefereeReviewScale getPointScale();
	
	public List<RefereeReview.RefereeReviewTitle> getTitles();
	public void setTitles(List<RefereeReview.RefereeReviewTitle> titles);
	
	public void setPointScale(RefereeReview.RefereeReviewScale scale);
	public void setRegisterCards(boolean register);
	public boolean shouldRegisterCards();
	public void setName(String name);
	public String getNameString();
	
	public Edition getEdition();
	
}
