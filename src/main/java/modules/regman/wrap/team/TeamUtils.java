/*
 * Derives a short team name by removing the club name, or a leading word the club name contains,
 * from a full team name; main runs sample cases as self-checks.
 */
package modules.regman.wrap.team;

import common.Util;

public class TeamUtils {
	
	/**
	 * Strips the club name (or its first word) from the team name.
	 */
	public static String suggestTeamName(String clubName, String teamName) {

		clubName = Util.coalesce(new String[]{clubName, ""});
		teamName = Util.coalesce(new String[]{teamName, ""});

		clubName = clubName.trim();
		teamName = teamName.trim();
		
		{
			// First removes the whole club name wherever it occurs, ignoring case: "gran il" is
			// found at index 0 of "GRAN IL G-19-3", and seven characters are cut.
			int index = teamName.toLowerCase().indexOf(clubName.toLowerCase());
			if(index > -1)
				teamName = chop(teamName, index, clubName.length());
		}

		{
			// Then drops the leading word if the club name contains it, so "LUGI Blå" loses
			// "LUGI". If the name is empty or starts with whitespace, the first part is "", which
			// every string contains, and chopping zero characters changes nothing.
			String firstPart = teamName.split("\\s")[0];
			if(clubName.toLowerCase().contains(firstPart.toLowerCase())) {
				teamName = chop(teamName, 0, firstPart.length());
			}
		}
		
		return teamName.trim();
	}

	/**
	 * Removes length characters starting at index; index plus length must not exceed the string's
	 * length.
	 */
	private static String chop(String str, int index, int length) {
		return str.substring(0, index) + str.substring(index+length);
	}
	
	public static void main(String[] args) {
		_assert(chop("ABCDE", 0, 1), "BCDE");
		_assert(chop("ABCDE", 4, 1), "ABCD");
		
		_assert(suggestTeamName("LUGI HF", "Blå"), "Blå");
		_assert(suggestTeamName("LUGI HF", "LUGI Blå"), "Blå");
		_assert(suggestTeamName("Roterud IL	", "Roterud J15 I"), "J15 I");
		_assert(suggestTeamName("Gran il", "Gran IL G-19-3"), "G-19-3");
		_assert(suggestTeamName("Gran il", "GRAN IL G-19-3"), "G-19-3");
		_assert(suggestTeamName(null, "Blå"), "Blå");
		_assert(suggestTeamName("LUGI HF", ""), "");
		_assert(suggestTeamName("LUGI HF", null), "");
		_assert(suggestTeamName(null, null), "");
	}
	
	private static void _assert(String s1, String s2) {
		if(s1.equals(s2) == false)
			throw new RuntimeException("'" + s1 + "' != '" + s2 + "'");
	}
	
	private static void _assert(boolean b) {
		if(b == false)
			throw new RuntimeException("NO!");
	}

}
