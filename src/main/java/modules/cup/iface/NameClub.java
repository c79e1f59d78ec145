package modules.cup.iface;

import common.name.Name;

import java.util.List;

import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.PhysicalAddress;
import modules.cup.impl.ClubUtils;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.service.ClubImageService;

/**
 * Club or team name held per edition and subcup. The list getters return an empty list, not null,
 * when there is nothing. rebase yields the club for another edition and subcup, so callers should
 * keep the returned object. getClubImageType takes a subcup, so the image type is looked up per
 * subcup, while the shirt type and colours are not.
 */
public interface NameClub extends Entity
{
	/**
	 * @return Editionen som klubben/laget finns i.
	 */
	public Edition getEdition();
	
	/**
	 * @return den subcup som klubben har sitt namn i.
	 */
	public SubCup getSubCup();
	
	/**
	 * @return namnet för klubben/laget.
	 */
	public String getNameString();
	
	/**
	 * @return det normaliserade namnet för klubben/laget.
	 */
	public String getNormalizedName();
	
	/**
	 * @return klubbens namn
	 */
	public Name getName();
	
	/**
	 * @return den nation som klubben/laget är från
	 */
	public Nation getNation();
	
	/**
	 * @return den globala klubb som klubben hör till
	 */
	public ClubUtils.GlobalNameClub getGlobalNameClub();
	
	/**
	 * Flyttar klubben till en annan edition och subcup
	 * @param edition
	 * @param subCup
	 * @return den nya klubben
	 */
	public NameClub rebase(Edition edition, SubCup subCup);
	
	/**
	 * @return en adress om det finns
	 */
	public PhysicalAddress getAddress();

	/**
	 * @return alla registreringar för klubben, tomlist om inga
	 */
	public List<RegistrationClub> getRegistrationClubs();

	/**
	 * @return alla lag tillhörande klubben, tomlist om inga
	 */
	public List<Team> getTeams();

	/**
	 * @param includeHidden om dolda lag skall inkluderas
	 * @return alla lag tillhörande klubben, tomlist om inga
	 */
	public List<Team> getTeams(boolean includeHidden);
	
	/**
	 * @return alla synliga lag tillhörande klubben, tomlist om inga
	 */
	public List<Team> getVisibleTeams();
	
	/**
	 * @return alla lagregistreringar, tomlist om inga
	 */
	public List<TeamSubPostWrapper> getTeamSubPostWrappers();
	
	/**
	 * @param subCup
	 * @return vilken bildtyp som finns på klubben
	 */
	public ClubImageService.ClubImageType getClubImageType(SubCup subCup);
	
	/**
	 * @return vilken tröjtyp klubben har
	 */
	public ClubUtils.ShirtTypes getShirtType();
	
	/**
	 * These three are the same colours that getColors returns, in this order.
	 */
	public Color getColor1();
	public Color getColor2();
	public Color getColor3();
	
	/**
	 * Returnerar lista med de 3 klubbfärgerna i angiven ordning.
	 */
	public List<Color> getColors();
	
	/**
	 * Hämta alla platser klubben registrerar lag för
	 * @return kollektion platser
	 */
	public List<Location> getLocations();
	
	/**
	 * Lägg till en ny plats klubben registrerar lag för
	 * @param location
	 */
	public void addLocation(Location location);
	
	/**
	 * Ta bort en plats klubben registrerar lag för
	 * @param location
	 */
	public void removeLocation(Location location);

	/**
	 * @return om klubben har lag som checkats in
	 */
	public boolean hasCheckedIn();
}
