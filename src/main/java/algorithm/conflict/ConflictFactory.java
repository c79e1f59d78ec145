/*
 * Builds the ordered lists of pairwise clash checks used to spread teams apart. createConflicts
 * turns each ClubUtils.Conflicts value into one or more team-level checks. getConflicts adds an
 * identity check first and a pseudo-team check last, then wraps every check into position-aware
 * ListConflict checks over lists of team slots. Every team-level check returns false as soon as
 * either team is pseudo; otherwise it casts both teams to Team to read club data, so a non-pseudo
 * BaseTeam that is not a Team throws ClassCastException. List order matters, because
 * ConflictSolver resolves the checks in that order.
 */
package algorithm.conflict;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.common.CommonAssociationRegister;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Team;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.ClubUtils;

import org.apache.commons.lang.StringUtils;

public class ConflictFactory {
	/**
	 * The result follows the enum's declaration order. City expands to six checks and Country to
	 * four, each in the fixed order below. Any value without its own case becomes a PropConflict
	 * keyed by that value's toString.
	 */
	public static List<Conflict<BaseTeam>> createConflicts() {
		List<Conflict<BaseTeam>> conflicts = new ArrayList<>();
		
		for (ClubUtils.Conflicts conflict: ClubUtils.Conflicts.values()) {
			if (conflict == ClubUtils.Conflicts.Club) {
				conflicts.add(new ClubConflict());
			} else if (conflict == ClubUtils.Conflicts.City) {
				conflicts.add(new PostCodeStringConflict());
				conflicts.add(new CityConflict());
				conflicts.add(new PostalAdminArea2Conflict());
				conflicts.add(new AssociationRegionConflict());
				conflicts.add(new PostalAdminArea1Conflict());
				conflicts.add(new PostCodeConflict());
			} else if (conflict == ClubUtils.Conflicts.Country) {
				conflicts.add(new NationConflict());
				// Three area checks with shrinking area lists; each list changes which pairs of
				// areas count as clashing, as NationAreaConflict shows.
				conflicts.add(new NationAreaConflict("Sverige", "Skandinavien", "Europa"));
				conflicts.add(new NationAreaConflict("Sverige", "Skandinavien"));
				conflicts.add(new NationAreaConflict("Sverige"));
			} else if (conflict == ClubUtils.Conflicts.Email) {
				conflicts.add(new AdminEmailConflict());
			} else if (conflict == ClubUtils.Conflicts.Shirtcolor) {
				conflicts.add(new ShirtColorConflict());
			} else if (conflict == ClubUtils.Conflicts.Shirtcolor2) {
				conflicts.add(new ShirtColor2Conflict());
			} else {
				conflicts.add(new PropConflict(conflict.toString()));
			}
		}

		return conflicts;
	}
	
	/**
	 * Returns (simple checks + 2) * listLength checks, grouped by simple check and then by
	 * position; with listLength 2 the first two entries are the identity check at positions 0 and
	 * 1. A listLength of 0 gives an empty list.
	 */
	public static List<Conflict<List<TeamSlot>>> getConflicts(int listLength) {
		List<Conflict<List<TeamSlot>>> conflicts = new ArrayList<>();
		List<Conflict<BaseTeam>> simpleConflicts = createConflicts();
		// Inserted at index 0 so that plain equality of teams is resolved before any club-based
		// check.
		simpleConflicts.add(0, new Conflict<BaseTeam>() {
			@Override
			public boolean hasConflict(BaseTeam adam,
					BaseTeam eve) {
				return Util.equals(adam, eve);
			}
		});

		// Appended last, so it is resolved after every club-based check.
		simpleConflicts.add(new TeamConflictStrategy.PseudoTeamConflict());

		for (Conflict<BaseTeam> simpleConflict: simpleConflicts) {
			for (int i = 0; i < listLength; i++) {
				conflicts.add(new ListConflict(i, simpleConflict));
			}
		}
		
		return conflicts;
	}

	/**
	 * Applies one team check at one position of two slot lists.
	 */
	public static class ListConflict implements Conflict<List<TeamSlot>> {
		private final int number;
		private final Conflict<BaseTeam> conflict;

		public ListConflict(int number, Conflict<BaseTeam> conflict) {
			this.number = number;
			this.conflict = conflict;
		}

		@Override
		public boolean hasConflict(List<TeamSlot> adam,
				List<TeamSlot> eve) {
			// Position 0 compares the two first slots. Higher positions compare one list's first
			// slot with the other list's slot at that position, in both directions, guarded by
			// size. For example, with number 2, adam of size 3 and eve of size 2, only adam[2] is
			// checked against eve[0]. Both lists must be non-empty, since get(0) is always called.
			if (number == 0) {
				return this.hasConflict(adam.get(0), eve.get(0));
			} else {
				return (eve.size() > number && this.hasConflict(adam.get(0), eve.get(number))) ||
						(adam.size() > number && this.hasConflict(adam.get(number), eve.get(0)));
			}
		}

		public boolean hasConflict(TeamSlot adam, TeamSlot eve) {
			// A slot without a team has no club data to read, so the slots themselves are compared
			// with Util.equals instead.
			if (adam.getTeam() == null || eve.getTeam() == null) {
				return Util.equals(adam, eve);
			}

			return conflict.hasConflict(adam.getTeam(), eve.getTeam());
		}
		
		@Override
		public String toString() {
			// The label is the wrapped check's text followed by the position in brackets, such as
			// "[1]".
			return conflict + "[" + number + "]";
		}
	}
	
	/**
	 * Clashes when both clubs hold the same value for the named setting and that value is not
	 * empty. Only adam's value is tested for emptiness, which is enough because a non-empty value
	 * can't equal an empty one.
	 */
	public static class PropConflict implements Conflict<BaseTeam> {
		private String setting;
		public PropConflict(String setting) {
			this.setting = setting;
		}
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			return ((Team)adam).getRegClub().getSetting(
					setting).get().equals(((Team)eve).getRegClub().getSetting(
							setting).get())
					&& !((Team)adam).getRegClub().getSetting(
					setting).get().equals("");
		}
	}
	
	public static class ClubConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			// StringUtils.equals is null-safe, so two clubs that both have no name count as the
			// same club.
			return StringUtils.equals(
					((Team)adam).getRegClub().getNameString(), 
					((Team)eve).getRegClub().getNameString());
		}
		
		@Override
		public String toString() {
			return T.T("samma f\u00f6rening");
		}
	}
	
	public static class CityConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			// A missing city is treated as an empty string, and the comparison ignores case, so
			// "ABC" and "abc" clash.
			String adamCity = Util.coalesce(
					((Team)adam).getRegClub().getAddress().getCity(), "");
			
			String eveCity = Util.coalesce(
					((Team)eve).getRegClub().getAddress().getCity(), "");
			
			// An empty city on adam's side never clashes; an empty city on eve's side can't match
			// a non-empty one.
			if (adamCity.isEmpty()) {
				return false;
			}
			
			return adamCity.toLowerCase().equals(eveCity.toLowerCase());
		}
		
		@Override
		public String toString() {
			return T.T("samma stad");
		}
	}
	
	public static class AssociationRegionConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			
			// A club missing from the register, or one with a null or empty region, never clashes;
			// regions otherwise compare without regard to case.
			CommonAssociationRegister.CommonAssociationEntry adamEntry = CommonAssociationRegister.find(((Team)adam).getRegClub());
			CommonAssociationRegister.CommonAssociationEntry eveEntry = CommonAssociationRegister.find(((Team)eve).getRegClub());
			String adamRegion = null;
			if (adamEntry != null) {
				adamRegion = adamEntry.region;
			}
			String eveRegion = null;
			if (eveEntry != null) {
				eveRegion = eveEntry.region;
			}

			if (Util.isNullOrEmpty(adamRegion) || Util.isNullOrEmpty(eveRegion)) {
				return false;
			}
			
			return adamRegion.toLowerCase().equals(eveRegion.toLowerCase());
		}
		
		@Override
		public String toString() {
			return T.T("samma f\u00f6reningsomr\u00e5de");
		}
	}
	
	/**
	 * Areas named in the list must match exactly, while any two areas that are both outside the
	 * list count as a clash even if they differ.
	 */
	public static class NationAreaConflict implements Conflict<BaseTeam> {
		private List<String> areas;

		public NationAreaConflict(String... areas) {
			this.areas = Arrays.asList(areas);
		}

		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			Nation adamNation = ((Team)adam).getRegClub().getNation();
			Nation eveNation = ((Team)eve).getRegClub().getNation();
			if (adamNation == null || eveNation == null) {
				return false;
			}
			String adamArea = adamNation.getArea();
			String eveArea  = eveNation.getArea();

			if (adamArea == null) {
				return false;
			}

			if (eveArea == null) {
				return false;
			}
			
			// Example with areas ("Sverige"): "Skandinavien" and "Europa" are both unlisted, so
			// the result is true. "Sverige" and "Europa" have one listed area, so they are
			// compared and give false. "Sverige" and "Sverige" give true.
			if (!areas.contains(adamArea) && !areas.contains(eveArea)) {
				return true;
			}
			return adamArea.equals(eveArea);
		}

		@Override
		public String toString() {
			return T.T("samma landsomr\u00e5de");
		}
	}

	/**
	 * Works like PostCodeStringConflict, but compares the region that
	 * EntityAddressWrapper.getRegion returns for each postal code instead of the full code.
	 */
	public static class PostCodeConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}

			// Uses the address nation, not the club nation; codes from different or unknown
			// nations never clash, so equal codes only count within one nation.
			Nation anation = ((Team)adam).getRegClub().getAddress().getNation();
			Nation enation  = ((Team)eve).getRegClub().getAddress().getNation();
			if (anation == null || enation == null) {
				return false;
			}
			if (!anation.equals(enation)) {
				return false;
			}

			String adamCode = Util.coalesce(
					((Team)adam).getRegClub().getAddress().getPostal(), "");

			String eveCode = Util.coalesce(
					((Team)eve).getRegClub().getAddress().getPostal(), "");

			adamCode = EntityAddressWrapper.getRegion(adamCode);
			eveCode = EntityAddressWrapper.getRegion(eveCode);

			// An empty region on adam's side never clashes.
			if (adamCode.isEmpty()) {
				return false;
			}

			return adamCode.toLowerCase().equals(eveCode.toLowerCase());
		}

		@Override
		public String toString() {
			return T.T("samma postkodsomr\u00e5de");
		}
	}
	
	/**
	 * Clashes on identical postal codes, ignoring case, within the same address nation; it shares
	 * its label with PostCodeConflict.
	 */
	public static class PostCodeStringConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}

			Nation anation = ((Team)adam).getRegClub().getAddress().getNation();
			Nation enation  = ((Team)eve).getRegClub().getAddress().getNation();
			if (anation == null || enation == null) {
				return false;
			}
			if (!anation.equals(enation)) {
				return false;
			}

			String adamCode = Util.coalesce(
					((Team)adam).getRegClub().getAddress().getPostal(), "");

			String eveCode = Util.coalesce(
					((Team)eve).getRegClub().getAddress().getPostal(), "");

			if (adamCode.isEmpty()) {
				return false;
			}

			return adamCode.toLowerCase().equals(eveCode.toLowerCase());
		}

		@Override
		public String toString() {
			return T.T("samma postkodsomr\u00e5de");
		}
	}

	/**
	 * Compares the club's own nation with equals; a missing nation on either side means no clash.
	 */
	public static class NationConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			Nation adamNation = ((Team)adam).getRegClub().getNation();
			Nation eveNation = ((Team)eve).getRegClub().getNation();

			if (adamNation == null) {
				return false;
			}

			if (eveNation == null) {
				return false;
			}
			
			return adamNation.equals(eveNation);
		}
		
		@Override
		public String toString() {
			return T.T("samma land");
		}
	}
	
	/**
	 * Contact emails must match exactly, including case; a null on either side means no clash.
	 */
	public static class AdminEmailConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			String adamEmail = ((Team)adam).getRegClub().getContactEmail();
			String eveEmail = ((Team)eve).getRegClub().getContactEmail();

			if (adamEmail == null) {
				return false;
			}

			if (eveEmail == null) {
				return false;
			}
			
			return adamEmail.equals(eveEmail);
		}
		
		@Override
		public String toString() {
			return T.T("samma kontaktperson");
		}
	}
	
	/**
	 * Compares the address's first administrative area by exact, case-sensitive equality; a null
	 * on either side means no clash.
	 */
	public static class PostalAdminArea1Conflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			String adamAdminArea1 = ((Team)adam).getRegClub().getAddress().getPostalAdminArea1();
			String eveAdminArea1 = ((Team)eve).getRegClub().getAddress().getPostalAdminArea1();

			if (adamAdminArea1 == null) {
				return false;
			}

			if (eveAdminArea1 == null) {
				return false;
			}
			
			return adamAdminArea1.equals(eveAdminArea1);
		}
		
		@Override
		public String toString() {
			return T.T("samma landskap");
		}
	}
	
	/**
	 * Same rule as PostalAdminArea1Conflict, applied to the second administrative area.
	 */
	public static class PostalAdminArea2Conflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			String adamAdminArea2 = ((Team)adam).getRegClub().getAddress().getPostalAdminArea2();
			String eveAdminArea2 = ((Team)eve).getRegClub().getAddress().getPostalAdminArea2();

			if (adamAdminArea2 == null) {
				return false;
			}

			if (eveAdminArea2 == null) {
				return false;
			}
			
			return adamAdminArea2.equals(eveAdminArea2);
		}
		
		@Override
		public String toString() {
			return T.T("samma kommun");
		}
	}
	
	/**
	 * Clashes when both clubs' first colors have the same id. There is no toString override, so
	 * its label is the default Object text.
	 */
	public static class ShirtColorConflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			Team roffe = (Team)adam;
			Team raffe = (Team)eve;
			if (roffe.getRegClub().getColor1() == null) {
				return false;
			}
			if (raffe.getRegClub().getColor1() == null) {
				return false;
			}
			return roffe.getRegClub().getColor1().getId() == raffe.getRegClub().getColor1().getId();
		}
	}

	/**
	 * Same rule as ShirtColorConflict, applied to each club's second color.
	 */
	public static class ShirtColor2Conflict implements Conflict<BaseTeam> {
		@Override
		public boolean hasConflict(BaseTeam adam,
				BaseTeam eve) {
			if (adam.isPseudo() || eve.isPseudo()) {
				return false;
			}
			Team roffe = (Team)adam;
			Team raffe = (Team)eve;
			if (roffe.getRegClub().getColor2() == null) {
				return false;
			}
			if (raffe.getRegClub().getColor2() == null) {
				return false;
			}
			return roffe.getRegClub().getColor2().getId() == raffe.getRegClub().getColor2().getId();
		}
	}
}
