package modules.common.iface;

import common.T;
import common.name.Name;

import java.util.List;

import modules.cup.iface.Edition;
import modules.schedule.iface.Arena;

public interface QrCode extends Entity {

	public Name getName();
	public void setName(String name);
	public String getNameString();

	/**
	 * The code is the pseudo random value encoded in the QR code and returned by
	 * the device. This code is not within the apps control, but is mapped to
	 * an arena (there can be several codes mapping to the same arena, for
	 * backup reasons).
	 *
	 * The code is assumed to be globally unique, but this it not tested for.
	 * @return the code
	 */
	public String getCode();
	public void setCode(String code);

	public Edition getEdition();

	public List<AppAdminRight> getRights();
	public void setRights(List<AppAdminRight> newRights);
	public void setRights(AppAdminRight[] newRights);

	public List<Arena> getArenas();
	public List<Integer> getArenaIds();
	public void setArenas(List<Arena> arenas);

	public String getUrl();

	/**
	 * Rights granted through this code. Each constant's label is wrapped in T.T and returned by
	 * description(). Renaming a constant changes name() but not the label. Reordering constants
	 * changes their ordinal() values.
	 */
	public enum AppAdminRight{
		SuperAdmin (T.T("Administratör")),
		Cup (T.T("Koppla till turnering")),
    /**
		 * To be granted in order to use the Age check feature in the app
		 */
		AgeCheck (T.T("Ålderskontroll")),

		/**
		 * Settings that allow for fast reporting of results
		 */
		Results (T.T("Resultatinmatning")),

		/**
		 * To be granted when someone shall use the Speaker tab
		 */
		Speaker (T.T("Speaker")),

		/**
		 * To be granted when someone shall per an arena use the CheckIn tab
		 */
		CheckIn (T.T("Incheckning")),

		/**
		 * To be granted when someone shall change both initial and backup referee or remove from match
		 */
		RefereeChange (T.T("Domarändringar")),

		/**
		 * Allow a user to read secretariat information when on the secretariat tab in the app
		 */
		InfoDeskReadOnly (T.T("Sekretariat - Bara läsa")),

		/**
		 * Allow a user also to add infoMessages to teams when on the secretariat tab in the app
		 */
		InfoDeskFullAccess (T.T("Sekretariat - Läsa & skriva")),

		/**
		 * Grants access to the skills arena
		 */
		SkillsArena(T.T("Skills Arena (Gothia,Partille)")),
		
		/**
		 * To be granted when someone shall be able to check in referees (via arena qr and/or their user code)
		 * , but who should not be granted results rights
		 */
		RefereeCheckin (T.T("Domarincheckning")),
		/**
		 * This semicolon ends the constant list. It is required because the enum declares a field
		 * and a constructor after the constants.
		 */
		;

		private String human;
		private AppAdminRight(String human) {
			this.human = human;
		}
		public String description(){
			return human;
		}
	}
}
