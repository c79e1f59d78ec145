/*
 * API message describing one tournament: play days, registration and publication flags, sport,
 * contact details and address. The nested ApiSport enum groups one or more sport names under each
 * API sport and resolves those names to sport entity ids.
 */
package modules.web.api.model;

import java.util.List;

import modules.cup.impl.SportImpl;
import modules.web.api.ApiMessageType;
import modules.web.api.ApiTypes;

import org.apache.commons.lang.ArrayUtils;

@ApiMessageType(ApiTypes.tournament)
public class ApiTournament extends ApiModel {
	private static final long serialVersionUID = -3806808551344108542L;

	public enum ApiSport {
		/**
		 * Each constant pairs a number with the sport names it covers; football alone groups four
		 * names, and rugby, badminton, beachhandball and bandy share one number, so that number
		 * does not single out a constant.
		 */
		floorball(304420, "Innebandy"), volleyball(283019, "Volleyboll"), basketball(
				283023, "Basket"), football(283021, "Fotboll7", "Innefotboll",
				"Utefotboll", "Futsal"), handball(283020, "Handboll"), rugby(
				304423, "Rugby"), badminton(304423, "Badminton"), beachhandball(
				304423, "Beachhandboll"), bandy(304423, "Bandy"), unknown(316801,
				"Unknown");

		private String[] names;
		private int copperId;

		private ApiSport(int copperId, String... names) {
			this.names = names;
			this.copperId = copperId;
		}

		/**
		 * Exact, case-sensitive membership test of the given name against this constant's names,
		 * so "innebandy" does not match floorball.
		 */
		public boolean matches(String name) {
			return ArrayUtils.contains(names, name);
		}

		public String[] getNames() {
			return names;
		}

		/**
		 * Resolves each name through SportImpl.byAlphaName in array order, so football yields four
		 * ids and every other constant yields one.
		 */
		public Integer[] getSportIds() {
			Integer[] ids = new Integer[names.length];
			for (int i = 0; i < names.length; i++)
				ids[i] = SportImpl.byAlphaName(names[i]).getId();
			return ids;
		}

		public int getCopperId() {
			return copperId;
		}
	}

	public ApiTournament(int id, String name, List<Long> play_days,
			boolean registration_open, ApiSport sport, String email,
			String website, ApiAddress address, boolean lotPublished,
			boolean schedulePublished) {
		this.id = id;
		this.name = name;
		this.play_days = play_days;
		this.registration_open = registration_open;
		this.sport = sport;
		this.email = email;
		this.website = website;
		this.address = address;
		this.lotPublished = lotPublished;
		this.schedulePublished = schedulePublished;
	}

	public final int id;
	public final String name;
	public final List<Long> play_days;
	public final boolean registration_open;
	public final ApiSport sport;
	public final String email;
	public final String website;
	public final ApiAddress address;
	public final boolean lotPublished;
	public final boolean schedulePublished;

	@Override
	public ApiTypes getType() {
		return ApiTypes.tournament;
	}

	@Override
	public int getId() {
		return id;
	}

}
