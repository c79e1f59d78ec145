package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

/**
 * En spelare till ett lag.
 */
public interface Player extends Entity
{
	/**
	 * @return laget som spelaren tillhör
	 */
	public Team getTeam();

	/**
	 * @return spelarens namn
	 */
	public Name getName();

	/**
	 * @return spelarens namn
	 */
	public String getNameString();

	public void setName(String name);

	/**
	 * @return spelarens registrerade epostadress
	 */
	public String getEmail();

	public void setEmail(String email);

	/**
	 * The birth date is a String, and this type fixes no format.
	 */
	public String getBirthDate();

	public void setBirthDate(String birthDate);

	/**
	 * @return spelarens tilldelade tröjnummer
	 */
	public Integer getShirtNr();

	/**
	 * Shirt number and height are Integer and may be null, so unboxing needs a null check.
	 */
	public void setShirtNr(Integer shirtNr);

	/**
	 * @return spelarens registrerade längd
	 */
	public Integer getHeight();

	public void setHeight(Integer height);

	public boolean isPublic();

	/**
	 * The setter is named setIsPublic while the getter is isPublic.
	 */
	public void setIsPublic(boolean isPublic);

	public TeamPlayerSubPostWrapper getPostWrapper();
}
