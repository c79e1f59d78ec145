/*
 * Helpers for comparing club names. A table of club-type words and abbreviations serves as regex
 * fragments to strip or split them off names, and a normalizer lowercases names and collapses
 * their whitespace. GlobalNameClub pairs a normalized name with a nation to find matching editions
 * and registration clubs across a cup. ShirtTypes links each shirt pattern to a club image type.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Nation;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.service.ClubImageService;

public class ClubUtils {

	public enum Conflicts{
		Club,
		City,
		Country,
		Email,
		Shirtcolor,
		Shirtcolor2;
	}

	/**
	 * Entries are regex fragments, not plain words: dots are escaped, and one entry matches any
	 * word ending in one of the listed endings. All uses add case-insensitive matching.
	 */
	private static final String[] tabuWords = {
		"bbk",      "hbk",       "mbk",      "bbc",       "vfl",      "hsv",         "ssv",      "tj",
		"jsg",      "hf",        "hk",       "if",        "ik",       "bk",          "ff",       "ic", 
		"il",       "rk",        "mtv",      "tsv",       "tv",       "hsg",         "sv",       "hc", 
		"sc",       "tms",       "tus",      "ts",        "djk",      "i\\.f\\.",    "i\\.k\\.", "b\\.k\\.", 
		"i\\.c\\.", "s\\.c\\.",
		"\\w+(f\u00f6rening|f\u00f6rbund|klubb|club)", 
		"handboll", "h\u00e5ndbold","handball", "basket",   "fotboll",   "klubb",  "basketball", "club"
	}; 

	/**
	 * Splits a name on tabu words that comes in the end of the name.
	 * E.g. "Lund BK" will give "Lund" and "BK".
	 *
	 * Word boundary is defined by space to avoid trouble.
	 */
	public static String[] splitOnTabuSuffix(String name){
		// Joining with "| " and prefixing a space makes every alternative need a leading space,
		// and the repeated group anchored at $ removes a run of trailing words. Example: "Lund
		// Handboll Klubb" gives body "Lund" and suffix "Handboll Klubb", while "LundBK" stays
		// whole.
		String regex = "(?i)( " + Util.join(tabuWords ,"| ") + "|\\s)+$";
		String body = name.replaceAll(regex, "");
		// The suffix is what the regex removed, found by cutting the original at the body's length
		// before the body is trimmed.
		String suffix = name.substring(body.length()).trim();
		body = body.trim();
		return new String[]{body, suffix};
	}

	public static String removeTabuWords(String name){
		// Padding with spaces lets words at the start and end match the space-delimited pattern,
		// and each match becomes a single space. Example: "Lund BK" becomes " Lund BK ", then "
		// Lund ", then "Lund".
		String tmp = " " + name + " ";
		for( String tabu : tabuWords){
			tmp = tmp.replaceAll("(?i) " + tabu + " "," ");
		}
		tmp = tmp.trim();
		return tmp;
	}
	
	
	public enum ShirtTypes {
		/**
		 * unknown has no image type, so getClubImageType returns null for it.
		 */
		unknown(null),
		vertical(ClubImageService.ClubImageType.gothia_v),
		horizontal(ClubImageService.ClubImageType.gothia_h),
		full(ClubImageService.ClubImageType.gothia_f);
		
		private ClubImageService.ClubImageType imageType;
		private ShirtTypes(ClubImageService.ClubImageType imageType){
			this.imageType = imageType;
		}
		
		public ClubImageService.ClubImageType getClubImageType(){
			return imageType;
		}
	}


	/**
	 * Example: "  Lund   BK " becomes "lund bk".
	 */
	public static String normalizeClubName(String name) {
		return name.replaceAll("\\s+", " ").trim().toLowerCase();
	}


	public static class GlobalNameClub{
		
		
		public static GlobalNameClub fromPost(RegClubPostWrapper rcpw){
			return new GlobalNameClub( rcpw.getNameString(), rcpw.getNation() );
		}
		
		
		/**
		 * Matches editions of the cup that have a name club with the same normalized name and
		 * nation id, oldest start date first.
		 */
		@Cached({Taints.nameClub, Taints.general})
		private static Query query_getEditions = new Query( GlobalNameClub.class, 0, 
				"SELECT editions.* FROM cm.entityview_editions AS editions, club.nameClubs" +
				"\tWHERE editions.cupId = %d" +
				"\tAND nameClubs.editionId = editions.id " +
				" AND nameClubs.normalizedName = '%s' " +
				"AND nameClubs.nationId = %d " +
				"ORDER BY startDate");
		
		
		

		public String name;
		public Nation nation;

 
		
		/**
		 * The name is normalized here, so lookups compare against normalized names.
		 */
		public GlobalNameClub( String name, Nation nation ){
			this.name = normalizeClubName(name);
			this.nation = nation;
		}
		
		public List<RegistrationClub> getRegistrationClubs( Edition ed, SubCup sc){
			NameClub nameClub = NameClubImpl.byName(name, nation, ed, sc);

			// When no name club matches, this returns an empty immutable list rather than null.
			if( nameClub == null ){
				return Collections.emptyList(); 
			}

			return  nameClub.getRegistrationClubs();
		}
		
		/**
		 * Collects clubs from each edition returned by getEditions, so in start-date order, always
		 * paired with the same subcup.
		 */
		public List<RegistrationClub> getRegistrationClubs( SubCup subCup ) {
			Cup cup = subCup.getCup();


			List<RegistrationClub> rcs = new ArrayList<>();

			for( Edition ed : getEditions( cup ) ){
				rcs.addAll( getRegistrationClubs( ed, subCup ) );
			}

			return rcs;
		}	
		
		
		public List<Edition> getEditions(Cup cup) {
			return query_getEditions.getEntities( Edition.class, cup, name, nation );
		}

	
		public Name getName(){
			CompositeName n= new CompositeName();
			n.add("name",name);
			// The nation's name is fetched only when this part is read.
			n.add("nation", new NameHolder(){
				@Override
				public Name get(){
					return nation.getName();
				}
			});
			return n;
		}
	}
	

}
