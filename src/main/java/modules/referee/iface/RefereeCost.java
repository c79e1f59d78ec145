/*
 * Describes a referee payment rule for an edition and sub-cup: a stored rate, a Modes value and a
 * referee position, with lists of categories, stages, lodging alternatives and licences attached.
 * Each list is edited one item at a time through its add and remove methods.
 */
package modules.referee.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Category;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.referee.impl.RefereeCostMoneyImpl;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.economy.Receipt;

public interface RefereeCost extends Entity {
	
	
	/**
	 * Each mode carries a label from common.T.T, read through description(); none is a real choice
	 * with its own label.
	 */
	public enum Modes {
		finale(common.T.T("Slutspelsfinaler")),
		elite(common.T.T("Matcher i elitgrupper")),
		base(common.T.T("Grundlön")),
		none(common.T.T("Alla matcher"));
		
		private final String desc;
		Modes(String desc) {
			this.desc = desc;
		}
		public String description() {
			return desc;
		}
	}
	
	public Edition getEdition();
	
	public SubCup getSubCup();
	
	public double getCost();
	
	public void setCost(double cost);
	
	public Modes getMode();
	
	public void setMode(Modes mode);
	
	public List<Category> getCategories();
	
	public void addCategory(Category category);
	public void removeCategory(Category category);
	
	public List<Stage> getStages();
	
	public void addStage(Stage stage);
	public void removeStage(Stage stage);
	
	public List<LodgingAlternative> getLodgingAlternatives();
	
	public void addLodgingAlternative(LodgingAlternative alternative);
	public void removeLodgingAlternative(LodgingAlternative alternative);
	
	/**
	 * Get the licenses this cost applies to
	 * @return
	 */
	public List<License> getLicenses();
	
	public void addLicense(License license);
	public void removeLicense(License license);
	
	public Referee.RefereePositions getRefereePosition();
	
	public void setRefereePosition(Referee.RefereePositions refereePosition);
	
	/**
	 * Shares its name with getCost() but differs: that one returns the stored rate as a double,
	 * this one a RefereeCostMoneyImpl worked out for a given receipt, referee and match.
	 */
	public RefereeCostMoneyImpl getCost(Receipt receipt, Referee referee, Match match);
	
	public Name getName();
	
}
