/*
 * Declares the contract for a category that is tied to an edition, a subcup and a stage, on top of
 * the general Category contract. It covers several groups of data: the team lists, registration
 * limits worked out per club registration form, pricing with VAT settings, and lot and schedule
 * publication tracked per stage. It also links the category to other categories through
 * getCategory, a lot category and registration categories. Stage selection goes through withStage
 * and withInitialStage, and both return a LocalCategory.
 */
package modules.cup.iface;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import modules.cup.impl.LocalCategoryImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.economy.Price;
import modules.regman.wrap.team.TeamSubPostWrapper;

public interface LocalCategory extends Category
{
	public RuleTemplate getRuleTemplate();
	public void setRuleTemplate(RuleTemplate ruleTemplate);
	public Edition getEdition();
	public SubCup getSubCup();
	public Stage getStage();
	/**
	 * The interface does not say whether the returned category is this instance or a different
	 * one, so callers should use the return value.
	 */
	public LocalCategory withStage(Stage stage);
	public LocalCategory withInitialStage();
	public List<Division> getDivisions();
	
	public Category getCategory();
	
	public List<BaseTeam> getUsedTeams();
	public List<BaseTeam> getFreeTeams();
	public List<TeamSubPostWrapper> getReserveTeams();
	public List<Team> getUsedRealTeams();
	
	public boolean available(RegClubForm<?> regClubForm);
	/**
	 * This method and getRegisteredTeamCount take the same allowReserveTeams flag, so a limit
	 * check and the count behind it can be asked with one setting.
	 */
	public boolean isTeamLimitReached(RegClubForm<?> regClubForm, boolean allowReserveTeams);
	public int getRegisteredTeamCount(RegClubForm<?> regClubForm, boolean allowReserveTeams);
	public int getStandbyTeamCount(RegClubForm<?> regClubForm);
	public boolean isFull();
	public int getTeamLimit();

	public double getPrice();
	
	/**
	 * The price is available both as a plain double and as a Price object, and setPrice is
	 * overloaded for each form.
	 */
	public Price getPriceObject();

	public double getNoVatLimit();
	public int getVatPercentage();

	public Match getFinal();
	public void unbind();
	
	public void setPrice(double value);
	public void setNoVatLimit(double noVatLimit);
	public void setVatPercentage(int vatPercentage);
	
	public void setPrice(Price price);
	public void setTeamLimit(int teamLimit);
	public void setFull(boolean full);
	public List<Team> getTeams();
	
	/**
	 * Hämtar det sista födelsedatumet så att inget lag överstiger åldersgränsen
	 */
	public Date getOverageBirthDateLimit();
	
	/**
	 * The publication queries come in pairs, one taking a Stage and one without. The setters take
	 * a collection of stages and the getters return lists.
	 */
	public boolean isSchedulePublished(Stage stage);
	public boolean isLotPublished(Stage stage);
	public boolean isLotPublished();
	public boolean isSchedulePublished();
	public void setSchedulePublished(Collection<Stage> stages);
	public void setLotPublished(Collection<Stage> stages);
	public List<Stage> getSchedulePublishedStages();
	public List<Stage> getLotPublishedStages();
	 
	public boolean isStagePublished(Stage stage);
	public int getYear();
	
	/**
	 * CategoryType is nested in LocalCategoryImpl, so this interface depends on that
	 * implementation class.
	 */
	public LocalCategoryImpl.CategoryType getCategoryType();
	public void setCategoryType(LocalCategoryImpl.CategoryType categoryType);
	
	public LocalCategory getLotCategory();
	/**
	 * The setter accepts any Category, while getLotCategory returns a LocalCategory.
	 */
	public void setLotCategory(Category category);

	public List<LocalCategory> getRegistrationCategories();

	public void setRegistrationSuffix(String regCatSuffix);
	public String getRegistrationSuffix();
}
