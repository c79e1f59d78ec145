/*
 * Declares the contract for a club's registration record. It covers the club's name and short
 * name, three colours with a shirt type, the underlying Post, an address wrapper, teams, lodgings,
 * and the edition, subcup and tournament the club belongs to. Contact details are read and written
 * as separate name, phone and email pairs. getNameClub links the record to its NameClub form.
 */
package modules.cup.iface;

import common.mail.util.Receiver;
import common.name.Name;

import java.util.List;
import java.util.Set;

import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.impl.ClubUtils;
import modules.lodging.iface.Lodging;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.service.ClubImageService;

/**
 * Shim till klubbregistreringen
 */
public interface RegistrationClub extends Entity
{
	Name getName();
	void setName(String name);
	String getNameString();
	String getShortName();
	void setShortName(String shortName);

	Color getColor1();
	Color getColor2();
	Color getColor3();
	/**
	 * This returns all colours as one list next to the three single getters and setters.
	 */
	List<Color> getColors();
	void setColor1(Color color);
	void setColor2(Color color);
	void setColor3(Color color);
	ClubUtils.ShirtTypes getShirtType();
	void setShirtType(ClubUtils.ShirtTypes shirtType);
	public ClubImageService.ClubImageType getClubImageType();

	Post getPost();
	/**
	 * There are two views of the registration post: the raw Post from getPost and this
	 * RegClubPostWrapper.
	 */
	public RegClubPostWrapper getPostWrapped();
	void setPost(Post post);
	EntityAddressWrapper getAddress();
	List<Team> getTeams();
	/**
	 * The overload adds an includeHidden flag that getTeams without arguments does not have.
	 */
	List<Team> getTeams(boolean includeHidden);
	List<Lodging> getLodgings();
	Edition getEdition();
	SubCup getSubCup();
	public Tournament getTournament();

	/**
	 * Trots att klubben är i ett visst land så kan nationaliteten variera
	 * @param nation
	 */
	void setNation(Nation nation);
	Nation getNation();

	/**
	 * The result is a Set, so equal receivers appear only once.
	 */
	public Set<Receiver> getReceivers();

	//Shims till postregistrerad kontaktperson
	public String getContactName();
	public void setContactName(String name);
	public String getContactPhone();
	public void setContactPhone(String phone);
	public String getContactEmail();
	public void setContactEmail(String email);

	/**
	 * Klubbens namn i standardformatet
	 */
	public NameClub getNameClub();
}
